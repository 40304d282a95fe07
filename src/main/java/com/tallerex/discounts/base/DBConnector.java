/*
 * Wraps one writable SQLite database, opened through the nested SQLiteOpenHelper subclass, and
 * groups its queries into seven inner command classes: shops, categories, action items, countries,
 * saved notifications, a history cache, and comment ratings and tokens. The constructor opens the
 * database before it builds the command objects, and each command object reads and writes through
 * the same mDataBase handle of the enclosing instance. Several writes are upserts that first
 * select the key and then choose between update and insert. Read methods map cursor rows to data
 * objects by fixed column positions, so they depend on the column order that OpenHelper creates.
 */
package com.tallerex.discounts.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tallerex.discounts.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds its own open connection. The command classes are inner classes, so every
 * command object is bound to the connector that built it and cannot be created without one.
 */
public class DBConnector {

    /**
     * Writable handle obtained once in the constructor and shared by all command objects; nothing
     * in this class closes it.
     */
    public SQLiteDatabase mDataBase;
    /**
     * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade with the stored and
     * new numbers, so onUpgrade needs a matching branch; without one, it falls through to the
     * branch that drops and recreates the shop, category and action tables.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * File name of the database in the app's databases directory. exportDB builds its source path
     * with the same name written as a literal, so both must change together.
     */
    private static final String DATABASE_NAME = "discount.db";

    //поле контекст передаваемое в конструкторе
    Context context;


    /**
     * Command groups are created in the constructor after the database is open; callers reach the
     * tables through them, for example connector.Shops.getList(code).
     */
    public ShopListCommands Shops;
    public CategoriesCommands Categories;
    public ActionListCommands Actions;
    public CountryCommands Countries;
    public NotificationCommands Notification;
    public HistoryCacheCommands HistoryCache;
    public CommentsCommands Comments;

