/*
 * Stores places and tags in a local SQLite database through SQLiteOpenHelper: a places table, a
 * tags table, and a places_tags table that links them many-to-many. A view left-joins each place
 * to its tags, giving one row per place-tag pair, or one row with empty tag columns for an
 * untagged place. The read methods walk that view and fold consecutive rows of the same place into
 * one Place with its Tag list. The write methods change the places row and rebuild its link rows.
 * Every public data method opens the database and closes it again before returning.
 */
package me.solvadex.togoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * onUpgrade only rebuilds when the stored version is below 13, so raising this number alone
     * leaves the schema of databases already at 13 unchanged.
     */
    public static final int DATABASE_VERSION  = 13;
    private static final String DATABASE_NAME = "togotodb";

    /**
     * Each table prefixes its column names (p, t, pt), so every name stays unique across the three
     * tables; the view's SELECT *, its unqualified ON clauses and the getColumnIndex lookups all
     * depend on this.
     */
    private static final String TABLE_PLACES       = "places";
    private static final String KEY_PLACES_ID      = "pid";
    private static final String KEY_PLACES_TITLE   = "ptitle";
    private static final String KEY_PLACES_VISITED = "pvisited";
    private static final String KEY_PLACES_FAVORITE      = "pfavorite";
    private static final String KEY_PLACES_ADDRESS       = "paddress";
    private static final String KEY_PLACES_CONSISTENT    = "pconsistent";
    private static final String KEY_PLACES_LAT           = "plat";
    private static final String KEY_PLACES_LNG           = "plng";
    private static final String KEY_PLACES_NOTES         = "pnotes";
    private static final String KEY_PLACES_PICTURE       = "ppicture";
    private static final String KEY_PLACES_CREATED_AT    = "pcreated_at";

    private static final String TABLE_TAGS            = "tags";
    private static final String KEY_TAGS_ID           = "tid";
    private static final String KEY_TAGS_NAME         = "tname";
    private static final String KEY_TAGS_CREATED_AT   = "tcreated_at";

    private static final String TABLE_PLACESTAGS      = "places_tags";
    private static final String KEY_PLACESTAGS_ID       = "ptid";
    private static final String KEY_PLACESTAGS_PLACE_ID = "ptplace_id";
    private static final String KEY_PLACESTAGS_TAG_ID   = "pttag_id";

    /**
     * All place reads go through this view rather than the places table, so each Place comes back
     * with its tags already joined.
     */
    private static final String VIEW_TAGS             = "view_tags";

    /**
     * Used only to read the tag fixture string resource when the schema is created.
     */
    private final Context mContext;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs the first time the database is opened on a device, and again from onUpgrade. The tables
     * must exist before the fixtures are inserted into tags.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create places table
        String CREATE_PLACES_TABLE = "CREATE TABLE " + TABLE_PLACES + "("
                + KEY_PLACES_ID + " INTEGER PRIMARY KEY,"
                + KEY_PLACES_TITLE + " VARCHAR(255),"
                + KEY_PLACES_VISITED + " INTEGER,"
                + KEY_PLACES_FAVORITE + " INTEGER,"
                + KEY_PLACES_ADDRESS + " TEXT,"
                + KEY_PLACES_CONSISTENT + " INTEGER,"
                + KEY_PLACES_LAT + " DOUBLE,"
                + KEY_PLACES_LNG + " DOUBLE,"
                + KEY_PLACES_NOTES + " TEXT,"
                + KEY_PLACES_PICTURE + " BLOB,"
                + KEY_PLACES_CREATED_AT + " DATETIME"
                + ")";
        db.execSQL(CREATE_PLACES_TABLE);

        // create tags table
        String CREATE_TAGS_TABLE = "CREATE TABLE " + TABLE_TAGS + "("
                + KEY_TAGS_ID + " INTEGER PRIMARY KEY,"
                + KEY_TAGS_NAME + " VARCHAR(255),"
                + KEY_TAGS_CREATED_AT + " DATETIME"
                + ")";
        db.execSQL(CREATE_TAGS_TABLE);

        // create places-tags relation table
        String CREATE_PLACESTAGS_TABLE = "CREATE TABLE " + TABLE_PLACESTAGS + "("
                + KEY_PLACESTAGS_ID + " INTEGER PRIMARY KEY,"
                + KEY_PLACESTAGS_PLACE_ID + " INTEGER,"
                + KEY_PLACESTAGS_TAG_ID + " INTEGER,"
                + " UNIQUE (" + KEY_PLACESTAGS_PLACE_ID + ", " + KEY_PLACESTAGS_TAG_ID + ") ON CONFLICT REPLACE)";
        // The UNIQUE pair with ON CONFLICT REPLACE makes a repeated place-tag insert replace the
        // old link row instead of failing, so a tag listed twice on a place leaves one link.
        db.execSQL(CREATE_PLACESTAGS_TABLE);

        // create view (join places with their tags)
        String CREATE_TAG_VIEW = "CREATE VIEW " + VIEW_TAGS + " AS"
                + " SELECT * FROM " + TABLE_PLACES
                + " LEFT JOIN " + TABLE_PLACESTAGS
                + " ON " + KEY_PLACESTAGS_PLACE_ID + " = " + KEY_PLACES_ID
                + " LEFT JOIN " + TABLE_TAGS
                + " ON " + KEY_PLACESTAGS_TAG_ID + " = " + KEY_TAGS_ID
                + " ORDER BY " + KEY_PLACES_ID;

        System.out.println(CREATE_TAG_VIEW);
        db.execSQL(CREATE_TAG_VIEW);

        createFixtures(db);
    }

    /**
     * The tag_fixtures resource must hold the whole VALUES list, as parenthesised (name,
     * created_at) tuples; SQLite assigns the tids.
     */
    private void createFixtures(SQLiteDatabase db) {
        String CREATE_FIXTURES = "INSERT INTO " + TABLE_TAGS
                + " ('" + KEY_TAGS_NAME + "', '" + KEY_TAGS_CREATED_AT + "')"
                + " VALUES " + mContext.getString(R.string.tag_fixtures);
        db.execSQL(CREATE_FIXTURES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // we can influence the onUpgrade behaviour of the database here
        if (oldVersion < 13) {
            // Every existing place, tag and link is discarded. The view is dropped as well, so
            // that onCreate can run its CREATE VIEW again.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACESTAGS);
            db.execSQL("DROP VIEW IF EXISTS " + VIEW_TAGS);
            // onCreate also inserts the fixtures
            onCreate(db);
        }
    }

    /**
     * Replaces the whole database content with the given lists in one transaction. The given ids
     * are kept, so the link rows written from each place's tags still point at the right rows.
     * Tags are written first, then each place followed by its links.
     */
    public void addAll(ArrayList<Place> places, ArrayList<Tag> tags) {
        String sql_tags = "INSERT INTO " + TABLE_TAGS
                + " ('" + KEY_TAGS_ID + "', '"
                + KEY_TAGS_NAME + "', '"
                + KEY_TAGS_CREATED_AT +"') VALUES "
                + "(?, ?, ?)";

        String sql_places = "INSERT INTO " + TABLE_PLACES
                + " ('" + KEY_PLACES_ID + "', '"
                + KEY_PLACES_TITLE + "', '"
                + KEY_PLACES_VISITED + "', '"
                + KEY_PLACES_FAVORITE + "', '"
                + KEY_PLACES_ADDRESS + "', '"
                + KEY_PLACES_CONSISTENT + "', '"
                + KEY_PLACES_LAT + "', '"
                + KEY_PLACES_LNG + "', '"
                + KEY_PLACES_NOTES + "', '"
                + KEY_PLACES_PICTURE + "', '"
                + KEY_PLACES_CREATED_AT + "') VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

        // Tag id comes before place id in this column list, which is the order the binds below
        // use.
        String sql_places_tags = "INSERT INTO " + TABLE_PLACESTAGS
                + " ('" + KEY_PLACESTAGS_TAG_ID + "', '"
                + KEY_PLACESTAGS_PLACE_ID + "') VALUES (?, ?)";

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Relies on the transaction: if anything below throws before setTransactionSuccessful,
            // endTransaction rolls these deletes back and the database is closed all the same.
            db.execSQL("DELETE FROM " + TABLE_PLACES);
            db.execSQL("DELETE FROM " + TABLE_TAGS);
            db.execSQL("DELETE FROM " + TABLE_PLACESTAGS);

            // Each statement is compiled once and reused for every row; clearBindings resets it
            // between rows.
            SQLiteStatement stmt_tags = db.compileStatement(sql_tags);

            for (Tag tag : tags) {
                stmt_tags.bindLong(1, tag.getId());
                stmt_tags.bindString(2, tag.getName());
                stmt_tags.bindString(3,this.getDateTime());
                stmt_tags.execute();
                stmt_tags.clearBindings();
            }

            SQLiteStatement stmt_places = db.compileStatement(sql_places);
            SQLiteStatement stmt_places_tags = db.compileStatement(sql_places_tags);

            for (Place place : places) {
                // The ids are inserted explicitly. A duplicate id in the list makes execute throw,
                // and the whole import, including the deletes, rolls back.
                stmt_places.bindLong(1,place.getID());
                stmt_places.bindString(2, place.getTitle());
                stmt_places.bindLong(3,place.isVisited() ? 1 : 0);
                stmt_places.bindLong(4, place.isFavorite() ? 1 : 0);
                // Android's bindString throws on null, so a place with a null title, address or
                // notes aborts and rolls back the whole import.
                stmt_places.bindString(5, place.getAddress());
                stmt_places.bindLong(6, place.isConsistent() ? 1 : 0);
                stmt_places.bindDouble(7, place.getLatitude());
                stmt_places.bindDouble(8, place.getLongitude());
                stmt_places.bindString(9, place.getNotes());
                // A picture blob is written only when both the picture and its bitmap exist;
                // otherwise the column is NULL.
                if (place.getPicture() != null && place.getPicture().getBitmap() != null) {
                    stmt_places.bindBlob(10,place.getPicture().getAsByteArray());
                } else {
                    stmt_places.bindNull(10);
                }
                // Creation times are not carried over: every imported row gets the current time.
                stmt_places.bindString(11,this.getDateTime());
                stmt_places.execute();
                stmt_places.clearBindings();

                for (Tag tag : place.getTags()) {
                    // The ids are bound as doubles. The columns' INTEGER affinity stores whole
                    // values such as 3.0 as the integer 3, so the view's join still matches them.
                    stmt_places_tags.bindDouble(1, tag.getId());
                    stmt_places_tags.bindDouble(2, place.getID());
                    stmt_places_tags.execute();
                    stmt_places_tags.clearBindings();
                }
            }

            // Without this call, endTransaction rolls back everything done since
            // beginTransactionNonExclusive.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Gives the current local time as text, such as a "yyyy-MM-dd HH:mm:ss" string. Locale.US
     * keeps the digits ASCII whatever the device locale is.
     */
    public String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    // add
    public long addPlace(Place place) {
        // Inserts a new place without an id, so SQLite assigns one, then inserts one link row per
        // tag. Nothing here sets pcreated_at, so it stays NULL. There is no transaction, so each
        // insert commits on its own.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PLACES_TITLE, place.getTitle());
        // ContentValues binds a Boolean as 1 or 0, which matches the getInt reads and the "= 1" /
        // "= 0" filters below.
        values.put(KEY_PLACES_VISITED, place.isVisited());
        values.put(KEY_PLACES_FAVORITE, place.isFavorite());
        values.put(KEY_PLACES_ADDRESS, place.getAddress());
        values.put(KEY_PLACES_CONSISTENT, place.isConsistent());
        values.put(KEY_PLACES_LAT, place.getLatitude());
        values.put(KEY_PLACES_LNG, place.getLongitude());
        values.put(KEY_PLACES_NOTES, place.getNotes());
        if (place.getPicture() != null && place.getPicture().getBitmap() != null) {
            values.put(KEY_PLACES_PICTURE,place.getPicture().getAsByteArray());
        } else {
            values.putNull(KEY_PLACES_PICTURE);
        }

        // insert returns the new row id, or -1 if the insert failed. That value is used for the
        // links and returned to the caller.
        long id = db.insert(TABLE_PLACES, null, values);

        for (Tag tag : place.getTags()) {
            values = new ContentValues();
            values.put(KEY_PLACESTAGS_PLACE_ID, id);
            values.put(KEY_PLACESTAGS_TAG_ID, tag.getId());

            // insert the relation
            db.insert(TABLE_PLACESTAGS, null, values);
        }

        db.close(); // Closing database connection

        return id;
    }

    // update
    public void updatePlace(Place place) {
        // Overwrites every column of the row whose pid matches, except pcreated_at. The tag links
        // are then rebuilt by deleting all of this place's links and inserting the current ones.
        // If no row matches, the update changes nothing, but the links are still written.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PLACES_TITLE, place.getTitle());
        values.put(KEY_PLACES_VISITED, place.isVisited());
        values.put(KEY_PLACES_FAVORITE, place.isFavorite());
        values.put(KEY_PLACES_ADDRESS, place.getAddress());
        values.put(KEY_PLACES_CONSISTENT, place.isConsistent());
        values.put(KEY_PLACES_LAT, place.getLatitude());
        values.put(KEY_PLACES_LNG, place.getLongitude());
        values.put(KEY_PLACES_NOTES, place.getNotes());
        if (place.getPicture() != null && place.getPicture().getBitmap() != null) {
            values.put(KEY_PLACES_PICTURE,place.getPicture().getAsByteArray());
        } else {
            values.putNull(KEY_PLACES_PICTURE);
        }

        // updating row
        db.update(TABLE_PLACES, values, KEY_PLACES_ID + " = ?", new String[]{String.valueOf(place.getID())});

        // delete existing place-tags mapping
        db.delete(TABLE_PLACESTAGS, KEY_PLACESTAGS_PLACE_ID + " = ?", new String[]{String.valueOf(place.getID())});

        // insert the new mapping
        for (Tag tag : place.getTags()) {
            values = new ContentValues();
            values.put(KEY_PLACESTAGS_PLACE_ID, place.getID());
            values.put(KEY_PLACESTAGS_TAG_ID, tag.getId());

            // insert the relation
            db.insert(TABLE_PLACESTAGS, null, values);
        }

        db.close();
    }

    // get
    public  Place getPlace(int id) {
        // Returns null when the view has no row for this id. Otherwise the first row fills the
        // place fields, and each row, the first included, may add one tag.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(VIEW_TAGS, null,  KEY_PLACES_ID + "=?",
            new String[] { String.valueOf(id) }, null, null, null, null);

        Place place = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                place = new Place(
                    cursor.getInt(cursor.getColumnIndex(KEY_PLACES_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_PLACES_TITLE)),
                    cursor.getInt(cursor.getColumnIndex(KEY_PLACES_VISITED)),
                    cursor.getInt(cursor.getColumnIndex(KEY_PLACES_FAVORITE)),
                    cursor.getString(cursor.getColumnIndex(KEY_PLACES_ADDRESS)),
                    cursor.getInt(cursor.getColumnIndex(KEY_PLACES_CONSISTENT)),
                    cursor.getDouble(cursor.getColumnIndex(KEY_PLACES_LAT)),
                    cursor.getDouble(cursor.getColumnIndex(KEY_PLACES_LNG)),
                    cursor.getString(cursor.getColumnIndex(KEY_PLACES_NOTES)),
                    cursor.getBlob(cursor.getColumnIndex(KEY_PLACES_PICTURE))
                );
                do {
                    // add all tags of this place
                    if (!cursor.isNull(cursor.getColumnIndex(KEY_TAGS_ID))) {
                        Tag tag = new Tag(
                            cursor.getInt(cursor.getColumnIndex(KEY_TAGS_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_TAGS_NAME))
                        );
                        place.addTag(tag);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.close();

        return place;
    }

    // get all
    public ArrayList<Place> getAllPlaces(String filter) {
        // filter is appended to the SQL as it is, so it must start with a space and be a full
        // clause, as in getVisitedPlaces. It is not bound as a parameter.
        ArrayList<Place> places = new ArrayList<Place>();
        String selectQuery = "SELECT * FROM " + VIEW_TAGS + (filter == null ? "" : filter);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The loop relies on each place's rows being adjacent, which the view's ORDER BY
                // on pid is meant to give. For example, rows (1,tagA), (1,tagB), (2,NULL) give
                // place 1 with tags A and B, then place 2 with none.
                do {
                    // create new place
                    Place place = new Place(
                        cursor.getInt(cursor.getColumnIndex(KEY_PLACES_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_PLACES_TITLE)),
                        cursor.getInt(cursor.getColumnIndex(KEY_PLACES_VISITED)),
                        cursor.getInt(cursor.getColumnIndex(KEY_PLACES_FAVORITE)),
                        cursor.getString(cursor.getColumnIndex(KEY_PLACES_ADDRESS)),
                        cursor.getInt(cursor.getColumnIndex(KEY_PLACES_CONSISTENT)),
                        cursor.getDouble(cursor.getColumnIndex(KEY_PLACES_LAT)),
                        cursor.getDouble(cursor.getColumnIndex(KEY_PLACES_LNG)),
                        cursor.getString(cursor.getColumnIndex(KEY_PLACES_NOTES)),
                        cursor.getBlob(cursor.getColumnIndex(KEY_PLACES_PICTURE))
                    );
                    do {
                        // add all tags of this place
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_TAGS_ID))) {
                            Tag tag = new Tag(
                                    cursor.getInt(cursor.getColumnIndex(KEY_TAGS_ID)),
                                    cursor.getString(cursor.getColumnIndex(KEY_TAGS_NAME))
                            );
                            place.addTag(tag);
                        }
                    } while (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex(KEY_PLACES_ID)) == place.getID());

                    // add place to places
                    places.add(place);
                } while (! cursor.isAfterLast());
            }
            cursor.close();
        }

        db.close();

        return places;
    }

    public ArrayList<Place> getVisitedPlaces() {
        // visited is stored as 1 or 0, so these two filters together cover every place row.
        return this.getAllPlaces(" WHERE " + KEY_PLACES_VISITED + " = 1");
    }

    public ArrayList<Place> getUnvisitedPlaces() {
        return this.getAllPlaces(" WHERE " + KEY_PLACES_VISITED + " = 0");
    }

    // delete
    public void deletePlace(Place place) {
        // Removes the place and its link rows. The tags themselves remain.
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_PLACES, KEY_PLACES_ID + " = ?", new String[]{String.valueOf(place.getID())});
        db.delete(TABLE_PLACESTAGS, KEY_PLACESTAGS_PLACE_ID + " = ?", new String[]{String.valueOf(place.getID())});

        db.close();
    }

    /**
     * No id is supplied, so SQLite assigns a fresh one and the tag is added as a new row; names
     * are not unique in the schema. The new id is set on the given tag.
     */
    public void createTag(Tag tag) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_TAGS_NAME, tag.getName());
        values.put(KEY_TAGS_CREATED_AT,this.getDateTime());

        // The returned row id is cast to int. If the insert fails, -1 is what gets set on the tag.
        tag.setId((int) db.insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE));
        db.close();
    }

    /**
     * Reads the tags table directly, in the order SQLite returns it, filling only id and name;
     * tcreated_at is not read.
     */
    public List<Tag> getAllTags() {
        List<Tag> tags = new ArrayList<Tag>();

        String selectQuery = "SELECT  * FROM " + TABLE_TAGS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Tag t = new Tag();
                    t.setId(cursor.getInt(cursor.getColumnIndex(KEY_TAGS_ID)));
                    t.setName(cursor.getString(cursor.getColumnIndex(KEY_TAGS_NAME)));
                    tags.add(t);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.close();

        return tags;
    }

    /**
     * Changes only the name; the creation time and every place link to this id stay as they were.
     */
    public void updateTag(Tag tag) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TAGS_NAME, tag.getName());

        // updating row
        db.update(TABLE_TAGS, values, KEY_TAGS_ID + " = ?", new String[]{String.valueOf(tag.getId())});
        db.close();
    }

    /**
     * Deleting the link rows as well means places read later no longer list this tag.
     */
    public void deleteTag(Tag tag){
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_TAGS, KEY_TAGS_ID + " = ?", new String[]{String.valueOf(tag.getId())});
        db.delete(TABLE_PLACESTAGS, KEY_PLACESTAGS_TAG_ID + " = ?", new String[]{String.valueOf(tag.getId())});

        db.close();
    }

}
