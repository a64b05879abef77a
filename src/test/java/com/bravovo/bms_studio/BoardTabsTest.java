/*
 * Drives the Info, State and Logs tabs of BmsInfoActivity against Run.newBoard and Run.oldBoard.
 * Each test sets board fields, opens the screen with Run.open, polls with Run.until until the view
 * shows the data, then asserts on texts, drawable ids and pixels. The board objects keep their
 * state between the two halves of a test. Each controller is paused, stopped and destroyed before
 * the next screen opens.
 */
package com.bravovo.bms_studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.standin.StandInBms;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 6 to 8 on the new and the old stand-in board: the Info, State and Logs tabs. */
@RunWith(RobolectricTestRunner.class)
public class BoardTabsTest {
    /**
     * Samples the capacity bar's bitmap at one fifth of its width and half its height; the tests
     * expect red there at 15 percent on the new board and blue at 80 percent on the old one.
     */
    private static int barPixel(View info) {
        Bitmap bar = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.perCapacityImageView)).getDrawable()).getBitmap();
        return bar.getPixel(bar.getWidth() / 5, bar.getHeight() / 2);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric, so icons are compared by id rather than by pixels.
     */
    private static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void infoTabShowsTheBoardsValuesAndCells() {
        MainActivity main = Run.startMain();
        Run.newBoard.percent = 15;
        // Balance bits 0 and 2 are set, and the expected array below matches that: cells 1 and 3
        // red, cells 2 and 4 blue.
        Run.newBoard.balance = 0b0101;
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        View info = controller.get().getInfoFragment().getView();
        RecyclerView cells = info.findViewById(R.id.cell_recycler_view);
        // Waits for the four rows and the first row's red drawable together, so the loop below
        // does not read cells whose drawables are not yet set.
        Run.until("the cells", () -> cells.getChildCount() == 4
                && shadowOf(((ProgressBar) cells.getChildAt(0).findViewById(R.id.voltage_progressBar)).getProgressDrawable()).getCreatedFromResId() == R.drawable.round_red, 10000);
        assertEquals("52.30V", Run.text(info, R.id.voltage));
        assertEquals("1.50A", Run.text(info, R.id.current));
        assertEquals("100000mAh", Run.text(info, R.id.fullCapacity));
        assertEquals("80000mAh", Run.text(info, R.id.remainCapacity));
        assertEquals("15％", Run.text(info, R.id.perCapacity));
        assertEquals("MIN: 24.0℃", Run.text(info, R.id.min_temperature));
        assertEquals("MAX: 25.0℃", Run.text(info, R.id.max_temperature));
        assertEquals(Color.rgb(230, 20, 20), barPixel(info));
        assertEquals("Cell 2", Run.text(cells.getChildAt(1), R.id.cell_number));
        assertEquals("3310mV", Run.text(cells.getChildAt(1), R.id.voltage_text));
        int[] expected = {R.drawable.round_red, R.drawable.round_blue, R.drawable.round_red, R.drawable.round_blue};
        for (int i = 0; i < 4; i++) {
            ProgressBar bar = cells.getChildAt(i).findViewById(R.id.voltage_progressBar);
            assertEquals(expected[i], shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
        }
        controller.pause().stop().destroy();

        Run.oldBoard.temperatureHigh = 3031;
        controller = Run.open(main, Run.oldBoard);
        // A second variable is needed because info is assigned again and so cannot be captured by
        // the lambda, while oldInfo is effectively final.
        View oldInfo = info = controller.get().getInfoFragment().getView();
        Run.until("the old base info", () -> Run.text(oldInfo, R.id.temperature).length() > 0, 10000);
        assertEquals("52.30V", Run.text(info, R.id.voltage));
        assertEquals("1.50A", Run.text(info, R.id.current));
        assertEquals("80％", Run.text(info, R.id.perCapacity));
        assertEquals("30.0℃", Run.text(info, R.id.temperature));
        // On the old board the single temperature field is filled and the min field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.min_temperature).getVisibility());
        assertEquals(Color.rgb(21, 125, 245), barPixel(info));
        controller.pause().stop().destroy();
    }

    @Test
    public void stateTabShowsVersionsCountsAndProtections() {
        MainActivity main = Run.startMain();
        // Bits 0 and 24 are set; the icons below expect over voltage red, under voltage plain and
        // discharge MOS green.
        Run.newBoard.status = 1 | (1 << 24);
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        View state = controller.get().getStateFragment().getView();
        Run.until("the versions", () -> Run.text(state, R.id.hardware_version).length() > 0, 10000);
        assertEquals("DXB01.3", Run.text(state, R.id.hardware_version));
        assertEquals("V2.5", Run.text(state, R.id.firmware_version));
        assertEquals("12", Run.text(state, R.id.cycle_count));
        assertEquals(main.getString(R.string.MaxNoChargeTime), Run.text(state, R.id.max_no_change_time_name));
        assertEquals("3", Run.text(state, R.id.max_no_change_time));
        assertEquals(View.VISIBLE, state.findViewById(R.id.state_version_2_layout).getVisibility());
        assertEquals(R.mipmap.round_r, imageOf(state, R.id.overVoltage));
        assertEquals(R.mipmap.round, imageOf(state, R.id.underVoltage));
        assertEquals(R.mipmap.round_g, imageOf(state, R.id.dischargeMos));
        controller.pause().stop().destroy();

        // Only bit 3 is set, and the old layout's icons then expect short circuit red and charge
        // over current plain.
        Run.oldBoard.status = 0b1000;
        Run.oldBoard.cycleCount = 7;
        controller = Run.open(main, Run.oldBoard);
        View oldState = controller.get().getStateFragment().getView();
        Run.until("the old state", () -> Run.text(oldState, R.id.cycle_count).equals("7"), 10000);
        assertEquals(main.getString(R.string.NoChargeTime), Run.text(oldState, R.id.max_no_change_time_name));
        assertEquals(View.VISIBLE, oldState.findViewById(R.id.state_version_1_layout).getVisibility());
        assertEquals(View.GONE, oldState.findViewById(R.id.hardware_version_layout).getVisibility());
        assertEquals(R.mipmap.round_r, imageOf(oldState, R.id.shortCircuitOld));
        assertEquals(R.mipmap.round, imageOf(oldState, R.id.chargeOverCurrentOld));
        controller.pause().stop().destroy();
    }

    /**
     * Adds 17 eight-byte records whose fourth byte is the record index, opens the Logs tab and
     * waits until the activity's memoryVersion field equals the board's. It then refreshes and
     * expects exactly 17 rows, and 20 after a load-more. It also checks the first row's date,
     * event, value and location and the second row's temperature.
     */
    private static void assertLogPages(MainActivity main, StandInBms board, int logsTab) {
        for (int i = 0; i < 17; i++) board.logs.add(new byte[]{23, 1, 1, (byte) i, 0x1b, 2, 0, 5});
        ActivityController<BmsInfoActivity> controller = Run.open(main, board);
        Run.selectTab(controller.get(), logsTab);
        // The refresh starts only once memoryVersion is known; the last test shows that this
        // version decides whether a board has a log read at all.
        Run.until("the memory version", () -> (int) Run.field(controller.get(), "memoryVersion") == board.memoryVersion, 20000);
        View logs = controller.get().getLogsFragment().getView();
        RecyclerView list = logs.findViewById(R.id.log_recycler_view);
        ((RefreshLayout) logs.findViewById(R.id.logRefreshLayout)).autoRefresh();
        Run.until("the first page", () -> list.getAdapter().getItemCount() == 17, 30000);
        View first = list.getChildAt(0);
        assertEquals("2024-05-17 10", Run.text(first, R.id.log_date));
        assertEquals(main.getString(R.string.OverVoltage), Run.text(first, R.id.log_event));
        assertEquals("4200mV", Run.text(first, R.id.log_value));
        assertEquals("3", Run.text(first, R.id.log_location));
        assertEquals("31.4℃", Run.text(list.getChildAt(1), R.id.log_value));
        ((RefreshLayout) logs.findViewById(R.id.logRefreshLayout)).autoLoadMore();
        Run.until("the next page", () -> list.getAdapter().getItemCount() == 20, 30000);
        controller.pause().stop().destroy();
    }

    @Test
    public void logsTabReadsPagesOfRecordsFromBothBoards() {
        MainActivity main = Run.startMain();
        assertLogPages(main, Run.newBoard, 2);
        // After its log pages each board must have received its own command code: 0x65 on the new
        // board and 0x18 on the old one.
        assertTrue(Run.newBoard.commands.contains(0x65));
        assertLogPages(main, Run.oldBoard, 2);
        assertTrue(Run.oldBoard.commands.contains(0x18));

        // an old board of memory version 5 has no log read: refresh and load-more end at once
        Run.oldBoard.memoryVersion = 5;
        Run.oldBoard.writeConfig(4200, 2800, 1000, 1, 0);
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.oldBoard);
        Run.selectTab(controller.get(), 2);
        Run.until("the memory version", () -> (int) Run.field(controller.get(), "memoryVersion") == 5, 20000);
        RefreshLayout refresh = controller.get().getLogsFragment().getView().findViewById(R.id.logRefreshLayout);
        refresh.autoRefresh();
        // Three seconds of main-looper time let the request settle; RefreshState.None means the
        // layout stopped without waiting on the board.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(RefreshState.None, refresh.getState());
        refresh.autoLoadMore();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(RefreshState.None, refresh.getState());
        controller.pause().stop().destroy();
    }
}
