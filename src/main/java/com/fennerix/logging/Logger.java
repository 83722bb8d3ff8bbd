/*
 * Wraps a java.util.logging logger and passes warnings to it at Level.WARNING, with or without a
 * throwable; LoggerFactory creates the instances.
 */
package com.fennerix.logging;

import java.util.logging.Level;

/**
 * Logger that writes through java.util.logging.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public void warn(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable thrown) {
		logger.log(Level.WARNING, message, thrown);
	}
}
