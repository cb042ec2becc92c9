/*
 * Read-only outcome holding a boolean result together with a result type and a message text; it
 * has getters only.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class MessageResult
{
	private boolean result;
	private String resultType;
	private String resultMsg;
	
	public boolean isResult()
	{
		return result;
	}
	
	public String getResultType()
	{
		return resultType;
	}
	
	public String getResultMsg()
	{
		return resultMsg;
	}
}
