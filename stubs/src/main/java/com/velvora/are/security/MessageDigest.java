package com.velvora.are.security;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the platform's digest helper: the hash of a text (UTF-8) as upper-case hex.
 */
public class MessageDigest {
	public static String getDigestAsUpperHexString(String algorithm, String text) throws NoSuchAlgorithmException {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
