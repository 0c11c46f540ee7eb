/*
 * Robolectric tests for the start screen, ActivityStarting. Each test builds the screen through
 * setup, clicks one of its views, and checks the resulting dialog, the started intent or the
 * finishing state. clickForDialog is the shared path for the dialog checks.
 */
package us.lannenix.catching.pokemon.pokedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartingTest
{
    private final ActivityStarting activity = Robolectric.buildActivity(ActivityStarting.class).setup().get();

    /**
     * Clicks the view and runs the main looper's pending work so that a posted dialog appears. It
     * then returns the latest dialog after checking that it is showing with the expected title.
     */
    private AlertDialog clickForDialog(int id, String title)
    {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void infoShowsDialogThatClosesOnOk()
    {
        // The positive button must dismiss the info dialog.
        AlertDialog info = clickForDialog(R.id.bsr, "Info");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void privacyLinkShowsPolicy()
    {
        AlertDialog privacy = clickForDialog(R.id.textView1, "Privacy policy");
        // The policy text has to mention the camera preview that the game screen uses.
        assertTrue(shadowOf(privacy).getMessage().toString().contains("camera preview"));
    }

    @Test
    public void shareOffersStoreLinkAsText()
    {
        activity.findViewById(R.id.fgeasfre).performClick();
        // The share click starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Train catching Pokemon", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=us.lannenix.catching.pokemon.pokedex",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playOpensLevels()
    {
        activity.findViewById(R.id.mntedt).performClick();
        assertEquals(LevelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesScreen()
    {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
