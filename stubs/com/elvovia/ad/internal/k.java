/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is the list of error codes.
 */
package com.elvovia.ad.internal;

public enum k {
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY,
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION,
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE
}
