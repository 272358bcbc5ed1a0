/*
 * Finds the launcher activity through the package manager and starts it with Robolectric. It then
 * lets the main looper run for six seconds, starts the activity the first one launched, and prints
 * that activity's title text.
 */
package me.qrcode.barcode.scanner.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does and prints the screen it lands on (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so whatever it prepares is in place at launch.
        PhoneSetup.freshDatabaseFolder();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // Makes the intent explicit, as a launcher's would be, before it reaches the activity.
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity splash = Robolectric.buildActivity(
                Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Started: " + splash.getClass().getSimpleName());
        // Moves the main looper's clock six seconds ahead, so work posted with delays up to that
        // has run before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TextView title = screen.findViewById(R.id.txtTitle);
        System.out.println("Landed on: " + screen.getClass().getSimpleName() + " - \"" + title.getText() + "\"");
    }
}
