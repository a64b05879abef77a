package com.bravovo.bmsbtlib;

/**
 * Error reported to the library's failure callbacks. Callers build it as an anonymous subclass.
 */
public abstract class BmsException extends Exception {
    private final int code;
    private final String description;

    public BmsException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
