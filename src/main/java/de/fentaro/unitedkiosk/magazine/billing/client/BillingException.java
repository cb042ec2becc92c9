/*
 * Checked exception holding a BillingResult; every constructor ends in the (result, cause) one.
 */
package de.fentaro.unitedkiosk.magazine.billing.client;

public class BillingException extends Exception {
	
	BillingResult error;
	
	public BillingException(BillingResult result) {
		this(result, null);
	}

	public BillingException(int error, String msg) {
		this(new BillingResult(error, msg));
	}

	public BillingException(BillingResult result, Exception cause) {
		// The result's message becomes the exception message.
		super(result.getMessage(), cause);
		error = result;
	}

	public BillingException(int result, String msg, Exception cause) {
		this(new BillingResult(result, msg), cause);
	}

}
