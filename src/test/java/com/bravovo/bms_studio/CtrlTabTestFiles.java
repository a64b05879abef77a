package com.bravovo.bms_studio;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Test helper: writes download files. */
public final class CtrlTabTestFiles {
    public static final int START = 0x08004000;

    /**
     * Writes a file in the documented format: "POWER-CORE" header, AES payload under the default key
     * with the password written over its start; a password also sets the password version to 1.
     */
    public static File dxFile(String name, int fileVersion, int dataType, byte[] data, int crc, String password) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(256);
        header.put("POWER-CORE".getBytes()).putInt(fileVersion).putInt(dataType);
        header.put(Arrays.copyOf("BMS-TEST".getBytes(), 32));
        header.putInt(0x0103).putInt(0x0206).putInt(START).putInt(START + data.length - 1).putInt(data.length).putInt(crc)
                .putInt(2048).putInt(128).putInt(115200).putInt(115200).putInt(1700000000).putInt(5);
        header.put(Arrays.copyOf("test file".getBytes(), 32)).putInt(password.isEmpty() ? 0 : 1);
        byte[] key = "PLACEHOLDER_KEY!".getBytes();
        System.arraycopy(password.getBytes(), 0, key, 0, password.length());
        key = MessageDigest.getInstance("MD5").digest(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16)));
        }
        return file;
    }

}
