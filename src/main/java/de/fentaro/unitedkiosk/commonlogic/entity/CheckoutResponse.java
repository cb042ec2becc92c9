package de.fentaro.unitedkiosk.commonlogic.entity;

/**
 * Reply of the checkout service. code 0 means the order was completed; ordernumber is the
 * number the server gave the order.
 */
public class CheckoutResponse
{
	/**
	 * Only 0 counts as a completed order; this class gives no other value a meaning.
	 */
	private int code;
	private String ordernumber;
	
	public int getCode()
	{
		return code;
	}
	
	public String getOrdernumber()
	{
		return ordernumber;
	}
}
