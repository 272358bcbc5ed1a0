/*
 * Drives MainActivity with Robolectric: it taps tab buttons, touches history rows as a finger
 * would, answers confirmation dialogs and reads the stored flags back through SessionPreferences.
 * Each test starts from a fresh database folder. After each click or touch, the main looper is
 * idled so posted work has run before anything is checked.
 */
package me.qrcode.barcode.scanner.reader;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import me.qrcode.barcode.scanner.reader.main.DisplayMessageActivity;
import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.utility.DatabaseHelper;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The history tab and the settings tab, opened from MainActivity with the camera refused. */
@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PhoneSetup.freshDatabaseFolder();
    }

    /**
     * The looper is idled so that anything the click posted has run before the caller looks at the
     * page.
     */
    static MainActivity openTab(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Touches the view as a finger does: down, held for the given time, up. */
    static void touch(View v, long holdMillis) {
        // A hold of 0 is a tap. A hold past ViewConfiguration.getLongPressTimeout() lets the long
        // press fire while the looper runs between the two events. Both events land at (5, 5) in
        // the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, the one the delete just opened.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyListsNewestFirstReopensAndDeletes() {
        MainActivity main = startMain();
        DatabaseHelper db = new DatabaseHelper(app);
        db.openDatabase();
        // The older row goes in first and the newer one second. Both carry the same date text, so
        // the date alone cannot put the Url row on top.
        for (String[] r : new String[][]{{"Text", "older"}, {"Url", "http://newer.example"}}) {
            ContentValues cv = new ContentValues();
            cv.put("type", r[0]);
            cv.put("date", "2024-01-02 03:04");
            cv.put("urls", r[1]);
            cv.put("result", r[1]);
            db.insertIfAbsent(cv, r[0], r[1]);
        }
        db.close();
        openTab(main, R.id.llHistory);
        RecyclerView list = main.findViewById(R.id.recycler);
        assertEquals(2, list.getChildCount());
        assertEquals("Url", text(list.getChildAt(0), R.id.tvType));
        assertEquals("2024-01-02 03:04", text(list.getChildAt(0), R.id.tvDate));
        assertEquals("http://newer.example", text(list.getChildAt(0), R.id.tvResult));
        assertEquals("older", text(list.getChildAt(1), R.id.tvResult));

        touch(list.getChildAt(0), 0);
        Intent reopen = shadowOf(main).getNextStartedActivity();
        // Cleared so the null check after the long press sees only what that touch started.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(reopen.getBooleanExtra("Display", false));
        DisplayMessageActivity shown = Robolectric.buildActivity(DisplayMessageActivity.class, reopen).setup().get();
        assertEquals("Type: Url", text(shown.getWindow().getDecorView(), R.id.tvType));
        assertEquals("http://newer.example", text(shown.getWindow().getDecorView(), R.id.tvMessge));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btnWeb).getVisibility());

        // Held 100 ms past the long-press timeout, so it counts as a long press. It must open no
        // screen and instead ask to delete, which yes confirms.
        touch(list.getChildAt(1), ViewConfiguration.getLongPressTimeout() + 100);
        assertNull(shadowOf(main).getNextStartedActivity());
        yes();
        assertEquals(1, ResultScreenTest.rows());
        assertEquals(1, list.getChildCount());
        assertEquals("http://newer.example", text(list.getChildAt(0), R.id.tvResult));

        // The delete-all button also asks first. After yes, no rows remain and the empty-list text
        // shows.
        main.findViewById(R.id.fabDelete).performClick();
        yes();
        assertEquals(0, ResultScreenTest.rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void settingsShowAndStoreTheFlagsAndSendFeedback() {
        int[] ids = {R.id.swSound, R.id.swCopy, R.id.swHistory, R.id.swFocus, R.id.swUrl};
        // The expected starting state of each switch, in the same order as ids and as flags();
        // only the URL switch starts off.
        boolean[] shown = {true, true, true, true, false};
        MainActivity main = openTab(startMain(), R.id.llSetting);
        assertEquals("Version - 1.0", text(main.getWindow().getDecorView(), R.id.tvVersion));
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat sw = main.findViewById(ids[i]);
            assertEquals("switch " + i, shown[i], sw.isChecked());
            sw.performClick();
        }
        SessionPreferences p = new SessionPreferences(app);
        // One click each inverts every flag, and a new MainActivity then shows the stored,
        // inverted values.
        assertArrayEquals(new boolean[]{false, false, false, false, true}, flags(p));
        MainActivity again = openTab(startMain(), R.id.llSetting);
        for (int i = 0; i < ids.length; i++)
            assertEquals("switch " + i, !shown[i], ((SwitchCompat) again.findViewById(ids[i])).isChecked());

        // The feedback button must start a chooser wrapping an ACTION_SEND mail intent.
        again.findViewById(R.id.ibLRight1).performClick();
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }

    static boolean[] flags(SessionPreferences p) {
        return new boolean[]{p.isSoundEnabled(), p.isCopyEnabled(), p.isHistoryEnabled(), p.isFocusEnabled(), p.isUrlEnabled()};
    }

    /**
     * Sets the screen to 360 by 640 dp so the touched point is the same on every run. Storage read
     * is granted before MainActivity starts. Going Gallery, History, Settings, History leaves the
     * earlier pages, Settings among them, under the History page on top. A tap on History must
     * leave every flag unchanged.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTapOnTheTopPageDoesNotReachThePagesUnderIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        for (int tab : new int[]{R.id.llGallery, R.id.llHistory, R.id.llSetting, R.id.llHistory})
            openTab(main, tab);
        SessionPreferences p = new SessionPreferences(app);
        boolean[] before = flags(p);
        touch(main.findViewById(R.id.flContent), 0); // a blank point near the top of the empty History page
        assertArrayEquals(before, flags(p));
    }
}
