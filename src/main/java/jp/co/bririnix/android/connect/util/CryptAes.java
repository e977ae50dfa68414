package jp.co.bririnix.android.connect.util;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptAes {
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	// Base64のKEYからAESの鍵を作る
	public static Key converKey(String base64Key) {
		byte[] key = android.util.Base64.decode(base64Key, android.util.Base64.DEFAULT);
		return new SecretKeySpec(key, ALGORITHM);
	}

	// 暗号化
	public static byte[] encode(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
