/*
 * Declares six enum constants used as fixed key identifiers.
 */
package com.calrorio.Utils;

public enum PreferencesKey {
    ORDER,
    SEC_TOKEN,
    VIEW_TYPE,
    MOBILE,
    GCM_TOKEN,
    VERIFY_CODE,
}
