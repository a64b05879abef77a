package com.bravovo.bms_studio;

/**
 * One stored setting of the app: a config string under an id (greenDAO entity).
 */
public class AppConfig {
    private Long id;
    private String config;

    public AppConfig() {
    }

    public AppConfig(Long id, String config) {
        this.id = id;
        this.config = config;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
