// Stand-in for the content provider of the UnitedKiosk library/reader app de.unitedkiosk.bibliothek
// (authority de.fentaro.unitedkiosk.issueprovider), another program that can't be had here. It keeps
// the rows it is given in memory, in the two tables the kiosk app uses: storedIssues (one row per
// issue and e-mail address) and issueStates (one row per issueId). An insert replaces the row with
// the same key, as the library's tables do; query, update and delete take selections made of
// "column = ?" terms joined by AND / OR with parentheses, as the kiosk app writes them. Every change
// is announced with notifyChange, which the kiosk app observes.
package de.unitedkiosk.bibliothek;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueProvider extends ContentProvider {

    public static final String AUTHORITY = "de.fentaro.unitedkiosk.issueprovider";

    private static final String[] STORED_ISSUES_KEY = {"ebi_number", "year", "number", "user_email"};
    private static final String[] ISSUE_STATES_KEY = {"issueId"};

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        tables.put("storedIssues", new ArrayList<Map<String, Object>>());
        tables.put("issueStates", new ArrayList<Map<String, Object>>());
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<Map<String, Object>> table = table(uri);
        Map<String, Object> row = new LinkedHashMap<>();
        for (String column : values.keySet()) {
            Object value = values.get(column);
            row.put(column, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value); // as SQLite keeps it
        }
        String[] key = "issueStates".equals(uri.getLastPathSegment()) ? ISSUE_STATES_KEY : STORED_ISSUES_KEY;
        for (Iterator<Map<String, Object>> it = table.iterator(); it.hasNext(); ) {
            Map<String, Object> old = it.next();
            boolean same = true;
            for (String column : key) {
                same &= String.valueOf(old.get(column)).equals(String.valueOf(row.get(column)));
            }
            if (same) {
                it.remove();
            }
        }
        table.add(row);
        changed(uri);
        return Uri.withAppendedPath(uri, String.valueOf(table.size()));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = select(table(uri), selection, selectionArgs);
        if (projection == null) {
            projection = rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = select(table(uri), selection, selectionArgs);
        for (Map<String, Object> row : rows) {
            for (String column : values.keySet()) {
                row.put(column, values.get(column));
            }
        }
        changed(uri);
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = select(table(uri), selection, selectionArgs);
        table(uri).removeAll(rows);
        changed(uri);
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<Map<String, Object>> table(Uri uri) {
        List<Map<String, Object>> table = tables.get(uri.getLastPathSegment());
        if (table == null) {
            throw new IllegalArgumentException("unknown table " + uri);
        }
        return table;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static List<Map<String, Object>> select(List<Map<String, Object>> table, String selection, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table) {
            if (selection == null || new Selection(selection, args, row).matches()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Evaluates "a = ? AND (b = ? OR c = ?)" against one row; a null argument matches nothing, as in SQL. */
    private static final class Selection {
        private final String[] tokens;
        private final String[] args;
        private final Map<String, Object> row;
        private int pos;
        private int arg;

        Selection(String selection, String[] args, Map<String, Object> row) {
            this.tokens = selection.replace("(", " ( ").replace(")", " ) ").replace("=", " = ").trim().split("\\s+");
            this.args = args;
            this.row = row;
        }

        boolean matches() {
            return or();
        }

        private boolean or() {
            boolean result = and();
            while (pos < tokens.length && tokens[pos].equalsIgnoreCase("OR")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (pos < tokens.length && tokens[pos].equalsIgnoreCase("AND")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() {
            if (tokens[pos].equals("(")) {
                pos++;
                boolean result = or();
                pos++; // ")"
                return result;
            }
            String column = tokens[pos];
            pos += 3; // column = ?
            String value = args[arg++];
            Object stored = row.get(column);
            return value != null && stored != null && String.valueOf(stored).equals(value);
        }
    }
}
