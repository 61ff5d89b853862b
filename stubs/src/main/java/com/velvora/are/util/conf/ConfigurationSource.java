package com.velvora.are.util.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.velvora.are.ARE;

/**
 * Stand-in for the platform's resource locator. A name is looked up as a file (absolute, or under
 * each folder of the global property ConfigurationPath, separated by ';' or ',', then under the
 * working directory) and otherwise on the class path.
 */
public class ConfigurationSource {
	private final URL url;

	private ConfigurationSource(URL url) {
		this.url = url;
	}

	public static ConfigurationSource findConfigurationSource(String[] candidateNames) throws IOException {
		String folders = ARE.getProperty("ConfigurationPath");
		for (String name : candidateNames) {
			if (name == null || name.length() == 0)
				continue;
			File f = new File(name);
			if (f.isAbsolute() && f.isFile())
				return new ConfigurationSource(f.toURI().toURL());
			if (folders != null) {
				for (String folder : folders.split("[;,]")) {
					f = new File(folder.trim(), name);
					if (folder.trim().length() > 0 && f.isFile())
						return new ConfigurationSource(f.toURI().toURL());
				}
			}
			if (new File(name).isFile())
				return new ConfigurationSource(new File(name).getAbsoluteFile().toURI().toURL());
			URL u = Thread.currentThread().getContextClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
			if (u != null)
				return new ConfigurationSource(u);
		}
		return null;
	}

	public static ConfigurationSource findSourceAsFile(String path) throws IOException {
		return new ConfigurationSource(new File(path).getAbsoluteFile().toURI().toURL());
	}

	public InputStream getInputStream() throws IOException {
		return url.openStream();
	}

	public URL getSourceUrl() {
		return url;
	}
}
