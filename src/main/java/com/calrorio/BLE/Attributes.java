/*
 * Maps Bluetooth LE service and characteristic UUID strings to readable names. A static
 * initializer fills one shared map when the class loads, and lookup reads from it. Unknown UUIDs
 * come back as an empty string instead of null. The public UUID constants can also be used on
 * their own to pick services and characteristics.
 */
package com.calrorio.BLE;

import java.util.HashMap;

public class Attributes {
    /**
     * Keys are full 128-bit UUIDs in lowercase with dashes. HashMap compares the strings exactly,
     * so an uppercase or short 16-bit form finds no entry.
     */
    private static HashMap<String, String> attributes = new HashMap();

    /**
     * This one is never put into the map, so lookup returns "" for it.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_SERVICE_NAME = "Device Information Service";

    public static String MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_NAME = "Manufacturer Name String";

    public static String PNP_ID = "00002a50-0000-1000-8000-00805f9b34fb";
    public static final String PNP_ID_NAME = "PnP ID";

    public static String ITAG_PRESSED_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String ITAG_PRESSED_SERVICE_NAME = "iTag Pressed Service";

    public static String ITAG_PRESSED = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String ITAG_PRESSED_NAME = "Pressed";

    public static String ITAG_ALART_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String ITAG_ALART_SERVICE_NAME = "iTag Alarm Service 1802";

    public static String ITAG_ALART = "00002a06-0000-1000-8000-00805f9b34fb";
    public static final String ITAG_ALART_NAME = "Alarm 2A06";

    public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE_NAME = "Battery Service";

    public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL_NAME = "Battery Level";

    static {

        // Each put pairs a UUID constant with its display name. The keys are all distinct, so the
        // order of the calls does not matter.
        attributes.put(DEVICE_INFORMATION_SERVICE, DEVICE_INFORMATION_SERVICE_NAME);
        attributes.put(MANUFACTURER_NAME, MANUFACTURER_NAME_NAME);
        attributes.put(PNP_ID, PNP_ID_NAME);

        attributes.put(ITAG_PRESSED_SERVICE, ITAG_PRESSED_SERVICE_NAME);
        attributes.put(ITAG_PRESSED, ITAG_PRESSED_NAME);

        attributes.put(ITAG_ALART_SERVICE, ITAG_ALART_SERVICE_NAME);
        attributes.put(ITAG_ALART, ITAG_ALART_NAME);

        attributes.put(BATTERY_SERVICE, BATTERY_SERVICE_NAME);
        attributes.put(BATTERY_LEVEL, BATTERY_LEVEL_NAME);

    }

    /**
     * For example, "0000180f-0000-1000-8000-00805f9b34fb" returns "Battery Service". Its uppercase
     * form, or null, finds no entry and returns "".
     */
    public static String lookup(String uuid) {
        String name = attributes.get(uuid);
        return name == null ? "" : name;
    }
}
