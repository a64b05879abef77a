// Stub: replacement of the FastBle BLE library, written from this project's calls, on android.bluetooth.
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
