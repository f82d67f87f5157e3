/* Stand-in for Google Mobile Ads' MobileAds (pre-v20 API): there is no ad network here to initialize. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
