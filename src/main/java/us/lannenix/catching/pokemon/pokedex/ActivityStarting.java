/*
 * Builds the start screen: it sets up the StartApp SDK and its splash, prepares an Appnext
 * interstitial on API 14 and above, and wires four taps on the layout. One tap opens
 * LevelsActivity, one shares a Play Store link, and two show dialogs. showAd chooses between the
 * two ad networks and is reached from the info dialog's button and from a failed share.
 * interstitialAd is created only on API 14 and above, so every use of it sits behind the same
 * SDK_INT check.
 */
package us.lannenix.catching.pokemon.pokedex;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

public class ActivityStarting extends Activity
{

    /**
     * Null below API 14, where onCreate never creates it; showAd touches it only behind the same
     * version check.
     */
    Interstitial interstitialAd;

    private ImageView levelsButton, infoButton, shareButton;
    private SharedPreferences preferences;
    /**
     * Set to this at construction so the anonymous listeners below can pass the activity wherever
     * a Context is needed.
     */
    private Context context = this;


    /**
     * Shows one interstitial: the Appnext one if it has finished loading, otherwise a StartApp
     * one. After either, loadAd starts the next Appnext load so that a later call can find one
     * ready.
     */
    private void showAd()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (interstitialAd.isAdLoaded())
            {
                interstitialAd.showAd();
                interstitialAd.loadAd();
            }
            else
            {
                StartAppAd.showAd(this);
                interstitialAd.loadAd();

            }
        }
        else
        {
            // Below API 14 there is no Appnext interstitial, so StartApp is the only choice.
            StartAppAd.showAd(this);
        }

    }

    @Override
    public void onBackPressed()
    {
        // StartApp is told of the back press before the default handler finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws; together with
        // the fullscreen flag it hides both the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The SDK is initialised before showSplash asks it for the splash screen.
        StartAppSDK.init(ActivityStarting.this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig()
                        .setTheme(SplashConfig.Theme.DEEP_BLUE));


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.atfirst);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
            interstitialAd.loadAd();
            // If the Appnext load fails, a StartApp interstitial is shown in its place.
            interstitialAd.setOnAdErrorCallback(new OnAdError()
            {
                @Override
                public void adError(String s)
                {
                    StartAppAd.showAd(context);
                }
            });
        }
        // Uses the same file name and mode as LevelsActivity and NewPackReceiver, so all three
        // read one store.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        infoButton = (ImageView) findViewById(R.id.bsr);
        infoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Not cancelable, so the only way out is the positive button, which also shows an
                // ad.
                new Builder(context)
                        .setTitle("Info")
                        .setMessage("Train your pokeball shots with this useful game!")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                showAd();
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        });


        levelsButton = (ImageView) findViewById(R.id.mntedt);

        levelsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), LevelsActivity.class));

            }
        });

        shareButton = (ImageView) findViewById(R.id.fgeasfre);

        shareButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // For a package name such as a.b, the shared text ends in details?id=a.b.
                    String shareText = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
                catch (Exception e)
                {

                    // If building or starting the chooser throws, an ad is shown instead of the
                    // share.
                    showAd();
                }


            }
        });

        TextView privacyPolicyText = (TextView) findViewById(R.id.textView1);

        privacyPolicyText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new Builder(context)
                        .setTitle("Privacy policy")
                        .setMessage("Privacy policy: Train catching Pokemon\n\nTrain catching Pokemon has camera permission only for showing camera preview in the background of the activity. Developer does not use or collect any pictures or video files. \n\nTrain catching Pokemon contains advertising networks SDKs. We are fully compliant with Appnext and Startapp privacy policy.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            // Empty handler: the dialog closes on its own when the button is
                            // pressed.
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });


    }

}
