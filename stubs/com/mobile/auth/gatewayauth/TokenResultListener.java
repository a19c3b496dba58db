// Stand-in for the number-auth SDK's TokenResultListener (not served): receives the JSON results
// ({"code":..., "token":..., "msg":...}) of PhoneNumberAuthHelper's checks and token requests.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
