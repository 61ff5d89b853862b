/*
 * Converts between byte streams and strings using a named charset. inputStream2String reads the
 * stream to its end in 10 KB chunks and decodes the collected bytes. string2InputStream encodes a
 * string into an in-memory stream. Both methods log failures instead of throwing them.
 */
package com.velvora.awe.common.pdf.util;

import com.velvora.are.ARE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StringConvertor {

	/**
	 * 把InputStream 转成字符串
	 * @param in
	 * @param charsetName
	 * @return
	 */
	public static String inputStream2String(InputStream in, String charsetName) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bs = new byte[1024 * 10];
			int count = in.read(bs);
			// read returns -1 only at end of stream, so a read of 0 bytes writes nothing and the
			// loop continues.
			while (count > -1) {
				baos.write(bs, 0, count);
				count = in.read(bs);
			}

			byte[] bytes = baos.toByteArray();
			return new String(bytes,charsetName);
		} catch (UnsupportedEncodingException e) {
			ARE.getLog(StringConvertor.class).error("inputStream2String UnsupportedEncodingException!", e);
		} catch (IOException e) {
			ARE.getLog(StringConvertor.class).error("inputStream2String IOException!", e);
		}
		// This is reached only after an exception, so callers cannot tell a failure from an empty
		// stream.
		return "";
	}

	/**
	 * 把字符串变形成InputStream
	 * @param content
	 * @param charsetName
	 * @return
	 */
	public static InputStream string2InputStream(String content, String charsetName) {
		try {
			byte[] bytes = content.getBytes(charsetName);
			return new ByteArrayInputStream(bytes);
		} catch (UnsupportedEncodingException e) {
			ARE.getLog(StringConvertor.class).error("string2InputStream UnsupportedEncodingException!", e);
		}
		// Returned only for an unknown charset, so callers must handle null.
		return null;

	}


}
