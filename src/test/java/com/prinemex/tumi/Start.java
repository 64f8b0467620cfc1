/*
 * Makes the cache service bindable and resolves the launch intent's activity class by name. It
 * builds that activity with the intent and runs the phone until the track grid has cells. It then
 * prints the screen title with the activity's short class name, each visible track title, and the
 * latest dialog if one is showing.
 */
package com.prinemex.tumi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, Robolectric playing the phone (README): opens the manifest's launcher activity,
 * lets it run and prints what the screen shows. It is no test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        // Done before the activity is built so its bind reaches this service.
        phone.cacheService();
        final Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        final Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final RecyclerView grid = screen.findViewById(R.id.tracks);
        phone.until(() -> grid.getChildCount() > 0);
        System.out.println("== " + screen.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + dialog);
        }
    }
}
