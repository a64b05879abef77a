/*
 * Access levels the app stores by name and hands to its adapters.
 */
package com.bravovo.bms_studio;

public enum OperationLevel {
    READ_ONLY,
    READ_CONFIG,
    REWRITE_CONFIG,
    SUPER_AUTH,
}
