/*
 * Checks CryptoFile's reading of a file written by CtrlTabTestFiles.dxFile, its CRC function, and
 * LogInfo's formatting of event values. The first test reads the header, decrypts with an empty
 * and with a wrong password, and rejects a file whose first byte is altered. The second formats
 * values for several event codes through the value helper, which sets the application context on
 * each LogInfo before formatting.
 */
package com.bravovo.bmsbtlib;

import static com.bravovo.bmsbtlib.ProtocolRulesTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravovo.bms_studio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** CryptoFile's header, decryption and CRC; LogInfo's values with their units. */
@RunWith(RobolectricTestRunner.class)
public class FileAndLogRulesTest {
    @Test
    public void cryptoFileReadsHeaderDecryptsPayloadAndChecksCrc() throws Exception {
        // 37 is not a multiple of four, so the payload ends in a partial word.
        byte[] data = new byte[37];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (3 * i);
        File file = com.bravovo.bms_studio.CtrlTabTestFiles.dxFile("unit.dxc", 3, 2, data, 0x12345678, "");
        CryptoFile crypto = new CryptoFile();
        // An empty password is accepted, and with it the payload reads back as the bytes written.
        assertTrue(crypto.setPassword(new byte[0]));
        crypto.openFile(file.getPath());
        assertEquals(3, crypto.getFileVersion());
        assertEquals(2, crypto.getDataType());
        assertTrue(crypto.getHardwareName().startsWith("BMS-TEST"));
        assertEquals(0x0103, crypto.getHardwareVersion());
        assertEquals(0x08004000, crypto.getDataStartAddress());
        assertEquals(37, crypto.getDataLength());
        assertEquals(0x12345678, crypto.getCrc32());
        assertEquals(1700000000, crypto.getCreateTime());
        List<Byte> expected = new ArrayList<>();
        for (byte b : data) expected.add(b);
        assertEquals(expected, crypto.getUserData());

        CryptoFile wrongKey = new CryptoFile();
        wrongKey.setPassword("secret".getBytes());
        wrongKey.openFile(file.getPath());
        // A wrong password still opens the file but yields different payload bytes.
        assertTrue(!expected.equals(wrongKey.getUserData()));

        byte[] raw = Files.readAllBytes(file.toPath());
        // Altering the first byte breaks the title, and openFile refuses the file with
        // IllegalArgumentException.
        raw[0] = 'X';
        Files.write(file.toPath(), raw);
        try {
            new CryptoFile().openFile(file.getPath());
            throw new AssertionError("a file without the POWER-CORE title must be refused");
        } catch (IllegalArgumentException expectedError) {
        }

        // CRC-32/MPEG-2 over little-endian words, padded with 0xff
        assertEquals(0xC704DD7B, CryptoFile.getCRC(bytes(0, 0, 0, 0)));
        assertEquals(0xDF8A8A2B, CryptoFile.getCRC(bytes(0x78, 0x56, 0x34, 0x12)));
        // Three bytes give the same CRC as those bytes with 0xff appended, which shows the
        // padding.
        assertEquals(CryptoFile.getCRC(bytes(0x78, 0x56, 0x34, 0xff)), CryptoFile.getCRC(bytes(0x78, 0x56, 0x34)));
    }

    static String value(int event, int value) {
        LogInfo log = new LogInfo(Calendar.getInstance(), event, value, 1);
        // getValue reads units and strings through this context, so it must be set first.
        log.context = RuntimeEnvironment.getApplication();
        return log.getValue();
    }

    @Test
    public void logValuesCarryTheUnitOfTheirEvent() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("4200mV", value(0x11, 4200));
        assertEquals("52000mV", value(0x21, 52000));
        // A capacity of 12 shows as 120mAh, and a current of 120 as 1200mA: value times ten.
        assertEquals("120mAh", value(0x1a, 12));
        assertEquals("1200mA", value(0x14, 120));
        // Temperatures count from 2731 in tenths: (3045 - 2731) / 10 = 31.4 and (2631 - 2731) / 10
        // = -10.0.
        assertEquals("31.4℃", value(0x18, 3045));
        assertEquals("-10.0℃", value(0x1e, 2631));
        assertEquals("35kΩ", value(0x23, 35));
        assertEquals(context.getString(R.string.DischargeMosError), value(0x24, 1));
        assertEquals(context.getString(R.string.MOSError), value(0x25, 3));
        // Event 0x25 with a code it does not name falls back to the bare number.
        assertEquals("9", value(0x25, 9));
        assertEquals(context.getString(R.string.NULL), value(0x16, 1));
        // An event code with no entry, here 0x7f, is named by the Unknown string.
        LogInfo unknown = new LogInfo(Calendar.getInstance(), 0x7f, 0, 0);
        unknown.context = context;
        assertEquals(context.getString(R.string.Unknown), unknown.getEvent());
    }
}
