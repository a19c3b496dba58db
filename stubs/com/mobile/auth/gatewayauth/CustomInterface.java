// Stand-in for the number-auth SDK's CustomInterface (not served): click on a view registered on the auth page.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {

    void onClick(Context context);
}
