/*
 * Read-only holder of one download answer: doctype, ebinr, number and year, status, pages, content
 * URL, library address and order number. Number and year are ints that default to 0; every other
 * value is a String that stays null unless set reflectively, since there is no constructor or
 * setter.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class DownloadResult 
{
	private String doctype;
	private String ebinr;
	private int number;
	private int year;
	private String status;
	private String pages;
	private String contentUrl;
	private String libraryAddress;
	private String ordernumber;
	
	public String getDoctype()
	{
		return doctype;
	}
		
	public String getEbinr()
	{
		return ebinr;
	}
	
	public int getNumber()
	{
		return number;
	}
	
	public int getYear()
	{
		return year;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String getPages()
	{
		return pages;
	}
	
	public String getContentUrl()
	{
		return contentUrl;
	}
	
	public String getLibraryAddress()
	{
		return libraryAddress;
	}
	
	public String getOrdernumber()
	{
		return ordernumber;
	}
}
