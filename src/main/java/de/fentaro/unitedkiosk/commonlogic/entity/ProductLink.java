/*
 * Read-only description of one link: its type, URL, link text and description, available through
 * getters only.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class ProductLink 
{
	private String linktype;
	private String linkurl;
	private String linktext;
	private String description;	

	public String getDescription()
	{
		return description;
	}
	
	public String getLinktext()
	{
		return linktext;
	}
	
	public String getLinktype()
	{
		return linktype;
	}
	
	public String getLinkurl()
	{
		return linkurl;
	}
}
