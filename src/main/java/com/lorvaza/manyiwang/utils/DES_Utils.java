/*
 * Encrypts a password with DES in ECB mode with PKCS5 padding under a fixed built-in key, then
 * turns the cipher bytes into lowercase hex for posting.
 */
package com.lorvaza.manyiwang.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 密码加密：DES加密后转十六进制字符串上传
 */
public class DES_Utils {
	private static final String KEY = "manyiwang";

	public static byte[] encrypt(String data) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				factory.generateSecret(new DESKeySpec(KEY.getBytes("utf-8"))));
		// Padding always rounds up to the next multiple of 8 bytes; the 6-byte password secret
		// gives 8 cipher bytes, which become 16 hex characters.
		return cipher.doFinal(data.getBytes("utf-8"));
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking turns a negative byte into 0 to 255, so -1 becomes ff rather than a
			// sign-extended value, and each byte always yields two characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
