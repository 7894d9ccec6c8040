/*
 * Wraps one SQLiteDatabase handle behind methods that return int status codes instead of throwing:
 * 0 is success, 1 already open, 2 open failed, 3 close failed, 4 not open, 5 no columns, 6, 7 and
 * 8 failed execute, insert and update, and 10 a constraint violation. Each failure stores the
 * exception message in lastError, which takeError hands out once and then clears. Every operation
 * other than open needs an open database, so open must come first.
 */
package app.basic.runtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class SqliteWrapper
{
	public SQLiteDatabase db = null;
	public String lastError = null;
	
	public static boolean isCursorOpen(Cursor cursor)
	{
		if (cursor == null)
			return false;
		
		return !cursor.isClosed();
	}
	
	public int open(String filename)
	{
		// The path is expanded before the already-open check, so a second open returns 1 and keeps
		// the current database even when the name differs.
		filename = FilePaths.toFullPath(filename);
		this.lastError = null;
		
		if (this.isOpen())
			return 1;
		
		File dbFile = new File(filename);
		try {
			this.db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		}
		catch (Exception e) {
			this.lastError = e.getMessage();
			return 2;
		}
		
		return 0;
	}
	
	public int close()
	{
		if (this.db != null) {
			try {
				this.db.close();
			}
			catch (Exception e) {
				this.lastError = e.getMessage();
				return 3;
			}
		}
		// Reached only when close succeeded or nothing was open; a failed close returns 3 with db
		// still set, so isOpen keeps reporting true.
		this.db = null;
		return 0;
	}
	
	public boolean isOpen()
	{
		if (this.db != null)
			return true;
		
		return false;
	}
	
	public int execute(String sql)
	{
		if (!this.isOpen())
			return 4;
		
		try {
			this.db.execSQL(sql);
		}
		catch (SQLiteConstraintException e2) {
			this.lastError = e2.getMessage();
			return 10;
		}
		catch (Exception e) {
			this.lastError = e.getMessage();
			return 6;
		}
		
		return 0;
	}
	
	public int createTable(String tblName, ArrayList<String> arrColumns)
	{
		// An empty column list returns 5 without touching the database.
		if (arrColumns.size() < 1)
			return 5;
		
		// Every table gets an auto-increment _id key and every listed column is TEXT, e.g. table t
		// with columns a and b gives CREATE TABLE t ( _id INTEGER PRIMARY KEY AUTOINCREMENT , a
		// TEXT , b TEXT ).
		String sql = "CREATE TABLE " + tblName + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT";
		
		int n = arrColumns.size();
		for (int i = 0; i < n; i++) {
			sql = sql + " , " + arrColumns.get(i) + " TEXT";
		}
		
		sql = sql + " )";
		
		return this.execute(sql);
	}
	
	public int dropTable(String tblName)
	{
		// IF EXISTS makes dropping a missing table succeed with 0.
		String sql = "DROP TABLE IF EXISTS " + tblName;
		return this.execute(sql);
	}
	
	public int insert(String tblName, ContentValues values)
	{
		if (!this.isOpen())
			return 4;
		
		try {
			// insertOrThrow is used so failures reach the catch blocks instead of coming back as a
			// -1 row id.
			this.db.insertOrThrow(tblName, null, values);
		} catch (SQLiteConstraintException e2) {
			this.lastError = e2.getMessage();
			return 10;
		} catch (Exception e) {
			this.lastError = e.getMessage();
			return 7;
		}
		
		return 0;
	}
	
	public int update(String tblName, String strWhere, ContentValues values)
	{
		if (!this.isOpen())
			return 4;
		
		try {
			// The where string has no bound arguments, so its values must be written into it; the
			// count of changed rows is discarded.
			this.db.update(tblName, values, strWhere, null);
		} catch (SQLiteConstraintException e2) {
			this.lastError = e2.getMessage();
			return 10;
		} catch (Exception e) {
			this.lastError = e.getMessage();
			return 8;
		}
		
		return 0;
	}
	
	/**
	 * Returns null when closed or on failure, with the message in lastError; the caller owns any
	 * returned cursor and must close it.
	 */
	public Cursor query(String tblName, String strWhere, String strOrderBy, String[] columns)
	{
		if (!this.isOpen())
			return null;
		
		try {
			return this.db.query(tblName, columns, strWhere, null, null, null, strOrderBy);
		} catch (Exception e) {
			this.lastError = e.getMessage();
		}
		return null;
	}
	
	public Cursor rawQuery(String strSql)
	{
		if(!this.isOpen())
			return null;
		
		try {
			return this.db.rawQuery(strSql, null);
		}
		catch (Exception e) {
			this.lastError = e.getMessage();
		}
		return null;
	}
	
	public String takeError()
	{
		String err = this.lastError;
		this.lastError = null;
		return err;
	}
}
