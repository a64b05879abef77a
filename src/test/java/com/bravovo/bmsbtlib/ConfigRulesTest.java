/*
 * Unit checks on the config layer, each built through limitFile from the limit file of one memory
 * version. The first test uses version 5's items 2, 4 and 5 to check range limits, display
 * scaling, the combo index, and a broken expression. The second packs raw bytes for big-endian
 * version 5 and little-endian version 2 and checks both round trips. The third injects ten layouts
 * into ConfigRes by reflection and calls its private detection method on crafted RAM.
 */
package com.bravovo.bmsbtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravovo.bmsbtlib.btRes.ConfigRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** ConfigData's range and expression rules, ConfigFile's raw packing, ConfigRes's memory-version detection. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    static ConfigFile limitFile(int memoryVersion) {
        ConfigFile file = new ConfigFile(RuntimeEnvironment.getApplication());
        // openLimitFile returns false for a version it cannot load, and the helper then fails the
        // test.
        assertTrue(file.openLimitFile(memoryVersion));
        return file;
    }

    @Test
    public void rangeComboAndExpressionRules() {
        List<ConfigData> items = limitFile(5).getConfigData();
        ConfigData overVoltage = items.get(2), chargeOverCurrent = items.get(4), batteryType = items.get(5);
        assertTrue(overVoltage.setDat(2500));
        assertTrue(overVoltage.setDat(4500));
        // Out-of-range values return false and leave the stored value alone, so 4500 remains after
        // both refusals.
        assertFalse(overVoltage.setDat(4501));
        assertFalse(overVoltage.setDat(2499));
        assertEquals(4500, overVoltage.getDat());

        // num/10 to display, num*10 back: raw 0..2000 shows as 0..200
        assertTrue(chargeOverCurrent.setDat(1234));
        // 1234 divided by 10 truncates to 123.
        assertEquals(123, chargeOverCurrent.getViewDat());
        assertEquals(200, chargeOverCurrent.getViewMax());
        assertTrue(chargeOverCurrent.setViewDat(150));
        assertEquals(1500, chargeOverCurrent.getDat());
        // 201 is above the view maximum of 200, which is raw 2000 divided by ten.
        assertFalse(chargeOverCurrent.setViewDat(201));

        assertTrue(batteryType.setDat(2));
        assertEquals(2, batteryType.getComboBoxActiveIndex());
        // A view value of 3 is refused for this combo item.
        assertFalse(batteryType.setViewDat(3));

        // A malformed expression makes getViewDat throw IllegalStateException instead of returning
        // a value.
        chargeOverCurrent.setNumToDisplayExpression("num/");
        try {
            chargeOverCurrent.getViewDat();
            throw new AssertionError("a broken expression must not give a value");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void rawDataPacksEachItemBySizeAndEndian() {
        ConfigFile big = limitFile(5);
        List<Byte> raw = new ArrayList<>();
        // Eighteen bytes in item order: two-byte items at offsets 0, 3, 5 and 7, one-byte items at
        // 2 and 9, and four-byte items at 10 and 14; bytes 3 and 4, 0x1068, give 4200.
        int[] bytes = {0x0c, 0xf9, 5, 0x10, 0x68, 0x0a, 0xf0, 0x03, 0xe8, 1, 0, 0, 0x01, 0x02, 0, 0x01, 0x86, 0xA0};
        for (int b : bytes) raw.add((byte) b);
        assertTrue(big.setRawData(raw));
        assertEquals(4200, big.getConfigData().get(2).getDat());
        assertEquals(0x0102, big.getConfigData().get(6).getDat());
        // Bytes 14 to 17 are 0x000186A0, which is 100000.
        assertEquals(100000, big.getConfigData().get(7).getDat());
        // getRawData rebuilds the same 18 bytes from the parsed items.
        assertEquals(raw, big.getRawData());

        ConfigFile little = limitFile(2);
        List<Byte> swapped = new ArrayList<>(raw);
        // Each pair is an item's offset and size; the loop reverses every multi-byte item for the
        // little-endian layout and leaves the one-byte items at 2 and 9 alone.
        int[][] items = {{0, 2}, {3, 2}, {5, 2}, {7, 2}, {10, 4}, {14, 4}};
        for (int[] item : items) {
            for (int i = 0; i < item[1]; i++) swapped.set(item[0] + i, raw.get(item[0] + item[1] - 1 - i));
        }
        // Byte 2 holds the layout's version, 5 in the big-endian bytes and 2 here.
        swapped.set(2, (byte) 2);
        assertTrue(little.setRawData(swapped));
        assertEquals(4200, little.getConfigData().get(2).getDat());
        assertEquals(swapped, little.getRawData());

        raw.set(3, (byte) 0x20); // 0x2068 is above the item's maximum
        // One item out of range makes the whole setRawData call return false.
        assertFalse(big.setRawData(raw));

        List<Byte> top = new ArrayList<>();
        for (int b : new int[]{0x80, 0, 0, 1}) top.add((byte) b);
        // A set top bit still comes back as a positive long, so the bytes are read unsigned.
        assertEquals(0x80000001L, ConfigFile.bytesToLong(top, 0, 4, ConfigData.Endian.BIG));
        assertEquals(0x01000080L, ConfigFile.bytesToLong(top, 0, 4, ConfigData.Endian.LITTLE));
    }

    @Test
    public void memoryVersionIsTheOneLayoutThatAcceptsTheRam() throws Exception {
        List<ConfigFile> files = new ArrayList<>();
        // Layouts for versions 1 through 10, in order.
        for (int i = 1; i <= 10; i++) files.add(limitFile(i));
        ConfigRes res = new ConfigRes();
        Field field = ConfigRes.class.getDeclaredField("configFiles");
        field.setAccessible(true);
        field.set(res, files);
        Method detect = ConfigRes.class.getDeclaredMethod("getMemoryVersionByRawData", List.class);
        detect.setAccessible(true);

        List<Byte> layout8 = new ArrayList<>();
        // RAM laid out for version 8, with 8 at byte 4 and nonzero bytes at 2 and 3.
        for (int b : new int[]{0, 0, 0xf9, 0x0c, 8, 0x68, 0x10, 0xf0, 0x0a, 0xe8, 0x03, 1, 0, 0, 0, 0, 0, 0, 0, 0}) layout8.add((byte) b);
        assertEquals(8, detect.invoke(res, layout8));
        // A 12-byte prefix is too short for layout 8, so no layout accepts it and -1 comes back.
        assertEquals(-1, detect.invoke(res, layout8.subList(0, 12)));
        List<Byte> noMarker = new ArrayList<>(layout8);
        noMarker.set(2, (byte) 0);
        assertEquals(-1, detect.invoke(res, noMarker));
        List<Byte> unknownLayout = new ArrayList<>(layout8);
        unknownLayout.set(4, (byte) 12);
        // A 12 at byte 4 is past the ten loaded layouts, so detection gives -1.
        assertEquals(-1, detect.invoke(res, unknownLayout));
    }
}
