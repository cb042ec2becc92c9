package de.unitedkiosk.bibliothek;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Installs the stand-in of the library/reader app de.unitedkiosk.bibliothek (stubs/java) into the
 * Robolectric host as that package: its package with provider, reader receiver and search
 * activity, the provider under its authority, and the reader receiver registered for the reader
 * broadcast. Returns the receiver, which records what the reader was asked to open.
 */
public final class LibraryApp {

	public static final String PACKAGE = "de.unitedkiosk.bibliothek";

	private LibraryApp() {
	}

	public static ReaderReceiver install(Context context) {
		Context app = context.getApplicationContext();
		ApplicationInfo application = new ApplicationInfo();
		application.packageName = PACKAGE;
		ProviderInfo provider = new ProviderInfo();
		provider.authority = IssueProvider.AUTHORITY;
		// Exported, so the app's own package may query it.
		provider.exported = true;
		ActivityInfo receiver = new ActivityInfo();
		set(provider, IssueProvider.class, application);
		set(receiver, ReaderReceiver.class, application);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = application;
		info.providers = new ProviderInfo[] {provider};
		info.receivers = new ActivityInfo[] {receiver};
		shadowOf(app.getPackageManager()).installPackage(info);
		IntentFilter searchFilter = new IntentFilter(SearchActivity.ACTION_SEARCH);
		// Implicit activity intents only resolve to filters with the DEFAULT category.
		searchFilter.addCategory("android.intent.category.DEFAULT");
		ComponentName searchName = new ComponentName(PACKAGE, SearchActivity.class.getName());
		// The activity must be known before an intent filter can be added to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(searchName);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(searchName, searchFilter);
		// Creates the provider with this info, so it answers under its authority.
		Robolectric.buildContentProvider(IssueProvider.class).create(provider);
		ReaderReceiver reader = new ReaderReceiver();
		// Registered at runtime, so the broadcast reaches this very instance, which the caller
		// gets back to inspect.
		app.registerReceiver(reader, new IntentFilter(ReaderReceiver.ACTION_START_PDF_READER));
		return reader;
	}

	private static void set(android.content.pm.ComponentInfo component, Class<?> type, ApplicationInfo application) {
		component.name = type.getName();
		component.packageName = PACKAGE;
		component.applicationInfo = application;
		component.exported = true;
	}
}
