/*
 * Robolectric tests for the level chooser, LevelsActivity, covering its offer download, its rate
 * dialog and the pokeballs paid for installing an offered app. Before the tests run, OfferServer
 * serves a temporary folder on loopback, and the JVM's HTTP proxy properties route the app's
 * requests to it. A test therefore controls the offer by writing or deleting files under offers.
 * Every test starts the screen through startLevels, which waits for the background fetches, then
 * drives clicks, dialogs and broadcasts and checks the shared preferences.
 */
package us.lannenix.catching.pokemon.pokedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import example.apps.OfferServer;

@RunWith(RobolectricTestRunner.class)
public class LevelsActivityTest
{
    /**
     * Folder served by the server; offer files go in its offers subfolder so they match request
     * paths such as /offers/pokemons.html.
     */
    private static File offers;
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @BeforeClass
    public static void serveOffers() throws Exception
    {
        // While offers is empty, every request gets a 404 from the server.
        offers = Files.createTempDirectory("offers").toFile();
        new File(offers, "offers").mkdir();
        // Port 0 lets the system pick a free port, which is read back for the proxy property.
        server = OfferServer.start(offers, 0);
        // With these properties set, plain HTTP requests made through the JDK's URL connections go
        // to the local server whatever host their URL names, and OfferServer looks the file up by
        // the request's path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServing()
    {
        // Stops at once and clears the proxy properties, so later test classes in the same JVM
        // connect directly.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the screen as the start screen does, and lets its offer fetches finish. */
    private LevelsActivity startLevels() throws Exception
    {
        LevelsActivity activity = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so an empty task queued
        // behind the fetches finishes only after them; idling the main looper then delivers their
        // results. A second round drains any task queued while those results were handled. The
        // 20-second limit fails the test instead of letting it hang on a stuck fetch.
        for (int fetch = 0; fetch < 2; fetch++)
        {
            FutureTask<Void> fetchesDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(fetchesDone);
            fetchesDone.get(20, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private AlertDialog latestDialog(String title)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    private void ok(AlertDialog dialog)
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void sendPackageAdded(String packageName)
    {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Picks the first receiver declared for package-added and addresses the broadcast to it
        // explicitly; get(0) throws when no receiver is registered.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        added.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
        app.sendBroadcast(added);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsStoredPokeballs() throws Exception
    {
        // 15 is shown when nothing is stored; a stored value replaces it on the next start.
        assertEquals("Pokeballs: 15", ((TextView) startLevels().findViewById(R.id.b)).getText().toString());
        preferences.edit().putInt("balls", 7).commit();
        assertEquals("Pokeballs: 7", ((TextView) startLevels().findViewById(R.id.b)).getText().toString());
    }

    @Test
    public void levelWonOpensTheNext() throws Exception
    {
        LevelsActivity levels = startLevels();
        // imageView2 is level 2, which is locked at first, so the click gives a NO ACCESS dialog
        // and starts nothing.
        levels.findViewById(R.id.imageView2).performClick();
        ok(latestDialog("NO ACCESS"));
        assertNull(shadowOf(levels).getNextStartedActivity());

        levels.findViewById(R.id.tre).performClick();
        Intent play = shadowOf(levels).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("level", 0));
        // Runs the game with the exact intent the chooser sent and wins level 1, which stores the
        // level2 flag the chooser then honours.
        PlayGameActivity game = Robolectric.buildActivity(PlayGameActivity.class, play).setup().get();
        PlayGameActivityTest.throwBall(game, true);
        ok(latestDialog("LEVEL 1 FINISHED"));
        assertTrue(game.isFinishing());

        levels.findViewById(R.id.imageView2).performClick();
        assertEquals(2, shadowOf(levels).getNextStartedActivity().getIntExtra("level", 0));
        // l3 stays locked because only level 2 has been unlocked.
        levels.findViewById(R.id.l3).performClick();
        latestDialog("NO ACCESS");
    }

    @Test
    public void noPokeballsOffersMore() throws Exception
    {
        preferences.edit().putInt("balls", 0).commit();
        LevelsActivity levels = startLevels();
        levels.findViewById(R.id.tre).performClick();
        // With no balls, the game does not start, and a toast points to the install offer.
        ok(latestDialog("0 POKEBALLS"));
        assertNull(shadowOf(levels).getNextStartedActivity());
        assertEquals("Install app to get 50 pokeballs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsNoInternetAndOkCloses() throws Exception
    {
        // With no active network, the screen shows NO INTERNET, and that dialog's OK closes the
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LevelsActivity levels = startLevels();
        ok(latestDialog("NO INTERNET"));
        assertTrue(levels.isFinishing());
    }

    @Test
    public void rateDialogNeverOnFirstRunNorAfterRating() throws Exception
    {
        // The first start never shows the rate dialog. Later starts repeat, up to 60 times, until
        // one shows it; its OK opens this app's store page and stores R as true.
        startLevels();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog rate = null;
        for (int run = 0; run < 60 && rate == null; run++)
        {
            LevelsActivity levels = startLevels();
            rate = ShadowAlertDialog.getLatestAlertDialog();
            if (rate != null)
            {
                ok(latestDialog("Rate"));
                assertEquals("market://details?id=" + app.getPackageName(), shadowOf(levels).getNextStartedActivity().getDataString());
            }
        }
        assertTrue(preferences.getBoolean("R", false));
        // Once R is set, 20 more starts show no new dialog, so the latest dialog stays the one
        // already answered.
        for (int run = 0; run < 20; run++)
        {
            startLevels();
            assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void offerServedReachesDialogAndInstallPaysThroughReceiver() throws Exception
    {
        // The offer page's text begins with package= and the package name, which the app stores
        // under "package"; the PNG is served alongside it as the offer's image.
        Files.write(new File(offers, "offers/pokemons.html").toPath(), "package=com.example.offered more text".getBytes());
        try (FileOutputStream png = new FileOutputStream(new File(offers, "offers/pokemons.png")))
        {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try
        {
            LevelsActivity levels = startLevels();
            assertEquals("com.example.offered", preferences.getString("package", null));

            // nopo opens the install offer, and its OK leads to the offered package's store page.
            levels.findViewById(R.id.nopo).performClick();
            ok(latestDialog("NEW APP"));
            assertEquals("market://details?id=com.example.offered", shadowOf(levels).getNextStartedActivity().getDataString());

            // Installing some other package pays nothing; only the offered one adds 50 to the
            // default 15, giving 65.
            sendPackageAdded("com.example.other");
            assertEquals(15, preferences.getInt("balls", 15));
            sendPackageAdded("com.example.offered");
            assertEquals(65, preferences.getInt("balls", 15));
            assertEquals("You earned 50 pokeballs!", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // Deleting the files puts the server back to 404 for the other tests, which expect no
            // offer.
            new File(offers, "offers/pokemons.html").delete();
            new File(offers, "offers/pokemons.png").delete();
        }
    }

    @Test
    public void withoutOfferPokeballsComeAfterFifteenSeconds() throws Exception
    {
        LevelsActivity levels = startLevels();
        // With no offer, the nopo click still pays 50 balls, but only after 15 seconds of
        // main-looper time: there are none at 14.9 s and 65 balls at 15 s.
        levels.findViewById(R.id.nopo).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(15, preferences.getInt("balls", 15));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(65, preferences.getInt("balls", 15));
    }

    @Test
    public void backClosesScreen() throws Exception
    {
        LevelsActivity levels = startLevels();
        levels.onBackPressed();
        assertTrue(levels.isFinishing());
    }
}
