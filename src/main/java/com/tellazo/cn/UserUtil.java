/*
 * Reports upload progress to the web page through Device.callJS and saves the progress of the file
 * being uploaded. updateProgress builds one list for all pending items of the current user and
 * uses the live value for the file in transit.
 */
package com.tellazo.cn;

import bll.service.UserService;
import bll.service.ZelfService;

import com.tellazo.cn.model.VZelf;

import java.util.List;

import org.apache.cordova.device.Device;

public class UserUtil {
    public static float currentProgress=0;
    public static void resetProgress()
    {
        String funName=  "setUlpProgress('')";
        Device.callJS(funName);
    }
    public static void updateProgress(float progress,VZelf thisfile)
    {
        currentProgress=progress;
        String mid = UserService.getMid();
        List<VZelf> pendings = ZelfService.getInstance().queryPendingByMid(mid);
        // With no pending items, nothing is sent and nothing is saved.
        if(pendings.size()>0)
        {
            StringBuilder strb = new StringBuilder();
            VZelf vf;
            for(int i=0;i<pendings.size();i++)
            {
                vf=pendings.get(i);
                // Example: pending ids 3 and 7 with file 7 at 40 give "3_<stored progress of
                // 3>,7_40.0", since floats print with a decimal point.
                if(thisfile!=null && vf.getId()==thisfile.getId())
                {
                    strb.append(vf.getId() + "_" +currentProgress);
                }
                else
                {
                    strb.append(vf.getId() + "_" + vf.getProgress());
                }
                if(i<pendings.size()-1)
                {
                    strb.append(",");
                }
            }
            // 拼上前端方法的字符串，通过JS更新上传进度
            String liststr = strb.toString();
            String funName=  "setUlpProgress('"+liststr+"')";
            Device.callJS(funName);
            if(thisfile!=null) {
                // Progress is written to the database only from 50 upward, or from 75 when the
                // duration is above 60000; at 60, a long file's progress reaches the page but is
                // not saved.
                float trimmedProgress=50;
                if(thisfile.getDuration()>60*1000L)
                {
                    trimmedProgress=75;
                }
                if(currentProgress>=trimmedProgress)
                {
                    thisfile.setProgress(progress);
                    ALogApp.getsInstance().getDaoSession().update(thisfile);
                }
            }
        }
    }
}
