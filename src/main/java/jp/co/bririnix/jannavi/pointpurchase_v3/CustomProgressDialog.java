package jp.co.bririnix.jannavi.pointpurchase_v3;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog shown while a purchase flow runs.
 */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Activity activity) {
        super(activity);
    }
}
