/*
 * Decodes an image given as a directory and a file name. A file that exists but can't be decoded
 * also gives null from BitmapFactory.decodeFile.
 */
package com.lorvaza.manyiwang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageTools {
	/** 从SD卡读取图片，没有则返回null */
	public static Bitmap getPhotoFromSDCard(String path, String photoName) {
		File file = new File(path, photoName);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
