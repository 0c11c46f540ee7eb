/*
 * Runs one catching level: a full-screen camera preview with a pokemon image sliding back and
 * forth, where each tap on the field throws a pokeball. The pokeball count lives in the app's
 * shared preferences under "balls" (15 when unset), and a catch stores a "levelN" flag that
 * unlocks the next level. The movement runnable reschedules itself from onResume until onPause or
 * the end of the level. The camera is opened in onResume, attached to the preview surface in
 * surfaceCreated and released in onPause. Once endLevel sets the over flag, it blocks further
 * throws and any restart of the movement.
 */
package us.lannenix.catching.pokemon.pokedex;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class PlayGameActivity extends Activity implements SurfaceHolder.Callback
{

    /**
     * Delay between movement steps, about 33 steps a second.
     */
    private static final int FRAME_MILLIS = 30;

    /**
     * Null while paused or when the camera could not be opened; left package-private so tests can
     * read it.
     */
    Camera camera;
    private ImageView pokemon, pokeball;
    private TextView ballsText;
    private SharedPreferences preferences;
    private Context context = this;
    private Handler handler = new Handler();
    /**
     * Level number from the starting intent's "level" extra, 1 when the extra is missing.
     */
    private int level;
    /**
     * Horizontal step in pixels per frame; its sign is the direction, and it flips at each edge.
     */
    private float speed;
    private boolean over = false;

    private final Runnable movePokemon = new Runnable()
    {
        @Override
        public void run()
        {
            // Right-most x the pokemon can take and still stay inside its parent. Overshoot
            // example: width 500, x 497, speed 6 gives 503, which is clamped to 500, and speed
            // becomes -6, so the next frame moves left.
            int width = ((View) pokemon.getParent()).getWidth() - pokemon.getWidth();
            float x = pokemon.getX() + speed;
            if (x < 0 || x > width)
            {
                speed = -speed;
                x = Math.max(0, Math.min(x, width));
            }
            pokemon.setX(x);
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.game);

        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The level also sets the speed: level 2 on a density-2 screen gives 2 × 3 × 2 = 12 pixels
        // per frame, about 400 pixels a second.
        level = getIntent().getIntExtra("level", 1);
        // Higher levels are harder: the pokemon moves faster.
        speed = level * 3 * getResources().getDisplayMetrics().density;

        pokemon = (ImageView) findViewById(R.id.pokemon);
        pokeball = (ImageView) findViewById(R.id.pokeball);
        ballsText = (TextView) findViewById(R.id.balls);
        // Uses the same default of 15 that throwBall uses, so the shown count and the spent count
        // agree.
        ballsText.setText("Pokeballs: " + preferences.getInt("balls", 15));
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);

        // Only a press starts a throw, so one tap costs one ball; returning true consumes the rest
        // of the gesture.
        findViewById(R.id.field).setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !over)
                    throwBall(event.getX(), event.getY());
                return true;
            }
        });
    }

    private void throwBall(float x, float y)
    {
        // Every throw spends a ball, hit or miss, and the new count is committed synchronously
        // before the hit test.
        int balls = preferences.getInt("balls", 15) - 1;
        preferences.edit().putInt("balls", balls).commit();
        ballsText.setText("Pokeballs: " + balls);

        // Centres the ball image on the touch point.
        pokeball.setX(x - pokeball.getWidth() / 2f);
        pokeball.setY(y - pokeball.getHeight() / 2f);
        pokeball.setVisibility(View.VISIBLE);

        // The touch point must lie within the pokemon's current bounds, edges included. The hit is
        // checked before the ball count, so a last ball that hits still wins the level.
        if (x >= pokemon.getX() && x <= pokemon.getX() + pokemon.getWidth()
                && y >= pokemon.getY() && y <= pokemon.getY() + pokemon.getHeight())
        {
            // Only levels 1 to 3 unlock a successor, as keys level2 to level4; finishing level 4
            // stores nothing.
            if (level < 4)
                preferences.edit().putBoolean("level" + (level + 1), true).commit();
            endLevel("LEVEL " + level + " FINISHED", "You caught the pokemon!");
        }
        else if (balls <= 0)
        {
            endLevel("NO POKEBALLS", "The pokemon got away. Earn more pokeballs and try again!");
        }
    }

    private void endLevel(String title, String message)
    {
        // Set first, so touches arriving while the dialog opens are ignored and onResume will not
        // restart the movement.
        over = true;
        handler.removeCallbacks(movePokemon);
        // The dialog is not cancelable, so its button, which finishes this activity, is the only
        // way out.
        new Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After the level has ended, the pokemon stays still even if the activity is resumed
        // again.
        if (!over)
            handler.post(movePokemon);
        try
        {
            // Camera.open throws RuntimeException when no camera can be had; the game then runs
            // without a preview.
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            camera = null;
        }
    }

    @Override
    protected void onPause()
    {
        // Stopping the runnable keeps the handler from moving a hidden view, and releasing the
        // camera frees it for other apps.
        handler.removeCallbacks(movePokemon);
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // There is nothing to attach when the camera could not be opened.
        if (camera == null)
            return;
        try
        {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (IOException e)
        {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
