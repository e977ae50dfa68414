/*
 * Stand-in for the Adjust SDK (not served here): third-party sharing settings.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class AdjustThirdPartySharing {
    final Boolean enabled;
    final List<String> granularOptions = new ArrayList<String>();

    public AdjustThirdPartySharing(Boolean enabled) {
        this.enabled = enabled;
    }

    public void addGranularOption(String partnerName, String key, String value) {
        granularOptions.add(partnerName + ":" + key + "=" + value);
    }
}
