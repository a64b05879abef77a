/*
 * Opens BmsInfoActivity for Run.newBoard or Run.oldBoard and checks the screen in four situations:
 * once connected, when the board refuses the password, when it stops answering, and when the first
 * connection fails. It also checks how the back key closes the screen. The failure cases share
 * assertClosesWithTheDisconnectToast, which waits for the activity to finish and expects the
 * disconnect toast.
 */
package com.bravovo.bms_studio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.standin.StandInBms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.bravovo.bmsbtlib.BmsBt;
import com.flyco.tablayout.CommonTabLayout;

import java.lang.reflect.Field;

/** Job 2: opening a board from the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    @Test
    public void openingEachBoardFillsItsInfoTab() {
        MainActivity main = Run.startMain();
        // The board's voltage is kept in millivolts: 51230 is shown as "51.23V" and 48700 as
        // "48.70V".
        Run.newBoard.voltage = 51230;
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        View info = controller.get().getInfoFragment().getView();
        assertEquals("51.23V", Run.text(info, R.id.voltage));
        CommonTabLayout tabs = controller.get().findViewById(R.id.stl_main);
        assertEquals(4, tabs.getTabCount());
        // At the default level the screen has four tabs and no Set fragment.
        assertEquals(null, controller.get().getSetFragment());
        controller.recreate(); // a rotation: the screen connects again and fills its new Info tab
        BmsInfoActivity rotated = controller.get();
        Run.until("the Info tab after a rotation", () -> rotated.getInfoFragment() != null && rotated.getInfoFragment().getView() != null
                && Run.text(rotated.getInfoFragment().getView(), R.id.voltage).equals("51.23V"), 20000);
        controller.pause().stop().destroy();

        Run.oldBoard.voltage = 48700;
        controller = Run.open(main, Run.oldBoard);
        info = controller.get().getInfoFragment().getView();
        assertEquals("48.70V", Run.text(info, R.id.voltage));
        controller.pause().stop().destroy();
    }

    private static void assertClosesWithTheDisconnectToast(ActivityController<BmsInfoActivity> controller, long millis) {
        // Polls for up to millis milliseconds; the toast is read after the finish, so the
        // disconnect message must be the last toast shown.
        Run.until("the screen to close", () -> controller.get().isFinishing(), millis);
        assertEquals(controller.get().getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedLoginClosesTheScreenWithAToast() {
        MainActivity main = Run.startMain();
        Run.newBoard.password = "1234";
        assertClosesWithTheDisconnectToast(Robolectric.buildActivity(BmsInfoActivity.class, Run.tapRow(main, Run.newBoard.mac)).setup(), 30000);
        // Every command the board received was 0x64, so after the refusal the screen sent nothing
        // else.
        assertTrue(Run.newBoard.commands.stream().allMatch(c -> c == 0x64));
    }

    @Test
    public void boardThatStopsAnsweringTimesOutAndClosesTheScreen() {
        MainActivity main = Run.startMain();
        // With answering false the board stays silent, and the screen gets up to 40 seconds to
        // give up and close.
        Run.newBoard.answering = false;
        assertClosesWithTheDisconnectToast(Robolectric.buildActivity(BmsInfoActivity.class, Run.tapRow(main, Run.newBoard.mac)).setup(), 40000);
    }

    @Test
    public void failedFirstConnectionClosesWithoutACrash() throws Exception {
        MainActivity main = Run.startMain();
        Field link = BmsBt.class.getDeclaredField("bmsConnect");
        link.setAccessible(true);
        // Clearing BmsBt's bmsConnect field on the shared instance makes this test start with no
        // existing link.
        link.set(BmsBt.getInstance(), null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getRemoteDevice(Run.oldBoard.mac)).setGattConnectionInterceptor(gatt -> { }); // out of range
        ActivityController<BmsInfoActivity> controller = Robolectric.buildActivity(BmsInfoActivity.class, Run.tapRow(main, Run.oldBoard.mac)).setup();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(Run.oldBoard.mac)).getBluetoothGatts().get(0);
        // Reports a disconnect with a non-zero status as the first connection callback, then idles
        // the looper so the activity handles it; the screen must then close within one second.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        assertClosesWithTheDisconnectToast(controller, 1000);
    }

    @Test
    public void backTwiceWithinTwoAndAHalfSecondsCloses() throws InterruptedException {
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.PressAgainDisconnect), ShadowToast.getTextOfLatestToast());
        // 2.6 seconds is past the 2.5-second window, so the next press counts as a first press
        // again, and only the third press, inside the window, finishes the activity.
        Thread.sleep(2600);
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
