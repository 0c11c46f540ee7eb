// Stand-in for the StartApp ad SDK: an ad network with no ad to give (nothing loads, nothing shows, no network).
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd
{
    public static void showAd(Context context)
    {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config)
    {
    }

    public static void onBackPressed(Context context)
    {
    }
}
