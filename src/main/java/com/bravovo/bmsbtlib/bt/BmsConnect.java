/*
 * Runs a background thread that drives one BLE link to a battery management system: it waits for
 * MTU setup and notifications, logs in with a password-based Connect action, then loops sending
 * one action at a time. Callers on other threads request work through the set* methods, which
 * store parameters in volatile fields and raise an enable flag. The loop consumes those flags in a
 * fixed priority order: firmware flash steps first, then reboot, save, I2C, log and RAM requests,
 * and otherwise it cycles through three status polls. Every action is an AsyncTask kept in the
 * Action map by class name, and the loop starts a new one only when none in the map is running.
 * setBmsBtRes must be called before start, because run reports timeouts to it and passes it to
 * Base as the shared result sink.
 */
package com.bravovo.bmsbtlib.bt;

import android.content.Context;
import android.os.AsyncTask;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.bravovo.bmsbtlib.bt.action.Balance;
import com.bravovo.bmsbtlib.bt.action.Base;
import com.bravovo.bmsbtlib.bt.action.BaseInfo;
import com.bravovo.bmsbtlib.bt.action.BaseInfoOld1;
import com.bravovo.bmsbtlib.bt.action.BaseInfoOld2;
import com.bravovo.bmsbtlib.bt.action.CellVoltage;
import com.bravovo.bmsbtlib.bt.action.CellVoltageOld;
import com.bravovo.bmsbtlib.bt.action.CheckFlash;
import com.bravovo.bmsbtlib.bt.action.ClearFlash;
import com.bravovo.bmsbtlib.bt.action.ClearLog;
import com.bravovo.bmsbtlib.bt.action.Connect;
import com.bravovo.bmsbtlib.bt.action.CurrentCal;
import com.bravovo.bmsbtlib.bt.action.I2CRead;
import com.bravovo.bmsbtlib.bt.action.I2CWrite;
import com.bravovo.bmsbtlib.bt.action.Log;
import com.bravovo.bmsbtlib.bt.action.LogLengthRead;
import com.bravovo.bmsbtlib.bt.action.ReFactory;
import com.bravovo.bmsbtlib.bt.action.ReadRam;
import com.bravovo.bmsbtlib.bt.action.Reboot;
import com.bravovo.bmsbtlib.bt.action.SaveConfig;
import com.bravovo.bmsbtlib.bt.action.SaveConfigOld;
import com.bravovo.bmsbtlib.bt.action.Serial;
import com.bravovo.bmsbtlib.bt.action.Sleep;
import com.bravovo.bmsbtlib.bt.action.StartDownloadFlashState;
import com.bravovo.bmsbtlib.bt.action.Temperature;
import com.bravovo.bmsbtlib.bt.action.Time;
import com.bravovo.bmsbtlib.bt.action.Version;
import com.bravovo.bmsbtlib.bt.action.WriteFlash;
import com.bravovo.bmsbtlib.bt.action.WriteRam;
import com.bravovo.bmsbtlib.btRes.BmsBtRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmsConnect extends Thread {
    /**
     * Static, so an update in progress on any instance holds back reboot, save, I2C, log, RAM and
     * polling work on every instance until setIsUpdating(false) clears it; only the four flash
     * requests still go through.
     */
    private static volatile boolean is_updating = false;
    /**
     * Budget for timeOut, which is a counter rather than a clock: the setup waits add 10 per 10 ms
     * sleep, so each wait allows about 20 s, while each failed login adds 1000.
     */
    private static final int MAX_TIME_OUT = 20000;
    /**
     * Number of cases in the polling rotation; refreshIndex wraps to 0 when it reaches this value,
     * giving the order 0, 1, 2, 0.
     */
    private static final int REFRESH_COUNT = 3;
    private volatile BmsBtRes bmsBtRes;
    /**
     * Shared by all three setup waits and the login retries; it is reset after the MTU and notify
     * waits but not after the update-notify wait, so time spent there counts against the login
     * budget.
     */
    private int timeOut = 0;
    private BtMiddle btMiddle;
    /**
     * Second channel, built only when the device supports both the fast and the update modes; it
     * stays null otherwise, and each use of it is guarded by is_ble_update.
     */
    private BtMiddle btUpdateMiddle;
    /**
     * Written from the MTU callback and polled by run, hence volatile; it is set true directly on
     * the general path, where no MTU change is requested.
     */
    private volatile boolean is_mtu = false;
    /**
     * Stays -1 until a Connect succeeds and reports its version; any negative value selects the
     * old polling set in run.
     */
    private int bleVersion = -1;
    /**
     * exitFlag ends the outer loop; connectFlag keeps the inner dispatch loop running and is
     * written both by run, from the login result, and by setExit.
     */
    private volatile boolean exitFlag = false;
    private volatile boolean connectFlag = false;
    /**
     * Each request below is a set of parameters plus an enable flag. The setters write the
     * parameters first and the flag last, so the volatile write of the flag makes those parameters
     * visible to run once it sees the flag. A second request made before the loop consumes the
     * first overwrites the parameters and collapses into one send.
     */
    private volatile boolean logReadEn = false;
    private volatile int logReadIndex = 1;
    private volatile boolean configReadEn = false;
    private volatile int configReadAddress = 0;
    private volatile int configReadLength = 0;
    private volatile boolean configWriteEn = false;
    private volatile int configWriteAddress = 0;
    private volatile List<Byte> configWriteData = null;
    BleDevice bleDevice;
    private String password;

    private volatile boolean currentBiasEn = false;
    private volatile boolean currentCalEn = false;
    private volatile boolean timeCalEn = false;

    private volatile boolean fileDownloadEn = false;
    private volatile boolean readVersionEn = false;
    private volatile boolean saveToFlash = false;
    private volatile boolean saveToFlashOld = false;
    private volatile int saveArgumentOffset = 0;

    private volatile boolean BmsReboot = false;

    //flash
    private volatile int flashTimeout = 0;
    /**
     * Flash requests are checked before the is_updating gate, in the order timeout, check, write,
     * clear, so firmware steps still go through while normal traffic is held back.
     */
    private volatile boolean flashTimeoutEn = false;

    private volatile boolean clearFlashEn = false;
    private volatile long clearFlashAddress = -1;

    private volatile boolean writeFlashEn = false;
    private volatile long writeFlashAddress = -1;
    private volatile List<Byte> writeFlashData = null;

    private volatile boolean checkFlashEn = false;
    private volatile long checkFlashHardwareVersion;
    private volatile long checkFlashSoftwareVersion;
    private volatile long checkFlashStartAddress;
    private volatile long checkFlashEndAddress;
    private volatile long checkFlashDataLength;
    private volatile long checkFlashCrc = -1;
    private volatile long checkFlashPageSize;
    private volatile long checkFlashPackSize;

    private volatile boolean logLengthReadEn = false;
    private volatile int logLengthReadAddress = -1;
    private volatile boolean swapFlag = false;

    private volatile boolean i2cReadEn = false;
    private volatile int i2cReadAddress = -1;
    private volatile int i2cReadLength = -1;

    private volatile boolean i2cWriteEn = false;
    private volatile int i2cWriteAddress = -1;
    private volatile List<Byte> i2cWriteData = null;

    private volatile int refreshIndex = 0;

    private Context context;

    /**
     * Holds the current instance of every action under its class simple name. run scans these
     * values to decide whether anything is running, so each replacement instance must be put back
     * under the same key, or the busy check would look at an old one.
     */
    private Map<String, Base> Action;

    /**
     * Actions are AsyncTasks, which can execute only once; run executes a PENDING instance as it
     * is and replaces an instance with a fresh one after it has FINISHED.
     */
    Base connect, readRam, writeRam, baseInfo, baseInfoOld1, baseInfoOld2, cellVoltage, cellVoltageOld, clearLog,
            log, serial, currentCal, sleep, balance, version, reboot,
            reFactory, saveConfig, temperature, time, clearFlash, flashState, writeFlash, checkFlash,
            logLengthRead, i2cRead, i2cWrite, saveConfigOld;

    /**
     * Capabilities read once from the device in the constructor; they pick the BtMiddle
     * implementations and decide whether run waits on the update channel.
     */
    private boolean is_ble_fast, is_ble_update;

    /**
     * Builds one instance of each action, chooses the link layer from the device's capabilities,
     * starts MTU negotiation or notify setup, and registers every action in Action. The password
     * must parse as an integer, because it is converted to bytes here and a NumberFormatException
     * would escape the constructor.
     */
    public BmsConnect(BleDevice bleDevice, String password, Context context) {
        this.context = context;
        this.bleDevice = bleDevice;

        this.Action = new HashMap<>();

        /**old ble*/
        logLengthRead = new LogLengthRead(logLengthReadAddress, swapFlag);
        i2cWrite = new I2CWrite(i2cWriteAddress, i2cWriteData);
        i2cRead = new I2CRead(i2cReadAddress, i2cReadLength);
        saveConfigOld = new SaveConfigOld(saveArgumentOffset);
        baseInfoOld1 = new BaseInfoOld1();
        baseInfoOld2 = new BaseInfoOld2();
        cellVoltageOld = new CellVoltageOld();

        /**new ble*/
        balance = new Balance();
        baseInfo = new BaseInfo();
        cellVoltage = new CellVoltage();
        clearLog = new ClearLog();

        this.password = password;
        byte[] passwordByte = passwordToByte(password);
        connect = new Connect(passwordByte);
        currentCal = new CurrentCal(0);

        log = new Log(logReadIndex);
        // Log is the only action given the Context, and the replacement built in run receives it
        // as well.
        log.setContext(context);

        readRam = new ReadRam(0, 0);
        reboot = new Reboot();
        reFactory = new ReFactory();
        saveConfig = new SaveConfig();
        serial = new Serial("1", 0);
        sleep = new Sleep();
        temperature = new Temperature();
        time = new Time();
        version = new Version();
        writeRam = new WriteRam(configWriteAddress, configWriteData);
        flashState = new StartDownloadFlashState(1);
        clearFlash = new ClearFlash();
        writeFlash = new WriteFlash();
        checkFlash = new CheckFlash();

        // Both checks run before any link object exists. Fast devices get BtFast plus, if also
        // update-capable, a BtUpdate second channel; all others get BtGeneral.
        is_ble_fast = BtMiddle.supportFast(bleDevice);
        is_ble_update = BtMiddle.supportUpdate(bleDevice);

        if (is_ble_fast) {
            btMiddle = new BtFast(bleDevice);
            if (is_ble_update)
                btUpdateMiddle = new BtUpdate(bleDevice);
        } else
            btMiddle = new BtGeneral(bleDevice);

        // btMiddle must already be assigned here, because the MTU callback calls
        // btMiddle.setNotify once the change succeeds; on the general path no MTU request is made,
        // so the flag is set and notify is enabled directly.
        if (is_ble_fast)
            setMtu(BtMiddle.FAST_MTU);
        else {
            is_mtu = true;
            btMiddle.setNotify();
        }

        // Connect is given the link layers before it is registered, since the first login in run
        // executes this instance.
        if (is_ble_update)
            connect.setBtUpdateMiddle(btUpdateMiddle);
        connect.setBtMiddle(btMiddle);

        /**old ble*/
        this.Action.put(LogLengthRead.class.getSimpleName(), logLengthRead);
        this.Action.put(I2CWrite.class.getSimpleName(), i2cWrite);
        this.Action.put(I2CRead.class.getSimpleName(), i2cRead);
        this.Action.put(SaveConfigOld.class.getSimpleName(), saveConfigOld);
        this.Action.put(BaseInfoOld1.class.getSimpleName(), baseInfoOld1);
        this.Action.put(BaseInfoOld2.class.getSimpleName(), baseInfoOld2);
        this.Action.put(CellVoltageOld.class.getSimpleName(), cellVoltageOld);
        /**new ble*/
        this.Action.put(Balance.class.getSimpleName(), balance);
        this.Action.put(BaseInfo.class.getSimpleName(), baseInfo);
        this.Action.put(CellVoltage.class.getSimpleName(), cellVoltage);
        this.Action.put(ClearLog.class.getSimpleName(), clearLog);
        this.Action.put(Connect.class.getSimpleName(), connect);
        this.Action.put(CurrentCal.class.getSimpleName(), currentCal);
        this.Action.put(Log.class.getSimpleName(), log);
        this.Action.put(ReadRam.class.getSimpleName(), readRam);
        this.Action.put(Reboot.class.getSimpleName(), reboot);
        this.Action.put(ReFactory.class.getSimpleName(), reFactory);
        this.Action.put(SaveConfig.class.getSimpleName(), saveConfig);
        this.Action.put(Serial.class.getSimpleName(), serial);
        this.Action.put(Sleep.class.getSimpleName(), sleep);
        this.Action.put(Temperature.class.getSimpleName(), temperature);
        this.Action.put(Time.class.getSimpleName(), time);
        this.Action.put(Version.class.getSimpleName(), version);
        this.Action.put(WriteRam.class.getSimpleName(), writeRam);
        this.Action.put(StartDownloadFlashState.class.getSimpleName(), flashState);
        this.Action.put(ClearFlash.class.getSimpleName(), clearFlash);
        this.Action.put(WriteFlash.class.getSimpleName(), writeFlash);
        this.Action.put(CheckFlash.class.getSimpleName(), checkFlash);
    }

    /**
     * Clearing connectFlag lets the inner loop end at its next check, and exitFlag then ends the
     * outer loop; actions already executing are not cancelled here.
     */
    public void setExit() {
        this.exitFlag = true;
        this.connectFlag = false;
    }

    @Override
    public void run() {
        // Waits in 10 ms steps for the MTU callback. If the MTU change fails, is_mtu stays false,
        // and after about 2000 steps (20000 / 10) the timeout is reported and the thread ends
        // without connecting.
        while (!is_mtu) {
            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeOut += 10;
            if (timeOut > MAX_TIME_OUT) {
                bmsBtRes.setBtTimeOut();
                return;
            }
        }
        timeOut = 0;

        // Same wait for notifications on the main channel, which were enabled either by the MTU
        // callback or directly in the constructor.
        while (!btMiddle.isNotify()) {
            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeOut += 10;
            if (timeOut > MAX_TIME_OUT) {
                bmsBtRes.setBtTimeOut();
                return;
            }
        }
        timeOut = 0;

        // The update channel's notifications are enabled only now, after the main channel is
        // ready, and the code waits for them with the same 10 ms steps; timeOut is not reset
        // afterwards.
        if (is_ble_update) {
            btUpdateMiddle.setNotify();

            while (!btUpdateMiddle.isNotify()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeOut += 10;
                if (timeOut > MAX_TIME_OUT) {
                    bmsBtRes.setBtTimeOut();
                    return;
                }
            }
        }

        while (!exitFlag) {
            // Sets the static result sink that the actions share. It is reapplied only on outer
            // passes, so a sink set while connected reaches Base only after the inner loop ends.
            Base.setBmsBtRes(bmsBtRes);

            /**连接控制*/
            if (connect.getStatus() == AsyncTask.Status.PENDING)
                connect.execute();
            if (connect.getStatus() == AsyncTask.Status.FINISHED) {
                connectFlag = ((Connect) connect).getConnectState();
                // Each failed login adds 1000 to timeOut and starts a fresh Connect with the same
                // password bytes. Starting from 0, the 21st failure reaches 21000 > 20000 and
                // reports the timeout.
                if (!connectFlag) {
                    timeOut += 1000;
                    if (timeOut > MAX_TIME_OUT) {
                        bmsBtRes.setBtTimeOut();
                        return;
                    }
                    byte[] passwordByte = passwordToByte(password);
                    connect = new Connect(passwordByte);
                    connect.execute();
                } else
                    bleVersion = ((Connect) connect).getBtVersion();
            }

            // Dispatch loop: each pass either waits for a running action or starts at most one new
            // one, then returns to the top, so actions go out strictly one after another.
            while (connectFlag) {
                boolean isRunning = false;
                // Scans every registered action; one RUNNING action is enough to hold off all the
                // others, and the 1 ms sleep paces this wait.
                for (Base base : Action.values()) {
                    if (base.getStatus() == AsyncTask.Status.RUNNING) {
                        isRunning = true;
                        break;
                    }
                }
                if (isRunning) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The flag is cleared before the action starts, so the same request raised
                    // again while this one runs is kept for a later pass rather than lost.
                    if (flashTimeoutEn) {
                        flashTimeoutEn = false;
                        if (flashState.getStatus() != AsyncTask.Status.RUNNING) {
                            if (flashState.getStatus() == AsyncTask.Status.FINISHED) {
                                // A finished instance cannot run again, so a new one is built from
                                // the latest flashTimeout and put into Action before it executes.
                                flashState = new StartDownloadFlashState(flashTimeout);
                                this.Action.put(StartDownloadFlashState.class.getSimpleName(), flashState);
                            }
                            flashState.execute();
                        }
                        continue;
                    }

                    if (checkFlashEn) {
                        checkFlashEn = false;
                        if (checkFlash.getStatus() != AsyncTask.Status.RUNNING) {
                            if (checkFlash.getStatus() == AsyncTask.Status.FINISHED) {
                                checkFlash = new CheckFlash(checkFlashHardwareVersion, checkFlashSoftwareVersion,
                                        checkFlashStartAddress, checkFlashEndAddress, checkFlashDataLength,
                                        checkFlashCrc, checkFlashPageSize, checkFlashPackSize);
                                this.Action.put(CheckFlash.class.getSimpleName(), checkFlash);
                            }

                            // Pauses 200 ms on this thread before sending the check; no other
                            // request or poll is sent during the pause.
                            try {
                                sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            checkFlash.execute();
                        }
                        continue;
                    }

                    if (writeFlashEn) {
                        writeFlashEn = false;
                        if (writeFlash.getStatus() != AsyncTask.Status.RUNNING) {
                            if (writeFlash.getStatus() == AsyncTask.Status.FINISHED) {
                                writeFlash = new WriteFlash(writeFlashAddress, writeFlashData);
                                this.Action.put(WriteFlash.class.getSimpleName(), writeFlash);
                            }
                            writeFlash.execute();
                        }
                        continue;
                    }

                    if (clearFlashEn) {
                        clearFlashEn = false;
                        if (clearFlash.getStatus() != AsyncTask.Status.RUNNING) {
                            if (clearFlash.getStatus() == AsyncTask.Status.FINISHED) {
                                clearFlash = new ClearFlash(clearFlashAddress);
                                this.Action.put(ClearFlash.class.getSimpleName(), clearFlash);
                            }
                            // Pauses a full second before the erase is sent, which again holds
                            // back every other request and poll.
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            clearFlash.execute();
                        }
                        continue;
                    }

                    // While an update is in progress, the loop goes back to the top here, so none
                    // of the requests below and no polls are sent; their flags stay raised until
                    // is_updating is cleared.
                    if (is_updating)
                        continue;

                    // The requests below are served one per pass in this order, and a flag earlier
                    // in the list wins over later ones; frequent I2C reads, for example, can delay
                    // RAM and log requests and the status polls.
                    if (BmsReboot) {
                        BmsReboot = false;
                        if (reboot.getStatus() != AsyncTask.Status.RUNNING) {
                            if (reboot.getStatus() == AsyncTask.Status.FINISHED) {
                                reboot = new Reboot();
                                this.Action.put(Reboot.class.getSimpleName(), reboot);
                            }
                            reboot.execute();
                        }
                        continue;
                    }

                    if (saveToFlash) {
                        saveToFlash = false;
                        if (saveConfig.getStatus() != AsyncTask.Status.RUNNING) {
                            if (saveConfig.getStatus() == AsyncTask.Status.FINISHED) {
                                saveConfig = new SaveConfig();
                                this.Action.put(SaveConfig.class.getSimpleName(), saveConfig);
                            }
                            saveConfig.execute();
                        }
                        continue;
                    }

                    if (saveToFlashOld) {
                        saveToFlashOld = false;
                        if (saveConfigOld.getStatus() != AsyncTask.Status.RUNNING) {
                            if (saveConfigOld.getStatus() == AsyncTask.Status.FINISHED) {
                                // The offset passed to the old save comes from setSaveToFlashOld
                                // and is read when the new instance is built.
                                saveConfigOld = new SaveConfigOld(saveArgumentOffset);
                                this.Action.put(SaveConfigOld.class.getSimpleName(), saveConfigOld);
                            }
                            saveConfigOld.execute();
                        }
                        continue;
                    }

                    if (i2cReadEn) {
                        i2cReadEn = false;
                        if (i2cRead.getStatus() != AsyncTask.Status.RUNNING) {
                            if (i2cRead.getStatus() == AsyncTask.Status.FINISHED) {
                                i2cRead = new I2CRead(i2cReadAddress, i2cReadLength);
                                this.Action.put(I2CRead.class.getSimpleName(), i2cRead);
                            }
                            i2cRead.execute();
                        }
                        continue;
                    }

                    if (i2cWriteEn) {
                        i2cWriteEn = false;
                        if (i2cWrite.getStatus() != AsyncTask.Status.RUNNING) {
                            if (i2cWrite.getStatus() == AsyncTask.Status.FINISHED) {
                                i2cWrite = new I2CWrite(i2cWriteAddress, i2cWriteData);
                                this.Action.put(I2CWrite.class.getSimpleName(), i2cWrite);
                            }
                            i2cWrite.execute();
                        }
                        continue;
                    }

                    if (logLengthReadEn) {
                        logLengthReadEn = false;
                        if (logLengthRead.getStatus() != AsyncTask.Status.RUNNING) {
                            if (logLengthRead.getStatus() == AsyncTask.Status.FINISHED) {
                                logLengthRead = new LogLengthRead(logLengthReadAddress, swapFlag);
                                this.Action.put(LogLengthRead.class.getSimpleName(), logLengthRead);
                            }
                            logLengthRead.execute();
                        }
                        continue;
                    }

                    if (configWriteEn) {
                        configWriteEn = false;
                        if (writeRam.getStatus() != AsyncTask.Status.RUNNING) {
                            if (writeRam.getStatus() == AsyncTask.Status.FINISHED) {
                                writeRam = new WriteRam(configWriteAddress, configWriteData);
                                this.Action.put(WriteRam.class.getSimpleName(), writeRam);
                            }
                            writeRam.execute();
                        }
                        continue;
                    }

                    if (configReadEn) {
                        configReadEn = false;
                        if (readRam.getStatus() != AsyncTask.Status.RUNNING) {
                            if (readRam.getStatus() == AsyncTask.Status.FINISHED) {
                                readRam = new ReadRam(configReadAddress, configReadLength);
                                this.Action.put(ReadRam.class.getSimpleName(), readRam);
                            }
                            readRam.execute();
                        }
                        continue;
                    }

                    if (readVersionEn) {
                        readVersionEn = false;
                        if(version.getStatus() != AsyncTask.Status.RUNNING) {
                            if (version.getStatus() == AsyncTask.Status.FINISHED) {
                                version = new Version();
                                this.Action.put(Version.class.getSimpleName(), version);
                            }
                            version.execute();
                        }
                        continue;
                    }

                    if (logReadEn) {
                        logReadEn = false;
                        if (log.getStatus() != AsyncTask.Status.RUNNING) {
                            if (log.getStatus() == AsyncTask.Status.FINISHED) {
                                // Log is rebuilt with the requested index, and the Context is set
                                // again because the new instance does not receive it through its
                                // constructor.
                                log = new Log(logReadIndex);
                                log.setContext(context);
                                this.Action.put(Log.class.getSimpleName(), log);
                            }
                            log.execute();
                        }
                        continue;
                    }

                    /**正常交互*/
                    if (bleVersion < 0) {   //old ble
                        switch (refreshIndex) {
                            case 0:
                                if (baseInfoOld1.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (baseInfoOld1.getStatus() == AsyncTask.Status.FINISHED) {
                                        baseInfoOld1 = new BaseInfoOld1();
                                        this.Action.put(BaseInfoOld1.class.getSimpleName(), baseInfoOld1);
                                    }
                                    baseInfoOld1.execute();
                                }
                                break;
                            case 1:
                                if (baseInfoOld2.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (baseInfoOld2.getStatus() == AsyncTask.Status.FINISHED) {
                                        baseInfoOld2 = new BaseInfoOld2();
                                        this.Action.put(BaseInfoOld2.class.getSimpleName(), baseInfoOld2);
                                    }
                                    baseInfoOld2.execute();
                                }
                                break;
                            case 2:
                                if (cellVoltageOld.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (cellVoltageOld.getStatus() == AsyncTask.Status.FINISHED) {
                                        cellVoltageOld = new CellVoltageOld();
                                        this.Action.put(CellVoltageOld.class.getSimpleName(), cellVoltageOld);
                                    }
                                    cellVoltageOld.execute();
                                }
                                break;
                        }
                    } else {   //new ble
                        // The new set polls BaseInfo, CellVoltage and Balance, in that order.
                        switch (refreshIndex) {
                            case 0:
                                if (baseInfo.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (baseInfo.getStatus() == AsyncTask.Status.FINISHED) {
                                        baseInfo = new BaseInfo();
                                        this.Action.put(BaseInfo.class.getSimpleName(), baseInfo);
                                    }
                                    baseInfo.execute();
                                }
                                break;
                            case 1:
                                if (cellVoltage.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (cellVoltage.getStatus() == AsyncTask.Status.FINISHED) {
                                        cellVoltage = new CellVoltage();
                                        this.Action.put(CellVoltage.class.getSimpleName(), cellVoltage);
                                    }
                                    cellVoltage.execute();
                                }
                                break;
                            case 2:
                                if (balance.getStatus() != AsyncTask.Status.RUNNING) {
                                    if (balance.getStatus() == AsyncTask.Status.FINISHED) {
                                        balance = new Balance();
                                        this.Action.put(Balance.class.getSimpleName(), balance);
                                    }
                                    balance.execute();
                                }
                                break;
                        }
                    }

                    // Moves to the next poll for the next idle pass; with REFRESH_COUNT 3 the
                    // sequence is 0, 1, 2, 0, so each status is refreshed every third idle pass.
                    refreshIndex++;
                    if (refreshIndex >= REFRESH_COUNT)
                        refreshIndex = 0;
                }
            }
        }
    }

    /**
     * Asks the BLE library for the given MTU. Success both marks is_mtu and enables notify, which
     * is what releases the first two waits in run.
     */
    private void setMtu(int mtu) {
        BleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                // On failure is_mtu stays false, so run's first wait ends with a timeout report
                // rather than a connection.
                is_mtu = false;
            }

            @Override
            public void onMtuChanged(int mtu) {
                is_mtu = true;
                btMiddle.setNotify();
            }
        });
    }

    /**
     * Must be called before start; run reports timeouts to this object and hands it to Base on
     * each outer pass.
     */
    public void setBmsBtRes(BmsBtRes bmsBtRes) {
        this.bmsBtRes = bmsBtRes;
    }

    /**
     * Returns at once; the read is sent later on the connection thread, after any pending flash,
     * reboot and save requests but ahead of I2C writes, log length reads and RAM access.
     */
    public void setI2CRead(int address, int length) {
        i2cReadAddress = address;
        i2cReadLength = length;
        i2cReadEn = true;
    }

    /**
     * data must hold at least two entries, or the reads here throw before the flag is raised; the
     * list is kept by reference until the loop builds the write from it, so the caller should not
     * change it before then.
     */
    public void setI2CWrite(int address, List<Byte> data) {
        i2cWriteAddress = address;
        i2cWriteData = data;
        byte[] value = {data.get(0), data.get(1)};
        i2cWriteEn = true;
    }

    /**
     * The swap flag is passed to LogLengthRead as given when the loop builds the new instance.
     */
    public void setLogLengthRead(int address, boolean swap) {
        logLengthReadAddress = address;
        swapFlag = swap;
        logLengthReadEn = true;
    }

    /**
     * Held back while is_updating is set, like every request that is not a flash step.
     */
    public void setSaveToFlashOld(int address) {
        saveArgumentOffset = address;
        saveToFlashOld = true;
    }

    /**
     * Served just after RAM writes, so if both are raised together the write goes out first.
     */
    public void setReadRam(int address, int length) {
        configReadAddress = address;
        configReadLength = length;
        configReadEn = true;
    }

    /**
     * writeData is kept by reference until the loop builds the WriteRam from it.
     */
    public void setWriteRam(int address, List<Byte> writeData) {
        configWriteAddress = address;
        configWriteData = writeData;
        configWriteEn = true;
    }

    public void setReadLog(int log_number) {
        logReadIndex = log_number;
        logReadEn = true;
    }

    public void setReadVersionEn() {
        readVersionEn = true;
    }

    /**
     * Marks an update in progress before raising the flag, and because is_updating is static this
     * applies to every instance; the erase itself waits a second on the loop thread before it is
     * sent.
     */
    public void setClearFlash(long address) {
        is_updating = true;
        clearFlashAddress = address;
        clearFlashEn = true;
    }

    /**
     * Also marks an update in progress; this request is checked first of all the requests.
     */
    public void setFlashTimeout(int timeout) {
        is_updating = true;
        flashTimeout = timeout;
        flashTimeoutEn = true;
    }

    /**
     * Sets or clears the static gate directly; until it is called with false after flashing, no
     * normal request or poll runs on any instance.
     */
    public void setIsUpdating(boolean flag) {
        is_updating = flag;
    }

    /**
     * Marks an update in progress; the data list is kept by reference until the loop builds the
     * WriteFlash from it.
     */
    public void setWriteFlash(long address, List<Byte> data) {
        is_updating = true;
        writeFlashAddress = address;
        writeFlashData = data;
        writeFlashEn = true;
    }

    /**
     * The int arguments are widened into long fields; unlike the other flash setters this one
     * leaves is_updating alone, but the check is served ahead of the gate anyway.
     */
    public void setCheckFlash(int hardwareVersion, int softwareVersion, int packBegin, int packEnd, int packLength,
                              long crc, int pageSize, int packSize) {
        checkFlashHardwareVersion = hardwareVersion;
        checkFlashSoftwareVersion = softwareVersion;
        checkFlashStartAddress = packBegin;
        checkFlashEndAddress = packEnd;
        checkFlashDataLength = packLength;
        checkFlashCrc = crc;
        checkFlashPageSize = pageSize;
        checkFlashPackSize = packSize;
        checkFlashEn = true;
    }

    /**
     * Save is served right after a pending reboot and before the old-style save.
     */
    public void setSaveToFlash() {
        saveToFlash = true;
    }

    /**
     * Reboot is the first request served after the is_updating gate.
     */
    public void setBmsReboot() {
        BmsReboot = true;
    }

    // packs the four decimal digits of the password as BCD into two bytes
    private byte[] passwordToByte(String password) {
        // Example: "1234" gives 0x12 then 0x34, one digit per nibble. For "12345" the
        // ten-thousands digit falls away and the result is 0x23 0x45, and text that is not a
        // number makes parseInt throw NumberFormatException.
        byte[] passwordByte = new byte[2];
        int passwordShort = Integer.parseInt(password);
        passwordByte[0] = (byte) (((passwordShort / 1000 % 10) << 4) | ((passwordShort / 100) % 10));
        passwordByte[1] = (byte) (((((passwordShort / 10) % 10) << 4) | (passwordShort % 10)));
        return passwordByte;
    }

    public boolean isBleUpdate() {
        return is_ble_update;
    }

    public boolean isBleFast() {
        return is_ble_fast;
    }

    /**
     * Returns -1 until a login succeeds; afterwards it returns the version Connect reported, where
     * a negative value means the old polling set is in use.
     */
    public int getBmsBtVersion() {
        return bleVersion;
    }
}
