/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is an ad.
 */
package com.elvovia.ad.internal.ad;

public class j {
}
