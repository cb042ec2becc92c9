/*
 * Holds a list of ContentUrl entries plus the hasnext flag; both have getters only.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class LibraryByEmailResult
{
	private List<ContentUrl> contentUrls;
	private boolean hasnext;

	public List<ContentUrl> getContentUrls()
	{
		return contentUrls;
	}
	
	public boolean hasNext()
	{
		return hasnext;
	}
}
