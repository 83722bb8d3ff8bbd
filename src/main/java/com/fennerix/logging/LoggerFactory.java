package com.fennerix.logging;

/**
 * Gives the logger of a class.
 */
public class LoggerFactory {

	/**
	 * Get the logger named after the given class.
	 *
	 * @param clazz the class that logs
	 * @return the logger
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
