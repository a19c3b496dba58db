/*
 * Concrete open helper that adds nothing to DaoMaster.OpenHelper, so table creation follows that
 * class.
 */
package com.tellazo.cn.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MySQLiteOpenHelper extends DaoMaster.OpenHelper {
    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
}
