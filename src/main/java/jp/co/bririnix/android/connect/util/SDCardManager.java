package jp.co.bririnix.android.connect.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SDCardManager {
	// 外部ストレージにデータを書き込む (成功時true)
	public static boolean writeSDCardData(String data, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try (FileOutputStream os = new FileOutputStream(file)) {
			os.write(data.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
