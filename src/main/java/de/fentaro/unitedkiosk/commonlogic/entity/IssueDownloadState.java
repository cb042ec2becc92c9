/*
 * Records download progress and a failure flag for one issue id, built through the static create
 * methods. A preview document gets its own id by suffixing the plain one, so the preview and the
 * full issue are tracked as separate states.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class IssueDownloadState
{
	private double progress;
	private boolean failed;
	private String issueId;

	public static IssueDownloadState create(String issueId, double progress,
											boolean isPreviewDocument)
	{
		// Shorthand that marks the new state as not failed.
		return create(issueId, progress, isPreviewDocument, false);
	}

	public static IssueDownloadState create(String issueId, double progress,
											boolean isPreviewDocument, boolean failed)
	{
		IssueDownloadState issueDownloadState = new IssueDownloadState();
		issueDownloadState.setIssueId(isPreviewDocument ? createPreviewIssueId(issueId) : issueId);
		issueDownloadState.setProgress(progress);
		issueDownloadState.setFailed(failed);

		return issueDownloadState;
	}

	public static String createPreviewIssueId(String id)
	{
		// Appends p to the id, so 42 becomes 42p. A null id becomes the text nullp, because string
		// concatenation turns null into null.
		return id + "p";
	}
	
	public double getProgress()
	{
		return progress;
	}

	public void setProgress(double progress)
	{
		this.progress = progress;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}

	public String getIssueId()
	{
		return issueId;
	}

	public void setIssueId(String issueId)
	{
		this.issueId = issueId;
	}
	
}
