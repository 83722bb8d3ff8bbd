package com.fennerix.setting;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * State of the machine the program runs on.
 */
public class SystemState {

	/**
	 * This machine's host name.
	 *
	 * @return the host name or null if it can't be determined
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			return null;
		}
	}
}
