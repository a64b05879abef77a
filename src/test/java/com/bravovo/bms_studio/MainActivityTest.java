/*
 * Starts MainActivity through Run.startMain and checks the device list's scan and refresh, opening
 * a board from a scanned code, the toolbar taps that change and store the OperationLevel, and the
 * About dialog. scanCode feeds a code through the menu item, the permission grant and the scanner
 * result. levelOfOpenedBoard reads the LEVEL extra that the list puts on the intent when a row is
 * tapped.
 */
package com.bravovo.bms_studio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.bravovo.standin.StandInBms;
import com.bravovo.standin.StartBmsStudio;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1, 3, 4 and 5, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void scanListsTheBoardsInRangeAndRefreshScansAgain() {
        // This board is powered on before the first scan, yet the expected rows hold only the two
        // boards already present, so it must be left out of the list.
        new StandInBms(StandInBms.Kind.NEW, "XYZ00000003", "AA:BB:CC:00:00:03", -50).powerOn();
        MainActivity main = Run.startMain();
        assertEquals("TBA21800042  AA:BB:CC:00:00:02  -72dBm\nDXB23512345  AA:BB:CC:00:00:01  -60dBm\n", StartBmsStudio.rows(main));

        new StandInBms(StandInBms.Kind.OLD, "DXB23599999", "AA:BB:CC:00:00:04", -80).powerOn();
        ((RefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        // Six seconds of looper time let the refreshed scan finish, after which the newly powered
        // old board must appear as a third row.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        String rows = StartBmsStudio.rows(main);
        assertEquals(rows, 3, rows.split("\n").length);
        assertTrue(rows, rows.contains("DXB23599999  AA:BB:CC:00:00:04  -80dBm"));
    }

    private static Intent scanCode(MainActivity main, String code) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.scan_code));
        // Grants the camera permission under request code 101, the code passed to
        // onRequestPermissionsResult for this menu item.
        main.onRequestPermissionsResult(101, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing the started activities after taking the scanner intent makes
        // getNextStartedActivity below return only what the scan result starts, or null when
        // nothing starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, new HmsScan(code)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void scannedSerialOpensItsBoardAndBadCodesShowTheSerialError() {
        MainActivity main = Run.startMain();
        // The code shares the digits 23512345 with the board whose serial is DXB23512345, and that
        // board's MAC is passed on with it.
        Intent opened = scanCode(main, "XY23512345");
        assertEquals(BmsInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DXB23512345", opened.getStringExtra("BMS_SERIAL"));
        assertEquals("AA:BB:CC:00:00:01", opened.getStringExtra("BMS_MAC"));

        // One code changes a digit and the other drops the last digit; both must start nothing and
        // show SerialError.
        for (String code : new String[]{"XY23912345", "XY2351234"}) {
            // Resetting first ensures the asserted toast comes from this code and not from an
            // earlier one.
            ShadowToast.reset();
            assertNull(scanCode(main, code));
            assertEquals(main.getString(R.string.SerialError), ShadowToast.getTextOfLatestToast());
        }

        // with Bluetooth off the search cannot start, and no search dialog is left on the screen
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertNull(scanCode(main, "XY23512345"));
        assertFalse(main.searchDialog.getWindow().getDecorView().isAttachedToWindow());
    }

    private static OperationLevel levelOfOpenedBoard(MainActivity main) {
        return (OperationLevel) Run.tapRow(main, "AA:BB:CC:00:00:01").getSerializableExtra("LEVEL");
    }

    @Test
    public void toolbarTapsChangeTheStoredOperationLevel() {
        MainActivity main = Run.startMain();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // Three taps on the first toolbar child raise the level to READ_CONFIG without a password.
        for (int i = 0; i < 3; i++) toolbar.getChildAt(0).performClick();
        assertEquals(OperationLevel.READ_CONFIG, levelOfOpenedBoard(main));

        // Three taps on the second child open the password dialog; the first word is refused with
        // PasswordError and the level stays READ_CONFIG, then the second word raises it to
        // REWRITE_CONFIG.
        for (int i = 0; i < 3; i++) toolbar.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.alert_password)).setText("1254");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.PasswordError), ShadowToast.getTextOfLatestToast());
        assertEquals(OperationLevel.READ_CONFIG, levelOfOpenedBoard(main));
        ((EditText) dialog.findViewById(R.id.alert_password)).setText("1255");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(OperationLevel.REWRITE_CONFIG, levelOfOpenedBoard(main));

        // A freshly built MainActivity also reports REWRITE_CONFIG, so the level is stored and not
        // only held by the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(OperationLevel.REWRITE_CONFIG, levelOfOpenedBoard(again));

        // A long click on the first child drops the level back to READ_ONLY.
        toolbar.getChildAt(0).performLongClick();
        assertEquals(OperationLevel.READ_ONLY, levelOfOpenedBoard(main));
    }

    @Test
    public void aboutShowsTheAppAndLibraryVersions() {
        MainActivity main = Run.startMain();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The About dialog must show both the app's and the library's version text.
        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.about));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0.1.5", Run.text(dialog.getWindow().getDecorView(), R.id.version));
        assertEquals("0.0.3", Run.text(dialog.getWindow().getDecorView(), R.id.lib_version));
    }
}
