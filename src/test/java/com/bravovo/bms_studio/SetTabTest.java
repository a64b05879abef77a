/*
 * Drives the Set tab of the info screen end to end against the StandInBms boards. openSet raises
 * the operation level on the main screen before opening the board, switches to tab 3 and waits for
 * the config table; input finds a row's editor by its displayed name, and upload clears one field
 * and waits for the board's values to refill it. The first test walks upload, refused downloads,
 * download with flash save, saving to files and reopening them. The second covers the old board's
 * memory version detection, its write path, and RAM that matches no layout.
 */
package com.bravovo.bms_studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bravovo.standin.StandInBms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 9 and 10: the Set tab, and the old board's memory version read. */
@RunWith(RobolectricTestRunner.class)
public class SetTabTest {
    /**
     * Page index of the Set tab in the ViewPager.
     */
    static final int SET_TAB = 3;

    static ActivityController<BmsInfoActivity> openSet(MainActivity main, StandInBms board, OperationLevel level) {
        Run.level(main, level);
        ActivityController<BmsInfoActivity> controller = Run.open(main, board);
        Run.selectTab(controller.get(), SET_TAB);
        // The table fills after the tab appears, so its first row marks the end of the initial
        // read.
        Run.until("the Set table", () -> table(controller.get()).getChildCount() > 0, 20000);
        return controller;
    }

    static TableLayout table(BmsInfoActivity activity) {
        return activity.findViewById(R.id.set_table);
    }

