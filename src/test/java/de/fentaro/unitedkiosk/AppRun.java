package de.fentaro.unitedkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import de.fentaro.unitedkiosk.common.logic.plugin.OkHttpRequester;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.fentaro.unitedkiosk.magazine.billing.client.PurchaseScreen;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * Runs the app the way Android starts it, under Robolectric, against the backend stand-in.
 */
public final class AppRun {

	private AppRun() {
	}

	/** Starts the backend stand-in and points the app's backend setting at it. */
	public static BackendServer startBackend() {
		BackendServer backend = BackendServer.start(0);
		// Must be set before the app first reads the setting, i.e. before the first launch.
		System.setProperty(OkHttpRequester.BACKEND_SETTING, backend.baseUrl());
		return backend;
	}

	/** Launches the launcher activity and follows it to the main screen it opens. */
	public static MainActivity launch() {
		// The same action, category and component as a start from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.unitedkiosk.gg.kutterundkueste", SplashActivity.class.getName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		Intent[] next = new Intent[1];
		// The splash screen may start more than one activity (MainActivity, then the tutorial).
		waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		Intent main = next[0];
		// Skips the tutorial and any other activity until MainActivity; if none comes, the first
		// started intent is used.
		while (next[0] != null && !MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
			next[0] = shadowOf(splash.get()).getNextStartedActivity();
		}
		return Robolectric.buildActivity(MainActivity.class, next[0] != null ? next[0] : main).setup().get();
	}

	/**
	 * The host's part in a purchase: starts the billing stand-in's purchase screen that the activity
	 * asked for and hands the screen's result back to that activity, as Android would.
	 */
	public static void purchaseScreen(Activity starter) {
		ComponentName screen = new ComponentName(starter, PurchaseScreen.class);
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		// Other started activities are skipped until the request for the purchase screen comes.
		waitFor(() -> (asked[0] = shadowOf(starter).getNextStartedActivityForResult()) != null
				&& screen.equals(asked[0].intent.getComponent()));
		Activity answered = Robolectric.buildActivity(PurchaseScreen.class, asked[0].intent).setup().get();
		// Result code and data are read after setup, so the purchase screen must set its result
		// while it is set up.
		shadowOf(starter).receiveResult(asked[0].intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
	}

	/** Runs the main looper (and lets the app's background threads work) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// 20 seconds of wall-clock time; after that the test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the due main-looper tasks before each check, so results posted by background
			// threads get delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			try {
				// Gives the app's background threads time to work between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app settle: runs the main looper for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the button of the issue grid's row that shows the text, once the button is there. */
	public static void tapInRow(Activity activity, String rowText, String button) {
		waitFor(() -> {
			ViewGroup grid = activity.findViewById(R.id.lvIssue);
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (texts(grid.getChildAt(i)).contains(rowText)) {
					for (View v : grid.getChildAt(i).getTouchables()) {
						if (v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
							// Ends the wait only when a click listener ran; performClick returns
							// false otherwise.
							return v.performClick();
						}
					}
				}
			}
			return false;
		});
	}

	/** True once the cover shows the backend stand-in's image (white title band), not the placeholder. */
	public static boolean showsBackendCover(ImageView cover) {
		return cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(60, 20) == Color.WHITE;
	}

	/** The texts of the visible text views (buttons included) under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The open dialog's texts, or an empty list. */
	public static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing counts; a dismissed one yields an empty list.
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
	}

	private static void collect(View view, List<String> texts) {
		// Hidden views are left out together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank fields do not appear in the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
