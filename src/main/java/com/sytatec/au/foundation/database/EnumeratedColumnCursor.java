package com.sytatec.au.foundation.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class EnumeratedColumnCursor extends CursorWrapper {

    public EnumeratedColumnCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Each reader uses the column's getColumnType() as the cursor column index, so it must match
     * that column's position in the query projection.
     */
    public final long readLong(DBColumn column) {
        return this.getLong(column.getColumnType());
    }

    public final int readInt(DBColumn column) {
        return this.getInt(column.getColumnType());
    }

    /**
     * Only 1 reads as true. 0, 2 and every other value read as false.
     */
    public final boolean readBoolean(DBColumn column) {
        return this.getInt(column.getColumnType()) == 1;
    }

    public final String readString(DBColumn column) {
        return this.getString(column.getColumnType());
    }

    public final double readDouble(DBColumn column) {
        return this.getDouble(column.getColumnType());
    }
    
}