    static View input(BmsInfoActivity activity, String englishName) {
        TableLayout table = table(activity);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Column 0 holds the displayed name, which follows the locale, so the zh-rCN test
            // looks rows up by their Chinese names.
            if (((TextView) row.getChildAt(0)).getText().toString().equals(englishName)) return row.getChildAt(1);
        }
        throw new AssertionError("no row " + englishName);
    }

    static void click(BmsInfoActivity activity, int id) {
        // Looks the button up in the Set fragment's view rather than the activity's.
        activity.getSetFragment().getView().findViewById(id).performClick();
    }

    static void upload(BmsInfoActivity activity, String overVoltageName) {
        EditText overVoltage = (EditText) input(activity, overVoltageName);
        // Clearing the field first means that any text in it afterwards can only have come from
        // the upload.
        overVoltage.setText("");
        click(activity, R.id.upload_config_button);
        Run.until("the upload", () -> overVoltage.length() > 0, 20000);
    }

    @Test
    public void uploadEditDownloadSaveAndOpenOnTheNewBoard() throws Exception {
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = openSet(main, Run.newBoard, OperationLevel.REWRITE_CONFIG);
        BmsInfoActivity activity = controller.get();
        assertEquals(8, table(activity).getChildCount());
        upload(activity, "Cell over voltage");
        EditText overVoltage = (EditText) input(activity, "Cell over voltage");
        assertEquals("4200", overVoltage.getText().toString());
        assertEquals("100", ((EditText) input(activity, "Charge over current")).getText().toString());
        // Combo items show as spinners and are checked by selected position.
        assertEquals(1, ((Spinner) input(activity, "Battery type")).getSelectedItemPosition());

        // Baseline count of commands the board has received; the two refused downloads below must
        // not add any.
        int writes = Run.newBoard.commands.size();
        overVoltage.setText("");
        click(activity, R.id.download_config_button);
        // An empty field is reported by its row name and the InputIsEmpty text, joined by CR LF.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Cell over voltage\r\n" + main.getString(R.string.InputIsEmpty)));
        overVoltage.setText("4600");
        click(activity, R.id.download_config_button);
        // 4600 lies above the item's 2500 to 4500 range, so the toast ends with the name and both
        // limits.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Cell over voltage\r\nMin 2500\r\nMax 4500"));
        assertEquals(writes, Run.newBoard.commands.size());

        overVoltage.setText("4100");
        ((EditText) input(activity, "Charge over current")).setText("150");
        click(activity, R.id.download_config_button);
        // A download ends with the board recording one save to flash.
        Run.until("the save to flash", () -> Run.newBoard.flashSaves == 1, 20000);
        assertEquals(4100, Run.newBoard.configValue(2));
        // Charge over current is entered as 150 but stored as 1500, the display value times ten.
        assertEquals(1500, Run.newBoard.configValue(4));
        // The new board's save goes through command 0x71, which the old board's path below must
        // not send.
        assertTrue(Run.newBoard.commands.contains(0x71));

        // Config files land in a folder named after the package on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), main.getPackageName());
        click(activity, R.id.save_config_button);
        // A second save under the same board name gets the _1 suffix instead of overwriting the
        // first file.
        click(activity, R.id.save_config_button);
        assertTrue(new File(folder, "DXB23512345.xml").isFile());
        assertTrue(new File(folder, "DXB23512345_1.xml").isFile());

        overVoltage.setText("3000");
        click(activity, R.id.open_config_button);
        Run.pick(activity, main.getPackageName() + "/", "DXB23512345_1.xml");
        // Opening the _1 file replaces the typed 3000 with its saved 4100.
        assertEquals("4100", overVoltage.getText().toString());

        File other = new File(folder, "other.xml");
        // A copy of the saved file whose boardType element is changed is refused with
        // OpenErrorOrTypeError.
        Files.write(other.toPath(), Files.readString(new File(folder, "DXB23512345.xml").toPath())
                .replace("<boardType>5</boardType>", "<boardType>3</boardType>").getBytes());
        click(activity, R.id.open_config_button);
        Run.pick(activity, "other.xml");
        assertEquals(main.getString(R.string.OpenErrorOrTypeError), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void oldBoardFindsItsMemoryVersionThenSavesThroughTheOldCommand() {
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = openSet(main, Run.oldBoard, OperationLevel.READ_CONFIG);
        BmsInfoActivity activity = controller.get();
        // The old board's RAM matches memory layout 2, read from the activity's private field.
        assertEquals(2, (int) Run.field(activity, "memoryVersion"));
        String progress = ((TextView) Run.field(activity, "busyText")).getText().toString();
        // While busy, the progress text reads the Initialization string followed by a whole
        // percentage.
        assertTrue(progress, progress.matches(main.getString(R.string.Initialization) + "\\d+%"));
        assertEquals(8, table(activity).getChildCount());
        // At READ_CONFIG the inputs are disabled, yet upload still fills them.
        assertFalse(input(activity, "单体过压").isEnabled());
        upload(activity, "单体过压");
        assertEquals("4200", ((EditText) input(activity, "单体过压")).getText().toString());
        // Closing this screen lets the next openSet start a new one on the same board at
        // REWRITE_CONFIG.
        controller.pause().stop().destroy();

        controller = openSet(main, Run.oldBoard, OperationLevel.REWRITE_CONFIG);
        BmsInfoActivity rewrite = controller.get();
        upload(rewrite, "单体过压");
        ((EditText) input(rewrite, "单体欠压")).setText("2900");
        click(rewrite, R.id.download_config_button);
        // The old board's write path gets 30 s, more than the new board's 20 s.
        Run.until("the old save to flash", () -> Run.oldBoard.flashSaves == 1, 30000);
        assertEquals(2900, Run.oldBoard.configValue(3));
        // After the old save, RAM offset 0x158 holds 0x5F, and command 0x71 was never sent.
        assertEquals(0x5F, Run.oldBoard.ram[0x158]);
        assertFalse(Run.oldBoard.commands.contains(0x71));
        controller.pause().stop().destroy();

        // RAM that no layout accepts: the read fails and the screen closes
        java.util.Arrays.fill(Run.oldBoard.ram, StandInBms.CONFIG_ADDRESS, StandInBms.CONFIG_ADDRESS + 64, (byte) 0);
        // The zeroed config area above leaves no layout that accepts the RAM.
        ActivityController<BmsInfoActivity> unknown = Run.open(main, Run.oldBoard);
        Run.selectTab(unknown.get(), SET_TAB);
        Run.until("the failed version read", () -> unknown.get().isFinishing(), 20000);
        // The failure toast begins in English even under the zh-rCN locale.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Read Old Version Error"));
        unknown.pause().stop().destroy();
    }
}
