package jp.co.bririnix.android.connect.util;

public class Base64 {
	// 標準のBase64 (改行なし)
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
