/*
 * Drives the app's start screens under Robolectric and checks three behaviours. The splash screen
 * hands off to the main screen on its scan tab, leaving the start counter and the database file
 * behind. Pressing back asks for a rating only on certain starts, until the user picks the
 * negative button. The share button on three tabs offers the store link through a chooser. Each
 * test starts from a fresh database folder and uses the preferences file the app writes, so counts
 * and flags can be set before a screen opens and read after it.
 */
package me.qrcode.barcode.scanner.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.main.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch, the rate prompt and the app's share link.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The app's preferences file, opened by the same name so tests can seed START_COUNT and read
     * IS_RATE_IGNORED.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        PhoneSetup.freshDatabaseFolder();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EMO_KEY", Context.MODE_PRIVATE);
    }

    @Test
    public void splashOpensScanTabAndCountsTheStart() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the main looper six seconds ahead so the splash screen's delayed hand-off has fired
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds the main screen from the intent the splash started, so whatever that intent
        // carries reaches MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Scan Code", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.topLayout).getVisibility());
        // The test expects the splash start and the main start together to leave the counter at 2.
        assertEquals(2, prefs.getInt("START_COUNT", 0));
        assertTrue(new File(PhoneSetup.DATABASE_DIR, "barcode.db").exists());
    }

    @Test
    public void backOnEveryFourthStartAsksForRatingUntilNever() {
        // Seeded at 3 so that the main start about to run is the fourth, the start on which back
        // should prompt.
        prefs.edit().putInt("START_COUNT", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // While the prompt is open the activity must stay alive; it finishes only once the prompt
        // is answered.
        assertFalse(main.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the click handler run before the flag and the finishing state are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("IS_RATE_IGNORED", false));
        assertTrue(main.isFinishing());

        // Forgets the first dialog so the later null check can only see one raised by the second
        // screen.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written after setup, so back sees 8, again a multiple of four; the prompt must still
        // stay away because IS_RATE_IGNORED is now set.
        prefs.edit().putInt("START_COUNT", 8).commit();
        again.onBackPressed();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void backOnOtherStartsLeavesWithoutPrompt() {
        // No count is seeded, so this is the first start, and back must leave at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void galleryHistoryAndGenerateTabsShareTheAppLink() {
        // Granted so the Gallery tab can load images instead of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[]{R.id.llGallery, R.id.llHistory, R.id.llGenerate}) {
            main.findViewById(tab).performClick();
            // Finishes the tab switch before the share button of the new tab is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.ibLRight1).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real share intent, whose text must end with the store link.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                    .endsWith("https://play.google.com/store/apps/details?id=me.qrcode.barcode.scanner.reader"));
        }
    }
}
