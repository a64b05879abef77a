/*
 * Drives a BMS log read as a chain of request and response steps, where each response method here
 * sends the next request through the shared BmsConnect until a range of records is collected. One
 * path asks for records by index with setReadLog and takes each parsed record in setOneLog. The
 * other reads a log length, then for each record writes a two-byte address to I2C device 80, reads
 * 8 bytes back and decodes them here. Both paths share the index, end index and result list set by
 * their start method, report each record through onLogReading and finish with onLogReadSuccess.
 */
package com.bravovo.bmsbtlib.btRes;

import android.util.Log;

import com.bravovo.bmsbtlib.BmsBt;
import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.LogInfo;
import com.bravovo.bmsbtlib.callback.LogCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * LogRes为Bms日志Read回复类
 */
public class LogRes extends BaseRes {

    /**
     * Size in bytes of one stored log record; also the step between record addresses and the
     * length of each I2C read.
     */
    private static final int LOG_BYTE_WIDTH =   8;
    private static final String LOG_TAG =  "LIB_LOG";

    /**
     * Index of the next record to request; the end index is exclusive, so reading stops once the
     * index reaches it.
     */
    private int log_read_index = 0;
    private int log_read_end_index = 0;
    /**
     * Cleared on each start and passed as this same list to onLogReadSuccess, so a later start
     * also empties the list a caller was given.
     */
    private List<LogInfo> logs = new ArrayList<>();   //一开始必须初始化
    /**
     * Set by both start methods and cleared wherever a read finishes; this class only writes it.
     */
    private boolean log_is_busy = false;      //此标志为true表示日志读取被占用

    /**
     * Called without a null check in every response method, so it must be set before any read
     * starts.
     */
    private LogCallback.BmsLogReadCallback bmsLogReadCallback;


    /**
     * Saved by startReadLogOld so that an ERROR length response can resend the same length
     * request.
     */
    private int logLengthArgumentOffset;
    private boolean swapFlag;
    /**
     * Record count derived from the raw length in setLogLengthReadRes; every address calculation
     * after that uses it.
     */
    private int logLength;



    public LogRes() {
    }

    public void setBmsLogReadCallback(LogCallback.BmsLogReadCallback bmsLogReadCallback) {
        this.bmsLogReadCallback = bmsLogReadCallback;
    }


    /**
     * Bms设备某条日志信息读取
     * @param logInfo 某条日志信息
     */
    public void setOneLog(ResState state,LogInfo logInfo) {

        // When checkTimeout reports a timeout, the read is abandoned: the failure is reported, the
        // busy flag is cleared and no further request goes out.
        if(checkTimeout(Thread.currentThread().getStackTrace()[2].getMethodName(),state)){
            bmsLogReadCallback.onLogReadFailure(new BmsException(100,"timeout") { });
            log_is_busy = false;
            return;
        }

        // ERROR asks again for the same index and leaves the list unchanged.
        if(state == ResState.ERROR){
            BmsBt.getInstance().getBmsConnect().setReadLog(log_read_index);
        }
        else {
            logs.add(logInfo);
            bmsLogReadCallback.onLogReading(logInfo);

            // The index advances before the comparison, e.g. start 0 and end 3: after the third
            // record the index is 3 and success is reported; otherwise the next index is
            // requested.
            log_read_index++;
            if(log_read_index >= log_read_end_index){
                bmsLogReadCallback.onLogReadSuccess(logs);
                log_is_busy = false;
            }
            else{
                BmsBt.getInstance().getBmsConnect().setReadLog(log_read_index);
            }
        }
    }



    /**
     * Ends the read with whatever has been collected so far, whatever the current index.
     */
    public void setReadOver(){
        bmsLogReadCallback.onLogReadSuccess(logs);
        log_is_busy = false;
    }


