/*
 * Persists and reads issue rows through the ContentResolver at ProviderUris.STORED_ISSUES_URI,
 * mapping each Issue to named columns on insert and back again on query. Every read goes through
 * queryIssues, which runs one query with a fixed projection and builds a new Issue from each
 * cursor row via setIssueDataFromCursor. getAllIssues, deleteIssues and findIssue with a null
 * email filter on the userEmail field, so setUserEmail must run before them for results to belong
 * to the current user. Only saveIssue checks whether the library app is installed; reads and
 * deletes go to the provider regardless.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.util.ProviderUris;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores issues in the shared stored-issues content provider, scoped by the email held in
 * userEmail. userEmail starts as null and is only set through setUserEmail.
 */
public class ContentProviderIssueStore implements IssueRepository {

    /**
     * Kept only to ask AppStoreHelper whether the library app is installed.
     */
    private Context context;
    /**
     * Obtained once in the constructor and reused for every insert, query and delete.
     */
    private ContentResolver contentResolver;
    private String userEmail;

    public ContentProviderIssueStore(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    @Override
    public void saveIssue(Issue issue) {
        // Without the library app installed, the call does nothing.
        if (!isLibraryInstalled()) {
            return;
        }
        // Each key names a column that queryIssues reads back, so renaming one here needs the same
        // change in the projection and in setIssueDataFromCursor.
        ContentValues vs = new ContentValues();
        vs.put("doctype", issue.getDoctype());
        vs.put("ebi_number", issue.getEbiNr());
        vs.put("number", issue.getNumber());
        vs.put("year", issue.getYear());
        vs.put("ordernumber", issue.getOrderNumber());
        Issue.Status issueStatus = issue.getStatus();
        // A missing status is written as the text "null", not SQL NULL, and on read it goes
        // through Issue.Status.createStatus like any other stored value.
        vs.put("status", issueStatus == null ? "null" : issueStatus.toString());
        vs.put("content", issue.getPdfUrl());
        vs.put("cover", issue.getCover());
        vs.put("image_big", issue.getImgBig());
        vs.put("teaser_pdf", issue.getTeaserPdf());
        vs.put("stored_pdf_file_name", issue.getPdfFileName(false));
        // userEmail is null until setUserEmail has run, and then the row is saved with no owner.
        vs.put("user_email", userEmail);
        vs.put("title", issue.getTitle());

        // An SQLException from the provider is logged at debug level and swallowed, so the caller
        // cannot tell a failed insert from a successful one.
        try {
            contentResolver.insert(ProviderUris.STORED_ISSUES_URI, vs);
        } catch (SQLException se) {
            Log.d("IssueProvider", "Failed to insert into content provider");
        }
    }

    @Override
    public List<Issue> getAllIssues() {
        // Matches only rows whose user_email equals the current userEmail.
        return queryIssues(String.format("%s = ?", "user_email"), new String[]{userEmail}, null);
    }

    @Override
    public List<Issue> getIssuesByEmails(List<String> emails) {
        // A null or empty email list returns an empty list without querying.
        if (emails == null || emails.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder selection = new StringBuilder();
        String singleSelection = String.format("%s = ?", "user_email");
        selection.append(singleSelection);
        // Builds one "user_email = ?" term per email, joined with OR. For emails [a, b] the selection
        // is "user_email = ? OR user_email = ?" with args {a, b}.
        for (int i = 1; i < emails.size(); ++i) {
            selection.append(" OR ");
            selection.append(singleSelection);
        }
        // toArray with a zero-length array returns one of exactly emails.size(), so the argument
        // count equals the number of placeholders.
        String[] selectionArgs = emails.toArray(new String[0]);
        String sortOrder = null;
        return queryIssues(selection.toString(), selectionArgs, sortOrder);
    }

    @Override
    public List<Issue> getIssuesByEbiNr(int ebiNr) {
        // Filters only on ebi_number, so rows of every stored user email match, not just
        // userEmail.
        String selection = String.format("%s = ?", "ebi_number");
        String[] selectionArgs = new String[]{String.valueOf(ebiNr)};
        String sortOrder = null;
        return queryIssues(selection, selectionArgs, sortOrder);
    }

    @Override
    public List<Issue> getIssuesByEbiNr(int ebiNr, List<String> emails) {
        if (emails == null || emails.isEmpty()) {
            return new ArrayList<>();
        }

        StringBuilder selection = new StringBuilder();
        // The parentheses group the OR chain so the AND applies to the whole email set, giving
        // "(user_email = ? OR user_email = ?) AND (ebi_number = ?)" for two emails.
        selection.append("(");
        String singleSelection = String.format("%s = ?", "user_email");
        selection.append(singleSelection);
        for (int i = 1; i < emails.size(); ++i) {
            selection.append(" OR ");
            selection.append(singleSelection);
        }
        selection.append(") AND ");
        selection.append(String.format("(%s = ?)", "ebi_number"));
        // The array has one more slot than emails, and the final slot takes ebiNr for the trailing
        // "(ebi_number = ?)". For emails [a, b] and ebiNr 7 the args are {a, b, "7"}.
        String[] selectionArgs = emails.toArray(new String[emails.size() + 1]);
        selectionArgs[selectionArgs.length - 1] = String.valueOf(ebiNr);
        String sortOrder = null;
        return queryIssues(selection.toString(), selectionArgs, sortOrder);
    }

    @Override
    public Issue findIssue(String email, int ebiNr, int year, String issueNr) {
        String selection;
        String[] selectionArgs;
        String sortOrder = null;

        // With a non-null issueNr the number column is a fourth condition; with null, any issue of
        // that title and year for the email matches.
        if (issueNr != null) {
            selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?",
                    "ebi_number", "year", "number", "user_email");
            selectionArgs = new String[4];
            selectionArgs[0] = String.valueOf(ebiNr);
            selectionArgs[1] = String.valueOf(year);
            selectionArgs[2] = issueNr;
            // A null email falls back to userEmail, so callers can pass null to search the current
            // user's rows.
            selectionArgs[3] = email == null ? userEmail : email;
        } else {
            selection = String.format("%s = ? AND %s = ? AND %s = ?",
                    "ebi_number", "year", "user_email");
            selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(ebiNr);
            selectionArgs[1] = String.valueOf(year);
            selectionArgs[2] = email == null ? userEmail : email;
        }

        List<Issue> issues = queryIssues(selection, selectionArgs, sortOrder);
        // Only the first row is returned when several match; no sort order is given, so the
        // provider decides which row comes first.
        return !issues.isEmpty() ? issues.get(0) : null;
    }

    private List<Issue> queryIssues(String selection, String[] selectionArgs, String sortOrder) {
        // user_email is filtered on but not projected, so issues read back never carry their owner
        // email. Every column read in setIssueDataFromCursor must appear here, because
        // getColumnIndex returns -1 for a column absent from the cursor.
        String[] projection = {
                "doctype", "ebi_number", "number", "year",
                "ordernumber", "status", "content", "cover", "image_big",
                "teaser_pdf", "stored_pdf_file_name", "title"};

        Cursor cursor = contentResolver.query(ProviderUris.STORED_ISSUES_URI, projection,
                selection, selectionArgs, sortOrder);

        List<Issue> issues = new ArrayList<>();
        // moveToNext positions the cursor on the first row. A null or empty cursor gives an empty
        // list.
        if (cursor != null && cursor.moveToNext()) {
            while (!cursor.isAfterLast()) {
                issues.add(issueFromCursor(cursor));
                cursor.moveToNext();
            }
            // Both branches close a non-null cursor, so it is released whatever the row count.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return issues;
    }

    private Issue issueFromCursor(Cursor cursor) {
        Issue issue = new Issue();
        setIssueDataFromCursor(issue, cursor);
        return issue;
    }

    private void setIssueDataFromCursor(Issue issue, Cursor cursor) {
        issue.setDoctype(cursor.getString(cursor.getColumnIndex("doctype")));
        issue.setEbiNr(cursor.getInt(cursor.getColumnIndex("ebi_number")));
        issue.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        issue.setYear(cursor.getInt(cursor.getColumnIndex("year")));
        issue.setOrderNumber(cursor.getString(cursor.getColumnIndex("ordernumber")));
        String statusVal = cursor.getString(cursor.getColumnIndex("status"));
        issue.setStatus(Issue.Status.createStatus(statusVal));
        issue.setPdfUrl(cursor.getString(cursor.getColumnIndex("content")));
        issue.setCover(cursor.getString(cursor.getColumnIndex("cover")));
        issue.setImgBig(cursor.getString(cursor.getColumnIndex("image_big")));
        issue.setTeaserPdf(cursor.getString(cursor.getColumnIndex("teaser_pdf")));
        issue.setPdfFileName(cursor.getString(cursor.getColumnIndex("stored_pdf_file_name")));
        issue.setTitle(cursor.getString(cursor.getColumnIndex("title")));
    }

    /**
     * Sets the email that scopes every later query, insert and delete.
     */
    @Override
    public void setUserEmail(String email) {
        userEmail = email;
    }

    @Override
    public int deleteIssues(int ebiNr) {

        Uri uri = ProviderUris.STORED_ISSUES_URI;

        String selection;
        String[] selectionArgs;

        // An ebiNr of 0 removes every row of the current user; any other value removes only that
        // user's rows for that title. For ebiNr 5 the args are {userEmail, "5"}.
        if (ebiNr == 0) {
            selection = String.format("%s = ?", "user_email");
            selectionArgs = new String[]{userEmail};
        } else {
            selection = String.format("%s = ? AND %s = ?", "user_email", "ebi_number");
            selectionArgs = new String[]{userEmail, String.valueOf(ebiNr)};
        }

        return contentResolver.delete(uri, selection, selectionArgs);
    }

    @Override
    public boolean isLibraryInstalled() {
        // The result is not cached, so each saveIssue checks again.
        return AppStoreHelper.isLibraryInstalled(context);
    }
}
