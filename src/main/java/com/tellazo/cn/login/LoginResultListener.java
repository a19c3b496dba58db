/*
 * Callback pair the login manager calls from its token listener, at most once per service reply.
 */
package com.tellazo.cn.login;

/**
 * Result of one-key login: onSuccess gets the login token (or the environment check's message),
 * onFailed the auth service's error.
 */
public interface LoginResultListener {

    void onSuccess(String message);

    void onFailed(String message);
}
