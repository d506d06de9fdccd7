/*
 * Encrypts a string so that only the same seed string decrypts it. Every encrypt picks a fresh IV,
 * so encrypting one text twice gives two different outputs that both decrypt to it.
 */
package kr.co.sysavan.sspatcher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SSPatcherUtil {
	/**
	 * AES-GCM keyed by the SHA-256 of the seed. The text is Base64 of a random 12-byte IV followed
	 * by the ciphertext, so a wrong seed or altered text makes decrypt throw.
	 */
	public static class Crypto {
		private static final int IV_LENGTH = 12;

		private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
			// A seed of any length yields a 32-byte key, so the cipher is AES-256.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// 128 is the tag length in bits, and doFinal appends the tag to the ciphertext when
			// encrypting.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			return cipher;
		}

		public static String encrypt(String seed, String text) throws Exception {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			// For example, a 5-byte text gives 5 cipher bytes plus a 16-byte tag, so out holds 12
			// + 21 = 33 bytes before Base64.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}

		public static String decrypt(String seed, String text) throws Exception {
			// The first 12 bytes are read back as the IV, and the rest, tag included, is
			// decrypted.
			byte[] in = Base64.decode(text, Base64.DEFAULT);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, IV_LENGTH));
			// doFinal checks the tag before it returns any text, so a mismatch throws
			// AEADBadTagException.
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
	}
}
