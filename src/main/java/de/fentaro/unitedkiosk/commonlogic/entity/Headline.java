/*
 * Pairs a page number with a piece of text; both are fixed by the constructor and have no setters.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class Headline 
{	
	private int page;
	private String content;
	
	
	
	public Headline(int page, String content)
	{
		this.page = page;
		this.content = content;
	}
	
	public int getPage()
	{
		return page;
	}
	
	public String getContent()
	{
		return content;
	}
}
