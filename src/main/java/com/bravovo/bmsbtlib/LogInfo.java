/*
 * Holds one event-log record (date, event code, value and location) and renders it for display.
 * getEvent maps the code through the Event enum to a string resource. getValue formats the raw
 * value with a unit, or with a message chosen by the event code. Both read strings through the
 * public context field, which the caller must assign first.
 */
package com.bravovo.bmsbtlib;

import android.content.Context;

import java.util.Calendar;

public class LogInfo {
    private Calendar date;
    private int event;
    private int value;
    private int location;

    /**
     * Set by neither constructor; getEvent and getValue throw NullPointerException if it is still
     * null when they reach a string lookup.
     */
    public Context context;

    /**
     * Static, so these titles are shared by all records rather than held per instance.
     */
    public static String dateTitle;
    public static String eventTitle;
    public static String valueTitle;
    public static String locationTitle;

    public LogInfo(Calendar date, int event, int value, int location){
        this.date = date;
        this.event = event;
        this.value = value;
        this.location = location;
    }

    public LogInfo(){

    }

    public Calendar getDate(){
        return date;
    }

    /**
     * A code with no Event constant, for which getValueByKey returns -1, shows the Unknown string
     * instead of failing.
     */
    public String getEvent(){
        int ret = Event.getValueByKey(event);
        if (ret == -1) return context.getString(R.string.Unknown);
        else return context.getString(ret);
    }

    /**
     * The unit depends on the event: voltages show as-is in mV, charge and current are scaled by
     * 10, and codes not handled below give the NULL string. A CHARGE_EFFECTIVE value of 150 shows
     * as 1500mAh. A temperature value of 2981 becomes (2981-2731)/10 and shows as 25.0℃, with the
     * decimal separator taken from the default locale.
     */
    public String getValue(){
        if (event == Event.OVER_VOLTAGE.getKey()  || event == Event.UNDER_VOLTAGE.getKey()
                || event == Event.TOTAL_OVER_VOLTAGE.getKey() || event == Event.TOTAL_UNDER_VOLTAGE.getKey()){
            return String.valueOf(value) + "mV";
        }else if (event == Event.CHARGE_EFFECTIVE.getKey() || event == Event.DISCHARGE_EFFECTIVE.getKey()){
            return String.valueOf(value*10) + "mAh";
        }else if (event == Event.CHARGE_HIGH_TEMPERATURE.getKey() || event == Event.DISCHARGE_HIGH_TEMPERATURE.getKey()
                || event == Event.CHARGE_LOW_TEMPERATURE.getKey() || event == Event.DISCHARGE_LOW_TEMPERATURE.getKey()
                || event == Event.MOS_HIGH_TEMPERATURE.getKey()){
            // Temperature is stored in 0.1 K
            return String.format("%.1f", (value-2731)/10.0f) + "℃";
        }else if (event == Event.CHARGE_OVER_CURRENT.getKey() || event == Event.DISCHARGE_OVER_CURRENT.getKey()){
            return String.valueOf(value*10) + "mA";
        }else if (event == Event.INSULATION_IMPEDANCE_LOW.getKey()){
            return String.valueOf(value) + "kΩ";
        }else if (event == Event.MOS_DAMAGE.getKey()){
            // Values 0 to 3 say which MOS failed; any other value gives the NULL string.
            if (value == 0) return context.getString(R.string.ChargeMosError);
            else if (value == 1) return context.getString(R.string.DischargeMosError);
            else if (value == 2) return context.getString(R.string.PerChargeMosError);
            else if (value == 3) return context.getString(R.string.PerDischargeMosError);
            else return context.getString(R.string.NULL);
        }else if (event == Event.PERMANENT_PROTECTION.getKey()) {
            // Values 1 to 7 name the fault cause; other values are shown as the bare number.
            switch (value) {
                case 1:
                    return context.getString(R.string.OverVoltage);
                case 2:
                    return context.getString(R.string.OverTemperature);
                case 3:
                    return context.getString(R.string.MOSError);
                case 4:
                    return context.getString(R.string.OverCurrent);
                case 5:
                    return context.getString(R.string.AFEError);
                case 6:
                    return context.getString(R.string.VoltageAcquisitionFailure);
                case 7:
                    return context.getString(R.string.TemperatureAcquisitionFailure);
                default:
                    return String.valueOf(value);
            }
        }else if (event == Event.RESET_ABNORMAL.getKey()){
            return String.valueOf(value);
        }
        else return context.getString(R.string.NULL);
    }

    public String getLocation(){
        return String.valueOf(location);
    }

    /**
     * Each constant pairs a log event code (key) with the string resource id (value) that getEvent
     * shows. Codes run from 0x11 to 0x27 with none repeated, though the list is not in code order.
     */
    public enum Event
    {
        OVER_VOLTAGE(0x11, R.string.OverVoltage),
        UNDER_VOLTAGE(0x12, R.string.UnderVoltage),
        CHARGE_OVER_CURRENT(0x13, R.string.ChargeOverCurrent),
        DISCHARGE_OVER_CURRENT(0x14, R.string.DischargeOverCurrent),
        DISCHARGE_OVERLOAD(0x15, R.string.DischargeOverLoad),
        CHARGE_SHORT(0x16, R.string.ChargeShort),
        DISCHARGE_SHORT(0x17, R.string.DischargeShort),
        CHARGE_HIGH_TEMPERATURE(0x18, R.string.ChargeOverTemperature),
        DISCHARGE_HIGH_TEMPERATURE(0x19, R.string.DischargeOverTemperature),
        CHARGE_LOW_TEMPERATURE(0x1e, R.string.ChargeUnderTemperature),
        CHARGE_EFFECTIVE(0x1a, R.string.EffectiveCharging),
        DISCHARGE_EFFECTIVE(0x1b, R.string.EffectiveDischarging),
        SPI_ABNORMAL(0x1c, R.string.SPIError),
        RESET_ABNORMAL(0x1d, R.string.RESETError),
        DISCHARGE_LOW_TEMPERATURE(0x1f, R.string.DischargeUnderTemperature),
        MOS_HIGH_TEMPERATURE(0x20, R.string.MOSOverTemperature),
        TOTAL_OVER_VOLTAGE(0x21, R.string.TotalOverVoltage),
        TOTAL_UNDER_VOLTAGE(0x22, R.string.TotalUnderVoltage),
        INSULATION_IMPEDANCE_LOW(0x23, R.string.LowResistance),
        MOS_DAMAGE(0x24, R.string.MOSError),
        PERMANENT_PROTECTION(0x25, R.string.PermanentFault),
        PACK_OPEN_CIRCUIT(0x26, R.string.PackOpenCircuit),
        TEMPERATURE_LINE_OPEN_CIRCUIT(0x27, R.string.TemperatureOpenCircuit);

        private final int key;
        private final int value;

        public int getKey() {
            return key;
        }

        public int getValue() {
            return value;
        }

        Event(int key, int value){
            this.key = key;
            this.value = value;
        }

        /**
         * Scans every constant in turn. Keys are unique, so the first match is the only one, and
         * -1 means no constant has this code.
         */
        public static int getValueByKey(int key) {
            for (Event event : Event.values()) {
                if (event.getKey() == key) {
                    return event.getValue();
                }
            }
            return -1;
        }
    }

}
