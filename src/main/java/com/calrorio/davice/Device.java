package com.calrorio.davice;

/**
 * A registered iTag: its address (the database key) and the time it was added.
 */
public class Device {
    private String key;
    private String time;

    public Device(String key, String time) {
        this.key = key;
        this.time = time;
    }

    public String getKey() {
        return key;
    }
}
