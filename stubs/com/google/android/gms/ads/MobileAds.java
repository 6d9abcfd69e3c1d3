// Stand-in for Google Mobile Ads' MobileAds (not served here): initialisation completes at once
// with no ad sources.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** initialize(Context, OnInitializationCompleteListener) under its obfuscated name. */
    public static void a(Context context, b2.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(new b2.b_2()));
    }
}