    /**
     * 启动读日志功能
     * @param start_log_index 开始位置
     * @param end_log_index 结束位置
     */
    public void startReadLog(int start_log_index, int end_log_index) {
        // No bounds check: if start is not below end, the first record is still requested, and
        // success follows it in setOneLog.
        log_read_index = start_log_index;
        log_read_end_index = end_log_index;
        logs.clear();
        log_is_busy = true;

        BmsBt.getInstance().getBmsConnect().setReadLog(log_read_index);
    }






    public void setLogLengthReadRes(ResState state,int logLength) {

        if(checkTimeout(Thread.currentThread().getStackTrace()[2].getMethodName(),state)){
            bmsLogReadCallback.onLogReadFailure(new BmsException(100,"timeout") { });
            return;
        }

        // ERROR resends the length request with the offset and swap flag saved by startReadLogOld.
        if(state == ResState.ERROR){
            BmsBt.getInstance().getBmsConnect().setLogLengthRead(logLengthArgumentOffset,swapFlag);
            Log.i(LOG_TAG, "读取地址失败");
        }
        else{
            // The raw length minus 64, divided by 8, gives the record count, e.g. raw 144 gives
            // 10. Records are read from the highest address down: index 0 maps to 64 + 8*10 = 144,
            // index 10 to 64 and index 11 to 56, which ends the read.
            this.logLength = (logLength - 64) / LOG_BYTE_WIDTH;
            int address = 64 + LOG_BYTE_WIDTH * (this.logLength - log_read_index);
            // An address of 56 or less means the index is past the record count, so nothing more
            // is read.
            if(address <= 56){
                bmsLogReadCallback.onLogReadSuccess(logs);
                log_is_busy = false;
            }
            else {
                List<Byte> data = new ArrayList<>();

                // The address is sent high byte first, then low byte, to I2C device 80; the reply
                // arrives in I2CWriteRes.
                data.add((byte) ((address >> 8) & 0xff));
                data.add((byte) (address & 0xff ));
                BmsBt.getInstance().getBmsConnect().setI2CWrite(80,data);
                Log.i(LOG_TAG,"读取地址成功,开始写入I2C: address:" + String.valueOf(address));
            }
        }

    }



    public void I2CWriteRes(ResState state,int address,int size){
        if(checkTimeout(Thread.currentThread().getStackTrace()[2].getMethodName(),state)){
            bmsLogReadCallback.onLogReadFailure(new BmsException(100,"timeout") { });
            return;
        }

        // On ERROR the address is recomputed from the current index and written again; on success
        // 8 bytes are read from the same device, answered in I2CReadRes.
        if(state == ResState.ERROR ){

            int address_w = 64 + LOG_BYTE_WIDTH * (this.logLength - log_read_index);

            Log.i(LOG_TAG,"写入I2C失败，重发: address:" + String.valueOf(address_w));

            List<Byte> data = new ArrayList<>();

            data.add((byte) ((address_w >> 8) & 0xff));
            data.add((byte) (address_w & 0xff ));
            BmsBt.getInstance().getBmsConnect().setI2CWrite(80,data);
        }
        else {
            BmsBt.getInstance().getBmsConnect().setI2CRead(80,LOG_BYTE_WIDTH);
            Log.i(LOG_TAG,"写入I2C成功开始读取I2C");
        }
    }


