package com.velvora.awe.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Stand-in for the platform's HTML helpers: an image as a data URI for an img src.
 */
public class HtmlUtils {
	public static String encodeImageToBase64(URL location) throws IOException {
		String type = URLConnection.guessContentTypeFromName(location.getPath());
		try (InputStream is = location.openStream()) {
			return "data:" + (type == null ? "image/jpeg" : type) + ";base64," + Base64.getEncoder().encodeToString(is.readAllBytes());
		}
	}
}
