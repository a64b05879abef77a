/*
 * Acts as the library's single entry point, a singleton that holds the app context, the current
 * connection and the last device name. Each request checks that its callback is not null,
 * registers it on one shared response object and then starts the matching operation there. Init
 * must run first so the context and the BLE manager are set up. connectBms gives each new
 * connection thread that same response object, so callbacks registered here are the ones the
 * connection reports through. The stop methods unregister a callback by storing null in its slot.
 */
package com.bravovo.bmsbtlib;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.bravovo.bmsbtlib.bt.BmsConnect;
import com.bravovo.bmsbtlib.btRes.BmsBtRes;
import com.bravovo.bmsbtlib.btRes.DownloadFlashRes;
import com.bravovo.bmsbtlib.callback.AutoRefreshCallback;
import com.bravovo.bmsbtlib.callback.ConfigCallback;
import com.bravovo.bmsbtlib.callback.LogCallback;
import com.bravovo.bmsbtlib.callback.UpdateCallback;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BmsBt {
    /**
     * Stays null until Init runs; initConfig checks it, but the other paths pass it on as it is.
     */
    private Context context;
    private BmsConnect bmsConnect;
    private BleDevice bmsBtDevice;
    /**
     * Full advertised name of the device from the latest connectBms; only its last four characters
     * go to the connection.
     */
    private String bms_serial;

    private BmsBt() {
    }

    /**
     * Holder idiom: the JVM initializes the nested class on the first getInstance call, so
     * creation is lazy and class-initialization rules make it thread-safe.
     */
    private static class BmsBtHolder {
        private static final BmsBt sBmsBt = new BmsBt();
    }

    public static BmsBt getInstance() {
        return BmsBtHolder.sBmsBt;
    }

    /**
     * Same holder idiom for the response object; this one instance is shared by every request
     * below and by each BmsConnect, which lets callbacks registered here receive the connection's
     * data.
     */
    private static class BmsBtResHolder {
        private static final BmsBtRes sBmsBtRes = new BmsBtRes();
    }

    private static BmsBtRes getResInstance() {
        return BmsBtResHolder.sBmsBtRes;
    }

    public static BleManager getBleManager() {
        return BleManager.getInstance();
    }

    public String getLibVersion(Context context) {
        return "0.0.3";
    }

    /**
     * Only stores the callback on the shared auto-refresh data and sends nothing; getBaseInfoStop
     * stores null in the same slot.
     */
    public void getBaseInfoStart(AutoRefreshCallback.BmsBaseInfoCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsBaseInfoCallback can not be Null!");
        getResInstance().getAutoRefreshData().setBaseInfoCallback(callback);
    }

    public void getBaseInfoStop() {
        getResInstance().getAutoRefreshData().setBaseInfoCallback(null);
    }

    public void getBalanceStart(AutoRefreshCallback.BmsBalanceCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsBalanceCallback can not be Null!");
        getResInstance().getAutoRefreshData().setBmsBalanceCallback(callback);
    }

    public void getBalanceStop() {
        getResInstance().getAutoRefreshData().setBmsBalanceCallback(null);
    }

    public void getCellVoltageStart(AutoRefreshCallback.BmsCellVoltageCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsCellVoltageCallback can not be Null!");
        getResInstance().getAutoRefreshData().setBmsCellVoltageCallback(callback);
    }

    public void getCellVoltageStop() {
        getResInstance().getAutoRefreshData().setBmsCellVoltageCallback(null);
    }

    /**
     * The callback is registered before the connection check, so calling this before connectBms
     * throws but leaves the callback in place.
     */
    public void getBmsVersion(AutoRefreshCallback.BmsVersionCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsVersionCallback can not be Null!");
        getResInstance().getAutoRefreshData().setBmsVersionCallback(callback);
        if (null == bmsConnect)
            throw new IllegalArgumentException("first call connectBms !");
        else
            bmsConnect.setReadVersionEn();
    }

    /**
     * The config resources receive the context first, so a call before Init hands them null; the
     * return value is whatever startReadVersionOld reports.
     */
    public boolean startReadVersionOld(ConfigCallback.BmsVersionReadOldCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsVersionReadOldCallback can not be Null!");
        getResInstance().getConfigRes().setContext(context);
        getResInstance().getConfigRes().setBmsVersionReadOldCallback(callback);
        return getResInstance().getConfigRes().startReadVersionOld();
    }

    /**
     * The index range goes to the log reader unchecked; any limits are enforced there.
     */
    public void getBmsLogStart(LogCallback.BmsLogReadCallback callback, int start_log_index, int end_log_index) {
        if (null == callback)
            throw new IllegalArgumentException("BmsLogReadCallback can not be Null!");
        getResInstance().getBtLogRes().setBmsLogReadCallback(callback);
        getResInstance().getBtLogRes().startReadLog(start_log_index, end_log_index);
    }

    public boolean getBmsLogStartOld(LogCallback.BmsLogReadCallback callback, int memory_version, int start_log_index, int end_log_index) {
        if (null == callback)
            throw new IllegalArgumentException("BmsLogReadCallback can not be Null!");
        // Only memory version 2 or 8 is accepted, mapping to log length address 191 or 714. Any other
        // version returns false before the callback is registered.
        int log_length_address;
        if (memory_version == 2)
            log_length_address = 191;
        else if (memory_version == 8)
            log_length_address = 714;
        else
            return false;
        getResInstance().getBtLogRes().setBmsLogReadCallback(callback);
        getResInstance().getBtLogRes().startReadLogOld(log_length_address, true, start_log_index, end_log_index);
        return true;
    }

    /**
     * Without a context from Init this returns a fresh empty list instead of building items.
     */
    public List<ConfigData> initConfig(int memory_version, int firmware_version, int hardware_version) {
        if (null == context)
            return new ArrayList<>();
        getResInstance().getConfigRes().setContext(context);
        return getResInstance().getConfigRes().initConfig(memory_version, firmware_version, hardware_version);
    }

    public ConfigFile getConfigFile() {
        return getResInstance().getConfigRes().getConfigFile();
    }

    /**
     * Returns the result of startConfigRead; the callback stays registered even when that result
     * is false.
     */
    public boolean uploadBmsConfigStart(ConfigCallback.BmsConfigReadCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsConfigReadCallback can not be Null!");
        getResInstance().getConfigRes().setBmsConfigReadCallback(callback);
        return getResInstance().getConfigRes().startConfigRead();
    }

    public boolean downloadBmsConfigStart(ConfigCallback.BmsConfigWriteCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsConfigWriteCallback can not be Null!");
        getResInstance().getConfigRes().setBmsConfigWriteCallback(callback);
        return getResInstance().getConfigRes().startConfigWrite();
    }

    /**
     * Parse and I/O exceptions from reading the XML file reach the caller unchanged.
     */
    public boolean openConfigFile(String filePath) throws IOException, SAXException, ParserConfigurationException {
        return getResInstance().getConfigRes().openConfigFile(filePath);
    }

    public void saveConfigToFlash(ConfigCallback.BmsConfigSaveToFlashCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsConfigSaveToFlashCallback can not be Null!");
        getResInstance().getConfigRes().setBmsConfigSaveToFlashCallback(callback);
        getResInstance().getConfigRes().startSaveToFlash();
    }

    /**
     * The returned string comes straight from the config resources' saveConfigFile.
     */
    public String saveConfigFile(String path, String serial_number) throws IOException {
        return getResInstance().getConfigRes().saveConfigFile(path, serial_number);
    }

    public void setBmsReboot(ConfigCallback.BmsRebootCallback callback) {
        if (null == callback)
            throw new IllegalArgumentException("BmsRebootCallback can not be Null!");
        getResInstance().getConfigRes().setBmsRebootCallback(callback);
        getResInstance().getConfigRes().setBmsReboot();
    }

    /**
     * Crypto and I/O exceptions from opening the firmware file reach the caller unchanged.
     */
    public DownloadFlashRes.DownloadFileInfo openFlashDownloadFile(String filePath, String serial_number) throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, IllegalBlockSizeException, IOException {
        return getResInstance().getDownloadFlashRes().openDownloadFile(filePath, serial_number);
    }

    public boolean startFlashDownload(UpdateCallback.GotoUpdateCallback gotoUpdateCall, UpdateCallback.UpdateClearCallback updateClear,
                                      UpdateCallback.UpdateDownloadCallback updateDownload, UpdateCallback.UpdateDownloadCheckCallback downloadCheck,
                                      UpdateCallback.UpdateWriteCallback updateWriteCall) {
        // All five callbacks are checked before any is stored, so one null argument leaves the
        // earlier registrations untouched.
        if (null == gotoUpdateCall || null == updateClear || null == updateDownload || null == downloadCheck || null == updateWriteCall)
            throw new IllegalArgumentException("Callback can not be Null!");
        getResInstance().getDownloadFlashRes().setGotoUpdateCallback(gotoUpdateCall);
        getResInstance().getDownloadFlashRes().setUpdateClearCallback(updateClear);
        getResInstance().getDownloadFlashRes().setUpdateDownloadCallback(updateDownload);
        getResInstance().getDownloadFlashRes().setUpdateDownloadCheckCallback(downloadCheck);
        getResInstance().getDownloadFlashRes().setUpdateWriteCallback(updateWriteCall);
        return getResInstance().getDownloadFlashRes().startUpdate();
    }

    //连接bms
    public void connectBms(BluetoothDevice btDevice, AutoRefreshCallback.BmsConnectResultCallback resultCallback) {
        if (null == resultCallback || btDevice == null)
            throw new IllegalArgumentException("device and BmsConnectResultCallback can not be Null!");
        BleDevice device = new BleDevice(btDevice);
        bms_serial = device.getName();
        // Takes the last four characters of the device name, e.g. "BMS-A1B2" gives "A1B2"; a null
        // name throws NullPointerException and a name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String serial_number = bms_serial.substring(bms_serial.length() - 4);
        // A new connection object is created on every call and replaces the reference to any
        // earlier one, which is told to exit first.
        disconnectBms();
        bmsConnect = new BmsConnect(device, serial_number, context);
        bmsConnect.setBmsBtRes(BmsBtResHolder.sBmsBtRes);
        // The result callback is stored before the thread starts, so it is already in place when
        // the connection first reports.
        BmsBtResHolder.sBmsBtRes.getAutoRefreshData().setBmsConnectResCallback(resultCallback);
        bmsConnect.start();//打开连接线程
    }

    //断开连接
    public void disconnectBms() {
        // Before the first connectBms there is no link to stop.
        if (bmsConnect != null)
            bmsConnect.setExit();
    }

    /**
     * Must run before connectBms, which passes this context to the connection. The BLE manager is
     * set up with logging on, a reconnect count of 2 with an interval of 5000, and an operation
     * timeout of 100, both in milliseconds in FastBle.
     */
    public void Init(Application application, Context ctx) {
        context = ctx;
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(2, 5000)
                .setOperateTimeout(100);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null before the first connectBms; after disconnectBms it still returns the object
     * that was told to exit.
     */
    public BmsConnect getBmsConnect() {
        return bmsConnect;
    }
}
