/*
 * Runs a program or configuration download to a device over Bluetooth as a chain of request and
 * reply steps. openDownloadFile opens the password-protected package and checks its CRC, and
 * startUpdate sends the flash timeout. After that, each device reply handled by
 * setStartDownloadFlashState, setClearRes, setWriteRes and setCheckRes sends the next request
 * through the BmsBt connection. Flash is erased in 64 KB blocks, then user data is written in
 * 128-byte chunks, then the device is polled for CRC and write status until it reaches a final
 * state. A single timeoutCount is shared by all phases: it is reset when the device confirms
 * progress, and once it passes 10 the phase's failure callback fires and the updating flag is
 * cleared.
 */
package com.bravovo.bmsbtlib.btRes;

import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.CryptoFile;
import com.bravovo.bmsbtlib.bt.action.CheckFlash;
import com.bravovo.bmsbtlib.callback.UpdateCallback;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DownloadFlashRes extends BaseRes {
    /**
     * Size of one erase step; erase addresses advance by this amount, 65536 bytes.
     */
    private final static int FLASH_CLEAR_MAX_LENGTH = 64 * 1024;
    /**
     * Bytes per write request; the last chunk may be shorter when the user data runs out.
     */
    private final static int FLASH_WRITE_MAX_LENGTH = 128;
    /**
     * Divisor turning the data length into the value passed to setFlashTimeout, e.g. 200000 bytes
     * / 512 = 390 with integer division.
     */
    private final static int BT_DOWNLOAD_SPEED = 512;
    /**
     * Consecutive misses tolerated per phase; failure is reported on the 11th, because the test is
     * ++timeoutCount > 10.
     */
    private final static int TIMEOUT_MAX_COUNT = 10;

    /**
     * Callbacks for each phase, in order: entering the update, erase, download, CRC check and
     * final write. Each is called without a null check, so the one for a phase must be set before
     * that phase's replies arrive.
     */
    UpdateCallback.GotoUpdateCallback gotoUpdateCallback;
    UpdateCallback.UpdateDownloadCallback updateDownloadCallback;
    UpdateCallback.UpdateDownloadCheckCallback updateDownloadCheckCallback;
    UpdateCallback.UpdateWriteCallback updateWriteCallback;
    UpdateCallback.UpdateClearCallback updateClearCallback;
    /**
     * Package opened by openDownloadFile; every later step reads addresses, lengths, versions, the
     * CRC and the user data from it.
     */
    CryptoFile file;

    /**
     * True only when the CRC over the opened file's user data equals its stored CRC; startUpdate
     * refuses to run otherwise.
     */
    private boolean is_check_pass = false;
    /**
     * Flash address of the first data byte, copied from the file when the device accepts the
     * update start; erase and write addresses are this plus an offset.
     */
    private int startAddress = 0;
    private int fileDataLen = 0;
    /**
     * Offset of the erase block currently awaited; it grows by 64 KB per confirmed block.
     */
    private int clearAddressOffset = 0;
    /**
     * Offset of the write chunk currently awaited; it grows by 128 per confirmed chunk and also
     * indexes the user data list.
     */
    private int writeAddressOffset = 0;
    /**
     * Misses since the last confirmed step, shared by every phase.
     */
    private int timeoutCount = 0;
    /**
     * Computed by startUpdate and resent by setStartDownloadFlashState each time it retries.
     */
    private int bt_download_time = 0;

    public void setGotoUpdateCallback(UpdateCallback.GotoUpdateCallback gotoUpdateCallback) {
        this.gotoUpdateCallback = gotoUpdateCallback;
    }

    public void setUpdateClearCallback(UpdateCallback.UpdateClearCallback updateClearCallback) {
        this.updateClearCallback = updateClearCallback;
    }

    public void setUpdateDownloadCallback(UpdateCallback.UpdateDownloadCallback updateDownloadCallback) {
        this.updateDownloadCallback = updateDownloadCallback;
    }

    public void setUpdateDownloadCheckCallback(UpdateCallback.UpdateDownloadCheckCallback updateDownloadCheckCallback) {
        this.updateDownloadCheckCallback = updateDownloadCheckCallback;
    }

    public void setUpdateWriteCallback(UpdateCallback.UpdateWriteCallback updateWriteCallback) {
        this.updateWriteCallback = updateWriteCallback;
    }

    /**
     * Handles the device's answer to the update start. On OK it resets the counters, loads the
     * start address and length from the file and asks for the first block at the start address to
     * be erased; otherwise it resends the flash timeout request until the miss limit is passed.
     */
    public void setStartDownloadFlashState(ResState resState) {
        if (resState == ResState.OK) {
            timeoutCount = 0;
            startAddress = file.getDataStartAddress();
            fileDataLen = file.getDataLength();
            clearAddressOffset = 0;
            gotoUpdateCallback.onGotoUpdateSuccess();
            BmsBt.getInstance().getBmsConnect().setClearFlash(startAddress);
        } else {
            if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                gotoUpdateCallback.onGotoUpdateFailure(new BmsException(100, "timeout") {
                });
            } else {
                BmsBt.getInstance().getBmsConnect().setFlashTimeout(bt_download_time);
            }

        }
    }

    /**
     * Handles an erase reply, accepted only if its address matches the block just requested; a
     * mismatch counts a miss and re-requests the same block. Example with start 0 and length
     * 200000: replies for 0, 65536 and 131072 report progress 0, 32 and 65 and advance, while
     * 196608 is at or past 200000 - 65536 = 134464, so erasing ends and writing starts.
     */
    public void setClearRes(ResState resState, int address) {
        // passes the name of the calling method
        checkTimeout(Thread.currentThread().getStackTrace()[2].getMethodName(), resState);

        if (address == startAddress + clearAddressOffset) {
            timeoutCount = 0;
            // The last block is the one whose start lies within 64 KB of the data end, so the
            // whole range is covered even when the length isn't a multiple of 64 KB.
            if (address >= startAddress + fileDataLen - FLASH_CLEAR_MAX_LENGTH) {
                writeAddressOffset = 0;
                updateClearCallback.onUpdateClearSuccess();
                // The first write always starts at offset 0 and takes up to 128 bytes from the
                // user data.
                BmsBt.getInstance().getBmsConnect().setWriteFlash(startAddress, file.getUserData().subList(writeAddressOffset,
                        Math.min(writeAddressOffset + FLASH_WRITE_MAX_LENGTH, file.getUserData().size())));
            } else {
                // Progress uses the offset before it is advanced, so it reports the share already
                // erased and never reaches 100 here.
                updateClearCallback.onUpdateClearProgress((int) (((double) clearAddressOffset / fileDataLen) * 100));
                clearAddressOffset += FLASH_CLEAR_MAX_LENGTH;
                BmsBt.getInstance().getBmsConnect().setClearFlash(startAddress + clearAddressOffset);
            }
        } else {
            if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                updateClearCallback.onUpdateClearFailure(new BmsException(100, "timeout") {
                });
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
            } else {
                // Resends the block still awaited; the offset is unchanged.
                BmsBt.getInstance().getBmsConnect().setClearFlash(startAddress + clearAddressOffset);
            }
        }

    }

    /**
     * Handles a write reply the same way setClearRes handles erasing: a matching address advances
     * to the next 128-byte chunk, while a mismatch counts a miss and resends the current chunk.
     * Example with start 0 and length 300: chunks at 0 and 128 advance, the chunk at 256 carries
     * the last 44 bytes, and its reply meets 256 >= 300 - 128 = 172, so the check is requested.
     */
    public void setWriteRes(ResState resState, int address) {
        if (address == startAddress + writeAddressOffset) {
            timeoutCount = 0;

            // Same end test as erasing but for one chunk: the final chunk is whichever starts
            // within 128 bytes of the data end.
            if (address >= startAddress + fileDataLen - FLASH_WRITE_MAX_LENGTH) {
                updateDownloadCallback.onUpdateDownloadSuccess();
                // Sends the whole file description to the device; the replies that follow arrive
                // through setCheckRes.
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
            } else {
                updateDownloadCallback.onUpdateDownloadProgress((int) (((double) writeAddressOffset / fileDataLen) * 100));
                writeAddressOffset += FLASH_WRITE_MAX_LENGTH;
                // Takes a full chunk when at least 128 bytes remain, otherwise the tail of the
                // user data, so subList never runs past the end of the list.
                if(file.getUserData().size() - writeAddressOffset >= FLASH_WRITE_MAX_LENGTH)
                    BmsBt.getInstance().getBmsConnect().setWriteFlash(startAddress + writeAddressOffset, file.getUserData().subList(writeAddressOffset, writeAddressOffset + FLASH_WRITE_MAX_LENGTH));
                else
                    BmsBt.getInstance().getBmsConnect().setWriteFlash(startAddress + writeAddressOffset, file.getUserData().subList(writeAddressOffset, file.getUserData().size()));
            }
        } else {
            if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                updateDownloadCallback.onUpdateDownloadFailure(new BmsException(100, "timeout") {
                });
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
            } else {
                // Math.min gives the same chunk bounds as the advance branch.
                BmsBt.getInstance().getBmsConnect().setWriteFlash(startAddress + writeAddressOffset, file.getUserData().subList(writeAddressOffset,
                        Math.min(writeAddressOffset + FLASH_WRITE_MAX_LENGTH, file.getUserData().size())));
            }
        }
    }

    /**
     * Every state that is not final sends the same check request again, which keeps polling the
     * device. The final outcomes are WRITE_SUCCESS, WRITE_FAILURE, CRC_FAILURE and running out of
     * timeouts; each of them clears the updating flag.
     */
    public void setCheckRes(CheckFlash.CRC_AND_WRITE_STATE state, int progress) {
        switch (state) {
            case WRITE_WAITING:
                updateWriteCallback.onUpdateWriteWaiting();
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                timeoutCount = 0;
                break;
            // Unlike the waiting states, a running write leaves timeoutCount as it is.
            case WRITE_RUNNING:
                updateWriteCallback.onUpdateWriteProgress(progress);
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                break;
            // Success ends the update and sends no further request.
            case WRITE_SUCCESS:
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                updateWriteCallback.onUpdateWriteSuccess();
                break;
            case WRITE_FAILURE:
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                updateWriteCallback.onUpdateWriteFailure(new BmsException(102, "write failure") {
                });
                timeoutCount = 0;
                break;
            // The write, plain and CRC timeout states all count against the shared timeoutCount;
            // each resends the check until the 11th consecutive timeout.
            case WRITE_TIMEOUT:
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                    updateWriteCallback.onUpdateWriteFailure(new BmsException(100, "write timeout") {
                    });
                } else {
                    BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                            file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());

                }
                break;
            case CRC_WAITING:
                updateDownloadCheckCallback.onUpdateDownloadCheckWaiting();
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                timeoutCount = 0;
                break;
            case CRC_RUNNING:
                updateDownloadCheckCallback.onUpdateDownloadCheckChecking();
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                timeoutCount = 0;
                break;
            case TIMEOUT:
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                    updateDownloadCheckCallback.onUpdateDownloadCheckFailure(new BmsException(100, "timeout") {
                    });
                } else {
                    BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                            file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                }
                break;
            case CRC_TIMEOUT:
                if (++timeoutCount > TIMEOUT_MAX_COUNT) {
                    BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                    updateDownloadCheckCallback.onUpdateDownloadCheckFailure(new BmsException(100, "CRC check timeout") {
                    });
                } else {
                    BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                            file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                }
                break;
            // A passed CRC doesn't end the update: polling goes on so the device can move into the
            // write states.
            case CRC_SUCCESS:
                timeoutCount = 0;
                updateDownloadCheckCallback.onUpdateDownloadCheckSuccess();
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
                break;
            case CRC_FAILURE:
                timeoutCount = 0;
                BmsBt.getInstance().getBmsConnect().setIsUpdating(false);
                updateDownloadCheckCallback.onUpdateDownloadCheckFailure(new BmsException(101, "CRC check failure") {
                });
                break;
            // Any state without its own case is treated as still in progress and polled again.
            default:
                BmsBt.getInstance().getBmsConnect().setCheckFlash(file.getHardwareVersion(), file.getSoftwareVersion(), file.getDataStartAddress(),
                        file.getDataEndAddress(), file.getDataLength(), file.getCrc32(), file.getPageLength(), file.getMaxPacket());
        }
    }

    /**
     * Opens the package and describes it without contacting the device. The password is turned
     * into bytes with the platform's default charset, and the file is opened only when setPassword
     * accepts it. For data type 1 the result is a Program with empty config data and config
     * address -1; for any other type it is a Config carrying a copy of the user data and the
     * file's start address.
     */
    public DownloadFileInfo openDownloadFile(String filePath, String password) throws
            IOException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, NoSuchPaddingException, IllegalBlockSizeException {
        // The file is replaced and the check flag cleared first, so if opening throws, startUpdate
        // finds a file that has not passed the check and returns false.
        file = new CryptoFile();
        is_check_pass = false;
        if(file.setPassword(password.getBytes())) {
            file.openFile(filePath);
        }
        if(CryptoFile.getCRC(file.getUserData()) != file.getCrc32()) {
            is_check_pass = false;
        }
        else {
            is_check_pass = true;
        }
        DownloadFileInfo.DataType dataType;
        if (file.getDataType() == 1) {
            dataType = DownloadFileInfo.DataType.Program;
        } else {
            dataType = DownloadFileInfo.DataType.Config;
        }

        List<Byte> configBytes = new ArrayList<>();
        int configAddress = -1;

        if (dataType == DownloadFileInfo.DataType.Config) {
            configBytes.addAll(file.getUserData());
            configAddress = file.getDataStartAddress();
        }


        // Files with a version above 1 also carry a creation time and an explanation; for version
        // 1 or lower those fields keep their defaults, 0 and null.
        if (file.getFileVersion() > 1) {
            return new DownloadFileInfo().setHardwareName(file.getHardwareName())
                    .setHardwareVersion(file.getHardwareVersion())
                    .setSoftwareVersion(file.getSoftwareVersion())
                    .setDataLength(file.getDataLength())
                    .setCreateTime(file.getCreateTime())
                    .setExplain(file.getExplain())
                    .setDataType(dataType)
                    .setCheckPass(is_check_pass)
                    .setFileVersion(file.getFileVersion())
                    .setPasswordVersion(file.getPasswordVersion())
                    .setConfigData(configBytes)
                    .setConfigStartAddress(configAddress);
        } else {
            return new DownloadFileInfo().setHardwareName(file.getHardwareName())
                    .setHardwareVersion(file.getHardwareVersion())
                    .setSoftwareVersion(file.getSoftwareVersion())
                    .setDataLength(file.getDataLength())
                    .setDataType(dataType)
                    .setCheckPass(is_check_pass)
                    .setFileVersion(file.getFileVersion())
                    .setPasswordVersion(file.getPasswordVersion())
                    .setConfigData(configBytes)
                    .setConfigStartAddress(configAddress);
        }
    }


    /**
     * Allowed only after openDownloadFile has produced a file whose CRC matched. It sends only the
     * flash timeout; erasing starts when the device answers through setStartDownloadFlashState.
     */
    public boolean startUpdate() {
        if (file == null)
            return false;
        if (!is_check_pass)
            return false;
        // Integer division, so a length below 512 gives 0.
        bt_download_time = file.getDataLength() / BT_DOWNLOAD_SPEED;

        BmsBt.getInstance().getBmsConnect().setFlashTimeout(bt_download_time);


        return true;
    }

    /**
     * Header summary of a package returned by openDownloadFile; each setter returns this so calls
     * can be chained.
     */
    public static class DownloadFileInfo {
        public enum DataType {
            Program,
            Config
        }

        private String hardwareName;
        private int hardwareVersion;
        private int softwareVersion;
        private int dataLength;
        private int fileVersion;
        /**
         * Filled only for file versions above 1, as is explain.
         */
        private long createTime;
        private String explain;
        private DataType dataType;
        /**
         * Whether the CRC over the user data matched the stored CRC.
         */
        private boolean isCheckPass;
        /**
         * Empty for Program packages; for Config it holds the user data copied when the file was
         * opened.
         */
        private List<Byte> configData;
        private int passwordVersion;
        /**
         * -1 when the data type is Program, as set by openDownloadFile.
         */
        private int configStartAddress;

        public int getConfigStartAddress() {
            return configStartAddress;
        }

        public DownloadFileInfo setConfigStartAddress(int configStartAddress) {
            this.configStartAddress = configStartAddress;
            return this;
        }

        public List<Byte> getConfigData() {
            return configData;
        }

        public DownloadFileInfo setConfigData(List<Byte> configData) {
            this.configData = configData;
            return this;
        }

        public int getPasswordVersion() {
            return passwordVersion;
        }

        public DownloadFileInfo setPasswordVersion(int passwordVersion) {
            this.passwordVersion = passwordVersion;
            return this;
        }

        public boolean isCheckPass() {
            return isCheckPass;
        }

        public DownloadFileInfo setCheckPass(boolean checkPass) {
            isCheckPass = checkPass;
            return this;
        }

        public DataType getDataType() {
            return dataType;
        }

        public DownloadFileInfo setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public String getHardwareName() {
            return hardwareName;
        }

        public DownloadFileInfo setHardwareName(String hardwareName) {
            this.hardwareName = hardwareName;
            return this;
        }

        public int getHardwareVersion() {
            return hardwareVersion;
        }

        public DownloadFileInfo setHardwareVersion(int hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
            return this;
        }

        public int getSoftwareVersion() {
            return softwareVersion;
        }

        public DownloadFileInfo setSoftwareVersion(int softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        public int getDataLength() {
            return dataLength;
        }

        public DownloadFileInfo setDataLength(int dataLength) {
            this.dataLength = dataLength;
            return this;
        }

        public int getFileVersion() {
            return fileVersion;
        }

        public DownloadFileInfo setFileVersion(int fileVersion) {
            this.fileVersion = fileVersion;
            return this;
        }

        public long getCreateTime() {
            return createTime;
        }

        public DownloadFileInfo setCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public String getExplain() {
            return explain;
        }

        public DownloadFileInfo setExplain(String explain) {
            this.explain = explain;
            return this;
        }
    }

}
