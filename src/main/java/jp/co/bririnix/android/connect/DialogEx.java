package jp.co.bririnix.android.connect;

import android.app.Dialog;
import android.content.Context;

public class DialogEx extends Dialog {
	public DialogEx(Context context) {
		super(context);
	}
}
