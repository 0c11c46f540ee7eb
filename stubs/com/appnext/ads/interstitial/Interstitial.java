// Stand-in for the Appnext ad SDK's interstitial: an ad network with no ad to give (nothing loads, nothing shows, no network).
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdError;

public class Interstitial
{
    public Interstitial(Context context, String placementId)
    {
    }

    public void loadAd()
    {
    }

    public boolean isAdLoaded()
    {
        return false;
    }

    public void showAd()
    {
    }

    public void setOnAdErrorCallback(OnAdError callback)
    {
    }
}
