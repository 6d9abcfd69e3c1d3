// Stand-in for the AdMob mediation adapter class (not served here); only its class literal is used.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
