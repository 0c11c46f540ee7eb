/*
 * Credits 50 pokeballs when a received intent's data names the package saved under package, which
 * LevelsActivity stores for its install offer.
 */
package us.lannenix.catching.pokemon.pokedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class NewPackReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String savedPackage = preferences.getString("package", "");

        if (savedPackage.equals(intent.getData().getSchemeSpecificPart()))
        {
            // Removing package in the same commit means a second broadcast for it pays nothing. An
            // unset balls count reads as 15, giving 65.
            preferences.edit().putInt("balls", preferences.getInt("balls", 15) + 50).remove("package").commit();
            Toast.makeText(context, "You earned 50 pokeballs!", Toast.LENGTH_LONG).show();
        }
    }
}
