/*
 * Reports a customer as existing when either of its two flags is true.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class CustomerExistsMessage
{
	private boolean result = false;
	private boolean pw = false;
	
	public boolean isExists()
	{
		if ((result == true) || (pw == true))
			return true;
		else
			return false;
	}
}
