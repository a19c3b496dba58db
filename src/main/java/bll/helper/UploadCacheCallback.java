/*
 * Base for xUtils typed callbacks: it fixes String as the load type and gives cancellation and
 * completion empty bodies.
 */
package bll.helper;

import java.lang.reflect.Type;

import org.xutils.common.Callback;

/**
 * xUtils callback for the upload posts: the response body comes to onSuccess as a String;
 * subclasses implement onSuccess and onError.
 */
public abstract class UploadCacheCallback<T> implements Callback.TypedCallback<T> {

    @Override
    public Type getLoadType() {
        // xUtils reads this type to decide how to convert the response body before onSuccess.
        return String.class;
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
