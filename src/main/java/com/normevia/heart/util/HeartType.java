/*
 * Five named constants with no fields or behaviour of their own.
 */
package com.normevia.heart.util;

public enum HeartType {

    HEART_HAVE_OXYGEN,
    HEART_NO_OXYGEN,
    HEART_FAT_BURNING,
    HEART_EXERCISE,
    HEART_WARNING;
}
