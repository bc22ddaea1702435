/*
 * All methods share the static db handle, so load(Context) must run before any of them; otherwise
 * they fail on a null db. Each table row carries a millisecond timestamp that update and
 * saveTemplate set to the current time, and the list queries sort by it descending, which is how
 * newest first and making an entry the newest are done.
 */
package com.belribex.lolicam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belribex.lolicam.entity.StickerInfo;
import com.belribex.lolicam.entity.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * History of the store stickers (table t_sticker) and templates (table t_template) the user has
 * used, newest first. load opens the shared db; callers may close it, and load opens it again.
 */
public final class StickerDbHelper extends SQLiteOpenHelper {
    /**
     * Package-visible and shared by every static method; load replaces it when it is null or
     * closed.
     */
    static SQLiteDatabase db;

    private StickerDbHelper(Context context) {
        super(context, "sticker_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The id columns are primary keys, so an id appears at most once per table; s_date and
        // t_date hold System.currentTimeMillis() values.
        database.execSQL("CREATE TABLE IF NOT EXISTS t_sticker (s_id TEXT PRIMARY KEY, s_thumb TEXT, s_image TEXT, s_fileType TEXT, s_date INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS t_template (t_id TEXT PRIMARY KEY, t_image TEXT, t_zipurl TEXT, t_scale REAL, t_nickname TEXT, t_userpage TEXT, t_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public static void load(Context context) {
        if (db == null || !db.isOpen()) {
            // A new helper is built from the application context, so the open database does not
            // keep an activity alive.
            db = new StickerDbHelper(context.getApplicationContext()).getWritableDatabase();
        }
    }

    public static boolean contains(String id) {
        Cursor cursor = db.rawQuery("SELECT s_id FROM t_sticker WHERE s_id = ?", new String[]{id});
        try {
            // True when at least one row matches; moveToFirst returns false on an empty result.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Refreshes a sticker already in the history and makes it the newest.
     */
    public static void update(String id, String thumb, String image, String fileType) {
        ContentValues values = new ContentValues();
        values.put("s_thumb", thumb);
        values.put("s_image", image);
        values.put("s_fileType", fileType);
        // The new timestamp moves the row to the front of getIds and getStickers; an id not in the
        // table matches no row and nothing changes.
        values.put("s_date", System.currentTimeMillis());
        db.update("t_sticker", values, "s_id = ?", new String[]{id});
    }

    /**
     * Sticker ids, newest first.
     */
    public static List<String> getIds() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT s_id FROM t_sticker ORDER BY s_date DESC", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Deletes the stickers older than the one with this id.
     */
    public static void trimFrom(String id) {
        // Keeps this id's row and every newer one; with dates a=300, b=200, c=100, trimFrom("b")
        // deletes only c. For an unknown id the subquery yields NULL, no comparison is true and
        // nothing is deleted.
        db.delete("t_sticker", "s_date < (SELECT s_date FROM t_sticker WHERE s_id = ?)", new String[]{id});
    }

    /**
     * The sticker history, newest first.
     */
    public static List<StickerInfo.Sticker> getStickers() {
        List<StickerInfo.Sticker> stickers = new ArrayList<>();
        // The selected columns' order matches the indexes 0 to 3 read below.
        Cursor cursor = db.rawQuery("SELECT s_id, s_thumb, s_image, s_fileType FROM t_sticker ORDER BY s_date DESC", null);
        try {
            while (cursor.moveToNext()) {
                StickerInfo.Sticker sticker = new StickerInfo.Sticker();
                sticker.setId(cursor.getString(0));
                sticker.setThumb(cursor.getString(1));
                sticker.setImage(cursor.getString(2));
                sticker.setFileType(cursor.getString(3));
                stickers.add(sticker);
            }
        } finally {
            cursor.close();
        }
        return stickers;
    }

    public static void delete(String id) {
        db.delete("t_sticker", "s_id = ?", new String[]{id});
    }

    /**
     * The template history, newest first.
     */
    public static List<TemplateInfo.Template> getTemplates() {
        List<TemplateInfo.Template> templates = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT t_id, t_image, t_zipurl, t_scale, t_nickname, t_userpage FROM t_template ORDER BY t_date DESC", null);
        try {
            while (cursor.moveToNext()) {
                TemplateInfo.Template template = new TemplateInfo.Template();
                template.setId(cursor.getString(0));
                template.setImage(cursor.getString(1));
                template.setZipurl(cursor.getString(2));
                // t_scale is a REAL column, read back as a float.
                template.setScale(cursor.getFloat(3));
                template.setUNickname(cursor.getString(4));
                template.setUserIndexPage(cursor.getString(5));
                templates.add(template);
            }
        } finally {
            cursor.close();
        }
        return templates;
    }

    /**
     * Adds the template to the history, or makes it the newest if it is there.
     */
    public static void saveTemplate(TemplateInfo.Template template) {
        ContentValues values = new ContentValues();
        values.put("t_id", template.getId());
        values.put("t_image", template.getImage());
        values.put("t_zipurl", template.getZipurl());
        values.put("t_scale", template.getScale());
        values.put("t_nickname", template.getUNickname());
        values.put("t_userpage", template.getUserIndexPage());
        values.put("t_date", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes an existing row with the same t_id and inserts this one, so
        // every column is rewritten, including the new t_date that moves it to the front.
        db.insertWithOnConflict("t_template", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void removeTemplate(String id) {
        // An id not in the table matches no row, and nothing is deleted.
        db.delete("t_template", "t_id = ?", new String[]{id});
    }
}
