/*
 * Static Android helpers for package checks, hiding the soft keyboard, building store links and
 * joining byte arrays. Two dialogs ask the user to install the reader library app. The first sends
 * the user to the store chosen by the configured app type. Declining leads to a reminder that can
 * record the refusal in the app state and open the issue without the reader. Both dialogs are
 * shown through applyDialogFont, which also sets their message font.
 */
package de.fentaro.unitedkiosk.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class AppStoreHelper {

    /**
     * A NameNotFoundException is the only sign of absence; the GET_ACTIVITIES flag affects what is
     * loaded, not the result.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when no view has focus, because hiding needs that view's window token.
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Counts the library as installed only if its package exists and declares a provider with the
     * issueprovider authority that ProviderUris also uses. A package with no providers, or without
     * that authority, gives false.
     */
    public static boolean isLibraryInstalled(Context context) {
		final String LIBRARY_PACKAGE_NAME = "de.unitedkiosk.bibliothek";
		try {
			PackageManager mgr = context.getPackageManager();
			PackageInfo libraryInfo = mgr.getPackageInfo(LIBRARY_PACKAGE_NAME, PackageManager.GET_PROVIDERS);
			if (libraryInfo.providers == null) {
				return false;
			} else {
				// bibliothek includes a provider that is distinct to it
				for (ProviderInfo info : libraryInfo.providers) {
					if (info.authority.equals("de.fentaro.unitedkiosk.issueprovider")) {
						return true;
					}
				}
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Passes no issue, so choosing "do not install" in the reminder only stores the refusal.
	 */
	public static void showInstallDialog(final Context context) {
		showNoReaderDialog(context, null, false);
	}

	/**
	 * The store name in the button text follows the configured app type; every type other than
	 * "GoogleApp" is shown as the Amazon store. When the user picks "not now", issue and isTeaser are
	 * passed on to the reminder dialog.
	 */
	public static void showNoReaderDialog(final Context context, final Issue issue, final boolean isTeaser) {
		ConfigReader config = KioskLogic.getInstance().getEnvironment().getConfigReader();
		final String storeName = config.readString("app_type").equalsIgnoreCase("GoogleApp") ?
				config.readString("google_store_name") : config.readString("amazon_store_name");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.no_reader_dialog_message);

		builder.setPositiveButton(context.getString(R.string.no_reader_dialog_install, storeName),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appType = KioskLogic.getInstance().getEnvironment().getConfigReader().readString("app_type");
						if (appType.equalsIgnoreCase("GoogleApp")) {
							// first, try to open the library in the Google Play app
							try {
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=de.unitedkiosk.bibliothek")));
							} catch (ActivityNotFoundException e) {
								// no Google Play app: fall back to the web store
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(AppStoreHelper.getStoreUrl(appType, "de.unitedkiosk.bibliothek"))));
							}
						} else {
							// let's hope there is a working store
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(AppStoreHelper.getStoreUrl(appType, "de.unitedkiosk.bibliothek"))));
						}
					}
				});

		builder.setNegativeButton(R.string.no_reader_dialog_not_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The reminder receives the same issue and teaser flag, so it can still open the
				// issue.
				showReminderDialog(context, issue, isTeaser);

			}
		});

		applyDialogFont(context, builder);
	}

	/**
	 * "Do not install" remembers the refusal in settings and, when an issue was given, opens it
	 * without the reader; isTeaser decides whether a new SubscriptionList is passed or null.
	 */
	private static void showReminderDialog(final Context context, final Issue issue, final boolean isTeaser) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.no_reader_reminder_dialog_message);
		builder.setNegativeButton(R.string.no_reader_reminder_dialog_do_not_install,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						KioskLogic.getInstance().getAppState().setCanOpenWithExternalReader(true);

						if (issue != null) {
							KioskLogic.getInstance().getIssueManager().openIssue(issue, isTeaser ? new SubscriptionList() : null);
						}
					}
				});
		builder.setPositiveButton(R.string.no_reader_reminder_dialog_install_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		applyDialogFont(context, builder);
	}

	/**
	 * Shows the dialog itself through builder.show(), so callers do not show it again. The message
	 * view exists only after showing, and a dialog without one keeps its default font.
	 */
	public static void applyDialogFont(Context context, AlertDialog.Builder builder) {
		// apply the app font to the dialog message
		TextView messageView = builder.show()
				.findViewById(android.R.id.message);
		if (messageView != null) {
			CalligraphyUtils.applyFontToTextView(context, messageView, "fonts/Roboto-Regular.ttf");
		}
	}

	/**
	 * Only an exact, case-sensitive "GoogleApp" selects the Play web page. Every other value gives
	 * the Amazon app-store link, and the package name is appended as the query value in both
	 * cases.
	 */
	public static String getStoreUrl(String appType, String packageName) {
		if (appType.equals("GoogleApp")) {
			return "https://play.google.com/store/apps/details?id=" + packageName;
		} else {
			return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		}

	}

	/**
	 * Sums the lengths first so the result is allocated once, then copies each array in argument
	 * order: {1, 2} and {3} give {1, 2, 3}. No arguments give an empty array.
	 */
	public static byte[] concatBytes(byte[]... arrays) {
		int lengthSum = 0;
		for (byte[] bs : arrays) {
			lengthSum += bs.length;
		}

		byte[] finalArray = new byte[lengthSum];
		int destPos = 0;
		for (byte[] bs : arrays) {
			int length = bs.length;
			System.arraycopy(bs, 0, finalArray, destPos, length);
			destPos += length;
		}

		return finalArray;
	}
}
