package com.sytatec.au.foundation.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class EnumeratedColumnCursor extends CursorWrapper {

    public EnumeratedColumnCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Each reader uses the column's getQueryColumnNumber() as the cursor column index, so it must match
     * that column's position in the query projection.
     */
    public final long readLong(DBColumn column) {
        return this.getLong(column.getQueryColumnNumber());
    }

    public final int readInt(DBColumn column) {
        return this.getInt(column.getQueryColumnNumber());
    }

    /**
     * Only 1 reads as true. 0, 2 and every other value read as false.
     */
    public final boolean readBoolean(DBColumn column) {
        return this.getInt(column.getQueryColumnNumber()) == 1;
    }

    public final String readString(DBColumn column) {
        return this.getString(column.getQueryColumnNumber());
    }

    public final double readDouble(DBColumn column) {
        return this.getDouble(column.getQueryColumnNumber());
    }
    
}
