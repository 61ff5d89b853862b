package com.velvora.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the web program: an embedded servlet container with the parts' controllers (the
 * packages below). Settings come from etc/are.xml or the file in system property are.config.
 */
@SpringBootApplication(scanBasePackages = { "com.velvora.biz.formatdoc.web", "com.velvora.web" })
public class VelvoraWebApplication {
	public static void main(String[] args) {
		// This is set before Spring starts, so no AWT class is loaded first. AWT image work then
		// runs on a machine without a display.
		System.setProperty("java.awt.headless", "true");
		SpringApplication.run(VelvoraWebApplication.class, args);
	}
}
