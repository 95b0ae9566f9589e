package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.security.Security;

import org.belrario.proxy.globals.GlimmerGlobals;

/**
 * Launch this
 * 
 */
public class BelraRio {

	public static void main(String[] args) {
		try {
			// SECURITY: We terminate immediately if user ID is wrong, unless explicitly allowed by the environment.
			String user = System.getProperty("user.name");
			// A null user name skips the check. A wrong user stops startup unless
			// GB_ALLOW_BAD_USERID is set to any value.
			if (user != null && ! user.equals("_belrario")) {
				System.err.println("BelraRioProxy.app  should ONLY be launched by launchd!");
				System.err.println("Current user = '" + user + "'");	
				if (System.getenv("GB_ALLOW_BAD_USERID") == null) {
					return;
				}
			}

			// We set DNS caching times to low values.
			Security.setProperty("networkaddress.cache.ttl", "30");
			// These values are seconds: lookups are cached for 30 s and failures for 10 s. They
			// are set before any lookup, because the JVM reads the cache policy once.
			Security.setProperty("networkaddress.cache.negative.ttl", "10");

			boolean logToStderr = false;
			for (String s : args) {
				if (s != null) {
					if (s.equals("-stderr")) {
						logToStderr = true;
					} else if (! s.startsWith("--gb-version=")) {
						System.err.println("Launched with unknown argument: " + s);
					}
				}
			}

			// Launch
			new GlimmerGlobals(logToStderr);
		}
		catch (Exception ex) {
			System.err.println("BelraRio got exception in main thread: " + ExceptionUtils.getExMsg(ex));
			ex.printStackTrace();
			// Any startup failure exits with status 1.
			System.exit(1);
		}
	}

}
