// Stand-in for the Google Mobile Ads SDK's full-screen ad, which no registry here serves: no ad is
// ever loaded, so every request reports a failure to its listener and isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** The error code the SDK gives when it has no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mAdListener != null) {
            mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
