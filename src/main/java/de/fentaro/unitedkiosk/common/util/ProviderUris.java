/*
 * Content URIs for issue states and stored issues under the provider authority that
 * isLibraryInstalled checks for.
 */
package de.fentaro.unitedkiosk.common.util;

import android.net.Uri;

public class ProviderUris {

	public static final Uri ISSUE_STATES_URI = Uri.parse("content://de.fentaro.unitedkiosk.issueprovider/issueStates");
	public static final Uri STORED_ISSUES_URI = Uri.parse("content://de.fentaro.unitedkiosk.issueprovider/storedIssues");
	
}
