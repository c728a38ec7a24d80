package com.zenriza.engine.objects.data.baseobjects;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stored form of passwords in metadata files: "{AES}" followed by the Base64 of a random 16-byte
 * IV and the AES/CBC cipher text of the UTF-8 password. setSemaphore(true, plain) gives the stored
 * form, setSemaphore(false, stored) the plain text again; text not in stored form passes through.
 */
public class SemaphoreManagerI {

	private static final String PREFIX = "{AES}"; //$NON-NLS-1$
	private static final byte[] KEY = "zenriza.md.store".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

	/** Tells whether the text is in stored form. */
	public boolean getIsSemaphore(String text) {
		return text != null && text.startsWith(PREFIX);
	}

	public String setSemaphore(boolean encrypt, String text) throws Exception {
		if (text == null || encrypt == getIsSemaphore(text)) {
			return text;
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
		SecretKeySpec key = new SecretKeySpec(KEY, "AES"); //$NON-NLS-1$
		if (encrypt) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + data.length).put(iv).put(data).array());
		}
		byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}
}
