package bll.helper;

import java.lang.reflect.Type;

import org.xutils.common.Callback;

/**
 * xUtils request callback that hands the response body over as a String; subclasses implement
 * onSuccess and onError.
 */
public abstract class HttpCallback implements Callback.TypedCallback<Object> {

    @Override
    public Type getLoadType() {
        return String.class;
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
