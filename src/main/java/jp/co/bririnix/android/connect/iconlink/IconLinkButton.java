package jp.co.bririnix.android.connect.iconlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// フッターのアイコンリンクボタン
public class IconLinkButton extends Button {
	public IconLinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
