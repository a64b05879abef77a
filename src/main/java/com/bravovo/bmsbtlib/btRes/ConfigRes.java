/*
 * Drives block-wise transfers of a BMS configuration area in RAM over the BmsBt connection and
 * reports them through ConfigCallback listeners. Each start method checks and sets config_is_busy,
 * resets the offsets and sends the first 4-byte read or write. The matching response method
 * (setRawData or setWriteOverData) then checks the echoed address, advances the shared offset and
 * sends the next chunk, or resends the same chunk on timeout or address mismatch until the retry
 * budget runs out. startAddress and configLength are shared by all transfers: initConfig sets them
 * from one memory-version layout, while startReadVersionOld replaces them with a window over every
 * layout, so initConfig must run again before a normal config read or write. Flash saving and
 * rebooting are single commands whose ERROR replies resend the command.
 */
package com.bravovo.bmsbtlib.btRes;

import android.content.Context;

import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.ConfigData;
import com.bravovo.bmsbtlib.ConfigFile;
import com.bravovo.bmsbtlib.callback.ConfigCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ConfigRes extends BaseRes {

    /**
     * Listeners for each operation; each must be set before its operation starts, because the
     * handlers call them without null checks.
     */
    private ConfigCallback.BmsConfigReadCallback bmsConfigReadCallback;
    private ConfigCallback.BmsConfigWriteCallback bmsConfigWriteCallback;
    private ConfigCallback.BmsConfigSaveToFlashCallback bmsConfigSaveToFlashCallback;
    private ConfigCallback.BmsRebootCallback bmsRebootCallback;
    private ConfigCallback.BmsVersionReadOldCallback bmsVersionReadOldCallback;


    /**
     * Layout for the memory version chosen in initConfig; null until then, and the read, write and
     * file methods all use it.
     */
    private ConfigFile configFile = null;
    private Context context;
    /**
     * Versions recorded by initConfig; startSaveToFlash uses all three to pick which save command
     * to send.
     */
    private int memoryVersion;
    private int firmwareVersion;
    private int hardwareVersion;

    /**
     * Set by each start method that begins a transfer and cleared on every success or final
     * failure; while true, startReadVersionOld, startConfigRead and startConfigWrite return false
     * without sending anything. Save, reboot and initConfig don't check it.
     */
    private volatile boolean config_is_busy = false;
    private static final int TIMEOUT_MAX_COUNT = 5;
    /**
     * Counts consecutive timeouts or mismatched addresses in the running transfer; counts 1 to 5
     * resend the current chunk and the sixth, exceeding TIMEOUT_MAX_COUNT, reports failure. A
     * response at the expected address resets it to 0.
     */
    private int timeoutCount = 0;

    /**
     * Window of the current transfer: base RAM address and total byte count, set by initConfig or
     * startReadVersionOld.
     */
    private int startAddress = 0, configLength = 0;
    /**
     * Bytes collected so far by a read, appended one chunk per matching response and finally cut
     * to configLength.
     */
    List<Byte> readData = new ArrayList<>();
    /**
     * Bytes to send in a write, taken from configFile when startConfigWrite runs.
     */
    List<Byte> writeData = new ArrayList<>();
    /**
     * Byte offset from startAddress of the chunk currently requested; the expected reply address
     * is startAddress plus this offset.
     */
    private int readOffset, writeOffset;
    /**
     * Bytes per RAM read or write request; both offsets advance by this amount.
     */
    private static final int CONFIG_MAX_LENGTH = 4;


    public ConfigRes() {
    }

    public void setBmsConfigReadCallback(ConfigCallback.BmsConfigReadCallback bmsConfigReadCallback) {
        this.bmsConfigReadCallback = bmsConfigReadCallback;
    }

    public void setBmsConfigSaveToFlashCallback(ConfigCallback.BmsConfigSaveToFlashCallback bmsConfigSaveToFlashCallback) {
        this.bmsConfigSaveToFlashCallback = bmsConfigSaveToFlashCallback;
    }

    public void setBmsConfigWriteCallback(ConfigCallback.BmsConfigWriteCallback bmsConfigWriteCallback) {
        this.bmsConfigWriteCallback = bmsConfigWriteCallback;
    }

    public void setBmsRebootCallback(ConfigCallback.BmsRebootCallback bmsRebootCallback) {
        this.bmsRebootCallback = bmsRebootCallback;
    }

    public void setBmsVersionReadOldCallback(ConfigCallback.BmsVersionReadOldCallback bmsVersionReadOldCallback) {
        this.bmsVersionReadOldCallback = bmsVersionReadOldCallback;
    }

    /**
     * Handles one RAM read response for whichever read is running, chosen by readVersionFlag. A
     * reply is accepted only when its address equals the chunk last requested; then the bytes are
     * appended, the offset advances by four and either the next chunk is requested or the read
     * finishes. Timeouts and other addresses resend the same request without advancing.
     */
    public void setRawData(ResState resState, int address, List<Byte> rawData) {
        // Index 2 of the stack trace is the caller of this method, whose name is passed to
        // checkTimeout together with the state.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean flag = checkTimeout(methodName, resState);

        if (readVersionFlag) {
            if (flag) {
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    bmsVersionReadOldCallback.onBmsVersionReadOldFailure(new BmsException(100, "timeout") {
                    });
                    config_is_busy = false;
                } else {
                    BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                }
                return;
            }
            if (address == startAddress + readOffset) {
                timeoutCount = 0;
                readData.addAll(rawData);
                readOffset += CONFIG_MAX_LENGTH;
                // Completion needs strictly more bytes than configLength, so a read always ends
                // one chunk past it. With configLength 12, three 4-byte chunks give 12 bytes, a
                // fourth chunk is requested, and the 16 bytes are trimmed back to 12. The config
                // branch below works the same way. If no single layout matches the whole window,
                // the read fails.
                if (readData.size() > configLength) {
                    readData = readData.subList(0, configLength);
                    int version = getMemoryVersionByRawData(readData);
                    if (version > 0)
                        bmsVersionReadOldCallback.onBmsVersionReadOldSuccess(version);
                    else
                        bmsVersionReadOldCallback.onBmsVersionReadOldFailure(new BmsException(103, "unknown memory version") {
                        });
                    config_is_busy = false;
                } else {
                    // The partial data is tested before the window is complete, so the version
                    // read stops early as soon as exactly one layout accepts it; otherwise the
                    // next chunk is requested.
                    int version = getMemoryVersionByRawData(readData);
                    if (version > 0) {
                        bmsVersionReadOldCallback.onBmsVersionReadOldSuccess(version);
                        config_is_busy = false;
                    } else {
                        // Progress uses the offset after advancing: with configLength 12 and
                        // readOffset 8, 8 / 12 * 100 truncates to 66.
                        int process = (int) ((readOffset * 1.0 / configLength) * 100);
                        bmsVersionReadOldCallback.onBmsVersionReadOldProgress(process);
                        BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                    }
                }
            } else {
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    bmsVersionReadOldCallback.onBmsVersionReadOldFailure(new BmsException(100, "timeout") {
                    });
                    config_is_busy = false;
                } else {
                    BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                }
                return;
            }
        } else {
            if (flag) {
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    bmsConfigReadCallback.onBmsConfigReadFailure(new BmsException(100, "timeout") {
                    });
                    config_is_busy = false;
                } else {
                    BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                }
                return;
            }
            // Same chunk loop as the version read, but with no early exit: data goes to configFile
            // only once the whole window is in.
            if (address == startAddress + readOffset) {
                timeoutCount = 0;
                readData.addAll(rawData);
                readOffset += CONFIG_MAX_LENGTH;
                if (readData.size() > configLength) {
                    readData = readData.subList(0, configLength);
                    // configFile must already come from initConfig; it receives exactly
                    // configLength bytes.
                    configFile.setRawData(readData);
                    bmsConfigReadCallback.onBmsConfigReadSuccess();
                    config_is_busy = false;
                } else {
                    int process = (int) ((readOffset * 1.0 / configLength) * 100);
                    bmsConfigReadCallback.onBmsConfigReading(process);
                    BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                }
            } else {
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    bmsConfigReadCallback.onBmsConfigReadFailure(new BmsException(100, "timeout") {
                    });
                    config_is_busy = false;
                } else {
                    BmsBt.getInstance().getBmsConnect().setReadRam(startAddress + readOffset, CONFIG_MAX_LENGTH);
                }
                return;
            }
        }


    }


    /**
     * Handles the acknowledgement of one RAM write. An acknowledgement at the expected address
     * either sends the next chunk or, when it covered the last chunk, reports success; timeouts
     * and other addresses resend the current chunk and count toward the same five-retry limit as
     * reads.
     */
    public void setWriteOverData(ResState resState, int address, int value) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean flag = checkTimeout(methodName, resState);

        if (flag) {
            if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                bmsConfigWriteCallback.onBmsConfigWriteFailure(new BmsException(100, "timeout") {
                });
                config_is_busy = false;
            } else {
                // Math.min keeps the last chunk inside writeData when its length isn't a multiple
                // of four.
                BmsBt.getInstance().getBmsConnect().setWriteRam(startAddress + writeOffset, writeData.subList(writeOffset, Math.min(writeOffset + CONFIG_MAX_LENGTH, writeData.size())));
            }
            return;
        }

        if (address == startAddress + writeOffset) {
            timeoutCount = 0;
            // More chunks remain while the acknowledged address is below the start of the final
            // four bytes. With configLength 10, acks at offsets 0 and 4 are below 6, so chunks at
            // 4 and 8 are sent, the last holding bytes 8 and 9; the ack at 8 reports success.
            // Progress is taken before advancing, so it reads 0 and then 40.
            if (address < startAddress + configLength - CONFIG_MAX_LENGTH) {
                int process = (int) ((writeOffset * 1.0 / configLength) * 100);
                bmsConfigWriteCallback.onBmsConfigWriting(process);
                writeOffset += CONFIG_MAX_LENGTH;
                BmsBt.getInstance().getBmsConnect().setWriteRam(startAddress + writeOffset, writeData.subList(writeOffset, Math.min(writeOffset + CONFIG_MAX_LENGTH, writeData.size())));
            } else {
                bmsConfigWriteCallback.onBmsConfigWriteSuccess();
                config_is_busy = false;
            }
        } else {
            if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                bmsConfigWriteCallback.onBmsConfigWriteFailure(new BmsException(100, "timeout") {
                });
                config_is_busy = false;
            } else {
                BmsBt.getInstance().getBmsConnect().setWriteRam(startAddress + writeOffset, writeData.subList(writeOffset, Math.min(writeOffset + CONFIG_MAX_LENGTH, writeData.size())));
            }
            return;
        }
    }

    /**
     * Result of the newer flash save command. A timeout reports failure at once; an ERROR reply
     * resends the command with no retry counter, and any other state is success. config_is_busy is
     * not involved.
     */
    public void setSaveToFlashResult(ResState resState) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean flag = checkTimeout(methodName, resState);

        if (flag) {
            bmsConfigSaveToFlashCallback.onBmsConfigSaveToFlashFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.ERROR) {
            BmsBt.getInstance().getBmsConnect().setSaveToFlash();
        } else {
            bmsConfigSaveToFlashCallback.onBmsConfigSaveToFlashSuccess();
        }
    }

    /**
     * Same handling for the older save command; the resend reuses the saveArgumentOffset chosen by
     * startSaveToFlash.
     */
    public void setSaveToFlashOldResult(ResState resState) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean flag = checkTimeout(methodName, resState);

        if (flag) {
            bmsConfigSaveToFlashCallback.onBmsConfigSaveToFlashFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.ERROR) {
            BmsBt.getInstance().getBmsConnect().setSaveToFlashOld(saveArgumentOffset);
        } else {
            bmsConfigSaveToFlashCallback.onBmsConfigSaveToFlashSuccess();
        }
    }

    /**
     * Result of a reboot command: a timeout fails, ERROR resends the reboot, and any other state
     * reports success.
     */
    public void setRebootResult(ResState resState) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean flag = checkTimeout(methodName, resState);

        if (flag) {
            bmsRebootCallback.onBmsRebootFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.ERROR) {
            BmsBt.getInstance().getBmsConnect().setBmsReboot();
        } else {
            bmsRebootCallback.onBmsRebootSuccess();
        }

    }


    /**
     * Selects the layout for one memory version and derives the transfer window from it:
     * startAddress is the first entry's address and configLength the sum of all entries' byte
     * counts, so entries of 2, 4 and 2 bytes give 8. setContext must run first. If the limit file
     * can't be opened, an empty list is returned and startAddress and configLength keep their
     * previous values, though configFile is still replaced.
     */
    public List<ConfigData> initConfig(int memoryVersion, int firmwareVersion, int hardwareVersion) {
        this.memoryVersion = memoryVersion;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        configFile = new ConfigFile(context);
        if (configFile.openLimitFile(memoryVersion)) {
            List<ConfigData> configDataList = configFile.getConfigData();
            // The first entry's address is taken as the base, so the list must not be empty.
            startAddress = configDataList.get(0).getAddress();
            configLength = 0;
            for (ConfigData configData : configDataList) {
                configLength += configData.getByteNumber();
            }
            return configDataList;
        } else {
            return new ArrayList<>();
        }
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }

    /**
     * Argument for the older save command, set by startSaveToFlash and reused by
     * setSaveToFlashOldResult when it resends.
     */
    private int saveArgumentOffset = 0;

    public void startSaveToFlash() {
        // Hardware versions whose value shifted right by 8 equals 0x1E, with firmware up to
        // 0x020D, use the older command: hardwareVersion 0x1E05 gives 0x1E, and firmware 0x020C
        // qualifies.
        if (hardwareVersion >> 8 == 0x1E && firmwareVersion <= 0x0000020D) {
            saveArgumentOffset = 0x00000158;
            BmsBt.getInstance().getBmsConnect().setSaveToFlashOld(saveArgumentOffset);
        } else {
            // When both versions are -1, memoryVersion decides: 2 selects the older command with
            // the same argument, while 8 and every other value leave -1 and fall through to the
            // newer command.
            if (hardwareVersion == -1 && firmwareVersion == -1) {
                if (memoryVersion == 2) {
                    saveArgumentOffset = 0x00000158;
                } else if (memoryVersion == 8) {
                    saveArgumentOffset = -1;
                } else {
                    saveArgumentOffset = -1;
                }
                if (saveArgumentOffset != -1) {
                    BmsBt.getInstance().getBmsConnect().setSaveToFlashOld(saveArgumentOffset);
                    return;
                }
            }
            BmsBt.getInstance().getBmsConnect().setSaveToFlash();
        }

    }

    /**
     * One opened layout per memory version, filled by startReadVersionOld and used by
     * getMemoryVersionByRawData; positions follow the loop order from MIN_MEMORY_VERSION upward.
     */
    List<ConfigFile> configFiles;


    /**
     * Chooses which branch of setRawData handles read replies: true for the version probe, false
     * for a normal config read.
     */
    private volatile boolean readVersionFlag = false;

    /**
     * Starts a read that identifies the memory version from device RAM without knowing it in
     * advance. Every layout from MIN_MEMORY_VERSION to MAX_MEMORY_VERSION is opened first; if any
     * fails to open, false is returned before busy is set. The read then continues in setRawData
     * and ends in the version callbacks.
     */
    public boolean startReadVersionOld() {
        if (config_is_busy) {
            return false;
        }
        configFiles = new ArrayList<>();
        for (int i = ConfigFile.MIN_MEMORY_VERSION; i <= ConfigFile.MAX_MEMORY_VERSION; i++) {
            ConfigFile cf = new ConfigFile(context);
            if (cf.openLimitFile(i)) {
                configFiles.add(cf);
            } else {
                return false;
            }
        }
        // Read window covering all known layouts: lowest start address, longest length
        int startAddr, configLen;
        startAddr = Integer.MAX_VALUE;
        configLen = Integer.MIN_VALUE;
        for (ConfigFile cf : configFiles) {
            List<ConfigData> configDataList = cf.getConfigData();
            int sta = configDataList.get(0).getAddress();
            int len = 0;
            for (ConfigData configData : configDataList) {
                len += configData.getByteNumber();
            }
            if (sta < startAddr) {
                startAddr = sta;
            }
            if (len > configLen) {
                configLen = len;
            }
        }
        // These overwrite the window set by initConfig.
        startAddress = startAddr;
        configLength = configLen;

        // Set before the first request so that its reply is routed to the version branch.
        readVersionFlag = true;
        config_is_busy = true;
        readData.clear();
        readOffset = 0;
        timeoutCount = 0;
        BmsBt.getInstance().getBmsConnect().setReadRam(startAddress, CONFIG_MAX_LENGTH);
        return true;
    }


    /**
     * Reads configLength bytes from the startAddress set by the last initConfig; setRawData places
     * the result in configFile.
     */
    public boolean startConfigRead() {
        if (config_is_busy) {
            return false;
        }
        readVersionFlag = false;
        config_is_busy = true;
        readData.clear();
        readOffset = 0;
        timeoutCount = 0;
        BmsBt.getInstance().getBmsConnect().setReadRam(startAddress, CONFIG_MAX_LENGTH);
        return true;
    }

    /**
     * Sends the config file's raw bytes to RAM in four-byte chunks, continued by setWriteOverData.
     */
    public boolean startConfigWrite() {
        if (config_is_busy) {
            return false;
        }
        config_is_busy = true;
        writeData = configFile.getRawData();
        writeOffset = 0;
        timeoutCount = 0;
        // The first chunk is always bytes 0 to 3, so the raw data needs at least four bytes or
        // subList throws.
        BmsBt.getInstance().getBmsConnect().setWriteRam(startAddress + writeOffset, writeData.subList(writeOffset, CONFIG_MAX_LENGTH));
        return true;
    }

    /**
     * Both file methods work on the configFile and memoryVersion set by initConfig.
     */
    public boolean openConfigFile(String filePath) throws ParserConfigurationException, SAXException, IOException {
        return configFile.openConfigFile(filePath, memoryVersion);
    }

    public String saveConfigFile(String filePath, String serialNumber) throws IOException {
        return configFile.saveConfigFile(memoryVersion, filePath, serialNumber);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the 1-based position in configFiles of the only layout that accepts the data from
     * the marker onward, or -1 when there is no marker or not exactly one layout matches.
     * configFiles must have been filled by startReadVersionOld.
     */
    private int getMemoryVersionByRawData(List<Byte> rawData) {
        boolean flag = false;
        int low = 0;
        // Find the last position holding the 0x0cf9 marker in either byte order
        for (int i = 0; i < rawData.size() - 1; i++) {
            long v16BitsB = ConfigFile.bytesToLong(rawData, i, 2, ConfigData.Endian.BIG);
            long v16BitsL = ConfigFile.bytesToLong(rawData, i, 2, ConfigData.Endian.LITTLE);
            if (v16BitsB == 0x0cf9 || v16BitsL == 0x0cf9) {
                low = i;
                flag = true;
            }
        }
        // A -1 here keeps the version read going in setRawData until more bytes arrive or the
        // window ends.
        if (flag == false) {
            return -1;
        }
        // The version is known only if exactly one layout accepts the data
        List<Integer> v = new ArrayList<>();
        int count = 0;
        for(ConfigFile cf : configFiles) {
            boolean flag1 = false;
            try{
                // An IndexOutOfBoundsException from a tail too short for a layout is treated as no
                // match.
                flag1 = cf.setRawData(rawData.subList(low, rawData.size()));
            }catch (IndexOutOfBoundsException e) {

            }
            // count goes up for every layout, matched or not, so it equals the layout's position
            // in configFiles starting at 1.
            count++;
            if(flag1) {
                v.add(count);
            }
        }
        // Zero matches and several matches both give -1.
        if(v.size() == 1) {
            return v.get(0);
        }
        return -1;
    }

    /**
     * Sends the reboot command directly; setRebootResult resends this same command on an ERROR
     * reply.
     */
    public void setBmsReboot() {
        BmsBt.getInstance().getBmsConnect().setBmsReboot();
    }

}
