package com.bravovo.bms_studio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovo.standin.StandInBms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: opening a board from the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    @Test
    public void openingEachBoardFillsItsInfoTab() {
        MainActivity main = Run.startMain();
        Run.newBoard.voltage = 51230;
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        View info = controller.get().getInfoFragment().getView();
        assertEquals("51.23V", Run.text(info, R.id.voltage));
        controller.pause().stop().destroy();

        Run.oldBoard.voltage = 48700;
        controller = Run.open(main, Run.oldBoard);
        info = controller.get().getInfoFragment().getView();
        assertEquals("48.70V", Run.text(info, R.id.voltage));
        controller.pause().stop().destroy();
    }
}
