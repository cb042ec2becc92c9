/*
 * Describes one document entry: identifiers, year, order number, status, file and image addresses
 * and two flags. Most values have only getters, so title, the special-issue flag and ebinr are the
 * only ones a caller can change.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class ContentUrl 
{
	/**
	 * Starts at -1, so an entry whose number was never set reads as -1 rather than 0. getEbiNr and
	 * getEbinr both return this field.
	 */
	private int ebinr = -1;
	private String number;
	private int year;
	private String ordernumber;
	private String pdf;
	private String content;
	private String doctype;
	private String status;
	private String cover;
	private String imagebig;
	private String teaserpdf;
	private boolean specialIssue;
	private String title;
	private boolean ispurchasable;
	
	public String getDocType()
	{
		return doctype;
	}
	
	public int getEbiNr()
	{
		return ebinr;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public int getYear()
	{
		return year;
	}

	public String getOrderNumber()
	{
		return ordernumber;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String getContent()
	{
		// Prefers pdf: a non-null pdf wins even when content is also set. Only a null pdf falls
		// back to content, which may itself be null, so the result can be null.
		return pdf != null ? pdf : content;
	}
	
	/**
	 * Returns the same field as getDocType.
	 */
	public String getDoctype()
	{
		return doctype;
	}
	
	public int getEbinr()
	{
		return ebinr;
	}
	
	public String getOrdernumber()
	{
		return ordernumber;
	}
	
	public String getCover()
	{
		return cover;
	}
	
	public String getImageBig()
	{
		return imagebig;
	}

	public String getTeaserPdf() {
		return teaserpdf;
	}

	public void setEbiNr(int ebinr)
	{
		this.ebinr = ebinr;
	}

	public boolean ispurchasable() {
		return ispurchasable;
	}

	public boolean isSpecialIssue() {
		return specialIssue;
	}

	public void setSpecialIssue(boolean specialIssue) {
		this.specialIssue = specialIssue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
