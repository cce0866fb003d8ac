/*
 * Creates and migrates the local SQLite database that holds four tables: favorite, mark, history
 * and speed. onCreate builds the full current schema in one go. onUpgrade brings an older file
 * forward by running only the branch that matches oldVersion, and each branch lists every step
 * that version still lacks, so later branches repeat the tail of earlier ones. Two row-rewriting
 * helpers run after the column changes: copyIdToNumber fills the new number column from _id, and
 * normalizeIdSerials rewrites idSerial from the second dash-separated part of urlSerial.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Объект для установки и обновления базы данных.
 */
public class HitDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {

    public HitDatabaseHelper(final Context context) {
        // Version 8 is the schema level. New installs go straight to onCreate, while an existing
        // file with a lower version gets onUpgrade with its old number.
        super(context, "databaseHit.db", null, 8);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // number defaults to 0 and cannot be null. UpdateInfoFragment orders favorites by it, so
        // it serves as the display order.
        db.execSQL("create table favorite (_id integer primary key autoincrement, " +
                "idSerial text, " +
                "urlSerial text, " +
                "translate text, " +
                "message text, newMessage text, number integer default 0 not null, " +
                "name text);");
        db.execSQL("create table mark (_id integer primary key autoincrement, " +
                "idSerial text, " +
                "name text, lastDuration text, translate text);");
        db.execSQL("create table history (_id integer primary key autoincrement, " +
                "idSerial text, " +
                "urlSerial text, " +
                "last text, translate text, " +
                "name text);");
        db.execSQL("create table speed (_id integer primary key autoincrement, " +
                "idSerial text, " +
                "name text, " +
                "description text, " +
                "additional text, " +
                "block integer, date text, " +
                "urlSerial text, " +
                "translate text);");
    }

    /**
     * The branches are exclusive and cumulative rather than chained: version 1 receives every
     * change, version 7 only the idSerial rewrite. A future schema step has to be added to every
     * branch, plus a new branch for version 8.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 lacks lastDuration on mark, the message, translate, number and newMessage
        // columns on favorite, and both the speed and history tables.
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE mark ADD COLUMN lastDuration text");
            db.execSQL("ALTER TABLE favorite ADD COLUMN message text");
            db.execSQL("create table speed (_id integer primary key autoincrement, " +
                    "idSerial text, " +
                    "name text, " +
                    "description text, " +
                    "additional text, " +
                    "block integer, date text, urlSerial text, " +
                    "translate text);");
            db.execSQL("create table history (_id integer primary key autoincrement, " +
                    "idSerial text, urlSerial text, last text, translate text, name text);");
            db.execSQL("ALTER TABLE favorite ADD COLUMN translate text");
            db.execSQL("ALTER TABLE favorite ADD COLUMN number integer default 0 not null");
            // number has to exist before copyIdToNumber writes it. Existing rows first get the
            // default 0 and then their own _id, so the row with _id 3 gets number 3 and old
            // favorites keep their insertion order.
            copyIdToNumber(db);
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            // normalizeIdSerials runs last in every branch, after all favorite columns exist.
            normalizeIdSerials(db);
        }
        if(oldVersion == 2){
            db.execSQL("ALTER TABLE favorite ADD COLUMN message text");
            db.execSQL("create table speed (_id integer primary key autoincrement, " +
                    "idSerial text, " +
                    "name text, " +
                    "description text, " +
                    "additional text, " +
                    "block integer, date text, urlSerial text, " +
                    "translate text);");
            db.execSQL("create table history (_id integer primary key autoincrement, " +
                    "idSerial text, urlSerial text, last text, translate text, name text);");
            db.execSQL("ALTER TABLE favorite ADD COLUMN translate text");
            db.execSQL("ALTER TABLE favorite ADD COLUMN number integer default 0 not null");
            copyIdToNumber(db);
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            normalizeIdSerials(db);
        }
        if(oldVersion == 3){
            db.execSQL("create table history (_id integer primary key autoincrement, " +
                    "idSerial text, urlSerial text, last text, translate text, name text);");
            db.execSQL("ALTER TABLE favorite ADD COLUMN translate text");
            db.execSQL("ALTER TABLE favorite ADD COLUMN number integer default 0 not null");
            copyIdToNumber(db);
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            normalizeIdSerials(db);
        }
        if(oldVersion == 4){
            db.execSQL("ALTER TABLE favorite ADD COLUMN translate text");
            db.execSQL("ALTER TABLE favorite ADD COLUMN number integer default 0 not null");
            copyIdToNumber(db);
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            normalizeIdSerials(db);
        }
        if(oldVersion == 5){
            db.execSQL("ALTER TABLE favorite ADD COLUMN number integer default 0 not null");
            copyIdToNumber(db);
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            normalizeIdSerials(db);
        }
        if(oldVersion == 6){
            db.execSQL("ALTER TABLE favorite ADD COLUMN newMessage text");
            normalizeIdSerials(db);
        }
        if(oldVersion == 7){
            normalizeIdSerials(db);
        }
    }

    /**
     * Reads every favorite row and sets number equal to _id one row at a time, reusing a single
     * ContentValues that is cleared after each update. An empty table makes moveToFirst return
     * false, so nothing is written and the cursor is still closed.
     */
    private void copyIdToNumber(SQLiteDatabase db){
        Cursor c = db.query("favorite", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int idColumn = c.getColumnIndex("_id");
            ContentValues contentValues = new ContentValues();
            do {
                String value;
                value = c.getString(idColumn);
                contentValues.put("number", value);
                // The where clause is built by concatenation from the integer primary key read
                // just above.
                db.update("favorite", contentValues, "_id = " + value, null);
                contentValues.clear();
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * For each favorite row, the expected id is the second dash-separated part of urlSerial; for
     * example, a urlSerial of "serial-1234-name" gives "1234". Rows whose idSerial already equals
     * that part are left untouched.
     */
    private void normalizeIdSerials(SQLiteDatabase db){
        Cursor c = db.query("favorite", null, null, null, null, null, null);
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            int idSerialColumn = c.getColumnIndex("idSerial");
            int urlSerialColumn = c.getColumnIndex("urlSerial");
            String value;
            ContentValues contentValues = new ContentValues();
            do {
                // получаем значения по номерам столбцов
                value = c.getString(idSerialColumn);
                String[] values = c.getString(urlSerialColumn).split("-");
                // Index 1 is the text between the first and second dash. UpdateInfoFragment uses
                // the same rule to build its site requests.
                String updateValue = values[1];
                if (!value.equals(updateValue)) {
                    contentValues.put("idSerial", updateValue);
                    // The update matches on the old idSerial value rather than _id, so every row
                    // sharing that value is rewritten at once.
                    db.update("favorite", contentValues, "idSerial = ?", new String[]{value});
                    contentValues.clear();
                }
                // переход на следующую строку
                // а если следующей нет (текущая - последняя), то false - выходим из цикла
            } while (c.moveToNext());
        }
        c.close();
    }
}
