/*
 * Holds the callbacks for data that is read repeatedly and turns each decoded result into a
 * callback call. OK results are passed on as values. An ERROR only becomes a "timeout" failure
 * once checkTimeout has counted more than five errors in a row; below that no callback is made.
 * Base info comes through two paths: setBaseInfo delivers a fresh INFO_VERSION_2 set at once,
 * while the two older replies each fill part of the shared baseInfoSet, which is delivered only
 * when both halves have arrived.
 */
package com.bravovo.bmsbtlib.btRes;

import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.callback.AutoRefreshCallback;

import java.util.List;

public class AutoRefreshRes extends BaseRes {
    /**
     * This is the only place baseInfoSet is created, so the two older base-info setters rely on it
     * having been called. Calling it again also drops any half-filled data.
     */
    public void setBaseInfoCallback(AutoRefreshCallback.BmsBaseInfoCallback baseInfoCallback) {
        this.baseInfoCallback = baseInfoCallback;
        this.baseInfoSet = new BaseInfoSet();
    }

    public void setBmsBalanceCallback(AutoRefreshCallback.BmsBalanceCallback bmsBalanceCallback) {
        this.bmsBalanceCallback = bmsBalanceCallback;
    }

    public void setBmsCellVoltageCallback(AutoRefreshCallback.BmsCellVoltageCallback bmsCellVoltageCallback) {
        this.bmsCellVoltageCallback = bmsCellVoltageCallback;
    }

    public void setBmsConnectResCallback(AutoRefreshCallback.BmsConnectResultCallback bmsConnectResCallback) {
        this.bmsConnectResCallback = bmsConnectResCallback;
    }

    public void setBmsVersionCallback(AutoRefreshCallback.BmsVersionCallback bmsVersionCallback) {
        this.bmsVersionCallback = bmsVersionCallback;
    }

    private AutoRefreshCallback.BmsBaseInfoCallback baseInfoCallback;
    private AutoRefreshCallback.BmsBalanceCallback bmsBalanceCallback;
    private AutoRefreshCallback.BmsCellVoltageCallback bmsCellVoltageCallback;
    private AutoRefreshCallback.BmsConnectResultCallback bmsConnectResCallback;
    private AutoRefreshCallback.BmsVersionCallback bmsVersionCallback;

    /**
     * Numeric fields start at MIN_VALUE so a field that a path does not fill keeps that value.
     * Note that Float.MIN_VALUE is the smallest positive float, not a negative number.
     */
    public static class BaseInfoSet {
        public INFO_VERSION infoVersion;
        public int voltage = Integer.MIN_VALUE;
        public int current = Integer.MIN_VALUE;
        public int capacityPer = Integer.MIN_VALUE;
        public int capacityRemain = Integer.MIN_VALUE;
        public int capacityFull = Integer.MIN_VALUE;
        public int capacityDesign = Integer.MIN_VALUE;
        public int cycleCount = Integer.MIN_VALUE;
        public InfoVersion1 infoVersion1;
        public InfoVersion2 infoVersion2;

        /**
         * Both sub-objects are created up front so the setters can write into them without null
         * checks.
         */
        public BaseInfoSet() {
            infoVersion1 = new InfoVersion1();
            infoVersion2 = new InfoVersion2();
        }

        public static class InfoVersion2 {
            public long batteryState = Long.MIN_VALUE;
            public float temperatureHigh = Float.MIN_VALUE;
            public float temperatureLow = Float.MIN_VALUE;
            public float temperatureMos = Float.MIN_VALUE;
            public int maxNoChargeTime = Integer.MIN_VALUE;
        }

        public static class InfoVersion1 {
            public int noChargeTime = Integer.MIN_VALUE;
            public long serial = Long.MIN_VALUE;
            public long batteryState = Long.MIN_VALUE;
            public float temperature = Float.MIN_VALUE;
        }

        /**
         * Tells the receiver which sub-object the delivering path has filled.
         */
        public enum INFO_VERSION {
            INFO_VERSION_1, INFO_VERSION_2
        }
    }


    /**
     * Collects the data of the two old base info commands until both have arrived
     */
    private BaseInfoSet baseInfoSet;
    /**
     * Record which of the two older replies has filled baseInfoSet since the last delivery; both
     * are cleared together when the set is delivered.
     */
    private boolean old1Flag = false;
    private boolean old2Flag = false;


