/*
 * Links a title and an issue id to a File. All three are set together by the constructor, and each
 * can be replaced through its setter without checks, so any of them may be null.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.io.File;

public class IndexedDocumentData
{
	private String title;
	private String issueId;
	private File document;
	
	public IndexedDocumentData(String title, String issueId, File document)
	{
		this.title = title;
		this.issueId = issueId;
		this.document = document;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getIssueId()
	{
		return issueId;
	}
	
	public File getDocument()
	{
		return document;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setIssueId(String issueId)
	{
		this.issueId = issueId;
	}

	public void setDocument(File document)
	{
		this.document = document;
	}
}
