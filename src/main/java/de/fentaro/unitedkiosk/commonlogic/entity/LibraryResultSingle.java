/*
 * Read-only wrapper around a single ContentUrl, which is null unless set reflectively.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class LibraryResultSingle
{
	private ContentUrl contentUrl;

	public ContentUrl getContentUrl()
	{
		return contentUrl;
	}
}
