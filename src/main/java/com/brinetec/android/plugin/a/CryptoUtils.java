package com.brinetec.android.plugin.a;

import android.util.Base64;

import com.brinetec.android.plugin.codec.CodecUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** RSA 公钥加密 */
public class CryptoUtils {

	/** RSA/ECB/PKCS1Padding 加密，返回十六进制密文；失败时返回 null */
	public static String encrypt(String base64PublicKey, String data) {
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return CodecUtils.toText(cipher.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
