/*
 * Read-only holder of the cnr, first and last name and a result type. It has getters only, with no
 * setter to fill it.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class CustomerLoginMessage
{
	private String cnr;
	private String firstname;
	private String lastname;
	private String resultType;
	
	public String getCnr()
	{
		return cnr;
	}
	
	public String getFirstname()
	{
		return firstname;
	}
	
	public String getLastname()
	{
		return lastname;
	}
	
	public String getResultType()
	{
		return resultType;
	}
}
