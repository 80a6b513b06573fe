package com.torvalio.browser2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* The cipher that the app shares with the Flight School site: AES in CBC mode with the site's key,
 * the cipher text as Base64 on one line.
 */
public final class EncryptionHelper {

	private static final byte[] _key = "FlightSchoolOat2".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] _iv = "Oat2FlightSchool".getBytes(StandardCharsets.US_ASCII);

	private EncryptionHelper() {
	}

	public static String encryptString(String plainText) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	/* The MIME decoder skips what is not Base64, such as the line breaks around a paragraph's cipher
	 * text. Cipher text that is not whole blocks throws IllegalBlockSizeException.
	 */
	public static String decryptString(String cipherText) throws GeneralSecurityException {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(_key, "AES"), new IvParameterSpec(_iv));
		return cipher;
	}
}
