// Stand-in for the server library's policy provider: it records the configuration it is installed with.
package com.sshtools.server.policy;

public class PolicyPermissionsProvider {
	private static String configuration;

	public static boolean isInstalled() { return configuration != null; }
	public static void installProvider(String configuration) { PolicyPermissionsProvider.configuration = configuration; }
}
