/*
 * Reads an encrypted image file. It checks a fixed ten-byte title, copies header fields from the
 * first 134 bytes into per-field byte arrays, then AES-decrypts everything from offset 256 in
 * 16-byte ECB blocks and keeps the first data_length bytes as the user data. setPassword derives
 * the key with MD5 and stores it in AES_KEY, which openFile reads, so the password must be set
 * before a file is opened. The getters turn the stored header arrays into ints through
 * byteArrayToInt, or into strings by casting each byte. getCRC is a static CRC-32 over a byte list
 * and uses no instance state.
 */
package com.bravovo.bmsbtlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoFile {

    /**
     * AES works on 16-byte blocks; openFile walks the payload in steps of this size and ignores
     * any tail shorter than one block.
     */
    private final static int AES_BLOCK_SIZE = 16;
    /**
     * Also the MD5 digest length, so the digest fits exactly as an AES-128 key.
     */
    private final static int AES_KEY_LENGTH = 16;
    /**
     * Replaced as a whole by setPassword with a new 16-byte digest; decrypt passes it directly to
     * SecretKeySpec.
     */
    private byte[] AES_KEY = new byte[AES_KEY_LENGTH];

    /**
     * openFile rejects a file unless its first ten bytes equal these, in order.
     */
    private final byte [] FILE_TITLE = new byte[]{'P', 'O', 'W', 'E', 'R', '-', 'C', 'O', 'R', 'E'};

    /**
     * Each 4-byte field holds its file bytes reversed: the first file byte goes to index 3, so
     * byteArrayToInt reads the field as big-endian. For file bytes 00 00 01 02 the array is
     * {02,01,00,00} and the getter returns 258.
     */
    private byte [] file_version                = new byte[4];
    private byte [] data_type                   = new byte[4];
    private byte [] hardware_name               = new byte[32];
    private byte [] hardware_version            = new byte[4];
    private byte [] software_version            = new byte[4];
    private byte [] data_start_address          = new byte[4];
    private byte [] data_end_address            = new byte[4];
    private byte [] data_length                 = new byte[4];
    private byte [] crc32                       = new byte[4];
    private byte [] page_length                 = new byte[4];
    private byte [] max_packet                  = new byte[4];
    private byte [] user_baud_rate              = new byte[4];
    private byte [] boot_loader_baud_rate       = new byte[4];
    private byte [] create_time                 = new byte[4];
    private byte [] memory_version              = new byte[4];
    private byte [] explain                     = new byte[32];
    private byte [] password_version            = new byte[4];

    /**
     * Decrypted payload, refilled by each openFile and cut to data_length; getUserData hands out
     * this same list.
     */
    List<Byte> user_data = new ArrayList<>();

    public enum DATA_TYPE{
        PROGRAM,
        DATA
    }

    public CryptoFile(){

    }

    /**
     * Builds a 16-byte buffer from a fixed default, overwrites its first password.length bytes
     * with the password, and stores the MD5 of all 16 bytes as AES_KEY. A password longer than 16
     * bytes returns false and leaves the key as it was. An empty one hashes the untouched default,
     * and a 3-byte password still hashes default bytes 3 to 15.
     */
    public boolean setPassword(byte[] password) throws NoSuchAlgorithmException {
        byte [] default_pw = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!'};
        if (password.length > AES_KEY_LENGTH) return false;

        MessageDigest msg_digest = MessageDigest.getInstance("MD5");

        // The password overwrites the start of the default key; the MD5 of the result is the AES key
        for (int i = 0; i < password.length; i++) default_pw[i] = password[i];

        msg_digest.update(default_pw, 0, AES_KEY_LENGTH);

        AES_KEY = msg_digest.digest();

        return true;
    }


    /**
     * Loads the whole file into memory, validates the title, fills every header field, and
     * decrypts the payload into user_data. Throws FileNotFoundException when the path does not
     * exist and IllegalArgumentException when the title differs. A file shorter than 256 bytes
     * ends in an IndexOutOfBoundsException from the list reads. Returns 0 on success; the result
     * carries no other status.
     */
    public int openFile(String file_path) throws IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        List<Byte> raw_data = new ArrayList<>();
        int i, j;
        int index = 0;

        File file = new File(file_path);
        if (!file.exists()){
            throw new FileNotFoundException("File Not Found");
        }

        FileInputStream file_input_stream = new FileInputStream(file);

        byte [] data_buff = new byte[1024];
        int bytes;
        // read returns -1 at end of file, which ends the loop; each chunk adds only the bytes
        // actually read, not the whole 1024-byte buffer.
        bytes = file_input_stream.read(data_buff);

        while (bytes > 0){
            for (i =0; i < bytes; i++){
                raw_data.add(data_buff[i]);
            }
            bytes = file_input_stream.read(data_buff);
        }

        file_input_stream.close();

        // The Byte from the list is unboxed for the comparison, so byte values are compared rather
        // than references.
        for (i = 0; i < FILE_TITLE.length; i++) if (raw_data.get(i) != FILE_TITLE[i]){
            throw new IllegalArgumentException("File Type Error");
        }

        // Layout from offset 10: version 10-13, data type 14-17, hardware name 18-49, then twelve
        // 4-byte fields from 50 to 97, the explain text 98-129 and password version 130-133. From
        // 18 on, index tracks the position.
        file_version[3] = raw_data.get(10);
        file_version[2] = raw_data.get(11);
        file_version[1] = raw_data.get(12);
        file_version[0] = raw_data.get(13);

        data_type[3] = raw_data.get(14);
        data_type[2] = raw_data.get(15);
        data_type[1] = raw_data.get(16);
        data_type[0] = raw_data.get(17);

        for (i = 0, index = 18; i < 32; i++, index++) hardware_name[i] = raw_data.get(index);

        hardware_version[3] = raw_data.get(index++);
        hardware_version[2] = raw_data.get(index++);
        hardware_version[1] = raw_data.get(index++);
        hardware_version[0] = raw_data.get(index++);

        software_version[3] = raw_data.get(index++);
        software_version[2] = raw_data.get(index++);
        software_version[1] = raw_data.get(index++);
        software_version[0] = raw_data.get(index++);

        data_start_address[3] = raw_data.get(index++);
        data_start_address[2] = raw_data.get(index++);
        data_start_address[1] = raw_data.get(index++);
        data_start_address[0] = raw_data.get(index++);

        data_end_address[3] = raw_data.get(index++);
        data_end_address[2] = raw_data.get(index++);
        data_end_address[1] = raw_data.get(index++);
        data_end_address[0] = raw_data.get(index++);

        data_length[3] = raw_data.get(index++);
        data_length[2] = raw_data.get(index++);
        data_length[1] = raw_data.get(index++);
        data_length[0] = raw_data.get(index++);

        crc32[3] = raw_data.get(index++);
        crc32[2] = raw_data.get(index++);
        crc32[1] = raw_data.get(index++);
        crc32[0] = raw_data.get(index++);

        page_length[3] = raw_data.get(index++);
        page_length[2] = raw_data.get(index++);
        page_length[1] = raw_data.get(index++);
        page_length[0] = raw_data.get(index++);

        max_packet[3] = raw_data.get(index++);
        max_packet[2] = raw_data.get(index++);
        max_packet[1] = raw_data.get(index++);
        max_packet[0] = raw_data.get(index++);

        user_baud_rate[3] = raw_data.get(index++);
        user_baud_rate[2] = raw_data.get(index++);
        user_baud_rate[1] = raw_data.get(index++);
        user_baud_rate[0] = raw_data.get(index++);

        boot_loader_baud_rate[3] = raw_data.get(index++);
        boot_loader_baud_rate[2] = raw_data.get(index++);
        boot_loader_baud_rate[1] = raw_data.get(index++);
        boot_loader_baud_rate[0] = raw_data.get(index++);

        create_time[3] = raw_data.get(index++);
        create_time[2] = raw_data.get(index++);
        create_time[1] = raw_data.get(index++);
        create_time[0] = raw_data.get(index++);

        memory_version[3] = raw_data.get(index++);
        memory_version[2] = raw_data.get(index++);
        memory_version[1] = raw_data.get(index++);
        memory_version[0] = raw_data.get(index++);

        for (i = 0; i < 32; i++, index++) explain[i] = raw_data.get(index);

        password_version[3] = raw_data.get(index++);
        password_version[2] = raw_data.get(index++);
        password_version[1] = raw_data.get(index++);
        password_version[0] = raw_data.get(index++);

        // Read before decryption because it decides how many decrypted bytes are kept.
        int user_data_length = byteArrayToInt(data_length, 4);

        // Encrypted payload starts after the 256-byte header
        List<Byte> encrypted_data = new ArrayList<>(raw_data.subList(256, raw_data.size()));
        byte[] sub_encrypted_data = new byte[AES_BLOCK_SIZE];
        // Integer division: a 1000-byte payload gives 62 blocks, so 992 bytes are decrypted and
        // the last 8 are ignored.
        int number_of_block = encrypted_data.size() / AES_BLOCK_SIZE;

        // Removes results of an earlier openFile so the new payload is not appended to old data.
        user_data.clear();

        for (i = 0; i < number_of_block; i++){
            for (j = 0; j < AES_BLOCK_SIZE; j++) {
                sub_encrypted_data[j] = encrypted_data.get(i*AES_BLOCK_SIZE + j);
            }
            // ECB decrypts each block on its own, so feeding blocks one at a time gives the same
            // bytes as one call over the payload. The input buffer can be reused because doFinal
            // returns a new array.
            byte[] data = decrypt(sub_encrypted_data, AES_KEY);

            for (j = 0; j < AES_BLOCK_SIZE; j++) user_data.add(data[j]);
        }

        // Drops decrypted bytes beyond data_length, leaving a view of the decrypted list. A
        // data_length larger than the decrypted size, or negative, makes subList throw
        // IndexOutOfBoundsException.
        user_data = user_data.subList(0, user_data_length);

        return 0;
    }

    public int getFileVersion(){
        return byteArrayToInt(file_version, 4);
    }

    public int getDataType(){
        return byteArrayToInt(data_type, 4);
    }

    /**
     * Each byte becomes one char with no charset decoding. Trailing zero bytes stay in the string
     * as NUL characters, and bytes from 0x80 up sign-extend to chars 0xFF80 to 0xFFFF.
     */
    public String getHardwareName(){
        char[] buff = new char[hardware_name.length];

        for (int i = 0; i < hardware_name.length; i++) buff[i] = (char)hardware_name[i];

        return String.valueOf(buff);
    }

    public int getHardwareVersion(){
        return byteArrayToInt(hardware_version, 4);
    }

    public int getSoftwareVersion(){
        return byteArrayToInt(software_version, 4);
    }

    public int getDataStartAddress(){
        return byteArrayToInt(data_start_address, 4);
    }

    public int getDataEndAddress(){
        return byteArrayToInt(data_end_address, 4);
    }

    public int getDataLength(){
        return byteArrayToInt(data_length, 4);
    }

    public int getPageLength(){
        return byteArrayToInt(page_length, 4);
    }

    public int getMaxPacket(){
        return byteArrayToInt(max_packet, 4);
    }

    public int getUserBaudRate(){
        return byteArrayToInt(user_baud_rate, 4);
    }

    public int getBootLoaderBaudRate(){
        return byteArrayToInt(boot_loader_baud_rate, 4);
    }

    public int getCrc32(){
        return byteArrayToInt(crc32, 4);
    }

    /**
     * Returns the live list, not a copy; it is empty before the first openFile.
     */
    public List<Byte> getUserData(){
        return user_data;
    }

    public int getCreateTime(){
        return byteArrayToInt(create_time, 4);
    }

    public int getMemoryVersion(){
        return byteArrayToInt(memory_version, 4);
    }

    /**
     * Decoded the same way as getHardwareName, one char per byte.
     */
    public String getExplain(){
        char[] buff = new char[explain.length];

        for (int i = 0; i < explain.length; i++) buff[i] = (char)explain[i];

        return String.valueOf(buff);
    }

    public int getPasswordVersion(){
        return byteArrayToInt(password_version, 4);
    }

    /**
     * Assembles an int with array[3] as the most significant byte. The masks stop the sign
     * extension of negative bytes from spilling into higher bits, so {0xFF,0,0,0} gives 255 rather
     * than -1, and {0x02,0x01,0,0} gives 258. Any length other than 2 or 4 returns 0.
     */
    private int byteArrayToInt(byte [] array, int length){
        int ret = 0;
        switch (length){
            case 4:
                ret = ((array[3] << 24) & 0xff000000) | ((array[2] << 16) & 0x00ff0000) | ((array[1] << 8) & 0x0000ff00) | (array[0] & 0x000000ff);
                break;
            case 2:
                ret = ((array[1] << 8) & 0x0000ff00) | (array[0] & 0x000000ff);
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Writes the most significant byte to index 0, the reverse of byteArrayToInt's order, and
     * always returns a 4-byte array. For length 2 only indexes 0 and 1 are set, and other lengths
     * return all zeros.
     */
    private byte[] intToByteArray(int value, int byte_length){
        byte[] array = new byte[4];

        switch (byte_length){
            case 4:
                array[0] = (byte)(value >> 24 & 0xff);
                array[1] = (byte)(value >> 16 & 0xff);
                array[2] = (byte)(value >> 8 & 0xff);
                array[3] = (byte)(value & 0xff);
                break;
            case 2:
                array[0] = (byte)(value >> 8 & 0xff);
                array[1] = (byte)(value & 0xff);
                break;
            default:
                break;
        }

        return array;
    }

    /**
     * CRC-32 with polynomial 0x04C11DB7, initial value 0xFFFFFFFF, most significant bit first and
     * no final XOR, computed over a copy so the caller's list is unchanged. The data is padded
     * with 0xFF to whole 4-byte words, and each word's bytes are reversed before hashing. An empty
     * list returns -1, the initial value.
     */
    public static int getCRC(List<Byte> data){
        int crc = -1;
        List<Byte> buff = new ArrayList<>(data);
        int remainder = buff.size() % 4;

        // Pad to a multiple of 4 bytes with 0xff
        if (remainder != 0){
            // A 5-byte list leaves remainder 1 and gets three 0xFF bytes, making two full words.
            switch (buff.size() % 4){
                case 3:
                    buff.add((byte)0xff);
                    break;
                case 2:
                    buff.add((byte)0xff);
                    buff.add((byte)0xff);
                    break;
                case 1:
                    buff.add((byte)0xff);
                    buff.add((byte)0xff);
                    buff.add((byte)0xff);
                    break;
            }
        }

        // Reverse the byte order of each 32-bit word
        for (int i = 0; i < buff.size(); i += 4){
            // Bytes b0 b1 b2 b3 become b3 b2 b1 b0, so each word is hashed as a little-endian
            // 32-bit value, high byte first.
            byte temp = buff.get(i);
            buff.set(i, buff.get(i + 3));
            buff.set(i + 3, temp);

            temp = buff.get(i + 1);
            buff.set(i + 1, buff.get(i + 2));
            buff.set(i + 2, temp);
        }

        for (Byte b : buff)
        {
            // The byte lands in the top 8 bits, and the sign extension of a negative byte is
            // shifted out, so only its low 8 bits count. Each of the 8 steps shifts out the top
            // bit and XORs in the polynomial when that bit was 1.
            crc ^= b.intValue() << 24;
            for (byte i = 0; i < 8; i++)
                if ((crc & 0x80000000) == 0x80000000)
                    crc = (crc << 1) ^ 0x4C11DB7;
                else
                    crc <<= 1;
        }

        return crc;
    }

    private byte[] decrypt(byte[] dataToDecrypt, byte[] password)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // A new Cipher is created per call; NoPadding fits because openFile always passes exactly
        // one 16-byte block.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec skeySpec = new SecretKeySpec(password, "AES");
        c.init(Cipher.DECRYPT_MODE, skeySpec);
        return c.doFinal(dataToDecrypt);
    }
}
