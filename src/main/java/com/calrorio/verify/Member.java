/*
 * Data holder filled by Firebase from a member record: creation and update times as strings, a
 * device limit and registered device identifiers.
 */
package com.calrorio.verify;

import java.util.List;

@SuppressWarnings({"unused, used by firebase"})
public class Member {

    private String createdAt;
    private String updatedAt;
    private int limitCount;
    private List<String> devices;

    public String getCreatedAt() {
        return createdAt;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<String> getDevices() {
        return devices;
    }
}
