/*
 * Sends the firmware check request, command 0x06, over the update link and turns the 0x16
 * acknowledgement into one CRC_AND_WRITE_STATE reported to the download result. The constructor
 * packs the hardware and software versions, start and end addresses, data length and CRC into the
 * payload. The reply carries CRC state, write state and write progress bytes. States 1 to 4 map to
 * waiting, running, success and failure, and any other value maps to the matching timeout. A
 * missing or wrongly commanded reply reports TIMEOUT.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

public class CheckFlash extends Base {
    /**
     * Only WRITE_RUNNING is reported with a nonzero progress value; every other state is paired
     * with 0.
     */
    public enum CRC_AND_WRITE_STATE {
        TIMEOUT,
        CRC_TIMEOUT,
        CRC_WAITING,
        CRC_RUNNING,
        CRC_SUCCESS,
        CRC_FAILURE,
        WRITE_TIMEOUT,
        WRITE_WAITING,
        WRITE_RUNNING,
        WRITE_SUCCESS,
        WRITE_FAILURE;
    }

    /**
     * Routes this action's frames through btUpdateMiddle instead of btMiddle.
     */
    private final static boolean isUpdate = true;

    private byte command = 0x06;
    private byte ackCommand = 0x16;
    private int crcState;
    private int writeState;
    private int writeProgress;

    private List<Byte> dat;

    /**
     * Leaves the command at 0, so executing this instance sends nothing and reports TIMEOUT.
     */
    public CheckFlash() {

    }

    public CheckFlash(long hardwareVersion, long softwareVersion, long startAddress, long endAddress, long dataLength, long crc, long pageSize, long packSize) {
        // The int literal 0xffffffff widens to -1L, so only a crc argument of -1 takes this
        // return. The command then stays 0 and nothing is sent.
        if (crc == 0xffffffff) {
            return;
        }

        super.setCommand(command);
        super.setIsUpdate(isUpdate);
        dat = new ArrayList<>();
        /* length of the value bytes below */
        dat.add((byte) 0x00);
        // 0x0018 = 24 bytes, which is six values of four bytes each.
        dat.add((byte) 0x18);

        // Each value goes most significant byte first, and only its low 32 bits are used.
        dat.add((byte) (hardwareVersion >> 24));
        dat.add((byte) (hardwareVersion >> 16));
        dat.add((byte) (hardwareVersion >> 8));
        dat.add((byte) (hardwareVersion));
        dat.add((byte) (softwareVersion >> 24));
        dat.add((byte) (softwareVersion >> 16));
        dat.add((byte) (softwareVersion >> 8));
        dat.add((byte) (softwareVersion));
        dat.add((byte) (startAddress >> 24));
        dat.add((byte) (startAddress >> 16));
        dat.add((byte) (startAddress >> 8));
        dat.add((byte) (startAddress));
        dat.add((byte) (endAddress >> 24));
        dat.add((byte) (endAddress >> 16));
        dat.add((byte) (endAddress >> 8));
        dat.add((byte) (endAddress));
        dat.add((byte) (dataLength >> 24));
        dat.add((byte) (dataLength >> 16));
        dat.add((byte) (dataLength >> 8));
        dat.add((byte) (dataLength));
        dat.add((byte) (crc >> 24));
        dat.add((byte) (crc >> 16));
        dat.add((byte) (crc >> 8));
        dat.add((byte) (crc));
        // The payload totals 26 bytes: the two-byte inner length plus six four-byte values. Base
        // writes 0x001A as the outer length.
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);
        if (deData == null) {
            this.bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.TIMEOUT, 0);
            return;
        }

        if (deData.get(0) != ackCommand) {
            this.bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.TIMEOUT, 0);
            return;
        }

        // Payload bytes follow the command and the two length bytes in deData, hence indices 3, 4
        // and 5.
        crcState = deData.get(3) & 0xff;
        writeState = deData.get(4) & 0xff;
        // Progress is an unsigned byte, from 0 to 255.
        writeProgress = deData.get(5) & 0xff;

        if (bmsBtRes != null) {
            // while the write is waiting, the CRC state is reported instead
            if (writeState == 1) {
                // For example, write state 1 with CRC state 3 reports CRC_SUCCESS, and write state
                // 2 with progress 40 reports WRITE_RUNNING with 40.
                switch (crcState) {
                    case 1: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.CRC_WAITING, 0);
                        break;
                    }
                    case 2: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.CRC_RUNNING, 0);
                        break;
                    }
                    case 3: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.CRC_SUCCESS, 0);
                        break;
                    }
                    case 4: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.CRC_FAILURE, 0);
                        break;
                    }
                    default: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.CRC_TIMEOUT, 0);
                    }
                }
            } else {
                // Any write state outside 1 to 4, including 0, reports WRITE_TIMEOUT.
                switch (writeState) {
                    case 1: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.WRITE_WAITING, 0);
                        break;
                    }
                    case 2: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.WRITE_RUNNING, writeProgress);
                        break;
                    }
                    case 3: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.WRITE_SUCCESS, 0);
                        break;
                    }
                    case 4: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.WRITE_FAILURE, 0);
                        break;
                    }
                    default: {
                        bmsBtRes.getDownloadFlashRes().setCheckRes(CRC_AND_WRITE_STATE.WRITE_TIMEOUT, 0);
                    }
                }
            }
        }
    }


}
