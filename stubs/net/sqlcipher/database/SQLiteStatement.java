// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement, only the members greenDAO calls.
// Does not encrypt: it runs a plain android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Forwards each call to the wrapped Android statement, running on platform SQLite instead of
 * SQLCipher's native library.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement stmt;

    SQLiteStatement(android.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    public void execute() {
        stmt.execute();
    }

    public long simpleQueryForLong() {
        return stmt.simpleQueryForLong();
    }

    public long executeInsert() {
        return stmt.executeInsert();
    }

    public void bindNull(int index) {
        stmt.bindNull(index);
    }

    public void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        stmt.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        stmt.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        stmt.bindBlob(index, value);
    }

    public void clearBindings() {
        stmt.clearBindings();
    }

    public void close() {
        stmt.close();
    }
}
