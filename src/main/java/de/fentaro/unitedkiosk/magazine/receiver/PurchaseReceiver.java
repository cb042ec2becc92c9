package de.fentaro.unitedkiosk.magazine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.fentaro.unitedkiosk.magazine.MainActivity;

/**
 * Receives de.fentaro.unitedkiosk.magazine.receiver.ACTION_PURCHASE and hands the purchase request to MainActivity as its extras:
 * "purchaseType" ("issue" or "subscription") and, for an issue, "purchaseData" (the issue as JSON).
 * MainActivity handles them in onCreate (after billing setup) or in onNewIntent.
 */
public class PurchaseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		// Only these two extras are copied; a missing one stays absent on the main intent.
		if (intent.hasExtra("purchaseType")) {
			mainIntent.putExtra("purchaseType", intent.getStringExtra("purchaseType"));
		}
		if (intent.hasExtra("purchaseData")) {
			mainIntent.putExtra("purchaseData", intent.getStringExtra("purchaseData"));
		}
		// NEW_TASK is required to start an activity from a receiver's context. SINGLE_TOP hands
		// the intent to a MainActivity already on top through onNewIntent, instead of stacking a
		// second one.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(mainIntent);
	}
}
