package ru.britezo.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that also reads columns by name. A column missing from the projection throws, as
 * getColumnIndexOrThrow does.
 */
public class SmartCursor extends CursorWrapper {

    public SmartCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Moves a fresh cursor to its first row; a cursor already on a row stays there. Returns true
     * when the cursor ends on a row, false when it is empty or past the end.
     */
    public boolean prepare() {
        if (isBeforeFirst()) {
            moveToNext();
        }
        return !isBeforeFirst() && !isAfterLast();
    }

    public long getLong(String column) {
        return getLong(getColumnIndexOrThrow(column));
    }

    public String getString(String column) {
        return getString(getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return getInt(getColumnIndexOrThrow(column));
    }

    /**
     * Integer columns are read as flags: any non-zero value is true.
     */
    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }
}
