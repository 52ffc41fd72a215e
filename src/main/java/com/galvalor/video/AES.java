package com.galvalor.video;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;
import android.util.Log;

/**
 * 
 * @brief 서버 요청 파라미터 암호화 (AES/ECB/PKCS5Padding, Base64)
 */
public class AES {
	static final String TAG = "BINDAPP_AES";

	/** the app's AES key: 16 ASCII characters, the same value as GlobalOptions.aeskey */
	static final String KEY = "BindAppContents1";

	/**
	 * 
	 * @param plain UTF-8 text to send
	 * @return Base64 (one line) of the ciphertext; the caller URL-encodes it
	 * @throws Exception
	 */
	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
		String encoded = Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		Log.d(TAG, "[encrypt]" + plain.length() + " -> " + encoded.length());
		return encoded;
	}
}
