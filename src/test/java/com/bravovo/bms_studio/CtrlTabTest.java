/*
 * Exercises the Ctrl tab's select, download and reboot buttons on Run.newBoard, using files that
 * CtrlTabTestFiles writes to external storage. The files are a program whose bytes must land in
 * the board's flash, a file with a wrong header that must be refused, and a password-locked config
 * file. openCtrl resets the picker's remembered folder, sets the stored level, opens the board and
 * selects the tab, and click presses a view inside the Ctrl fragment.
 */
package com.bravovo.bms_studio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bravovo.bmsbtlib.CryptoFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** Job 11: the Ctrl tab's file download and reboot. */
@RunWith(RobolectricTestRunner.class)
public class CtrlTabTest {
    /**
     * CryptoFile.getCRC takes a List of Byte, so the array is boxed element by element; the tests
     * write this value into file headers, and adding 1 gives a file whose CRC no longer matches
     * its data.
     */
    static int crc(byte[] data) {
        List<Byte> list = new ArrayList<>();
        for (byte b : data) list.add(b);
        return CryptoFile.getCRC(list);
    }

    static ActivityController<BmsInfoActivity> openCtrl(MainActivity main, OperationLevel level, int tab) throws Exception {
        // the picker remembers the last folder in a static field; each test has its own storage
        java.lang.reflect.Field last = com.bravovo.bms_studio.ui.ctrl.CtrlFragment.class.getDeclaredField("lastDownloadFilePath");
        last.setAccessible(true);
        last.set(null, "");
        Run.level(main, level);
        ActivityController<BmsInfoActivity> controller = Run.open(main, Run.newBoard);
        // The tab index depends on the level: the READ_ONLY tests pass 3 and the REWRITE_CONFIG
        // test passes 4.
        Run.selectTab(controller.get(), tab);
        return controller;
    }

    static void click(BmsInfoActivity activity, int id) {
        activity.getCtrlFragment().getView().findViewById(id).performClick();
    }

    @Test
    public void programFileRunsTheWholeFlashUpdate() throws Exception {
        byte[] program = new byte[6000];
        // Each byte is i times 7 cut to a byte, so neighbouring bytes differ and a byte written at
        // the wrong address would fail the byte check below.
        for (int i = 0; i < program.length; i++) program[i] = (byte) (i * 7);
        CtrlTabTestFiles.dxFile("bad.dxp", 3, 1, program, crc(program) + 1, "");
        CtrlTabTestFiles.dxFile("program.dxp", 3, 1, program, crc(program), "");
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = openCtrl(main, OperationLevel.READ_ONLY, 3);
        BmsInfoActivity activity = controller.get();
        View ctrl = activity.getCtrlFragment().getView();

        click(activity, R.id.select_file);
        Run.pick(activity, "bad.dxp");
        // The bad CRC leaves no file open, so the download is refused with the same toast as when
        // nothing was selected.
        click(activity, R.id.download_file);
        assertEquals(main.getString(R.string.PleaseOpenTheFileFirst), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.select_file);
        Run.pick(activity, "program.dxp");
        // The header's hardware field is "BMS-TEST" padded to 32 bytes, hence startsWith;
        // data_length shows the length field the header carries.
        assertTrue(Run.text(ctrl, R.id.file_hardware_type).startsWith("BMS-TEST"));
        assertEquals("6000", Run.text(ctrl, R.id.data_length));
        click(activity, R.id.download_file);
        String success = main.getString(R.string.Write) + " " + main.getString(R.string.Success);
        Run.until("the flash update", () -> Run.text(ctrl, R.id.download_state).equals(success), 60000);
        // Compares every byte at START plus i, so each of the 6000 bytes must have been written at
        // its own address.
        for (int i = 0; i < program.length; i++) assertEquals(program[i], (byte) Run.newBoard.flash.get(CtrlTabTestFiles.START + i));

        click(activity, R.id.reboot_button);
        Run.until("the reboot", () -> Run.newBoard.reboots == 1, 10000);
        Run.until("the reboot toast", () -> main.getString(R.string.Success).equals(ShadowToast.getTextOfLatestToast()), 5000);

        // the same update again, but the board's flash fails the CRC check: the update ends and
        // the board is served again
        click(activity, R.id.download_file);
        // Waits until the board has received command 0x06 later than its latest 0x72 before
        // changing the first flash byte, so the change falls after that point of the second
        // update.
        Run.until("the check", () -> Run.newBoard.commands.lastIndexOf(0x06) > Run.newBoard.commands.lastIndexOf(0x72), 60000);
        Run.newBoard.flash.put(CtrlTabTestFiles.START, (byte) ~program[0]);
        String failed = main.getString(R.string.Check) + " " + main.getString(R.string.Failed);
        Run.until("the failed check", () -> Run.text(ctrl, R.id.download_state).equals(failed), 30000);
        click(activity, R.id.reboot_button);
        Run.until("the second reboot", () -> Run.newBoard.reboots == 2, 10000);
        controller.pause().stop().destroy();
    }

