/*
 * Two states, READY and ERROR, with no data attached.
 */
package com.privolor.keyboard.theme.supercolor.ads;

public enum AdStatus {
    READY,
    ERROR
}
