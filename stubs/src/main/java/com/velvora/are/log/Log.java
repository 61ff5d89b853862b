package com.velvora.are.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's logger: writes through java.util.logging under the given name.
 */
public class Log {
	private final Logger logger;

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void trace(Object msg) {
		logger.finer(String.valueOf(msg));
	}

	public void debug(Object msg) {
		log(Level.FINE, msg, msg instanceof Throwable ? (Throwable) msg : null);
	}

	public void debug(Object msg, Throwable t) {
		log(Level.FINE, msg, t);
	}

	public void info(Object msg) {
		logger.info(String.valueOf(msg));
	}

	public void warn(Object msg) {
		logger.warning(String.valueOf(msg));
	}

	public void error(Object msg) {
		log(Level.SEVERE, msg, msg instanceof Throwable ? (Throwable) msg : null);
	}

	public void error(Object msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	private void log(Level level, Object msg, Throwable t) {
		logger.log(level, String.valueOf(msg), t);
	}
}
