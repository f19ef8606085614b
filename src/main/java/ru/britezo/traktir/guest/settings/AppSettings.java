/*
 * Holds compile-time constants for brand credentials, the server address, a local-server flag and
 * a profile-feature flag.
 */
package ru.britezo.traktir.guest.settings;

public class AppSettings {

	public static final String BRAND_NAME = "YOUR_BRAND_NAME";
	public static final String BRAND_PASS = "YOUR_BRAND_PASS";
	public static final String SERVER_URL = "server.example";
	public static final boolean IS_LOCAL_SERVER = false;

	public static final boolean IS_PROFILE_ENABLED = true;
}