    /**
     * Copies the database file byte for byte into a books folder on external storage, naming the
     * copy after the package with a _base.db suffix. It does nothing when the storage is not
     * writable or the source file is missing. Every exception is caught and ignored, so the caller
     * gets no result either way.
     */
    public void exportDB() {
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                // The source path is built from the package name under /data/data and must match
                // DATABASE_NAME.
                String currentDBPath = "/data/data/" + context.getPackageName() + "/databases/discount.db";
                String backupDBPath = context.getPackageName() + "_base.db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd + "/books/", backupDBPath);

                if (currentDB.exists()) {
                    // Try-with-resources closes both channels even when the copy throws.
                    // FileOutputStream truncates an existing backup, and transferFrom writes
                    // src.size() bytes starting at position 0 of it.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * getWritableDatabase may run onCreate or onUpgrade synchronously, before any command object
     * exists, so the schema is ready by the time the commands are used. The context is stored
     * after the helper opens; exportDB and getCatlist read it later.
     */
    public DBConnector(Context context) {


        // The helper object is local; only the database it returns is kept.
        OpenHelper mOpenHelper = new OpenHelper(context);
        this.mDataBase = mOpenHelper.getWritableDatabase();

        //инициализируем контекст
        this.context = context;

        Shops = new ShopListCommands();
        Categories = new CategoriesCommands();
        Actions = new ActionListCommands();
        Countries = new CountryCommands();
        Notification = new NotificationCommands();
        HistoryCache = new HistoryCacheCommands();
        Comments = new CommentsCommands();
    }

    /**
     * Keeps two records per comment on the device: the user's own vote in comments_rating, and the
     * token of comments the user wrote in my_comments. Neither table has a key constraint, so one
     * row per id in comments_rating is kept by the select in setMyRating alone.
     */
    public class CommentsCommands {


        /**
         * Returns the stored status, or 0 when no row exists, so 0 stands both for no vote and for
         * a stored zero.
         */
        public int getMyRateStatus(int comment_id) {
            String query = "SELECT status FROM comments_rating where _id=" + comment_id;
            Cursor cursor = mDataBase.rawQuery(query, null);
            int rez = 0;
            if (cursor.moveToFirst())
                rez = cursor.getInt(0);
            cursor.close();
            return rez;
        }

        /**
         * Upsert by comment id: the select decides between update and insert, so repeated calls
         * keep a single row. Example: setMyRating(12, 1) followed by setMyRating(12, -1) leaves
         * one row for 12 with status -1.
         */
        public void setMyRating(int comment_id, int status) {
            ContentValues cv = new ContentValues();
            cv.put("_id", comment_id);
            cv.put("status", status);
            Cursor cursor = mDataBase.rawQuery(
                    "SELECT _id FROM comments_rating where _id=" + comment_id, null);
            if (cursor.moveToFirst()) {
                mDataBase.update(
                        "comments_rating",
                        cv,
                        "_id = ?",
                        new String[]{comment_id + ""});
            } else {
                mDataBase.insert("comments_rating", null, cv);
            }
            cursor.close();
        }

        /**
         * Plain insert with no existence check. Calling it twice with the same id stores two rows,
         * and isMycomments and getMyToken then read whichever of them the cursor returns first.
         */
        public void AddMyComent(String token, int _id) {
            ContentValues cv = new ContentValues();
            cv.put("_id", _id);
            cv.put("token", token);
            mDataBase.insert("my_comments", null, cv);
        }

        /**
         * True when at least one my_comments row has this id; the token value itself is not
         * examined.
         */
        public boolean isMycomments(int _id) {
            boolean rez = false;
            String query = "SELECT token FROM my_comments where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                rez = true;
            }
            cursor.close();
            return rez;
        }

        /**
         * Returns the stored token, or an empty string when the id has no row.
         */
        public String getMyToken(int _id) {
            String rez = "";
            String query = "SELECT token FROM my_comments where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Removes rows whose token sorts below min_token. The column is TEXT and the argument is
         * bound as a string, so the comparison is by text order rather than numeric order: '9'
         * sorts above '10'. A null argument becomes the text null through String.valueOf.
         */
        public void deleteMyComments(String min_token) {
            String query = "DELETE FROM my_comments where token<?";
            mDataBase.execSQL(query, new Object[]{String.valueOf(min_token)});
        }
    }

    /**
     * Caches one result string per request parameter in history_cache, each stamped with its
     * insert time in milliseconds so that deleteOld can expire entries by age.
     */
    public class HistoryCacheCommands {

        /**
         * parameter is the table's primary key, so inserting a parameter that already exists fails
         * inside SQLiteDatabase.insert, which returns -1 instead of throwing. The older result and
         * its timestamp stay until deleteOld removes them.
         */
        public void insert(String parameter, String result) {
            ContentValues cv = new ContentValues();
            cv.put("parameter", parameter);
            cv.put("result", result);
            cv.put("last_update", new Date().getTime());
            mDataBase.insert("history_cache", null, cv);
        }

        /**
         * Returns the cached text for the exact parameter, or an empty string when none is stored.
         * Age is not checked here; only deleteOld drops stale rows.
         */
        public String getResult(String parameter) {
            String rez = "";
            String query = "SELECT result FROM history_cache where parameter=?";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(parameter)});
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * idTime is in minutes. The factor 60L makes the product a long, so large values do not
         * overflow int. Example: idTime 30 gives a cutoff of now minus 1,800,000 ms, and rows
         * stamped earlier than that are deleted.
         */
        public void deleteOld(int idTime) {
            String query = "DELETE FROM history_cache where last_update<" + (new Date().getTime() - idTime * 60L * 1000);
            mDataBase.execSQL(query);
        }

        /**
         * count(*) always yields exactly one row, so the result of moveToFirst is not checked. The
         * finally block closes the cursor even though the value is returned from inside try.
         */
        public int getCount() {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("select count(*) from history_cache", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public void selectAll() {
            Cursor c = mDataBase.rawQuery("SELECT * FROM history_cache", null);

            // ставим позицию курсора на первую строку выборки
            // если в выборке нет строк, вернется false
            if (c.moveToFirst()) {

                do {
                    // získání hodnot ze sloupce
                    c.getLong(1);

                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Stores saved searches in notifications: keywords, a local or internet scope, a country, a
     * price range, and a cached JSON result with its count and timestamp. updateCash fills the
     * cache, getResultString and getActionsFromCashInternet read it, and update clears it when the
     * search terms change.
     */
    public class NotificationCommands {
        /**
         * Any web value other than the exact text internet marks the entry as local, and a null
         * web throws at equals. Upsert by _id. cash_result and last_update are not set here, so an
         * update keeps the old cache, while a new row gets the column defaults of empty text and
         * 0.
         */
        public void insert(int _id, String keyWords, String web, String country, int count, int min_price, int max_price) {
            ContentValues cv = new ContentValues();
            cv.put("_id", _id);
            cv.put("keywords", keyWords);
            cv.put("country", country);
            boolean isLocalPar = true;
            if (web.equals("internet"))
                isLocalPar = false;
            // ContentValues stores the boolean, which SQLite keeps as 1 or 0; getList reads it
            // back with getInt > 0.
            cv.put("isLocal", isLocalPar);
            cv.put("count", count);
            cv.put("min_price", min_price);
            cv.put("max_price", max_price);
            Cursor cursor = mDataBase.rawQuery(
                    "SELECT _id FROM notifications where _id=" + _id, null);
            if (cursor.moveToFirst()) {
                mDataBase.update(
                        "notifications",
                        cv,
                        "_id = ?",
                        new String[]{_id + ""});
            } else {
                mDataBase.insert("notifications", null, cv);
            }
            cursor.close();
        }

        /**
         * Rows are mapped by their position in the notifications layout: 0 _id, 1 keywords, 2
         * isLocal, 3 country, 4 count, 5 last_update, 8 min_price, 9 max_price. Columns 6 isUse
         * and 7 cash_result are skipped, and the seventh constructor argument is passed as true
         * for every row. Rows come back ordered by id.
         */
        public ArrayList<DataNotifications> getList() {
            ArrayList<DataNotifications> list = new ArrayList<>();
            Cursor cursor = mDataBase.rawQuery(
                    "SELECT * FROM notifications order by _id", null);
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String keyWords = cursor.getString(1);
                    boolean isLocal = cursor.getInt(2) > 0;
                    String country = cursor.getString(3);
                    int count = cursor.getInt(4);
                    long last_update = cursor.getLong(5);
                    int min_price = cursor.getInt(8);
                    int max_price = cursor.getInt(9);
                    list.add(new DataNotifications(_id, keyWords, isLocal, country, count, last_update, true, min_price, max_price));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * pos is placed directly into the SQL text, so it must be a plain numeric id string.
         */
        public void delete(String pos) {
            String query = "DELETE from notifications where _id=" + pos;
            mDataBase.execSQL(query);
        }

        /**
         * Besides the new keywords and prices, this resets the cache fields to empty text,
         * last_update 0 and count 0. getActionsFromCashInternet therefore returns an empty list
         * until updateCash stores a new result. Country and scope are left unchanged.
         */
        public void update(String pos, String keyWords, int min_price, int max_price) {
            ContentValues cv = new ContentValues();
            cv.put("keywords", keyWords);
            cv.put("cash_result", "");
            cv.put("last_update", 0);
            cv.put("count", 0);
            cv.put("min_price", min_price);
            cv.put("max_price", max_price);

            mDataBase.update("notifications", cv, "_id = ?", new String[]{pos});
        }

        /**
         * Stores a new cached JSON result with its count and stamps last_update with the current
         * time in milliseconds. If no row has this id, nothing changes.
         */
        public void updateCash(int _id, String cash_result, int count) {
            ContentValues cv = new ContentValues();
            cv.put("count", count);
            cv.put("cash_result", cash_result);
            cv.put("last_update", new Date().getTime());
            mDataBase.update("notifications", cv, "_id = ?", new String[]{_id + ""});
        }

        /**
         * Returns the raw cached text, or an empty string when the id is missing.
         */
        public String getResultString(int _id) {
            String rez = "";
            String query = "SELECT cash_result FROM notifications where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Uses the same column mapping as getList. Returns null when no row has this id, so
         * callers must check before using the result.
         */
        public DataNotifications getNotif(int _id) {
            DataNotifications rez = null;
            String query = "SELECT * FROM notifications where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                String keyWords = cursor.getString(1);
                boolean isLocal = cursor.getInt(2) > 0;
                String country = cursor.getString(3);
                int count = cursor.getInt(4);
                long last_update = cursor.getLong(5);
                int min_price = cursor.getInt(8);
                int max_price = cursor.getInt(9);
                rez = new DataNotifications(_id, keyWords, isLocal, country, count, last_update, true, min_price, max_price);
            }
            cursor.close();
            return rez;
        }

        /**
         * Returns the stored keywords, or an empty string when the id is missing.
         */
        public String getKeWords(int _id) {
            String rez = "";
            String query = "SELECT keywords FROM notifications where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Returns the stored country, or an empty string when the id is missing.
         */
        public String getCountry(int _id) {
            String rez = "";
            String query = "SELECT country FROM notifications where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Parses the cached text as a JSON array of offer objects. The outer catch wraps the whole
         * loop, so any failure ends parsing and returns the items built so far; this includes an
         * empty cache or a required key missing from an element. Example: if element 2 of 5 has no
         * link, the list holds elements 0 and 1 only.
         */
        public ArrayList<DataDiscountIntenet> getActionsFromCashInternet(int _id) {
            ArrayList<DataDiscountIntenet> list = new ArrayList<>();
            try {
                String reply = getResultString(_id);
                JSONArray jsonArray = new JSONArray(reply);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject row = jsonArray.getJSONObject(i);
                    String merchant = row.getString("merchant");
                    String logo = row.getString("logo");
                    String description = row.getString("description");
                    String category = row.getString("category");
                    Double price = row.getDouble("price");
                    Double priceSale = row.getDouble("priceSale");
                    // percentOff is the only optional field: when getDouble fails, the value stays
                    // 0.0 and the element is still added.
                    Double percentOff = 0.0;
                    try {
                        percentOff = row.getDouble("percentOff");
                    } catch (Exception e) {
                    }
                    String link = row.getString("link");
                    String coupon_code = row.getString("coupon_code");
                    list.add(new DataDiscountIntenet(merchant, logo, description, category, price, priceSale, percentOff, link, coupon_code));
                }
            } catch (Exception e) {
            }
            return list;
        }

        /**
         * A single count(*) row is always returned; the cursor is closed in finally.
         */
        public int getCount() {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("select count(*) from notifications", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Holds product offers in actions_list, each tied to a shop and a category by id. Rows are
     * cleared in bulk with deleteAll or per shop with deleteByShops.
     */
    public class ActionListCommands {
        public void deleteAll() {
            mDataBase.execSQL("DELETE from actions_list ");
        }


        /**
         * _id is AUTOINCREMENT and is not set here, so each call adds a new row even for identical
         * data. oldprice keeps its default of 0.
         */
        public void insert(String title, Double price, String picture, String link, int shop_id, int category_id) {
            ContentValues cv = new ContentValues();
            cv.put("title", title);
            cv.put("price", price);
            cv.put("picture", picture);
            cv.put("link", link);
            cv.put("shop_id", shop_id);
            cv.put("category_id", category_id);

            mDataBase.insert("actions_list", null, cv);
        }

        /**
         * count(*) always returns one row; the finally block closes the cursor after the value is
         * read.
         */
        public int getCount() {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("select count(*) from actions_list", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Turns the comma list into an OR chain, using the format getShopsIds returns. Example:
         * "3,7,9" becomes where shop_id = 3 or shop_id = 7 or shop_id = 9. An empty string leaves
         * the where clause incomplete, and execSQL then throws.
         */
        public void deleteByShops(String shops) {
            // shops is a comma-separated list of shop ids
            String shopWhereSrt = "shop_id = " + shops.replace(",", " or shop_id = ");
            String query = "DELETE from actions_list where " + shopWhereSrt;
            mDataBase.execSQL(query);
        }

        /**
         * Maps a sort choice to an ORDER BY clause: 0 and 1 sort by price ascending and
         * descending, and 2 and 3 sort by title the same way. Any other value gives an empty
         * string, which means no ordering.
         */
        private String getOrderString(int orderID) {
            String rez = "";
            switch (orderID) {
                case 0:
                    rez = "order by actions_list.price asc";
                    break;
                case 1:
                    rez = "order by actions_list.price desc";
                    break;
                case 2:
                    rez = "order by actions_list.title asc";
                    break;
                case 3:
                    rez = "order by actions_list.title desc";
                    break;
            }
            return rez;
        }
    }

    /**
     * Stores categories per country, forming a tree through parentID. The table has no key, so one
     * row per id and country is kept by insert, which matches on both columns. getName matches on
     * the id alone.
     */
    public class CategoriesCommands {
        /**
         * Upsert keyed on _id and country. An existing row gets its name, parent and discount
         * count refreshed and isVisible set to true, while its isUse is left as the user set it; a
         * new row starts with isUse true. After setVisibleAll(country, false), this leaves visible
         * only the categories that are inserted again.
         */
        public void insert(int _id, String name, String country, int parentID, int discounts) {

            ContentValues cv = new ContentValues();
            cv.put("_id", _id);
            cv.put("name", name);
            cv.put("isVisible", true);
            cv.put("country", country);
            cv.put("parentID", parentID);
            cv.put("discounts", discounts);

            Cursor cursor = mDataBase.rawQuery(
                    "SELECT _id FROM categories where _id=" + _id + " and country=?", new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                mDataBase.execSQL("update categories set name=? where _id=" + _id, new Object[]{String.valueOf(name)});
                mDataBase.update(
                        "categories",
                        cv,
                        "_id = ? and country=?",
                        new String[]{_id + "", country});
            } else {
                cv.put("isUse", true);
                mDataBase.insert("categories", null, cv);
            }
            cursor.close();
        }

        /**
         * Writes the flag as 1 or 0 because getList reads isUse back with getInt > 0.
         */
        public void setUseSatus(String country, int categoryID, boolean status) {
            int statInt = 0;
            if (status) statInt = 1;
            String query = "UPDATE categories set isUse=" + statInt + " where _id=" + categoryID;
            mDataBase.execSQL(query);
        }

        /**
         * Builds a flat depth-first list: each visible category under the given parent is followed
         * at once by all its visible descendants, and each level is sorted by name. Example:
         * parent P with children A and B, where A has child A1, gives A, A1, B. An exception from
         * a subtree is swallowed, and that subtree is left out. parentID links must not loop,
         * since each row recurses into its children.
         */
        public ArrayList<DataCategory> getList(String country, int parentID) {
            ArrayList<DataCategory> list = new ArrayList<>();
            String query = "SELECT _id, name, isUse, parentID FROM categories where country=? and parentID=" + parentID + " and isVisible=1 order by name";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});


            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    boolean status = cursor.getInt(2) > 0;
                    int parentID1 = cursor.getInt(3);


                    list.add(new DataCategory(_id, title, status, parentID1));
                    try {
                        list.addAll(getList(country, _id));
                    } catch (Exception e) {
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Returns the first category name with this id from any country, or an empty string;
         * getCatlist uses it for labels.
         */
        public String getName(int _id) {
            String rez = "";
            String query = "SELECT name FROM categories where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Flips visibility for every category of one country at once; getList shows only rows with
         * isVisible 1.
         */
        public void setVisibleAll(String country, boolean vis) {
            int statInt = 0;
            if (vis) statInt = 1;
            String query = "UPDATE categories set isVisible=" + statInt + " where country=?";
            mDataBase.execSQL(query, new Object[]{String.valueOf(country)});
        }
    }

    /**
     * Keeps known country codes with a stored name. Display names come from the platform locale
     * data first, and the stored name is used as a fallback.
     */
    public class CountryCommands {

        /**
         * Upsert keyed on the code, so repeated calls with the same code keep one row and refresh
         * its name.
         */
        public void insert(String code, String name) {
            ContentValues cv = new ContentValues();
            cv.put("code", code);
            cv.put("name", name);
            Cursor cursor = mDataBase.rawQuery(
                    "SELECT code FROM country where code=?", new String[]{String.valueOf(code)});
            if (cursor.moveToFirst()) {
                mDataBase.update(
                        "country",
                        cv,
                        "code = ?",
                        new String[]{code});
            } else {
                mDataBase.insert("country", null, cv);
            }
            cursor.close();
        }

        /**
         * Returns every stored country, plus the given code when it is not stored, with names from
         * getCountryName, sorted by sortCountriesByName. Example: with DE and FR stored and
         * country US, the result has three entries, and US carries id 0 because it has no row.
         */
        public ArrayList<DataContry> getList(String country) {
            boolean isNotIn = true;
            ArrayList<DataContry> list = new ArrayList<>();
            Cursor cursor = mDataBase.rawQuery(
                    "SELECT * FROM country order by name", null);
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String code = cursor.getString(1);
                    if (code.equals(country)) isNotIn = false;
                    String name = getCountryName(code);

                    list.add(new DataContry(_id, name, code));

                } while (cursor.moveToNext());
            }
            cursor.close();
            if (isNotIn) {
                String name = getCountryName(country);
                list.add(new DataContry(0, name, country));
            }

            Collections.sort(list, new sortCountriesByName());
            return list;
        }

        /**
         * Asks Locale for the display name of the region code in the device's default language.
         * Locale accepts any string as a region, so the stored name is used only when the Locale
         * call throws, for instance on a null code.
         */
        public String getCountryName(String code) {
            String rez = "";

            try {
                Locale locale = new Locale("", code);
                rez = locale.getDisplayCountry();
            } catch (Exception e) {
                rez = Countries.getName(code);
            }
            return rez;
        }

        /**
         * Falls back to the code itself when no row matches, so a label is still returned.
         */
        public String getName(String code) {
            String rez = code;
            String query = "SELECT name FROM country where code=?";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(code)});
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Finds a row by its stored name and returns that row's code column; with no match it
         * returns "$".
         */
        public String getCurrency(String name) {
            String rez = "$";
            String query = "SELECT code FROM country where name=?";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(name)});
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }

    }

    /**
     * Stores shops per country, together with local flags (isUse, isSigned, last_visit) and a hash
     * for each shop. The list methods read rows by position: 0 _id, 1 name, 2 logo, 3 country, 4
     * currency, 6 isUse, 7 discounts, 10 isSigned, 11 isMap, 13 reviews, 14 group_id. This matches
     * the column order in onCreate, and the version 7 upgrade appends group_id at the end.
     */
    public class ShopListCommands {
        /**
         * Upsert by _id. An update refreshes the listed fields but keeps isUse, isSigned, hash and
         * last_visit. Only a new row gets isUse true, isSigned false and the fixed hash test;
         * after that, the hash changes only through UpdateHashes and UpdateONEHashes.
         */
        public void insert(int _id, String name, String logo, String country, String currency, int discounts, int rating, boolean isMap, String categories, int reviews, int group_id) {
            ContentValues cv = new ContentValues();
            cv.put("_id", _id);
            cv.put("name", name);
            cv.put("logo", logo);
            cv.put("country", country);
            cv.put("currency", currency);
            cv.put("discounts", discounts);
            cv.put("rating", rating);
            cv.put("isMap", isMap);
            cv.put("categories", categories);
            cv.put("reviews", reviews);
            cv.put("group_id", group_id);


            Cursor cursor = mDataBase.rawQuery(
                    "SELECT _id FROM shop_list where _id=" + _id, null);
            if (cursor.moveToFirst()) {
                mDataBase.update(
                        "shop_list",
                        cv,
                        "_id = ?",
                        new String[]{_id + ""});
            } else {
                cv.put("isUse", true);
                cv.put("isSigned", false);
                cv.put("hash", "test");
                mDataBase.insert("shop_list", null, cv);
            }
            cursor.close();
        }

        /**
         * count(*) always returns one row; the cursor is closed in finally.
         */
        public int getCount() {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("select count(*) from shop_list", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns the shops of one country that have at least one discount, ordered by name.
         */
        public ArrayList<DataShops> getList(String country) {

            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE country=? and discounts>0 order by name";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);


                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Same as getList, but it also drops rows with an _id of 0 or below.
         */
        public ArrayList<DataShops> getListCleared2(String country) {
            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE country=? and discounts>0 and _id>0 order by name";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);


                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Returns the shops of the country with a positive id, plus signed shops from any country,
         * whatever their discount count. Signed shops come first, then each group is ordered by
         * name.
         */
        public ArrayList<DataShops> getListClearedSigned(String country) {
            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE (country=? and _id>0) or isSigned=1 order by isSigned desc, name";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);

                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Returns up to count shops of the country that have discounts, most recently visited
         * first; shops with equal last_visit, such as the default 0, are ordered by rating. count
         * goes into the SQL text, and SQLite treats a negative limit as no limit.
         */
        public ArrayList<DataShops> getListBest(String country, int count) {
            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE country=? and discounts>0 order by last_visit desc, rating desc limit " + count;
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);

                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * orderField is a column name placed into the SQL, where it serves both as a filter (value
         * above 0) and as the descending sort key, so it must name a numeric column of shop_list.
         * Example: ("US", 5, "reviews") gives the five US shops with discounts that have the most
         * reviews, skipping shops with none.
         */
        public ArrayList<DataShops> getListOrderBy(String country, int count, String orderField) {
            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE country=? and discounts>0 and " + orderField + ">0 order by " + orderField + " desc limit " + count;
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);

                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Returns every shop with isSigned 1 in any country, ordered by name.
         */
        public ArrayList<DataShops> getListSigned(String country) {

            ArrayList<DataShops> list = new ArrayList<>();
            String query = "SELECT * FROM shop_list WHERE (country=? and isSigned=1) or isSigned=1 Order by isSigned, name";
            Cursor cursor = mDataBase.rawQuery(query, new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String logo = cursor.getString(2);
                    String countrySD = cursor.getString(3);
                    String currency = cursor.getString(4);
                    boolean isUse = cursor.getInt(6) > 0;
                    int discounts = cursor.getInt(7);
                    boolean isSigned = cursor.getInt(10) > 0;
                    boolean isMap = cursor.getInt(11) > 0;
                    int reviews = cursor.getInt(13);
                    int group_id = cursor.getInt(14);

                    list.add(new DataShops(_id, name, logo, countrySD, currency, isUse, discounts, isSigned, isMap, reviews, group_id));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }

        /**
         * Stores the flag as 1 or 0, so that the getInt > 0 reads and the isUse=1 filter in
         * getShopsIds both see it.
         */
        public void setUseSatus(int shopID, boolean status) {
            int statInt = 0;
            if (status) statInt = 1;
            String query = "UPDATE shop_list set isUse=" + statInt + " where _id=" + shopID;
            mDataBase.execSQL(query);
        }

        /**
         * Returns the logo, or an empty string when the id has no row. The finally block closes
         * the cursor even if the query or the read throws.
         */
        public String getImg(int _id) {
            StringBuilder res = new StringBuilder();
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(
                        "SELECT logo FROM shop_list where _id=" + _id, null);
                if (c.moveToFirst()) {
                    res.append(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return res.toString();
        }

        /**
         * Returns the name, or an empty string when the id has no row; the cursor is closed in
         * finally.
         */
        public String getName(int _id) {
            StringBuilder res = new StringBuilder();
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(
                        "SELECT name FROM shop_list where _id=" + _id, null);
                if (c.moveToFirst()) {
                    res.append(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return res.toString();
        }

        /**
         * Returns the shop's currency, or an empty string when the id is missing.
         */
        public String getCurrency(int _id) {
            String rez = "";
            String query = "SELECT currency FROM shop_list where _id=" + _id;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                rez = cursor.getString(0);
            }
            cursor.close();
            return rez;
        }


        /**
         * Maps each shop id to its stored hash, for one country or for all shops when country is
         * empty. In the empty case args stays null, because the query then has no placeholder.
         * UpdateHashes writes a map of the same shape back.
         */
        public HashMap<Integer, String> getHashMapByCountry(String country) {
            HashMap<Integer, String> hashMap = new HashMap<>();
            String countryParam = "";
            String[] args = null;
            if (!country.isEmpty()) {
                countryParam = "WHERE country=?";
                args = new String[]{country};
            }
            String query = "SELECT _id, hash FROM shop_list " + countryParam;
            Cursor cursor = mDataBase.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String hash = cursor.getString(1);
                    hashMap.put(_id, hash);

                } while (cursor.moveToNext());
            }
            cursor.close();
            return hashMap;
        }

        /**
         * Writes each hash to its shop row with one update per entry; ids with no matching row
         * change nothing.
         */
        public void UpdateHashes(HashMap<Integer, String> hashMap) {
            for (Integer _id : hashMap.keySet()) {
                String hash = hashMap.get(_id);

                ContentValues cv = new ContentValues();
                cv.put("hash", hash);
                mDataBase.update(
                        "shop_list",
                        cv,
                        "_id = ?",
                        new String[]{_id + ""});
            }
        }

        /**
         * Single-row version of UpdateHashes; it changes nothing when the id has no row.
         */
        public void UpdateONEHashes(int _id, String hash) {
            ContentValues cv = new ContentValues();
            cv.put("hash", hash);
            mDataBase.update(
                    "shop_list",
                    cv,
                    "_id = ?",
                    new String[]{_id + ""});
        }

        /**
         * Removes all shops, including their local flags and hashes.
         */
        public void deleteAll() {
            mDataBase.execSQL("DELETE from shop_list ");
        }

        /**
         * Zeroing discounts hides the country's shops from every list method that filters on
         * discounts>0 until insert writes a new count. The rows and their local flags stay in
         * place.
         */
        public void setDiscountsZero(String country) {
            String query = "UPDATE shop_list set discounts=0 WHERE country=?";
            mDataBase.execSQL(query, new Object[]{String.valueOf(country)});
        }

        /**
         * Builds a comma-separated id list of the country's shops that have discounts and are in
         * use, in the format deleteByShops expects. Example: ids 3, 7 and 9 give "3,7,9", because
         * the trailing comma is cut off after the loop. An empty country or no matching row gives
         * an empty string.
         */
        public String getShopsIds(String country) {
            String rez = "";
            if (!country.isEmpty()) {
                String query = "SELECT _id FROM shop_list WHERE discounts>0 and country=?";
                String andIsUse = " and isUse=1";
                query = query + andIsUse;
                Cursor cursor = mDataBase.rawQuery(query, new String[]{country});
                if (cursor.moveToFirst()) {
                    do {
                        int _id = cursor.getInt(0);
                        rez = rez + _id + ",";
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            if (!rez.isEmpty())
                rez = rez.substring(0, rez.length() - 1);
            return rez;
        }

        /**
         * Stamps the current time in milliseconds; getListBest sorts on this value first.
         */
        public void setLastVisit(int shopID) {
            Date date = new Date();
            long time = date.getTime();
            String query = "UPDATE shop_list set last_visit=" + time + " where _id=" + shopID;
            mDataBase.execSQL(query);
        }

        /**
         * Stores the flag as 1 or 0; getSignedSatus treats only 1 as signed.
         */
        public void setSignedSatus(int shopID, boolean status) {
            int statInt = 0;
            if (status) statInt = 1;
            String query = "UPDATE shop_list set isSigned=" + statInt + " where _id=" + shopID;
            mDataBase.execSQL(query);
        }

        /**
         * Counts signed shops across all countries; count(*) always yields one row.
         */
        public int getCountSigned() {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("select count(*) from shop_list WHERE isSigned=1", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Joins signed shop ids from all countries with commas, in the same format as getShopsIds.
         * _id is read as text, which for an INTEGER value gives its decimal form.
         */
        public String getIdsSigned() {
            String rez = "";

            String query = "SELECT _id FROM shop_list WHERE isSigned=1";

            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String _id = cursor.getString(0);
                    rez = rez + _id + ",";
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (!rez.isEmpty())
                rez = rez.substring(0, rez.length() - 1);
            return rez;
        }

        /**
         * Returns the shop's raw categories text, or an empty string when the id has no row.
         */
        private String getCategories(int _id) {
            StringBuilder res = new StringBuilder();
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(
                        "SELECT categories FROM shop_list where _id=" + _id, null);
                if (c.moveToFirst()) {
                    res.append(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return res.toString();
        }


        /**
         * Turns the shop's comma list of category ids into id and name pairs for a spinner.
         * Entries that do not parse as an int, such as the single empty string from an empty list,
         * are skipped. With two or more pairs, the list is sorted and an all categories entry with
         * id -1 is put first; with one pair or none, it is returned as is. Example: "4,x,2" gives
         * pairs 4 and 2, sorted, then -1 in front, three entries.
         */
        public ArrayList<DataSpinerPair> getCatlist(int _id) {
            ArrayList<DataSpinerPair> rez = new ArrayList<>();
            for (String str : getCategories(_id).split(",")) {
                try {
                    int category_id = Integer.parseInt(str);
                    rez.add(new DataSpinerPair(category_id, Categories.getName(category_id)));
                } catch (Exception e) {
                }
            }

            if (rez.size() > 1) {
                Collections.sort(rez, new SortSpinnerPairList());
                rez.add(0, new DataSpinerPair(-1, context.getString(R.string.all_categories)));
            }

            return rez;
        }

        /**
         * Only a stored value of 1 counts as signed; a missing shop reads as false.
         */
        public boolean getSignedSatus(int shopID) {
            boolean rez = false;
            String query = "SELECT isSigned FROM shop_list where _id=" + shopID;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int s = cursor.getInt(0);
                if (s == 1)
                    rez = true;
            }
            cursor.close();
            return rez;
        }

        /**
         * Returns the group id, or 0 when the shop is missing.
         */
        public int getGroupId(int shopID) {
            int rez = 0;
            String query = "SELECT group_id FROM shop_list where _id=" + shopID;
            Cursor cursor = mDataBase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                rez = cursor.getInt(0);
            }
            cursor.close();
            return rez;
        }

        /**
         * Rewrites the row whose key is _id with the data in ds, including a possibly new id. When
         * ds.id differs from _id, any row already holding ds.id is deleted first, so the update
         * does not collide on the primary key. Example: update(5, ds with id 8) deletes row 8,
         * then row 5 becomes row 8. The local flags and hash of the old row are kept.
         */
        public void update(long _id, DataShops ds) {
            String query = "DELETE from shop_list where _id=" + ds.id;
            if (_id != ds.id) mDataBase.execSQL(query);

            ContentValues cv = new ContentValues();
            cv.put("_id", ds.id);
            cv.put("name", ds.name);
            cv.put("logo", ds.logo);
            cv.put("country", ds.country);
            cv.put("currency", ds.currency);
            cv.put("discounts", ds.discounts);
            cv.put("rating", ds.reviews);
            cv.put("isMap", ds.isMap);
            cv.put("reviews", ds.reviews);
            cv.put("group_id", ds.group_id);

            mDataBase.update(
                    "shop_list",
                    cv,
                    "_id = ?",
                    new String[]{_id + ""});
        }

        /**
         * Returns the shop's country code, or an empty string when the id has no row.
         */
        public String getCountry(int _id) {
            StringBuilder res = new StringBuilder();
            Cursor c = null;
            try {
                c = mDataBase.rawQuery(
                        "SELECT country FROM shop_list where _id=" + _id, null);
                if (c.moveToFirst()) {
                    res.append(c.getString(0));
                }
            } finally {
                c.close();
            }
            return res.toString();
        }

    }

    /**
     * Creates and migrates the schema for DATABASE_VERSION. The Android helper calls onCreate for
     * a new file and onUpgrade when the stored version is lower.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            // The column order here fixes the indexes that ShopListCommands reads with getInt and
            // getString; a column inserted anywhere but the end would shift them.
            String commandCreateTable = "CREATE TABLE IF NOT EXISTS shop_list (_id INTEGER PRIMARY KEY, name TEXT DEFAULT '', logo TEXT DEFAULT '', " +
                    "country TEXT DEFAULT '', currency TEXT DEFAULT '', hash TEXT DEFAULT '', isUse BOOLEAN DEFAULT true, discounts INTEGER DEFAULT 0, " +
                    "rating INTEGER DEFAULT 0, last_visit LONG DEFAULT 0, isSigned BOOLEAN DEFAULT false, isMap BOOLEAN DEFAULT false, categories TEXT DEFAULT '', " +
                    "reviews INTEGER DEFAULT 0, group_id INTEGER DEFAULT 0 ); ";
            db.execSQL(commandCreateTable);

            // Has no key, so one row per _id and country is kept only by
            // CategoriesCommands.insert.
            db.execSQL("CREATE TABLE IF NOT EXISTS categories(_id INTEGER DEFAULT 0, name TEXT DEFAULT '', country TEXT DEFAULT '',isUse BOOLEAN DEFAULT true ,isVisible BOOLEAN DEFAULT true,parentID INTEGER DEFAULT 0, discounts INTEGER DEFAULT 0 )");

            // _id is assigned automatically, so ActionListCommands.insert never supplies it.
            db.execSQL("CREATE TABLE IF NOT EXISTS actions_list(_id INTEGER DEFAULT 0 PRIMARY KEY AUTOINCREMENT,shop_id INTEGER DEFAULT 0 , category_id INTEGER DEFAULT 0 , title TEXT DEFAULT '',price double DEFAULT 0,picture TEXT DEFAULT '',link TEXT DEFAULT '',oldprice double DEFAULT 0)");

            // code is not unique in the schema; CountryCommands.insert keeps one row per code by
            // selecting it first.
            db.execSQL("CREATE TABLE IF NOT EXISTS country(_id INTEGER DEFAULT 0 PRIMARY KEY,code TEXT DEFAULT '',name TEXT DEFAULT '')");

            // The column order gives the indexes used by getList and getNotif, for example 8 and 9
            // for min_price and max_price.
            db.execSQL("CREATE TABLE IF NOT EXISTS notifications(_id INTEGER DEFAULT 0 PRIMARY KEY," +
                    "keywords TEXT DEFAULT '',isLocal BOOLEAN DEFAULT true,country TEXT DEFAULT '',count INTEGER DEFAULT 0,last_update LONG DEFAULT 0,isUse BOOLEAN DEFAULT true, cash_result TEXT DEFAULT '', min_price INTEGER DEFAULT 0, max_price INTEGER DEFAULT 0 )");

            // parameter is the primary key, so history_cache holds at most one result per
            // parameter.
            db.execSQL("CREATE TABLE IF NOT EXISTS history_cache(parameter TEXT DEFAULT '' PRIMARY KEY,last_update LONG DEFAULT 0,result TEXT DEFAULT '' )");

            // Neither rating nor comment table has a key; CommentsCommands decides whether
            // duplicates can appear.
            db.execSQL("CREATE TABLE IF NOT EXISTS comments_rating(_id INTEGER DEFAULT 0,status INTEGER DEFAULT 0)");

            db.execSQL("CREATE TABLE IF NOT EXISTS my_comments(_id INTEGER DEFAULT 0,token TEXT DEFAULT '')");

        }

        /**
         * Each named branch handles exactly one version step. A jump over several versions, such
         * as 5 to 8, or any pair not listed takes the last branch, which drops and rebuilds
         * shop_list, categories and actions_list, losing their rows. The other tables keep their
         * data because onCreate uses IF NOT EXISTS.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Saves signed shops as id#name strings before the drop, then reinserts them as used
            // and signed so that they survive the rebuild. split with limit -1 keeps an empty
            // name, and a name that itself contains # is cut at its first #.
            if (oldVersion == 5 && newVersion == 6) {
                ArrayList<String> list = new ArrayList<>();
                Cursor cursor = db.rawQuery(
                        "SELECT _id,name FROM shop_list WHERE isSigned=1", null);
                if (cursor.moveToFirst()) {
                    do {
                        String _id = cursor.getString(0);
                        String name = cursor.getString(1);
                        list.add(_id + "#" + name);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                db.execSQL("DROP TABLE IF EXISTS shop_list");
                db.execSQL("DROP TABLE IF EXISTS categories");
                db.execSQL("DROP TABLE IF EXISTS actions_list");
                // Only the dropped tables are rebuilt here, since every statement in onCreate uses
                // IF NOT EXISTS.
                onCreate(db);

                for (String str : list) {
                    String str_array[] = str.split("#", -1);
                    ContentValues cv = new ContentValues();
                    cv.put("_id", str_array[0]);
                    cv.put("name", str_array[1]);

                    cv.put("isUse", true);
                    cv.put("isSigned", true);

                    db.insert("shop_list", null, cv);
                }

            } else if (oldVersion == 6 && newVersion == 7) {
                // ALTER TABLE appends group_id after the existing columns, and existing rows get
                // 0.
                String query = "ALTER TABLE shop_list ADD COLUMN group_id INTEGER DEFAULT 0";
                db.execSQL(query);
            } else if (oldVersion == 7 && newVersion == 8) {
                // Both new category columns are appended, and existing rows get 0 for each;
                // getList filters on parentID afterwards.
                String query1 = "ALTER TABLE categories ADD COLUMN parentID INTEGER DEFAULT 0";
                db.execSQL(query1);
                String query2 = "ALTER TABLE categories ADD COLUMN discounts INTEGER DEFAULT 0";
                db.execSQL(query2);
            } else {
                db.execSQL("DROP TABLE IF EXISTS shop_list");
                db.execSQL("DROP TABLE IF EXISTS categories");
                db.execSQL("DROP TABLE IF EXISTS actions_list");
                onCreate(db);
            }
        }

    }


}
