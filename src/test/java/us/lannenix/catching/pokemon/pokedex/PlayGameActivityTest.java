package us.lannenix.catching.pokemon.pokedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /** Starts a level as LevelsActivity does. */
    private ActivityController<PlayGameActivity> play(int level)
    {
        // setup() takes the activity through create, start and resume, so movement has begun and
        // the camera has been requested.
        return Robolectric.buildActivity(PlayGameActivity.class,
                new Intent(app, PlayGameActivity.class).putExtra("level", level)).setup();
    }

    /** Touches the screen on the pokemon, or below it. */
    static void throwBall(PlayGameActivity game, boolean onPokemon)
    {
        View pokemon = game.findViewById(R.id.pokemon);
        // Aims at the pokemon's horizontal centre. A hit lands at its vertical centre; a miss
        // lands one full height below its bottom edge. For example, with top 100 and height 50, a
        // hit is at y 125, while a miss is at y 200, past the bottom at 150.
        float x = pokemon.getX() + pokemon.getWidth() / 2f;
        float y = pokemon.getY() + pokemon.getHeight() * (onPokemon ? 0.5f : 2f);
        // The touch is sent and handled before the next 30 ms movement step is due, so the pokemon
        // is still where x and y were computed.
        game.findViewById(R.id.field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void missCostsOnePokeball()
    {
        PlayGameActivity game = play(1).get();
        throwBall(game, false);
        // One miss from the default 15 leaves 14, both stored and shown, and the level goes on.
        assertEquals(14, preferences.getInt("balls", 15));
        assertEquals("Pokeballs: 14", ((TextView) game.findViewById(R.id.balls)).getText().toString());
        assertFalse(game.isFinishing());
    }

    @Test
    public void lastPokeballMissedEndsLevelWithNothingUnlocked()
    {
        // With one ball left, a miss spends it and ends the level; no level2 flag is written
        // because nothing was caught.
        preferences.edit().putInt("balls", 1).commit();
        PlayGameActivity game = play(1).get();
        throwBall(game, false);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NO POKEBALLS", shadowOf(lost).getTitle());
        lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(game.isFinishing());
        assertEquals(0, preferences.getInt("balls", 15));
        assertFalse(preferences.getBoolean("level2", false));
    }

    @Test
    public void higherLevelPokemonMovesFaster()
    {
        View slow = play(1).get().findViewById(R.id.pokemon);
        View fast = play(3).get().findViewById(R.id.pokemon);
        // In 300 ms each pokemon takes about ten 30 ms steps. Level 3 steps three times as far as
        // level 1 (9 against 3 pixels per density unit), so as long as neither has bounced, it
        // ends up more than twice as far along.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(slow.getX() > 0);
        assertTrue(fast.getX() > 2 * slow.getX());
    }

    @Test
    public void cameraPreviewRunsWhileShownAndIsReleasedOnLeaving()
    {
        ActivityController<PlayGameActivity> controller = play(1);
        // Read before the pause, since onPause sets the field to null after releasing the camera.
        Camera camera = controller.get().camera;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
        // The test calls surfaceCreated itself on every callback registered on the fake holder,
        // the activity among them, so that the preview starts.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