    public void I2CReadRes(ResState state,int res_address,List<Byte> readData) {

        if(checkTimeout(Thread.currentThread().getStackTrace()[2].getMethodName(),state)){
            bmsLogReadCallback.onLogReadFailure(new BmsException(100,"timeout") { });
            return;
        }

        int address;

        // ERROR recomputes the address for the current index and rewrites it, or finishes if the
        // index is already past the records.
        if(state == ResState.ERROR){
            address = 64 + LOG_BYTE_WIDTH * (this.logLength - log_read_index);
            if(address <= 56){
                bmsLogReadCallback.onLogReadSuccess(logs);
                log_is_busy = false;
            }
            else {
                List<Byte> data = new ArrayList<>();

                data.add((byte) ((address >> 8) & 0xff));
                data.add((byte) (address & 0xff));

                Log.i(LOG_TAG, "读取I2C失败 -1，重写：" + String.valueOf(address));
                BmsBt.getInstance().getBmsConnect().setI2CWrite(80, data);
            }
        }
        else {
            // A first byte of 0xff is treated as a failed read and handled as ERROR is: rewrite
            // the current address, or finish.
            if(readData.get(0).byteValue() == (byte)0xff){
                Log.i(LOG_TAG,"读取I2C失败 -1，重试");
                address = 64 + LOG_BYTE_WIDTH * (this.logLength - log_read_index);
                if(address <= 56){
                    bmsLogReadCallback.onLogReadSuccess(logs);
                    log_is_busy = false;
                }
                else {
                    List<Byte> data = new ArrayList<>();

                    data.add((byte) ((address >> 8) & 0xff));
                    data.add((byte) (address & 0xff));
                    BmsBt.getInstance().getBmsConnect().setI2CWrite(80, data);
                }

            }
            else {
                Log.i(LOG_TAG,"读取I2C成功");
                // Minutes and seconds are zeroed; milliseconds keep the value from the current
                // time.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                byte year = readData.get(0);
                byte month = readData.get(1);
                byte date = readData.get(2);
                byte hour = readData.get(3);
                // The year byte is an offset from 2000 and the month is 1-based, so month byte 1
                // becomes Calendar.MONTH 0.
                calendar.set(Calendar.YEAR,2000 + year);
                calendar.set(Calendar.MONTH,month - 1);
                calendar.set(Calendar.DATE,date);
                calendar.set(Calendar.HOUR_OF_DAY,hour);

                byte type = readData.get(4);
                byte subType = readData.get(5);
                // Bytes 6 and 7 form an unsigned big-endian count, e.g. 0x01 0x02 gives 258.
                int count = ((readData.get(6) & 0xff)<<8) | (readData.get(7) & 0xff);

                LogInfo logInfo = new LogInfo(calendar,type,count,subType);
                logInfo.context = BmsBt.getInstance().getContext();
                logs.add(logInfo);
                bmsLogReadCallback.onLogReading(logInfo);

                // Same end rule as setOneLog, but the next step is an I2C write of the next lower
                // record address instead of an index request.
                log_read_index++;
                if(log_read_index >= log_read_end_index){
                    bmsLogReadCallback.onLogReadSuccess(logs);
                    log_is_busy = false;
                }
                else{
                    address = 64 + LOG_BYTE_WIDTH * (this.logLength - log_read_index);
                    if(address <= 56){
                        bmsLogReadCallback.onLogReadSuccess(logs);
                        log_is_busy = false;
                    }
                    else {
                        List<Byte> data = new ArrayList<>();

                        data.add((byte) ((address >> 8) & 0xff));
                        data.add((byte) (address & 0xff));
                        Log.i(LOG_TAG,"读取日志成功，开始下一条,开始写入I2C: address:" + String.valueOf(address));
                        BmsBt.getInstance().getBmsConnect().setI2CWrite(80, data);
                    }
                }
            }
        }
    }



    /**
     * Starts the I2C path by reading the log length; the offset and swap flag are kept for
     * retries, and the response arrives in setLogLengthReadRes.
     */
    public void startReadLogOld(int logLengthArgumentOffset,boolean swapFlag,  int start_log_index, int end_log_index) {
        this.logLengthArgumentOffset = logLengthArgumentOffset;
        this.swapFlag = swapFlag;
        log_read_index = start_log_index;
        log_read_end_index = end_log_index;
        logs.clear();
        log_is_busy = true;

        BmsBt.getInstance().getBmsConnect().setLogLengthRead(logLengthArgumentOffset,swapFlag);
    }





}
