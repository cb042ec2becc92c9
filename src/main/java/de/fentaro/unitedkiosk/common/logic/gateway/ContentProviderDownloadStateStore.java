/*
 * Persists per-issue download state (issue id, failed flag, progress) through the content provider
 * at ProviderUris.ISSUE_STATES_URI. It reads rows back into IssueDownloadState objects and deletes
 * rows by issue id. Only writes depend on AppStoreHelper.isLibraryInstalled; reads and deletes
 * query the provider without that check.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.util.ProviderUris;
import de.fentaro.unitedkiosk.commonlogic.callbacks.DownloadStateStore;
import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderDownloadStateStore implements DownloadStateStore
{

	private Context context;
	private ContentResolver contentResolver;

	public ContentProviderDownloadStateStore(Context context)
	{
		this.context = context;
		contentResolver = context.getContentResolver();
	}

	@Override
	public void updateDownloadState(IssueDownloadState issueDownloadState)
	{
		// When the check fails, the update is dropped silently.
		if (!AppStoreHelper.isLibraryInstalled(context))
		{
			return;
		}

		ContentValues values = new ContentValues();
		values.put("issueId", issueDownloadState.getIssueId());
		// The boolean goes into ContentValues; readState reads a stored 1 back as true and any
		// other integer as false.
		values.put("failed", issueDownloadState.isFailed());
		values.put("progress", issueDownloadState.getProgress());

		contentResolver.insert(ProviderUris.ISSUE_STATES_URI, values);
	}

	@Override
	public List<IssueDownloadState> getDownloadStates()
	{
		Cursor cursor = contentResolver.query(ProviderUris.ISSUE_STATES_URI, new String[] { "issueId", "failed", "progress" }, null, null, null);

		List<IssueDownloadState> states = new ArrayList<>();

        if (cursor != null) {
            // On a fresh cursor the first moveToNext lands on the first row. A false result means
            // there are no rows, and an empty list is returned.
            if (cursor.moveToNext()) {
                while (!cursor.isAfterLast()) {
                    states.add(readState(cursor));
                    cursor.moveToNext();
                }
            }
            // The cursor is closed on every non-null path; a null cursor also yields an empty
            // list.
            cursor.close();
        }

		return states;
	}

	private IssueDownloadState readState(Cursor cursor)
	{
		IssueDownloadState state = new IssueDownloadState();
		state.setIssueId(cursor.getString(cursor.getColumnIndex("issueId")));
		state.setFailed(cursor.getInt(cursor.getColumnIndex("failed")) == 1);
		state.setProgress(cursor.getDouble(cursor.getColumnIndex("progress")));

		return state;
	}

	@Override
	public int deleteDownloadState(IssueDownloadState state)
	{
		// Deletes the rows whose issueId matches, passing the id as a bound argument, and returns
		// the row count the provider reports.
		return contentResolver.delete(ProviderUris.ISSUE_STATES_URI, String.format("%s = ?", "issueId"), new String[] { state.getIssueId() });
	}
}
