/*
 * Groups a title and its ebiNumber with the ContentUrl entries that belong to it. The constructor
 * and the setters store the list reference as given, so a change made through getContentUrls or to
 * the caller's list shows up in both.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class AdditionalItems
{
	private String ebiNumber;
	private String title;
	private List<ContentUrl> contentUrls;

	public AdditionalItems(String ebiNumber, String title, List<ContentUrl> contentUrls)
	{
		this.ebiNumber = ebiNumber;
		this.title = title;
		this.contentUrls = contentUrls;
	}
	
	public String getEbiNumber()
	{
		return ebiNumber;
	}
	public String getTitle()
	{
		return title;
	}
	
	public List<ContentUrl> getContentUrls()
	{
		return contentUrls;
	}

	public void setEbiNumber(String ebiNumber)
	{
		this.ebiNumber = ebiNumber;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setContentUrls(List<ContentUrl> contentUrls)
	{
		this.contentUrls = contentUrls;
	}
}
