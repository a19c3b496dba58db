/*
 * Collects one API call record through chained setters and serializes it as a JSON string in
 * toString. Device brand, model and OS version come from Build, and createTime plus its formatted
 * timestamp are fixed at construction. Every setter catches Throwable, hands it to
 * ExceptionHandler and returns null. formatTime and toString instead print the trace and return an
 * empty string. toString also stamps endTime and costTime, so the elapsed time reflects when
 * serialization happens.
 */
package com.mobile.auth.report;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReportBuilder {

    /**
     * Fields left unset keep their initial values: 0 for numbers, "" for most strings.
     */
    private int responseType;
    private long startTime;
    private long costTime;
    private long endTime;
    /**
     * StringBuffer collects appendTrace entries, one per line, and is written whole under "ep".
     */
    private StringBuffer trace = new StringBuffer();
    /**
     * No setter in this class assigns tag, so it is always serialized as "".
     */
    private String tag = "";
    private String deviceId = "";
    private String params = "";
    private String apiName = "";
    private String otherData;
    private String message = "";
    private String apiIp = "";

    private String version = "1.1";
    /**
     * Field initializers run in textual order, so createTime must stay above timestamp; otherwise
     * formatTime would see 0.
     */
    private long createTime = System.currentTimeMillis();
    private String requestId;
    private String timestamp = formatTime(createTime);
    private String appId = "";
    private String namespace = "";
    private String brand = Build.BRAND;
    private String model = Build.MODEL;
    private String osName = "Android";
    private String osVersion = Build.VERSION.RELEASE;
    private String sdkVersion = "SDK-JJ-v3.7.3";

    /**
     * otherData starts at "0", so "ot" carries a value even when setOtherData is never called or
     * only gets empty strings.
     */
    public ReportBuilder(String requestId) {
        this.requestId = requestId;
        this.otherData = "0";
    }

    /**
     * Formats milliseconds since the epoch to millisecond precision in the default time zone. A
     * new SimpleDateFormat on each call avoids sharing that non-thread-safe class. On failure the
     * trace is printed and "" is returned; the nested handlers only run if that recovery itself
     * throws.
     */
    public static String formatTime(long timestamp) {

        String timeStr = null;
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            timeStr = format.format(date);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
                timeStr = "";
            } catch (Throwable e1) {
                try {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
                } catch (Throwable e2) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e2);
                }
            }
        }
        return timeStr;

    }


    /**
     * Each setter stores its argument and returns this for chaining. If the body throws, the
     * Throwable goes to ExceptionHandler and null is returned instead.
     */
    public ReportBuilder setResponseType(int responseType) {
        ReportBuilder builder = null;
        try {
            this.responseType = responseType;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;
    }

    public ReportBuilder setAppId(String appId) {
        ReportBuilder builder = null;
        try {
            this.appId = appId;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    /**
     * startTime is only reported as "st"; the "tt" duration is measured from createTime, not from
     * this value.
     */
    public ReportBuilder setStartTime(long startTime) {
        ReportBuilder builder = null;
        try {
            this.startTime = startTime;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;
    }

    /**
     * A null here, as in the other plain string setters, is stored as is. JSONObject.put removes a
     * key whose value is null, so "di" would then be missing from the output.
     */
    public ReportBuilder setDeviceId(String deviceId) {
        ReportBuilder builder = null;
        try {
            this.deviceId = deviceId;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    public ReportBuilder setNamespace(String namespace) {
        ReportBuilder builder = null;
        try {
            this.namespace = namespace;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    public ReportBuilder setApi(String api) {
        ReportBuilder builder = null;
        try {
            this.apiName = api;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    public ReportBuilder setParams(String params) {
        ReportBuilder builder = null;
        try {
            this.params = params;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    public ReportBuilder setMessage(String message) {
        ReportBuilder builder = null;
        try {
            this.message = message;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;

    }

    /**
     * Null or empty input keeps the previous value, so "ot" stays "0" until a non-empty string
     * arrives.
     */
    public ReportBuilder setOtherData(String otherData) {
        ReportBuilder builder = null;
        try {
            if (!TextUtils.isEmpty(otherData)) {
                this.otherData = otherData;
            }
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;
    }

    /**
     * Each call adds the text plus a newline; StringBuffer appends a null argument as the text
     * "null".
     */
    public ReportBuilder appendTrace(String trace) {
        ReportBuilder builder = null;
        try {
            this.trace.append(trace).append("\n");
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;
    }

    public ReportBuilder setApiIp(String apiIp) {
        ReportBuilder builder = null;
        try {
            this.apiIp = apiIp;
            builder = this;
        } catch (Throwable e) {
            try {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
            } catch (Throwable e1) {
                com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        String result = null;
        try {
            // These fields are recomputed on every call, so two toString calls on the same builder
            // give different "tt" values. Example: createTime 1000 and serialization at 1250 give
            // "tt" 250.
            this.endTime = System.currentTimeMillis();
            this.costTime = endTime - createTime;
            JSONObject obj = new JSONObject();
            obj.put("v", version);
            obj.put("t", timestamp);
            obj.put("tag", tag);
            obj.put("ai", appId);
            obj.put("di", deviceId);
            obj.put("ns", namespace);
            obj.put("br", brand);
            obj.put("ml", model);
            obj.put("os", osName);
            obj.put("ov", osVersion);
            obj.put("sv", sdkVersion);
            obj.put("ri", requestId);
            obj.put("api", apiName);
            obj.put("p", params);
            // responseType, startTime and costTime are written as JSON numbers; the other values
            // are strings.
            obj.put("rt", responseType);
            obj.put("msg", message);
            obj.put("st", startTime);
            obj.put("tt", costTime);
            obj.put("ot", otherData);
            obj.put("ep", trace.toString());
            obj.put("aip", apiIp);
            result = obj.toString();
        } catch (Throwable e) {
            try {
                e.printStackTrace();
                result = "";
            } catch (Throwable e1) {
                try {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e1);
                } catch (Throwable e2) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e2);
                }
            }
        }
        return result;

    }
}
