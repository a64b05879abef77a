package com.bravovo.bmsbtlib.callback;

/**
 * Bms设备回调接口基类
 */
public interface BmsBtBaseCallback {
}
