// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher is served only as Android native code).
// Does not encrypt: the database is a plain android.database.sqlite one.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
