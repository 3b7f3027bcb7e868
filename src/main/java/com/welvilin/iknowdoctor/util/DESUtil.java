/*
 * Decrypts Base64 text with DES in ECB mode and PKCS5 padding. Whenever the input is not valid
 * ciphertext for the key, it returns the input unchanged, so callers can pass both encrypted and
 * plain values.
 */
package com.welvilin.iknowdoctor.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * DES解密(DES/ECB/PKCS5Padding，密文为Base64)
 */
public class DESUtil {

	private static Logger logger = Logger.getLogger(DESUtil.class);

	/**
	 * 用给定密钥解密
	 * @param data Base64编码的密文
	 * @param key 密钥，取其前8个字节
	 * @return 明文；data不是用该密钥加密的密文时原样返回
	 */
	public static String decrypt(String data, String key) {
		try {
			// 解码时跳过非Base64字符，未加密的中文名会解出空内容
			byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
			// An empty decode result, such as from a name with no Base64 characters, is returned
			// as it came.
			if (encrypted.length == 0) {
				return data;
			}
			SecretKey secretKey = SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StringUtil.ENCODE)));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] bytes = cipher.doFinal(encrypted);
			return new String(bytes, StringUtil.ENCODE);
		} catch (Exception e) {
			logger.debug("DES decrypt failed:" + e.getMessage());
			// A wrong key, bad padding or malformed input is only logged at debug level, and the
			// input comes back as it was.
			return data;
		}
	}
}
