package com.bravovo.bms_studio;

/**
 * One row of the device list: MAC address, device name and RSSI text such as "-60dBm".
 */
public class BleInfo {
    private final String address;
    private final String name;
    private final String rssi;

    public BleInfo(String address, String name, String rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getRssi() {
        return rssi;
    }
}
