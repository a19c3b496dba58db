package bll.helper;

/**
 * xUtils request callback that hands the response body over as a String; subclasses implement
 * onSuccess and onError.
 */
public abstract class HttpCallback extends UploadCacheCallback<Object> {
}
