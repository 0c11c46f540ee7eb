/*
 * Shows a dialog inviting the user to install the app with the given package name, with the given
 * bitmap as its icon. Its positive button opens that package's store details page through a
 * market: view intent. If starting that intent throws, a StartApp ad is shown instead.
 */
package us.lannenix.catching.pokemon.pokedex;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.startapp.android.publish.StartAppAd;

public class InstallOfferHelper
{
    public void showOffer(final Activity activity, final String packageName, Bitmap icon)
    {
        new Builder(activity)
                .setTitle("NEW APP")
                .setMessage("Install " + packageName + " to get 50 pokeballs!")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // startActivity throws when no installed app handles market: links,
                            // which is the case the catch covers.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        }
                        catch (Exception e)
                        {
                            StartAppAd.showAd(activity);
                        }
                    }
                })

                .setIcon(new BitmapDrawable(activity.getResources(), icon))
                .show();
    }
}
