/*
 * Compresses a Bitmap to PNG at quality 100 into a byte array and returns it as an in-memory
 * stream, so the whole encoded image is held in memory before any of it is read.
 */
package com.welvilin.iknowdoctor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * bitmap 转为 PNG 格式的输入流
	 * @param bitmap
	 * @return
	 */
	public static InputStream BitmapToInputStream(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
