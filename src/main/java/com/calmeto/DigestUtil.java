package com.calmeto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具
 * HMAC-MD5 over the values joined in order, as lowercase hex.
 */
public class DigestUtil {

	private static String encodingCharset = "UTF-8";

	/**
	 * A null value enters the digest as the text "null".
	 */
	public static String getHmac(String[] args, String key) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			str.append(args[i]);
		}
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes(encodingCharset), "HmacMD5"));
			byte[] digest = mac.doFinal(str.toString().getBytes(encodingCharset));
			StringBuffer hex = new StringBuffer(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i] & 0xff;
				if (b < 16) {
					hex.append('0');
				}
				hex.append(Integer.toHexString(b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
