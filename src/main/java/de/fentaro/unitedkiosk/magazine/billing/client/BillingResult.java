package de.fentaro.unitedkiosk.magazine.billing.client;

/**
 * Outcome of a billing operation: a response code and a message. Response 0 is success, every
 * other code a failure.
 */
public class BillingResult {

	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// A blank message is replaced by a generic text; otherwise the code is appended, e.g.
		// "Timeout" becomes "Timeout (response: 3)".
		if (message == null || message.trim().length() == 0)
			this.message = "Billing response " + response;
		else
			this.message = message + " (response: " + response + ")";
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		// Only exactly 0 is success; negative codes are failures as well.
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + getMessage();
	}
}
