/*
 * Computes a SHA-1 digest of a string as lowercase hex: SHA1 hashes the text's ISO-8859-1 bytes,
 * and convertToHex turns the 20-byte digest into 40 characters.
 */
package com.raldano.tmmmtmerchant.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAGenerator {

	// Convert each byte to two lowercase hex chars, high nibble first
	private static String convertToHex(byte[] digest) {

		StringBuilder expectedHex = new StringBuilder();
		int halfbyte;
		for (byte b : digest) {
			int count = 0;
			halfbyte = (b >>> 4) & 0x0f;
			// Runs exactly twice per byte, high nibble then low, so 0xAB appends 'a' then 'b'.
			do {
				if (0 <= halfbyte && halfbyte <= 9)
					expectedHex.append((char) ('0' + halfbyte));
				else
					expectedHex.append((char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0f;
			} while (count++ < 1);
		}

		return expectedHex.toString();
	}

	public static String SHA1(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 gives one byte per char, so text.length() covers every byte.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();

		return convertToHex(sha1hash);
	}
}
