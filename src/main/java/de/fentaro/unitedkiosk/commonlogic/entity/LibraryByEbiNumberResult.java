/*
 * Wraps a list of ContentUrl entries; the setter stores the given list itself, and it is null
 * until set.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class LibraryByEbiNumberResult
{
	private List<ContentUrl> contentUrl;

	public List<ContentUrl> getContentUrl()
	{
		return contentUrl;
	}

	public void setContentUrl(List<ContentUrl> contentUrl)
	{
		this.contentUrl = contentUrl;
	}
	
}