    public void setBaseInfo(ResState resState, int voltage, int current, int bmsState, int capacityPer, int capacityRemain, int capacityFull, int capacityDesign, float temperatureHigh, float temperatureLow, float temperatureMos, int cycleCount, int maxNoChargeTime) {

        // Returning before checkTimeout means that, with no callback set, errors on this path are
        // not counted. The other setters count first and check the callback afterwards.
        if (baseInfoCallback == null) {
            return;
        }

        // A method name read from the current stack trace is the key for the error counter, so
        // each calling method keeps its own consecutive-error count.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);
        // True only after more than five consecutive ERRORs for this key; any OK resets the count.
        if (isTimeout) {
            baseInfoCallback.onBaseInfoReadFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {

            // This local shadows the field, so this path never touches the half-filled set of the
            // older commands.
            BaseInfoSet baseInfoSet = new BaseInfoSet();
            baseInfoSet.voltage = voltage;
            baseInfoSet.current = current;
            // The int state is widened into the long field.
            baseInfoSet.infoVersion2.batteryState = bmsState;
            baseInfoSet.capacityPer = capacityPer;
            baseInfoSet.capacityRemain = capacityRemain;
            baseInfoSet.capacityFull = capacityFull;
            baseInfoSet.capacityDesign = capacityDesign;
            baseInfoSet.infoVersion2.temperatureHigh = temperatureHigh;
            baseInfoSet.infoVersion2.temperatureLow = temperatureLow;
            baseInfoSet.infoVersion2.temperatureMos = temperatureMos;
            baseInfoSet.cycleCount = cycleCount;
            baseInfoSet.infoVersion2.maxNoChargeTime = maxNoChargeTime;
            baseInfoSet.infoVersion = BaseInfoSet.INFO_VERSION.INFO_VERSION_2;

            baseInfoCallback.onBaseInfoReadSuccess(baseInfoSet);
        }
    }


    /**
     * Counts the result before checking the callback, so errors are tracked even when no listener
     * is set.
     */
    public void setBalance(ResState resState, long balance) {

        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);

        if (bmsBalanceCallback == null) {
            return;
        }

        if (isTimeout) {
            bmsBalanceCallback.onBalanceReadFailure(new BmsException(100, "timeout") {
            });
            return;
        }


        if (resState == ResState.OK) {
            bmsBalanceCallback.onBalanceReadSuccess(balance);
        }
    }

    public void setCellVoltage(ResState resState, List<Integer> voltages) {

        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);

        if (bmsCellVoltageCallback == null) {
            return;
        }

        if (isTimeout) {
            bmsCellVoltageCallback.onCellVoltageReadFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {
            bmsCellVoltageCallback.onCellVoltageReadSuccess(voltages);
        }
    }

    public void setConnectResult(ResState resState, int bleVersion) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);

        if (bmsConnectResCallback == null) {
            return;
        }

        if (isTimeout) {
            bmsConnectResCallback.onBmsConnectFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {
            bmsConnectResCallback.onBmsConnectSuccess(bleVersion);
        }
    }

    /**
     * Reports failure at once, without going through the error counter.
     */
    public void setBtTimeOut() {
        if (bmsConnectResCallback != null) {
            bmsConnectResCallback.onBmsConnectFailure(new BmsException(100, "timeout") {
            });
        }
    }

    public void setBmsVersion(ResState resState, int hardwareVersion, int firmwareVersion, int memoryVersion) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);

        if (bmsVersionCallback == null) {
            return;
        }

        if (isTimeout) {
            bmsVersionCallback.onVersionReadFailure(new BmsException(100, "timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {
            bmsVersionCallback.onVersionReadSuccess(hardwareVersion, firmwareVersion, memoryVersion);
        }

    }

    /**
     * First half of the older base info. It stores voltage, current, capacities and state, and
     * delivers only if the second half is already in. For example, if Old2 arrives first it sets
     * old2Flag; this call then delivers and resets. An ERROR below the threshold leaves the
     * partial data and flags as they were.
     */
    public void setBaseInfoOld1(ResState resState, int voltage, int current, int capacityFull, int capacityRemain, int capacityPercent, long batteryState) {

        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);
        // Unlike setBaseInfo, there is no null check on baseInfoCallback here.
        if (isTimeout) {
            baseInfoCallback.onBaseInfoReadFailure(new BmsException(100, "base info old 1 command 0x60 timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {
            baseInfoSet.voltage = voltage;
            baseInfoSet.current = current;
            baseInfoSet.capacityFull = capacityFull;
            baseInfoSet.capacityRemain = capacityRemain;
            baseInfoSet.capacityPer = capacityPercent;
            baseInfoSet.infoVersion1.batteryState = batteryState;

            // Both halves set the version marker, so whichever arrives last leaves it at
            // INFO_VERSION_1.
            baseInfoSet.infoVersion = BaseInfoSet.INFO_VERSION.INFO_VERSION_1;

            old1Flag = true;

            if (old2Flag) {
                baseInfoCallback.onBaseInfoReadSuccess(baseInfoSet);
                // A new set replaces the delivered one so the next pair starts from MIN_VALUE
                // markers and the object handed out is not changed later.
                baseInfoSet = new BaseInfoSet();
                old1Flag = old2Flag = false;
            }
        }
    }

    /**
     * Second half of the older base info: no-charge time, cycles, design capacity, temperature and
     * serial. It delivers only if the first half has already arrived.
     */
    public void setBaseInfoOld2(ResState resState, int noChargeTime, int cycle, int designFullCapacity, float temperature, long serial) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        boolean isTimeout = checkTimeout(methodName, resState);
        if (isTimeout) {
            baseInfoCallback.onBaseInfoReadFailure(new BmsException(100, "base info old 1 command 0x61 timeout") {
            });
            return;
        }

        if (resState == ResState.OK) {
            baseInfoSet.infoVersion1.noChargeTime = noChargeTime;
            baseInfoSet.cycleCount = cycle;
            baseInfoSet.capacityDesign = designFullCapacity;
            baseInfoSet.infoVersion1.temperature = temperature;
            baseInfoSet.infoVersion1.serial = serial;

            baseInfoSet.infoVersion = BaseInfoSet.INFO_VERSION.INFO_VERSION_1;

            // Set only on OK, so an ERROR reply never completes a pair.
            old2Flag = true;


            if (old1Flag) {
                baseInfoCallback.onBaseInfoReadSuccess(baseInfoSet);
                baseInfoSet = new BaseInfoSet();
                old1Flag = old2Flag = false;
            }
        }
    }

}
