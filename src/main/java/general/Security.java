/*
 * Produces password hashes and AES-encrypted strings. Encrypt chains md52, which turns the MD5 of
 * the input's UTF-16LE bytes into 32 lowercase hex characters, into formatpwd, which splits that
 * hex into dash-separated pairs. EncryptData encrypts UTF-8 text with AES in CBC mode under the
 * caller's key and IV and returns the result in Base64. Failures are published, and the methods
 * return an empty or partly built string instead of throwing.
 */
package general;

import android.util.Base64;

import exceptions.ExceptionManager;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	private static String md52(String input) {
		String md5 = input;
		StringBuffer sb = new StringBuffer();

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hash the UTF-16LE bytes of the input
			byte messageDigest[] = digest.digest(md5.getBytes("UTF-16LE"));
			final int len = messageDigest.length;

			// Create Hex String
			sb = new StringBuffer(len);

			for (int i = 0; i < len; i++) {

				// Masking with 0xff turns signed bytes into 0 to 255. Values below 16 get a
				// leading zero so each byte is exactly two hex digits; for example, 0x0a becomes
				// "0a", not "a".
				int b = (int) messageDigest[i] & 0xff;

				if (b < 16)
					sb.append("0" + Integer.toHexString(b));
				else
					sb.append(Integer.toHexString(b));
			}

		} catch (Exception e) {
			ExceptionManager.Publish(e, "Security", "md52");
		}

		return sb.toString();

	}

	private static String formatpwd(String md5) {

		String _newpwd = "";
		String _pwd = md5;
		try {

			for (int i = 0; i < _pwd.length(); i++) {
				// A dash follows every odd index except in the last two positions. For example,
				// "abcd" becomes "ab-cd", and a 32-character digest becomes 16 pairs joined by 15
				// dashes, 47 characters in all.
				if (i < (_pwd.length() - 2) && (i % 2) == 1) {
					_newpwd += _pwd.charAt(i) + "-";
				} else {
					_newpwd += _pwd.charAt(i);
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, "Security", "formatpwd");
		}
		return _newpwd;
	}

	public static String Encrypt(String value) {
		String rs = "";
		try {
			rs = formatpwd(md52(value));
		} catch (Exception e) {
			ExceptionManager.Publish(e, "Security", "Encrypt");
		}
		return rs;
	} 

	//Encrypt using a specific key and iv
	public static String EncryptData(String strMsg, String Key, String IV) {
		String rs = "";
		try {
			byte[] clearText = strMsg.getBytes("UTF8");
			// Key and IV bytes come from the platform default charset. AES needs a key of 16, 24
			// or 32 bytes and a 16-byte IV; otherwise init throws and an empty string is returned.
			byte[] ivBytes = IV.getBytes();
			byte[] keyBytes = Key.getBytes();

			//Utilizo cipher en modo CBC (internamente realiza la encriptacion de toda la cadena de texto)
			SecretKeySpec key = new SecretKeySpec(keyBytes, "CBC");
			IvParameterSpec iv_spec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv_spec);

			//LA ENCRIPTACION ACÁ
			byte[] bytesEncriptados = cipher.doFinal(clearText);
			// Base64.DEFAULT inserts line breaks, so long ciphertexts contain newlines.
			rs = Base64.encodeToString(bytesEncriptados, Base64.DEFAULT);

		} catch (Exception e) {
			ExceptionManager.Publish(e, "Security", "EncryptData");
		}
		return rs;
	}

	//Genera la clave para la encriptacion de AES en formato JAVA
	private static byte[] getRawKey(byte[] seed) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(seed); SecretKeySpec skc = new SecretKeySpec(digest, "AES");
		byte[] raw = skc.getEncoded();
		return raw;
	}
}