    @Test
    public void fileWithoutTheHeaderIsRefused() throws Exception {
        // "POWER-CARE" has the same ten-byte length as the "POWER-CORE" header that
        // CtrlTabTestFiles writes but differs in one letter; zeros pad it to 400 bytes, more than
        // that 256-byte header.
        byte[] file = java.util.Arrays.copyOf("POWER-CARE".getBytes(), 400);
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "care.dxp").toPath(), file);
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = openCtrl(main, OperationLevel.READ_ONLY, 3);
        BmsInfoActivity activity = controller.get();
        View ctrl = activity.getCtrlFragment().getView();
        click(activity, R.id.select_file);
        Run.pick(activity, "care.dxp");
        assertEquals(main.getString(R.string.Failed) + ": File Type Error", ShadowToast.getTextOfLatestToast());
        assertEquals("", Run.text(ctrl, R.id.file_hardware_type) + Run.text(ctrl, R.id.data_length));
        click(activity, R.id.download_file);
        assertEquals(main.getString(R.string.PleaseOpenTheFileFirst), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // After two seconds of main-looper time the board must not have received command 0x09, and
        // its flash must still be empty.
        assertTrue(!Run.newBoard.commands.contains(0x09) && Run.newBoard.flash.isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void configFileGoesThroughTheSetTabsDownload() throws Exception {
        // layout 5 is big-endian: 0x0cf9, 5, over voltage 4000, under voltage 2800, charge over current 1000, type 2
        byte[] config = {0x0c, (byte) 0xf9, 5, 0x0f, (byte) 0xa0, 0x0a, (byte) 0xf0, 0x03, (byte) 0xe8, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        CtrlTabTestFiles.dxFile("config.dxc", 3, 2, config, crc(config), "1234");
        MainActivity main = Run.startMain();
        ActivityController<BmsInfoActivity> controller = openCtrl(main, OperationLevel.REWRITE_CONFIG, 4);
        BmsInfoActivity activity = controller.get();
        click(activity, R.id.select_file);
        Run.pick(activity, "config.dxc");
        // The password dialog appears because the picked file carries password version 1.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.alert_password);
        for (String word : new String[]{"0000", "1234"}) {
            password.setText(word);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // The latest toast is still the refusal of the first word, so accepting the second posts
        // no newer toast; data_length 18 shows the file was opened.
        assertEquals(main.getString(R.string.PasswordError), ShadowToast.getTextOfLatestToast());
        assertEquals("18", Run.text(activity.getCtrlFragment().getView(), R.id.data_length));
        click(activity, R.id.download_file);
        Run.until("the save to flash", () -> Run.newBoard.flashSaves == 1, 30000);
        // The values 4000, 2800 and 2 from the file must appear in the board's config at indices
        // 2, 3 and 5.
        assertEquals(4000, Run.newBoard.configValue(2));
        assertEquals(2800, Run.newBoard.configValue(3));
        assertEquals(2, Run.newBoard.configValue(5));
        controller.pause().stop().destroy();
    }
}
