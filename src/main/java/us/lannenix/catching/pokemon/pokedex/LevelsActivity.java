/*
 * Runs the level menu and a pokeball count kept in shared preferences: the key balls (default 15)
 * gates every level, and the flags level2 to level4 gate each level past the first. On launch
 * PackageFetchTask fetches offer text from a server and pulls a package name from it;
 * handlePackageName saves that name under package and then starts IconFetchTask to load an icon.
 * earnPokeballs uses the name and icon to show an install offer, or falls back to a timed 50-ball
 * credit. The credit for an actual install arrives through NewPackReceiver, which matches the same
 * package key. On later launches a rate dialog may appear in place of the splash.
 */
package us.lannenix.catching.pokemon.pokedex;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class LevelsActivity extends Activity
{

    /**
     * Created only on API 14 and above and null otherwise; showAd checks the version before using
     * it.
     */
    Interstitial interstitialAd;
    private ImageView level1Button, level2Button, level3Button, level4Button, earnBallsButton;
    private SharedPreferences preferences;
    private TextView ballsText;
    /**
     * Package of the current install offer, set by handlePackageName only once the server's
     * package is found not installed.
     */
    private String pendingPackage;
    /**
     * Icon for that offer, set by storeIcon; earnPokeballs shows the offer only when both this and
     * pendingPackage are set.
     */
    private Bitmap packageIcon;
    private Context context = this;
    /**
     * Decided in onCreate: random, but forced off once the user has rated and on the very first
     * launch.
     */
    boolean showRateDialog = false;

    /**
     * Makes the same choice as the start screen: Appnext if it is loaded, else StartApp, then it
     * begins the next Appnext load; below API 14 only StartApp is used.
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
                StartAppAd.showAd(context);
                interstitialAd.loadAd();

            }
        }
        else
        {
            StartAppAd.showAd(this);
        }

    }

    @Override
    public void onBackPressed()
    {
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * True when the package manager knows the name; NameNotFoundException is the only failure
     * mapped to false.
     */
    private boolean isPackageInstalled(String packagename, Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Credits 50 balls 15 seconds after showing a StartApp ad, without checking any install.
     * Example: an unset count reads as the default 15 and becomes 65, while a stored 0 becomes 50.
     */
    private void rewardBalls()
    {
        Toast.makeText(context, "Install app to get 50 pokeballs", Toast.LENGTH_LONG).show();
        StartAppAd.showAd(this);
        // A Handler created on the main thread posts the Runnable back to that thread, which is
        // where ballsText can be updated.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // commit writes synchronously, so the text on the next line reads the new total
                // from the same key.
                preferences.edit().putInt("balls", preferences.getInt("balls", 15) + 50).commit();
                ballsText.setText("Pokeballs: " + preferences.getInt("balls", 15));
                Toast.makeText(context, "You earned 50 pokeballs!", Toast.LENGTH_LONG).show();

            }
        }, 15000);

    }

    private void earnPokeballs()
    {

        // The offer needs both the package and its icon; if either fetch has not finished or has
        // failed, the user gets the timed credit instead.
        if (packageIcon != null && pendingPackage != null)
        {
            // A package that is already installed gets no offer and leads to the timed credit.
            if (isPackageInstalled(pendingPackage, context))
                rewardBalls();
            else
            {
                Toast.makeText(context, "Install this app to get 50 pokeballs", Toast.LENGTH_LONG).show();
                // context is this activity, so the cast holds. No credit is given here; it comes
                // from NewPackReceiver when the saved package is installed.
                new InstallOfferHelper().showOffer((Activity) context, pendingPackage, packageIcon);
            }
        }
        else
        {
            rewardBalls();
        }
    }

    private void showNoBallsDialog()
    {
        // Not cancelable: the only button leads into earnPokeballs.
        new Builder(context)
                .setTitle("0 POKEBALLS")
                .setMessage("You can earn 50 pokeballs. Just install new app!")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                        earnPokeballs();
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        StartAppSDK.init(LevelsActivity.this, "YOUR_STARTAPP_APP_ID", true);

        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // About half of the eligible launches get the rate dialog.
        showRateDialog = new Random().nextBoolean();


        if(preferences.getBoolean("R", false))
            showRateDialog = false;





        // first defaults to true, so the very first launch never shows the rate dialog; the flag
        // is cleared below only after this read.
        if(preferences.getBoolean("first", true))
            showRateDialog = false;


        // The splash and the rate dialog are never both shown on one launch.
        if (!showRateDialog)
            StartAppAd.showSplash(this, savedInstanceState,
                    new SplashConfig()
                            .setTheme(SplashConfig.Theme.DEEP_BLUE));


        // Written after the read above; swapping the order would make the first launch look like a
        // later one.
        preferences.edit().putBoolean("first", false).commit();

        setContentView(R.layout.levels);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
            interstitialAd.loadAd();
            interstitialAd.setOnAdErrorCallback(new OnAdError()
            {
                @Override
                public void adError(String s)
                {
                    StartAppAd.showAd(context);
                }
            });
        }
        // Without an active network the dialog's button closes the screen, and no offer is
        // fetched.
        if (!isOnline())
        {
            new Builder(context)
                    .setTitle("NO INTERNET")
                    .setMessage("Connect to the Internet!")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                            finish();
                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
        else
        {
            // The String[] is passed as the varargs array itself, which is why doInBackground can
            // cast its Object[] back to String[].
            new PackageFetchTask(this).execute(new String[]{"http://apps.example/offers/pokemons.html"});
        }

        earnBallsButton = (ImageView) findViewById(R.id.nopo);
        ballsText = (TextView) findViewById(R.id.b);
        level1Button = (ImageView) findViewById(R.id.tre);
        level2Button = (ImageView) findViewById(R.id.imageView2);
        level3Button = (ImageView) findViewById(R.id.l3);
        level4Button = (ImageView) findViewById(R.id.jmj);
        // 15 is the starting count used whenever balls has never been written.
        ballsText.setText("Pokeballs: " + preferences.getInt("balls", 15));

        level1Button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only an exact 0 opens the no-balls dialog, and any other stored value starts the
                // level; the three buttons below repeat this check.
                if (preferences.getInt("balls", 15) == 0)
                {
                    showNoBallsDialog();
                }
                else
                {
                    startActivity(new Intent(getApplicationContext(), PlayGameActivity.class).putExtra("level", 1));

                }
            }
        });

        level2Button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (preferences.getInt("balls", 15) == 0)
                {
                    showNoBallsDialog();
                }
                else
                {
                    // level2 defaults to false, so level 2 stays locked until that flag is written
                    // as true; levels 3 and 4 follow the same rule with their own keys.
                    if (preferences.getBoolean("level2", false))
                        startActivity(new Intent(getApplicationContext(), PlayGameActivity.class).putExtra("level", 2));
                    else
                    {
                        new Builder(context)
                                .setTitle("NO ACCESS")
                                .setMessage("You must finish level 1!")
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
                }

            }
        });

        level3Button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (preferences.getInt("balls", 15) == 0)
                {
                    showNoBallsDialog();
                }
                else
                {
                    if (preferences.getBoolean("level3", false))
                        startActivity(new Intent(getApplicationContext(), PlayGameActivity.class).putExtra("level", 3));
                    else
                    {
                        new Builder(context)
                                .setTitle("NO ACCESS")
                                .setMessage("You must finish level 2!")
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
                }

            }
        });

        level4Button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (preferences.getInt("balls", 15) == 0)
                {
                    showNoBallsDialog();
                }
                else
                {
                    if (preferences.getBoolean("level4", false))
                        startActivity(new Intent(getApplicationContext(), PlayGameActivity.class).putExtra("level", 4));
                    else
                    {
                        new Builder(context)
                                .setTitle("NO ACCESS")
                                .setMessage("You must finish level 3!")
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
                }
            }
        });
        earnBallsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                earnPokeballs();
            }
        });

        // Reached only when the splash was skipped above, on a launch that is neither the first
        // nor after a rating.
        if (showRateDialog)
        {
            new Builder(context)
                    .setTitle("Rate")
                    .setCancelable(false)
                    .setMessage("Please rate this game if you like it")
                    .setNegativeButton("no", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showAd();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            try
                            {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                context.startActivity(i);
                            }
                            catch (Exception e)
                            {

                                showAd();
                            }
                            // R is stored even when the store could not be opened, so the dialog
                            // never returns after OK; the no button leaves R unset, so it may
                            // return.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("R", true);
                            editor.commit();
                        }
                    }).show();
        }


    }

    @Override
    protected void onResume()
    {
        // Both fields are normally set by onCreate, which runs before onResume.
        if (preferences == null)
            preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        if (ballsText == null)
            ballsText = (TextView) findViewById(R.id.textView1);

        // Re-reads balls each time the screen returns, which picks up credits written while it was
        // away, such as those from NewPackReceiver.
        ballsText.setText("Pokeballs: " + preferences.getInt("balls", 15));

        super.onResume();
    }

    /**
     * Untyped AsyncTask: downloads the offer text off the main thread, then onPostExecute passes
     * the text to handlePackageName on the main thread.
     */
    private class PackageFetchTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchText((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            handlePackageName((String) o);
        }

        /**
         * Used only for the package manager lookup.
         */
        private Context context;

        public PackageFetchTask(Context context)
        {
            this.context = context;

        }

        protected String fetchText(String... urls)
        {
            InputStream is = null;

            try
            {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s; any exception during setup,
                // connect or read gives null.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                is = conn.getInputStream();

                return readText(is, 1000);
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                // The stream is closed even when reading throws; a failure to close is ignored.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        /**
         * Makes one read call of at most len chars (1000 from fetchText); the returned string is
         * always len chars long, with any unread slots left as zero chars.
         */
        public String readText(InputStream stream, int len)
                throws IOException, UnsupportedEncodingException
        {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            reader.read(buffer);
            return new String(buffer);
        }

        protected void handlePackageName(String result)
        {
            // A null from a failed fetch or an empty string skips everything and leaves any
            // earlier offer in place.
            if (result != null && result.length() > 0)
            {
                // Example: the text pkg=com.a.b more gives com.a.b. A first token with no = throws
                // ArrayIndexOutOfBoundsException, which the empty catch swallows, so nothing is
                // stored.
                try
                {
                    // The first space-separated token has the form key=packageName
                    String packageName = result.split(" ")[0].split("=")[1];
                    // A package that is already installed is not offered, so pendingPackage keeps
                    // its earlier value and no icon is fetched.
                    if (!isPackageInstalled(packageName, context))
                    {
                        // Saved so that NewPackReceiver can recognise the install later, even
                        // after this activity is gone.
                        preferences.edit().putString("package", packageName).commit();
                        pendingPackage = packageName;
                        // The icon is fetched only after a package has been accepted, so
                        // packageIcon is never loaded on this path without pendingPackage.
                        new IconFetchTask().execute(new String[]{"http://apps.example/offers/pokemons.png"});
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        private boolean isPackageInstalled(String packagename, Context context)
        {
            PackageManager pm = context.getPackageManager();
            try
            {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }

    }

    /**
     * Downloads the offer icon in the background and hands it to storeIcon on the main thread.
     */
    private class IconFetchTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            storeIcon((Bitmap) o);
        }

        protected Bitmap fetchBitmap(String... urls)
        {
            Bitmap bitmap = null;
            HttpURLConnection connection;

            try
            {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream stream = connection.getInputStream();
                // decodeStream gives null for data it can't decode; storeIcon then keeps the
                // earlier icon.
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                connection.disconnect();
            }
            catch (IOException e)
            {
                // On an IOException the bitmap stays null.
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void storeIcon(Bitmap result)
        {
            if (result != null) packageIcon = result;
        }
    }

    private boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts as online; its connection state is not checked.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null)
        {
            return true;
        }
        return false;
    }
}
