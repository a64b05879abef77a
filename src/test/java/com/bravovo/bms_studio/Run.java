/*
 * Drives the app under Robolectric the way a user would, and hands tests the objects they assert
 * on. startMain powers on two StandInBms boards, keeps them in the static newBoard and oldBoard
 * fields, and brings up MainActivity; the other helpers act on that screen or on a BmsInfoActivity
 * opened from it. until is the one wait loop: it pumps the paused main looper in small steps and
 * sleeps between them, so work posted from other threads can land. tapRow, open, level, selectTab
 * and pick each idle the looper or wait before returning, so their effects are visible to the
 * caller; field reads private state by reflection.
 */
package com.bravovo.bms_studio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.standin.StandInBms;
import com.bravovo.standin.StartBmsStudio;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: runs the app as a user does, against the stand-in boards. */
final class Run {
    /**
     * Reassigned by each startMain call; tests read them to check the boards' recorded commands,
     * RAM and flash saves.
     */
    static StandInBms newBoard;
    static StandInBms oldBoard;

    static MainActivity startMain() {
        // Index 0 is taken as the new board and index 1 as the old one, so the order of
        // powerOnBoards' array is relied on.
        StandInBms[] boards = StartBmsStudio.powerOnBoards();
        newBoard = boards[0];
        oldBoard = boards[1];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused main looper by six seconds of simulated time, so delayed tasks
        // posted during setup have run before the caller looks at the screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        return main;
    }

    /** Lets the main looper and the link's worker thread run until the condition holds. */
    static void until(String what, BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, not looper time, because the condition may wait on
        // another thread; 20000 gives 20 real seconds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass runs 10 ms of looper time and then sleeps 5 ms of real time, which lets
            // worker threads progress and post back to the main thread.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the device list row with this MAC and returns the intent it started. */
    static Intent tapRow(MainActivity main, String mac) {
        RecyclerView list = main.findViewById(R.id.ble_recycler_view);
        // Only rows currently laid out as children are checked, so a board whose row is not laid
        // out is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.contentEquals(((android.widget.TextView) row.findViewById(R.id.ble_mac)).getText())) {
                row.performClick();
                // The click must have started BmsInfoActivity; the intent is returned so the
                // caller can build that activity with the same extras.
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertNotNull(intent);
                assertEquals(BmsInfoActivity.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    /** Opens the board from the device list and waits for the first base info on the Info tab. */
    static ActivityController<BmsInfoActivity> open(MainActivity main, StandInBms board) {
        // Builds the info screen from the very intent the row tap produced, so it gets the MAC and
        // any other extras the list put there.
        ActivityController<BmsInfoActivity> controller = Robolectric.buildActivity(BmsInfoActivity.class, tapRow(main, board.mac)).setup();
        BmsInfoActivity activity = controller.get();
        // The Info tab counts as loaded once its voltage TextView holds any text.
        until("the Info tab", () -> activity.getInfoFragment() != null && activity.getInfoFragment().getView() != null
                && ((android.widget.TextView) activity.getInfoFragment().getView().findViewById(R.id.voltage)).length() > 0, 20000);
        return controller;
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the toolbar title for READ_CONFIG, and with the password for REWRITE_CONFIG. */
    static void level(MainActivity main, OperationLevel level) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // READ_CONFIG takes three taps on the toolbar's first child and REWRITE_CONFIG takes six;
        // any other level also gets three taps, and only REWRITE_CONFIG goes on to the password
        // dialog.
        for (int i = 0; i < (level == OperationLevel.REWRITE_CONFIG ? 6 : 3); i++) toolbar.getChildAt(0).performClick();
        if (level == OperationLevel.REWRITE_CONFIG) {
            // Relies on the six taps having just shown the password dialog as the latest dialog.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.alert_password)).setText("1255");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the confirm click, so the new level is in effect before the
            // caller opens a board.
            shadowOf(getMainLooper()).idle();
        }
    }

    static void selectTab(BmsInfoActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(position);
        // Idles so that work posted by the page change, such as creating the tab's fragment, has
        // run.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the file picker that the screen started, tapping the entries with these names. */
    static void pick(BmsInfoActivity activity, String... names) {
        // Takes the request the screen started for a result; the caller must have tapped a button
        // that starts the picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, request.intent).setup().get();
        // The picker's list is assumed to be the first child of its content view.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (String name : names) {
            // Each name must equal an adapter item exactly, and names are tapped in the given
            // order; callers pass a folder with its trailing slash.
            int position = 0;
            while (!name.equals(list.getAdapter().getItem(position))) position++;
            list.performItemClick(null, position, position);
        }
        // Feeds the picker's result code and intent back to the screen, keyed by the original
        // request intent, as a real activity result would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and ends in an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
