/*
 * Read-only pair of a type and a message, held in fields named Type and Message.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class MessageResultEmail
{
	private String Type;
	private String Message;
	
	
	public String getMessage()
	{
		return Message;
	}
	
	public String getType()
	{
		return Type;
	}
}
