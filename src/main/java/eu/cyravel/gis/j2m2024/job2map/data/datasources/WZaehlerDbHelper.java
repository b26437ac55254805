/*
 * Stores and queries a local SpatiaLite database with three record tables: zaehlertausch,
 * zaehler_check and zaehler_ablesung. It also holds the note tables vp_notitzen and notitzen, the
 * freiezaehler pool, the removed_zaehler queue and a one-row sync timestamp. One shared
 * WZaehlerDbHelper opens a writable connection in its constructor, and all instance reads and
 * writes outside schema creation go through that db field. Readers copy cursor rows into
 * StringVariantMap or JSONObject values keyed by column name. Writers take such maps, fill
 * ContentValues, and first look for an existing row to choose between insert and update. The
 * obsolet, *_saved and *_sync_status values set by writers are what the list, upload and sync
 * readers later select on.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckInfoModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschInfoModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spatialite.database.SQLiteDatabase;
import org.spatialite.database.SQLiteOpenHelper;

public class WZaehlerDbHelper extends SQLiteOpenHelper implements IDatabase, IK5Zaehlertausch {
    /**
     * Created lazily by getInstance and kept for the whole process; the private constructor keeps
     * other code from opening a second helper on the same file.
     */
    private static WZaehlerDbHelper sInstance;
    /**
     * The writable connection opened once in the constructor; every public method works through
     * it, and this class never closes it.
     */
    private SQLiteDatabase db;

    /**
     * Opening the database here runs onCreate or onUpgrade synchronously, so the first getInstance
     * call also pays for building the schema.
     */
    private WZaehlerDbHelper(){
        // The version 3 given here is the target that onUpgrade compares the stored version
        // against.
        super(JApplication.instance, JApplication.instance.getZaehlertasuchDbPath(), null, 3);
        // Enabled before getWritableDatabase so the connection opens in write-ahead-log mode, in
        // which readers are not blocked by a writer.
        setWriteAheadLoggingEnabled(true);

        // Kept as a field so the many methods below don't each ask the helper for the database
        // again.
        this.db = this.getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call can't both see null and build two
     * helpers with two connections.
     */
    public static synchronized WZaehlerDbHelper getInstance() {
        if(sInstance == null) {
            sInstance = new WZaehlerDbHelper();
        }
        return sInstance;
    }

    /**
     * Runs only when the file has no schema yet; createTables builds everything at once, including
     * the alarms table that onUpgrade adds for older files.
     */
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * i is the version stored in the file and i1 the target; a file below 3 lacks the alarms
     * table, so it is created here.
     */
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        if (i < 3){
            this.createAlarmTable(db);
        }
    }

    /**
     * Overriding with an empty body leaves the stored schema untouched when the file reports a
     * version newer than 3.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Must be followed by exactly one commitTransaction or cancelTransaction on the same thread;
     * until then, writes from the other methods on this connection join the open transaction.
     */
    public void openTransaction(){
        synchronized (this){
            this.db.beginTransaction();
        }
    }

    public void commitTransaction(){
        synchronized (this){
            // Marking the transaction successful before endTransaction is what turns the end into
            // a commit rather than a rollback.
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }
    }

    public void cancelTransaction(){
        synchronized (this){
            // Ending without setTransactionSuccessful rolls back every write made since
            // openTransaction.
            this.db.endTransaction();
        }
    }

    /**
     * If another thread is waiting for the database, the current transaction is committed and a
     * new one begun, so a later cancelTransaction only undoes writes made after this point.
     */
    public synchronized void yield(){
        db.yieldIfContendedSafely();
    }

    public void resetSyncDate(){
        // Removes the stored timestamp, so getLastSyncDate returns its built-in default until
        // setLastSyncDate writes a new one.
        db.execSQL("DELETE FROM syncdates");
    }

    /**
     * Builds filter choices from the distinct durchfluss values of zaehlertausch, pre-checking
     * each value already in filter. The column is TEXT, so DESC is text order: values "40", "20"
     * and "100" come out as "40", "20", "100", and with filter ["20"] only "20" is checked.
     */
    public List<JCheckedSpinnerItem<String>> getSizePicklistTausch(List<String> filter){
        List<JCheckedSpinnerItem<String>> result = new ArrayList<>();

        Cursor cursor;
        cursor = db.rawQuery("SELECT DISTINCT durchfluss FROM zaehlertausch ORDER BY durchfluss DESC", null);
        while (cursor.moveToNext()){
            String value = cursor.getString(0);

            // filter must not be null; a NULL durchfluss in the table becomes one item with a null
            // label and value.
            result.add(new JCheckedSpinnerItem<>(value, value, filter.contains(value)));
        }
        cursor.close();
        return result;
    }

    /**
     * Same pattern as getSizePicklistTausch, reading the durchfluss values of zaehler_check.
     */
    public List<JCheckedSpinnerItem<String>> getSizePicklistCheck(List<String> filter){
        List<JCheckedSpinnerItem<String>> result = new ArrayList<>();

        Cursor cursor;
        cursor = db.rawQuery("SELECT DISTINCT durchfluss FROM zaehler_check ORDER BY durchfluss DESC", null);
        while (cursor.moveToNext()){
            String value = cursor.getString(0);

            result.add(new JCheckedSpinnerItem<>(value, value, filter.contains(value)));
        }
        cursor.close();
        return result;
    }

    /**
     * Same pattern again, reading the durchfluss values of zaehler_ablesung.
     */
    public List<JCheckedSpinnerItem<String>> getSizePicklistAblesung(List<String> filter){
        List<JCheckedSpinnerItem<String>> result = new ArrayList<>();

        Cursor cursor;
        cursor = db.rawQuery("SELECT DISTINCT durchfluss FROM zaehler_ablesung ORDER BY durchfluss DESC", null);
        while (cursor.moveToNext()){
            String value = cursor.getString(0);

            result.add(new JCheckedSpinnerItem<>(value, value, filter.contains(value)));
        }
        cursor.close();
        return result;
    }

    /**
     * Reads the single syncdates row stored under the empty project key that setLastSyncDate
     * writes.
     */
    public String getLastSyncDate(){
        Cursor cursor = db.query("syncdates", new String[]{"sync_date"}, "sync_project = ?", getArray(""), null, null, null, "1");
        // Fixed early timestamp returned when no row exists, as on a new database or after
        // resetSyncDate.
        String syncdate = "1950-02-02 12:00:00.001+00:00";
        if (cursor.moveToNext()) {
            syncdate = cursor.getString(0);
        }
        cursor.close();
        return syncdate;
    }

    public void setLastSyncDate(String syncdate){
        ContentValues value = new ContentValues();
        value.put("sync_project", "");
        value.put("sync_date", syncdate);
        // replace deletes and reinserts on the sync_project primary key, so the empty key never
        // has more than one row and the last call wins.
        db.replace("syncdates", null, value);
    }

    /**
     * Wraps a column so NULL becomes an empty string; SQLite's || yields NULL if any operand is
     * NULL, which would hide the whole row from the quick-filter LIKE.
     */
    private static String getIfNullEmpty(String column){
        return "ifnull(" + column + ",'')";
    }

    /**
     * True when at least one zaehlertausch row has a uuid equal to filter.
     */
    public boolean isTauschExisting(String filter){
        return isExisting("zaehlertausch", "uuid", filter);
    }

    /**
     * Sets each listed column to NULL on every zaehlertausch row, because the update gets no WHERE
     * clause.
     */
    public void resetTausch(){
        ContentValues values = new ContentValues();

        values.putNull("obsolet");
        values.putNull("wz_saved");
        values.putNull("t_funk");
        values.putNull("t_datum");
        values.putNull("t_stellen");
        values.putNull("t_anfangsstand");
        values.putNull("t_endstand");
        values.putNull("t_eichjahr");
        values.putNull("custom");
        values.putNull("t_baujahr");
        values.putNull("t_zaehler_nr");
        values.putNull("t_durchfluss");
        values.putNull("geom_neu");

        db.update("zaehlertausch", values, null, null);
    }

    /**
     * Returns the image entries of vp_notitzen for one v_id: rows with bild = 1, a non-NULL pfad
     * and a k_sync_status other than 2, newest datum first.
     */
    public List<StringVariantMap> getImageList(int vId){
        List<StringVariantMap> result = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT uuid,pfad,link,datum,zaehler_nr,n_name,eichjahr,quelle FROM vp_notitzen WHERE k_sync_status <> 2 AND bild = 1 AND v_id = ? AND pfad IS NOT null ORDER BY datum DESC",
                getArray(String.valueOf(vId)));
        while (cursor.moveToNext()){
            StringVariantMap item = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount();i++){
                // Each column is stored as a Variant of its text value under the column name, read
                // through J2MDbHelper.getString.
                item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
            }

            result.add(item);
        }
        cursor.close();

        return result;
    }

    /**
     * comment holds only the columns to change; the single row with the given uuid is updated.
     */
    public void updateComment(String uuid, ContentValues comment) {
        db.update("vp_notitzen", comment, "uuid = ?", getArray(uuid));
    }

    /**
     * Marks rather than deletes. Status 2 hides the entry from getImageList, hasComments and
     * getCommentList, and queues its uuid for getCommentsToDelete.
     */
    public void removeComment(String uuid){
        ContentValues comment = new ContentValues();
        comment.put("k_sync_status", 2);
        db.update("vp_notitzen", comment, "uuid = ?", getArray(uuid));
    }

    /**
     * Returns 1 when at least one text comment exists for vId (bild = 0, info not NULL, status not
     * 2), else 0; LIMIT 1 keeps the loop to one step.
     */
    public int hasComments(int vId){
        boolean result = false;

        Cursor cursor = db.rawQuery("SELECT uuid FROM vp_notitzen WHERE k_sync_status <> 2 AND bild = 0 AND v_id = ? AND info IS NOT null LIMIT 1",
                getArray(String.valueOf(vId)));
        while (cursor.moveToNext()){
            result = true;
        }
        cursor.close();

        // Returned as an int, 1 or 0, rather than a boolean.
        return result ? 1 : 0;
    }

    /**
     * Lists the text comments for vId newest first. Each row also gets META_DATE, derived from
     * datum by JDataTypeHelper.getDateFromInteger, and META_NAME, looked up from n_name through
     * J2MDbHelper.getFullName.
     */
    public List<StringVariantMap> getCommentList(int vId){
        List<StringVariantMap> result = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT uuid,info,datum,zaehler_nr,n_name,eichjahr,k_sync_status,quelle FROM vp_notitzen WHERE k_sync_status <> 2 AND bild = 0 AND v_id = ? AND info IS NOT null ORDER BY datum DESC",
                getArray(String.valueOf(vId)));
        // Fetched once before the loop, not once per row.
        J2MDbHelper jdb = J2MDbHelper.getInstance();
        while (cursor.moveToNext()){
            StringVariantMap item = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount();i++){
                item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
            }
            StringVariantMapHelper.setString(item, "META_DATE", JDataTypeHelper.getDateFromInteger(StringVariantMapHelper.getString(item, "datum", "")));
            StringVariantMapHelper.setString(item, "META_NAME", jdb.getFullName(StringVariantMapHelper.getString(item, "n_name", "")));

            result.add(item);
        }
        cursor.close();

        return result;
    }

    /**
     * Returns the first zaehler_ablesung row with obsolet = 1 as column-to-text JSON, with NULL
     * columns written as "", or null when nothing waits. insertAblesung sets obsolet = 1 on each
     * row it writes.
     */
    public JSONObject getAblesungToUpload() {
        JSONObject obj = null;

        Cursor cursor = db.rawQuery("SELECT uuid,zaehler_nr,a_datum,a_name,a_periode,a_endstand,bild_ablesung,bild_situation,info FROM zaehler_ablesung WHERE obsolet = 1 LIMIT 1",
                null, null);
        if (cursor.moveToNext()) {
            obj = new JSONObject();

            for (int i = 0; i < cursor.getColumnCount();i++){
                try {
                    // A JSONException skips only this column; the rest of the object is still
                    // filled.
                    obj.put(cursor.getColumnName(i) , getString(cursor, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();

        // null, not an empty object, is the signal that no row is waiting.
        return obj;
    }

    /**
     * Same as getAblesungToUpload for zaehler_check. Rows reach obsolet = 1 through insertCheck
     * with save true or updateSavedCheck with removed true.
     */
    public JSONObject getCheckToUpload() {
        JSONObject obj = null;

        Cursor cursor = db.rawQuery("SELECT uuid,zaehler_nr,eichjahr,funkablesung,a_datum,geom_neu,a_name,aufgabe,a_endstand,bild_ablesung,bild_situation,massnahme,info FROM zaehler_check WHERE obsolet = 1 LIMIT 1",
                null, null);
        if (cursor.moveToNext()) {
            obj = new JSONObject();

            for (int i = 0; i < cursor.getColumnCount();i++){
                try {
                    obj.put(cursor.getColumnName(i) , getString(cursor, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();

        return obj;
    }

    /**
     * Puts every zaehlertausch row with obsolet = 1 into one array; with no match the array is
     * empty, not null.
     */
    public JSONArray getAllTauscheToUpload() {
        JSONArray arr = new JSONArray();

        Cursor cursor = db.rawQuery("SELECT uuid,zaehler_nr,eichjahr,stellen,funkzaehler,t_zaehler_nr,t_eichjahr,t_datum,t_funk,geom_neu,t_name,t_stellen,t_durchfluss,t_anfangsstand,t_endstand,bild_wz_alt,bild_wz_neu,bild_dokument,bild_situation,info,datenschutz,t_protokoll_email,t_protokoll,custom FROM zaehlertausch WHERE obsolet = 1",
                null, null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();

            for (int i = 0; i < cursor.getColumnCount();i++){
                try {
                    obj.put(cursor.getColumnName(i) , getString(cursor, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            arr.put(obj);
        }
        cursor.close();

        return arr;
    }

    /**
     * Single-row form of getAllTauscheToUpload. The query has no ORDER BY, so which matching row
     * comes first is left to SQLite; null means none matched.
     */
    public JSONObject getTauschToUpload() {
        JSONObject obj = null;

        Cursor cursor = db.rawQuery("SELECT uuid,zaehler_nr,eichjahr,stellen,funkzaehler,t_zaehler_nr,t_eichjahr,t_datum,t_funk,geom_neu,t_name,t_stellen,t_durchfluss,t_anfangsstand,t_endstand,bild_wz_alt,bild_wz_neu,bild_dokument,bild_situation,info,datenschutz,t_protokoll_email,t_protokoll,custom FROM zaehlertausch WHERE obsolet = 1 LIMIT 1",
                null, null);
        if (cursor.moveToNext()) {
            obj = new JSONObject();

            for (int i = 0; i < cursor.getColumnCount();i++){
                try {
                    obj.put(cursor.getColumnName(i) , getString(cursor, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();

        return obj;
    }

    /**
     * Finds a row still open (obsolet NULL) for a gebuehren_id and returns its uuid and c_saved,
     * or null when none exists.
     */
    public StringVariantMap getCheckFromGebuehr(int gebuehrenId) {
        StringVariantMap check = null;
        // The int id is written straight into the SQL text; if several rows match, the first one
        // returned wins.
        Cursor cursor = db.rawQuery("SELECT uuid,c_saved FROM zaehler_check WHERE obsolet IS NULL " + " AND gebuehren_id = " + gebuehrenId, null);
        if (cursor.moveToNext()){
            check = new StringVariantMap();
            StringVariantMapHelper.setString(check, "uuid", getString(cursor, 0));
            StringVariantMapHelper.setString(check, "c_saved", getString(cursor, 1));
        }
        cursor.close();

        return check;
    }

    /**
     * Same lookup on zaehlertausch, returning uuid and wz_saved.
     */
    public StringVariantMap getTauschFromGebuehr(int gebuehrenId) {
        StringVariantMap tausch = null;
        Cursor cursor = db.rawQuery("SELECT uuid,wz_saved FROM zaehlertausch WHERE obsolet IS NULL " + " AND gebuehren_id = " + gebuehrenId, null);
        if (cursor.moveToNext()){
            tausch = new StringVariantMap();
            StringVariantMapHelper.setString(tausch, "uuid", getString(cursor, 0));
            StringVariantMapHelper.setString(tausch, "wz_saved", getString(cursor, 1));
        }
        cursor.close();

        return tausch;
    }

    /**
     * Appends the zaehler_ablesung rows that pass the settings filter to list and returns that
     * same list object. On any exception list is returned as well, keeping whatever rows were
     * added before the failure.
     */
    public List<JSpinnerItem<StringVariantMap>> getAbleseZaehler(List<JSpinnerItem<StringVariantMap>> list, JK5Settings settings){
        try {
            List<JSpinnerItem<StringVariantMap>> result = list;

            Cursor cursor;
            // Erst die Zähler lesen
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id,durchfluss,tour" +
                    ",info,funkablesung,verbrauch_mittel,verbrauch_abweichung,jahresverbrauch,termin,v_id,ST_ASTEXT(geom) AS geom " +
                    " FROM zaehler_ablesung " +
                    " WHERE " +  settings.getFilterStringAblesung() +
                    " ORDER BY " +
                    " CASE WHEN termin = 0 THEN 2 ELSE 1 end, substr(termin,1,4), " + getSubstringQuery("termin", 5, 2) + "," + getSubstringQuery( "termin", 7, 2) + "," +
                    getSubstringQuery("termin", 9, 4) + ",zaehler_nr" ;

            // Rows with termin 0 sort after all others; the rest compare termin in pieces at
            // characters 1–4, 5–6, 7–8 and 9–12, and getSubstringQuery turns an all-zero piece
            // into nines. Among rows equal in the first eight characters, one ending "0000"
            // therefore sorts after one ending "0800", and zaehler_nr breaks ties.
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                // Runs after the SQL ordering, so the display form from
                // CheckInfoModel.getTerminSting never changes the order; a null result keeps the
                // raw termin.
                String visibleTermin = CheckInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "termin", visibleTermin);
                }
                // The spinner label is the zaehler_nr, or "-1" when the map has none.
                result.add(new JSpinnerItem<>(StringVariantMapHelper.getString(item, "zaehler_nr", "-1"), item));
            }
            cursor.close();

            return result;
        } catch (Exception ignored){
            return list;
        }
    }


    /**
     * List form for zaehler_check, with a second pass that loads the entered result columns for
     * rows already saved.
     */
    public List<JSpinnerItem<StringVariantMap>> getCheckZaehler(List<JSpinnerItem<StringVariantMap>> list, JK5Settings settings) {
        try {
            List<JSpinnerItem<StringVariantMap>> result = list;
            // Holds references to maps that are also in result, so filling them in the second pass
            // changes the list entries too.
            List<StringVariantMap> savedCheck = new ArrayList<>();

            Cursor cursor;
            // Erst die Zähler lesen
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id,durchfluss" +
                    ",tour,aufgabe,info,funkablesung,termin,v_id,c_saved,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_check " +
                    " WHERE " +  settings.getFilterStringCheck() +
                    " ORDER BY " +
                    " CASE WHEN termin = 0 THEN 2 ELSE 1 end, substr(termin,1,4), " + getSubstringQuery("termin", 5, 2) + "," + getSubstringQuery( "termin", 7, 2) + "," +
                    getSubstringQuery("termin", 9, 4) + ",zaehler_nr" ;

            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                String visibleTermin = CheckInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "termin", visibleTermin);
                }
                result.add(new JSpinnerItem<>(StringVariantMapHelper.getString(item, "zaehler_nr", "-1"), item));

                // c_saved arrives as text, so the comparison is against the string "1".
                if (StringVariantMapHelper.getString(item, "c_saved", "").equals("1")){
                    savedCheck.add(item);
                }
            }
            cursor.close();

            // Für die Zähler mit gespeichertem Check die zugehörigen Informationen laden
            for (StringVariantMap item : savedCheck){
                // One extra query per saved row; the shared cursor variable is closed before the
                // next query reuses it.
                String query = "SELECT a_endstand,bild_situation,bild_ablesung,massnahme FROM zaehler_check WHERE uuid = ? LIMIT 1";

                cursor = db.rawQuery(query, getArray(StringVariantMapHelper.getString(item, "uuid", "")), null);

                if (cursor.moveToNext()){
                    for (int i = 0; i < cursor.getColumnCount();i++){
                        // Adds a_endstand, bild_situation, bild_ablesung and massnahme to the map
                        // already in the result list.
                        item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                    }
                }
                cursor.close();
            }

            return result;
        } catch (Exception ignored){
            return list;
        }
    }

    /**
     * List form for zaehlertausch. Its ordering first puts wz_saved = 1 rows on top through
     * wz_saved DESC, then applies the t_termin piece ordering, then zaehler_nr.
     */
    public List<JSpinnerItem<StringVariantMap>> getTauschZaehler(List<JSpinnerItem<StringVariantMap>> list, JK5Settings settings){
        try {
            List<JSpinnerItem<StringVariantMap>> result = list;
            List<StringVariantMap> savedZahler = new ArrayList<>();

            Cursor cursor;
            // Erst die Zähler lesen
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,stellen,durchfluss,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id" +
                    ",bezeichnung,geom_neu,info,funkzaehler,tour,t_termin,v_id,wz_saved,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehlertausch " +
                    " WHERE " + settings.getFilterStringTausch() +
                    " ORDER BY wz_saved DESC, " +
                    " CASE WHEN t_termin = 0 THEN 2 ELSE 1 end, substr(t_termin,1,4), " + getSubstringQuery("t_termin", 5, 2) + "," + getSubstringQuery( "t_termin", 7, 2) + "," +
                    getSubstringQuery("t_termin", 9, 4) + ",zaehler_nr" ;

            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                // Formats t_termin through TauschInfoModel after sorting; null keeps the raw
                // value.
                String visibleTermin = TauschInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "t_termin", visibleTermin);
                }
                result.add(new JSpinnerItem<>(StringVariantMapHelper.getString(item, "zaehler_nr", "-1"), item));

                if (StringVariantMapHelper.getString(item, "wz_saved", "").equals("1")){
                    savedZahler.add(item);
                }
            }
            cursor.close();

            // Für die Zähler mit gespeichertem Tausch die zugehörigen Informationen laden
            for (StringVariantMap item : savedZahler){
                // Second pass loading the t_* values and the four image paths into each wz_saved
                // row's existing map.
                String query = "SELECT t_endstand,t_anfangsstand,t_zaehler_nr,t_eichjahr,t_stellen,t_durchfluss,bild_situation,bild_wz_alt,bild_wz_neu,bild_dokument FROM zaehlertausch " +
                        " WHERE uuid = ? LIMIT 1";

                cursor = db.rawQuery(query, getArray(StringVariantMapHelper.getString(item, "uuid", "")), null);

                if (cursor.moveToNext()){
                    for (int i = 0; i < cursor.getColumnCount();i++){
                        item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                    }
                }
                cursor.close();
            }

            return result;
        } catch (Exception ignored){
            return list;
        }
    }

    /**
     * Lists rows whose obsolet has any value, sorted by the settings field and direction, with
     * zaehler_nr ascending as tie-breaker; on an exception the rows gathered so far are returned.
     */
    public List<StringVariantMap> getFinishedTausche(JK5Settings settings) {
        List<StringVariantMap> result = new ArrayList<>();

        // LOWER makes the sort ignore case for ASCII letters; the column name from settings goes
        // straight into the SQL.
        String order = "LOWER(" + settings.getTauschSortField() + ")";

        try {
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,adresse,zaehler_nr" +
                    ",t_zaehler_nr,t_datum,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehlertausch " +
                    " WHERE  obsolet IS NOT NULL" +
                    " ORDER BY " + order + " " + settings.getTauschSortOrder() + ",zaehler_nr ASC" ;

            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                result.add(item);
            }
            cursor.close();
        }catch (Exception ignored){

        }

        return result;
    }

    /**
     * Paged and searchable form. page counts from 1, an empty searchString skips the text filter,
     * and null extent skips the area filter; on an exception the rows gathered so far are
     * returned.
     */
    public List<StringVariantMap> getTauschZaehler(int page, String searchString, MapBounds extent, JK5Settings settings){
        List<StringVariantMap> result = new ArrayList<>();
        List<StringVariantMap> savedZahler = new ArrayList<>();

        Cursor cursor;
        // One row more than a page is requested: listSize 20 gives LIMIT 21 OFFSET 0 for page 1
        // and LIMIT 21 OFFSET 40 for page 3. A 21st row in the result means rows exist beyond this
        // page.
        int listSize = JMapSettings.getInstance().getComponentListSize();

        // Erst die Zähler lesen
        String order = "LOWER(" + settings.getTauschSortField() + ")";

        // With time-on-top set, the t_termin piece ordering comes before the chosen sort field,
        // and the trailing comma joins it to that field; otherwise the sort field leads.
        String timeSortSetting = settings.getTauschTimeOnTop() ?
                " CASE WHEN t_termin = 0 THEN 2 ELSE 1 end, substr(t_termin,1,4), " + getSubstringQuery("t_termin", 5, 2) + "," + getSubstringQuery( "t_termin", 7, 2) + "," +
                        getSubstringQuery("t_termin", 9, 4) + "," : "";

        try {
            // The conditions combine with AND: the settings filter first, then the quick filter
            // and extent filter, each of which starts with " AND " or is empty.
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,stellen,durchfluss,eichjahr,letzter_stand,letzte_ablesung" +
                    ",gebuehren_id,bezeichnung,geom_neu,info,funkzaehler,tour,t_termin,v_id,wz_saved,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehlertausch " +
                    " WHERE " + settings.getFilterStringTausch() +
                    generateZtQuickFilter(searchString) + generateZTExtentFilter(extent) +
                    " ORDER BY " + timeSortSetting + order + " " + settings.getTauschSortOrder() + ",zaehler_nr ASC" +
                    " LIMIT " + (listSize + 1) + " OFFSET " + ((page - 1) * listSize);

            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                String visibleTermin = TauschInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "t_termin", visibleTermin);
                }
                result.add(item);

                if (StringVariantMapHelper.getString(item, "wz_saved", "").equals("1")){
                    savedZahler.add(item);
                }
            }
            cursor.close();

            // Für die Zähler mit gespeichertem Tausch die zugehörigen Informationen laden
            for (StringVariantMap item : savedZahler){
                // Same saved-row pass as in the list form, filling the maps already in result.
                String query = "SELECT t_endstand,t_anfangsstand,t_zaehler_nr,t_eichjahr,t_stellen,t_durchfluss,bild_situation,bild_wz_alt,bild_wz_neu,bild_dokument FROM " +
                        "zaehlertausch WHERE uuid = ? LIMIT 1";

                cursor = db.rawQuery(query, getArray(StringVariantMapHelper.getString(item, "uuid", "")), null);

                if (cursor.moveToNext()){
                    for (int i = 0; i < cursor.getColumnCount();i++){
                        item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                    }
                }
                cursor.close();
            }

            return result;
        } catch (Exception ignored){
            return result;
        }
    }

    /**
     * Paged form for zaehler_ablesung; it has no saved-data pass, and termin is formatted through
     * TauschInfoModel.
     */
    public List<StringVariantMap> getAbleseZaehler(int page, String searchString, MapBounds extent, JK5Settings settings) {
        List<StringVariantMap> result = new ArrayList<>();

        Cursor cursor;
        int listSize = JMapSettings.getInstance().getComponentListSize();

        // Erst die Zähler lesen
        String order = "LOWER(" + settings.getAblesungSortField() + ")";

        // Same time-on-top switch as in the paged tausch loader, applied to termin.
        String timeSortSetting = settings.getAblesungTimeOnTop() ?
                " CASE WHEN termin = 0 THEN 2 ELSE 1 end, substr(termin,1,4), " + getSubstringQuery("termin", 5, 2) + "," + getSubstringQuery( "termin", 7, 2) + "," +
                        getSubstringQuery("termin", 9, 4) + "," : "";

        try {
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id,durchfluss" +
                    ",tour,info,funkablesung,verbrauch_abweichung,verbrauch_mittel,jahresverbrauch,termin,v_id,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_ablesung " +
                    " WHERE " + settings.getFilterStringAblesung() +
                    generateZaQuickFilter(searchString) + generateZAExtentFilter(extent)
                    + " ORDER BY " + timeSortSetting + order + " " + settings.getAblesungSortOrder() + ",zaehler_nr ASC" +
                    " LIMIT " + (listSize + 1) + " OFFSET " + ((page - 1) * listSize);

            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                String visibleTermin = TauschInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "termin", visibleTermin);
                }
                result.add(item);
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return result;
    }

    /**
     * Paged form for zaehler_check, combining the paging of getTauschZaehler with the c_saved
     * second pass of the list form.
     */
    public List<StringVariantMap> getCheckZaehler(int page, String searchString, MapBounds extent, JK5Settings settings) {
        List<StringVariantMap> result = new ArrayList<>();
        List<StringVariantMap> savedZahler = new ArrayList<>();

        Cursor cursor;
        int listSize = JMapSettings.getInstance().getComponentListSize();

        // Erst die Zähler lesen
        String order = "LOWER(" + settings.getCheckSortField() + ")";

        String timeSortSetting = settings.getCheckTimeOnTop() ?
                " CASE WHEN termin = 0 THEN 2 ELSE 1 end, substr(termin,1,4), " + getSubstringQuery("termin", 5, 2) + "," + getSubstringQuery( "termin", 7, 2) + "," +
                        getSubstringQuery("termin", 9, 4) + "," : "";

        try {
            String selectQuery = "SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id,durchfluss" +
                    ",tour,aufgabe,info,funkablesung,termin,v_id,c_saved,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_check " +
                    " WHERE " + settings.getFilterStringCheck() +
                    generateZcQuickFilter(searchString) + generateZCExtentFilter(extent) +
                    " ORDER BY " + timeSortSetting + order + " " + settings.getCheckSortOrder() + ",zaehler_nr ASC" +
                    " LIMIT " + (listSize + 1) + " OFFSET " + ((page - 1) * listSize);

            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                String visibleTermin = TauschInfoModel.getTerminSting(item);
                if (visibleTermin != null){
                    StringVariantMapHelper.setString(item, "termin", visibleTermin);
                }
                result.add(item);

                if (StringVariantMapHelper.getString(item, "c_saved", "").equals("1")){
                    savedZahler.add(item);
                }
            }
            cursor.close();

            // Für die Zähler mit gespeichertem Check die zugehörigen Informationen laden
            for (StringVariantMap item : savedZahler){
                String query = "SELECT a_endstand,bild_situation,bild_ablesung,massnahme FROM zaehler_check " +
                        " WHERE uuid = ? LIMIT 1";

                cursor = db.rawQuery(query, getArray(StringVariantMapHelper.getString(item, "uuid", "")), null);

                if (cursor.moveToNext()){
                    for (int i = 0; i < cursor.getColumnCount();i++){
                        item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                    }
                }
                cursor.close();
            }

            return result;
        } catch (Exception ignored){
            return result;
        }
    }

    /**
     * Returns an SQL fragment that keeps only zaehlertausch rows whose geom bounding box meets the
     * given bounds, using SpatiaLite's SpatialIndex virtual table; null bounds add no condition.
     */
    private String generateZTExtentFilter(MapBounds extent){
        if (extent == null){
            return "";
        }

        StringBuilder builder = new StringBuilder(" AND zaehlertausch.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name ='zaehlertausch' AND f_geometry_column = 'geom' AND search_frame = BuildMBR(");

        // BuildMBR takes min x, min y, max x and max y, then an SRID, all written as Java number
        // text.
        builder
                .append(extent.getMin().getX()).append(",")
                .append(extent.getMin().getY()).append(",")
                .append(extent.getMax().getX()).append(",")
                .append(extent.getMax().getY())
                .append(", 3587)) ");

        return builder.toString();
    }

    /**
     * Same fragment for zaehler_check; qualifying ROWID with the table name ties it to the outer
     * query's table.
     */
    private String generateZCExtentFilter(MapBounds extent){
        if (extent == null){
            return "";
        }

        StringBuilder builder = new StringBuilder(" AND zaehler_check.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name ='zaehler_check' AND f_geometry_column = 'geom' AND search_frame = BuildMBR(");

        builder
                .append(extent.getMin().getX()).append(",")
                .append(extent.getMin().getY()).append(",")
                .append(extent.getMax().getX()).append(",")
                .append(extent.getMax().getY())
                .append(", 3587)) ");

        return builder.toString();
    }

    /**
     * Same fragment for zaehler_ablesung.
     */
    private String generateZAExtentFilter(MapBounds extent){
        if (extent == null){
            return "";
        }

        StringBuilder builder = new StringBuilder(" AND zaehler_ablesung.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name ='zaehler_ablesung' AND f_geometry_column = 'geom' AND search_frame = BuildMBR(");

        builder
                .append(extent.getMin().getX()).append(",")
                .append(extent.getMin().getY()).append(",")
                .append(extent.getMax().getX()).append(",")
                .append(extent.getMax().getY())
                .append(", 3587)) ");

        return builder.toString();
    }

    /**
     * Builds a case-insensitive contains-match over adresse, name, zaehler_nr and kontonummer
     * joined by spaces. searchString must not be null; an empty one adds no condition.
     */
    private String generateZtQuickFilter(String searchString) {
        if (searchString.isEmpty()) {
            return "";
        }

        // SQLite's built-in lower() folds only ASCII letters, so Ü, Ä and Ö are mapped by hand,
        // while Java's toLowerCase handles the search text. "MÜLLER" in a column and "Müller" as
        // input both end up as "müller".
        StringBuilder builder = new StringBuilder(" AND replace(replace(replace(lower(");
        // Doubling single quotes keeps a search like d'or inside the SQL string literal; % and _
        // typed by the user still act as LIKE wildcards.
        builder.append(getIfNullEmpty("adresse")).append(" || ' ' || ").append(getIfNullEmpty("name")).append(" || ' ' || ").append(getIfNullEmpty("zaehler_nr")).append(" || ' ' || ").append(getIfNullEmpty("kontonummer"))
                .append("), 'Ü', 'ü'), 'Ä', 'ä'), 'Ö', 'ö') LIKE '%")
                .append(searchString.toLowerCase().replace("'", "''"))
                .append("%'");

        return builder.toString();
    }

    /**
     * Same search fragment, used by the zaehler_check paged loader.
     */
    private String generateZcQuickFilter(String searchString) {
        if (searchString.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(" AND replace(replace(replace(lower(");
        builder.append(getIfNullEmpty("adresse")).append(" || ' ' || ").append(getIfNullEmpty("name")).append(" || ' ' || ").append(getIfNullEmpty("zaehler_nr")).append(" || ' ' || ").append(getIfNullEmpty("kontonummer"))
                .append("), 'Ü', 'ü'), 'Ä', 'ä'), 'Ö', 'ö') LIKE '%")
                .append(searchString.toLowerCase().replace("'", "''"))
                .append("%'");

        return builder.toString();
    }

    /**
     * Same search fragment, used by the zaehler_ablesung paged loader.
     */
    private String generateZaQuickFilter(String searchString) {
        if (searchString.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(" AND replace(replace(replace(lower(");
        builder.append(getIfNullEmpty("adresse")).append(" || ' ' || ").append(getIfNullEmpty("name")).append(" || ' ' || ").append(getIfNullEmpty("zaehler_nr")).append(" || ' ' || ").append(getIfNullEmpty("kontonummer"))
                .append("), 'Ü', 'ü'), 'Ä', 'ä'), 'Ö', 'ö') LIKE '%")
                .append(searchString.toLowerCase().replace("'", "''"))
                .append("%'");

        return builder.toString();
    }

    /**
     * Returns a CASE expression that takes length characters of attribute from position start and
     * puts nines in place of an all-zero piece, so zero parts sort after real values. ("termin",
     * 5, 2) compares the piece with "00" and substitutes "99".
     */
    private String getSubstringQuery(String attribute, int start, int length){
        String endWert = "";
        String endWertMax = "";

        // Builds endWert as length zeros and endWertMax as length nines; length 4 gives "0000" and
        // "9999".
        for (int i=0; i < length;i++){
            endWert += "0";
            endWertMax += "9";
        }

        return " CASE WHEN " +
                " substr(" + attribute +"," + start + "," + length + ") " +
                " = " + UserDbHelper.singleQuote(endWert) +
                "  THEN " +
                UserDbHelper.singleQuote(endWertMax) +
                " ELSE " +
                " substr(" + attribute +"," + start + "," + length + ") " +
                " end";

    }

    /**
     * True when path appears in one of the four image columns of a zaehlertausch row or, failing
     * that, in bild_ablesung or bild_situation of a zaehler_check row.
     */
    public boolean isImageUsed(String path) {
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT uuid FROM zaehlertausch WHERE " +
                " bild_wz_alt = ? " +
                " OR bild_wz_neu = ? " +
                " OR bild_dokument = ? " +
                " OR bild_situation = ? LIMIT 1", getArray(path, path, path, path));
        if (cursor.moveToNext()){
            result = true;
        }
        cursor.close();

        // The zaehler_check query runs only when zaehlertausch had no match.
        if (!result){
            cursor = db.rawQuery("SELECT uuid FROM zaehler_check WHERE " +
                    " bild_ablesung = ? " +
                    " OR bild_situation = ? LIMIT 1", getArray(path, path));
            if (cursor.moveToNext()){
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the saved or finished state of one check row by uuid; removed true also sets obsolet
     * = 1, which queues the row for getCheckToUpload.
     */
    public void updateSavedCheck(StringVariantMap savedCheck, boolean removed) {
        ContentValues values = new ContentValues();

        // removed true resets c_saved to "0", otherwise c_saved becomes "1".
        if (removed){
            values.put("obsolet", 1);
            values.put("c_saved", "0");
        } else {
            values.put("c_saved", "1");
        }

        // a_endstand falls back to "-1" when the map lacks it.
        this.addToContentValues(values, savedCheck, "a_endstand", "-1");

        // A key missing from the map writes NULL, so a value removed in the map is also cleared in
        // the row instead of keeping its old content.
        if (savedCheck.has_key("info")){
            this.addToContentValues(values, savedCheck, "info", "");
        } else {
            values.putNull("info");
        }
        if (savedCheck.has_key("massnahme")){
            this.addToContentValues(values, savedCheck, "massnahme", "");
        } else {
            values.putNull("massnahme");
        }
        if (savedCheck.has_key("bild_ablesung")){
            this.addToContentValues(values, savedCheck, "bild_ablesung", "");
        } else {
            values.putNull("bild_ablesung");
        }
        if (savedCheck.has_key("bild_situation")){
            this.addToContentValues(values, savedCheck, "bild_situation", "");
        } else {
            values.putNull("bild_situation");
        }

        // A missing or empty geom_neu is stored as NULL rather than as an empty string.
        String geom_neu = StringVariantMapHelper.getString(savedCheck, "geom_neu", "");
        if (geom_neu.isEmpty()){
            values.putNull("geom_neu");
        } else {
            values.put("geom_neu", geom_neu);
        }

        // The row is chosen by uuid; a map without uuid matches rows whose uuid is "".
        db.update("zaehler_check", values, "uuid = ?", getArray(StringVariantMapHelper.getString(savedCheck, "uuid", "")));
    }

    /**
     * Tausch counterpart of updateSavedCheck. Rows are matched by zaehler_nr and eichjahr instead
     * of uuid, and removed true also closes the zaehler_check rows for that zaehler_nr.
     */
    public void updateSavedTausch(StringVariantMap savedTausch, boolean removed) {
        ContentValues values = new ContentValues();

        if (removed){
            values.put("obsolet", 1);
            values.put("wz_saved", "0");
        } else {
            values.put("wz_saved", "1");
        }

        // t_endstand falls back to "0".
        this.addToContentValues(values, savedTausch, "t_endstand", "0");

        if (savedTausch.has_key("bild_wz_alt")){
            this.addToContentValues(values, savedTausch, "bild_wz_alt", "");
        } else {
            values.putNull("bild_wz_alt");
        }

        String geom_neu = StringVariantMapHelper.getString(savedTausch, "geom_neu", "");
        if (geom_neu.isEmpty()){
            values.putNull("geom_neu");
        } else {
            values.put("geom_neu", geom_neu);
        }

        // t_anfangsstand, t_funk and bild_wz_neu are written here only when t_zaehler_nr is
        // present. t_funk and bild_wz_neu are written again below either way, and the later put
        // replaces the earlier one.
        if (savedTausch.has_key("t_zaehler_nr")){
            this.addToContentValues(values, savedTausch, "t_anfangsstand", "0");
            this.addToContentValues(values, savedTausch, "t_funk", "0");
            // Optionale Felder
            if (savedTausch.has_key("bild_wz_neu")){
                this.addToContentValues(values, savedTausch, "bild_wz_neu", "");
            } else {
                values.putNull("bild_wz_neu");
            }
        }

        if (savedTausch.has_key("bild_dokument")){
            this.addToContentValues(values, savedTausch, "bild_dokument", "");
        } else {
            values.putNull("bild_dokument");
        }
        if (savedTausch.has_key("bild_situation")){
            this.addToContentValues(values, savedTausch, "bild_situation", "");
        } else {
            values.putNull("bild_situation");
        }
        if (savedTausch.has_key("bild_wz_neu")){
            this.addToContentValues(values, savedTausch, "bild_wz_neu", "");
        } else {
            values.putNull("bild_wz_neu");
        }
        if (savedTausch.has_key("info")){
            this.addToContentValues(values, savedTausch, "info", "");
        } else {
            values.putNull("info");
        }
        // A missing t_funk is stored as "0", not NULL.
        if (savedTausch.has_key("t_funk")){
            this.addToContentValues(values, savedTausch, "t_funk", "0");
        } else {
            values.put("t_funk", "0");
        }
        // datenschutz and t_protokoll_email are kept only when non-empty; an empty or missing
        // value becomes NULL.
        if (!StringVariantMapHelper.getString(savedTausch, "datenschutz", "").isEmpty()){
            this.addToContentValues(values, savedTausch, "datenschutz", "");
        } else {
            values.putNull("datenschutz");
        }
        if (!StringVariantMapHelper.getString(savedTausch, "t_protokoll_email", "").isEmpty()){
            this.addToContentValues(values, savedTausch, "t_protokoll_email", "");
        } else {
            values.putNull("t_protokoll_email");
        }

        // Both key values are read from the map as text; every row sharing the pair is updated.
        db.update("zaehlertausch", values, "zaehler_nr = ? AND eichjahr = ?",
                getArray(StringVariantMapHelper.getString(savedTausch, "zaehler_nr", ""), StringVariantMapHelper.getString(savedTausch, "eichjahr", "")));


        // The closing update on zaehler_check is keyed by zaehler_nr alone. Every check row with
        // that number gets obsolet = 1, a date, the end reading and the fixed massnahme text.
        if (removed){
            ContentValues saveValues = new ContentValues();
            saveValues.put("obsolet", 1);
            // Uses the map's t_datum, falling back to JDataTypeHelper.getCurrentDate when the key
            // is absent.
            saveValues.put("a_datum", StringVariantMapHelper.getString(savedTausch, "t_datum", JDataTypeHelper.getCurrentDate()));
            saveValues.put("a_endstand", StringVariantMapHelper.getString(savedTausch, "t_endstand", ""));
            saveValues.put("massnahme", "Zähler getauscht");
            db.update("zaehler_check", saveValues, "zaehler_nr = ?",
                    getArray(StringVariantMapHelper.getString(savedTausch, "zaehler_nr", "")));
        }
    }

    /**
     * Status "2" makes getTermineToUpdate report this row's uuid and t_termin under TOPIC
     * "Tausch".
     */
    public void updateTauschTermin(String uuid, String termin){
        ContentValues values = new ContentValues();
        values.put("t_termin", termin);
        values.put("zt_sync_status", "2");
        db.update("zaehlertausch", values, "uuid = ?", getArray(uuid));
    }

    /**
     * Status "2" makes getTermineToUpdate report the row under TOPIC "Check".
     */
    public void updateCheckTermin(String uuid, String termin){
        ContentValues values = new ContentValues();
        values.put("termin", termin);
        values.put("c_sync_status", "2");
        db.update("zaehler_check", values, "uuid = ?", getArray(uuid));
    }

    /**
     * Rows marked here are also reported by getTermineToUpdate with TOPIC "Check".
     */
    public void updateAbleseTermin(String uuid, String termin){
        ContentValues values = new ContentValues();
        values.put("termin", termin);
        values.put("c_sync_status", "2");
        db.update("zaehler_ablesung", values, "uuid = ?", getArray(uuid));
    }

    /**
     * Writes the given columns to the one zaehlertausch row with that uuid.
     */
    public void finishPdf(ContentValues values, String uuid){
        db.update("zaehlertausch", values, "uuid = ?", getArray(uuid));
    }

    /**
     * Exposes the shared connection; statements run on it take part in transactions opened through
     * this helper.
     */
    public SQLiteDatabase getDatabase(){
        return this.db;
    }

    /**
     * Saves a tausch entry in these steps: look for a row by zaehler_nr and eichjahr, fill
     * ContentValues, then insert or update. New rows with a v_id get their geometry set
     * afterwards, and a recorded t_zaehler_nr is marked used in freiezaehler.
     */
    public void insertTausch(StringVariantMap tausch, boolean removed){
        String zaehler_nr = StringVariantMapHelper.getString(tausch, "zaehler_nr", "-1");
        String eichjahr = StringVariantMapHelper.getString(tausch, "eichjahr", "-1");
        boolean geomExisting = false;
        boolean newRow;

        // Both keys default to "-1", so a map lacking them only matches rows stored with "-1".
        Cursor cursor = db.query("zaehlertausch", getArray("uuid"), "zaehler_nr = ? AND eichjahr = ?", getArray(zaehler_nr, eichjahr), null, null, null, "1");
        if (cursor.getCount() <= 0) {
            newRow = true;
        } else {
            newRow = false;
        }
        cursor.close();

        ContentValues values = new ContentValues();

        // removed chooses between finished (obsolet = 1) and merely saved (wz_saved = 1).
        if (removed){
            values.put("obsolet", 1);
        } else {
            values.put("wz_saved", 1);
        }
        // "0" keeps the row out of getTermineToUpdate, which selects status 2.
        values.put("zt_sync_status", "0");

        // Identity and base columns are only written when creating a row, so the update path never
        // overwrites them.
        if (newRow){
            this.addToContentValues(values, tausch, "t_termin", "0");
            this.addToContentValues(values, tausch, "uuid", "-1");
            values.put("zaehler_nr", zaehler_nr);
            values.put("eichjahr", eichjahr);
            this.addToContentValues(values, tausch, "funkzaehler", "0");

            // A NOINFO key, whatever its value, skips copying the descriptive fields, which then
            // stay NULL in the new row.
            if (!tausch.has_key("NOINFO")) {
                this.addToContentValues(values, tausch, "adresse", "");
                this.addToContentValues(values, tausch, "eichjahr", "");
                this.addToContentValues(values, tausch, "stellen", "");
                this.addToContentValues(values, tausch, "letzte_ablesung", "");
                this.addToContentValues(values, tausch, "letzter_stand", "");
                this.addToContentValues(values, tausch, "bezeichnung", "");
                this.addToContentValues(values, tausch, "n_eichung", "");
                this.addToContentValues(values, tausch, "name", "");
                this.addToContentValues(values, tausch, "gebuehren_id", "");
                this.addToContentValues(values, tausch, "kontakte", "");
                this.addToContentValues(values, tausch, "kontonummer", "");

                // A non-empty v_id also enables the geometry step after the insert.
                if (!StringVariantMapHelper.getString(tausch, "v_id", "").isEmpty()){
                    this.addToContentValues(values, tausch, "v_id", "");

                    geomExisting = true;
                }
            }

        }

        // Written on insert and update alike, but only when the map holds a non-empty value.
        if (!StringVariantMapHelper.isEmpty(tausch, "datenschutz")) {
            this.addToContentValues(values, tausch, "datenschutz", "");
        }
        if (!StringVariantMapHelper.isEmpty(tausch, "t_protokoll_email")) {
            this.addToContentValues(values, tausch, "t_protokoll_email", "");
        }

        // Always update
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = formatter.format(new Date());
        // t_datum and t_name are set on every call, to the current date and CurrentUser's email.
        values.put("t_datum", JDataTypeHelper.getCurrentDate());

        values.put("t_name", CurrentUser.getInstance().getEmail());
        this.addToContentValues(values, tausch, "t_endstand", "0");
        
        if (tausch.has_key("bild_wz_alt")) {
            this.addToContentValues(values, tausch, "bild_wz_alt", "");
        }

        // geom_neu is always written: its value, or NULL when missing or empty.
        String geom_neu = StringVariantMapHelper.getString(tausch, "geom_neu", "");
        if (geom_neu.isEmpty()){
            values.putNull("geom_neu");
        } else {
            values.put("geom_neu", geom_neu);
        }

        // The t_* fields are written only when the map has t_zaehler_nr; they default to "0",
        // except t_durchfluss, which defaults to "-1".
        if (tausch.has_key("t_zaehler_nr")) {
            this.addToContentValues(values, tausch, "t_zaehler_nr", "0");
            this.addToContentValues(values, tausch, "t_anfangsstand", "0");
            this.addToContentValues(values, tausch, "t_eichjahr", "0");
            this.addToContentValues(values, tausch, "t_stellen", "0");
            this.addToContentValues(values, tausch, "t_durchfluss", "-1");
            this.addToContentValues(values, tausch, "t_funk", "0");

            if (tausch.has_key("bild_wz_neu")) {
                this.addToContentValues(values, tausch, "bild_wz_neu", "");
            }
        }

        if (tausch.has_key("bild_dokument")) {
            this.addToContentValues(values, tausch, "bild_dokument", "");
        }
        if (tausch.has_key("bild_situation")) {
            this.addToContentValues(values, tausch, "bild_situation", "");
        }
        if (tausch.has_key("bild_wz_neu")) {
            this.addToContentValues(values, tausch, "bild_wz_neu", "");
        }
        if (tausch.has_key("info")) {
            this.addToContentValues(values, tausch, "info", "");
        }

        // custom = "1" is set only on rows this method inserts.
        if (newRow){
            values.put("custom", "1");
            this.db.insert("zaehlertausch", null, values);

            // ContentValues carries literal values only, so a separate UPDATE turns the geom WKT
            // into a geometry with GeomFromText. escape doubles any single quotes in the WKT.
            if (geomExisting) {
                // Geometrie separat per SQL setzen
                String query =  " UPDATE zaehlertausch " +
                        " SET geom = " +
                        "GeomFromText('" + escape(StringVariantMapHelper.getString(tausch, "geom", "")) + "',3857)" +
                        " WHERE uuid = ?";

                // The row is located by the uuid read from the map.
                this.db.execSQL(query, getArray(StringVariantMapHelper.getString(tausch, "uuid", "")));
            }
        } else {
            // The update path matches the same eichjahr and zaehler_nr pair as the existence
            // check.
            this.db.update("zaehlertausch", values, "eichjahr = ? AND zaehler_nr = ?", getArray(eichjahr, zaehler_nr));
        }

        // Once a new number is recorded, the freiezaehler row with that zaehler_nr gets obsolet =
        // "1", so getFreieZaehler, which needs obsolet NULL, stops offering it.
        if (tausch.has_key("t_zaehler_nr")) {
            String neu_zaehler_nr = StringVariantMapHelper.getString(tausch, "t_zaehler_nr", "-1");

            ContentValues m_values = new ContentValues();
            m_values.put("obsolet", "1");

            this.db.update("freiezaehler", m_values, "zaehler_nr = ?", getArray(neu_zaehler_nr));
        }

    }

    /**
     * Records a reading. If no zaehler_ablesung row has this zaehler_nr a new row is inserted,
     * otherwise the row with the map's uuid is updated; each call sets obsolet = 1, which puts the
     * row in getAblesungToUpload's queue.
     */
    public void insertAblesung(StringVariantMap ablesung){
        String zaehler_nr = StringVariantMapHelper.getString(ablesung, "zaehler_nr", "-1");
        boolean newRow;

        // Existence is decided by zaehler_nr alone, "-1" when the map lacks it.
        Cursor cursor = db.query("zaehler_ablesung", getArray("uuid"), "zaehler_nr = ?", getArray(zaehler_nr), null, null, null, "1");
        if (cursor.getCount() <= 0) {
            newRow = true;
        } else {
            newRow = false;
        }
        cursor.close();

        ContentValues values = new ContentValues();

        values.put("obsolet", 1);
        // c_sync_status "0" keeps the row out of getTermineToUpdate.
        values.put("c_sync_status", "0");

        // Only new rows get zaehler_nr and uuid; the uuid defaults to "" here.
        if (newRow){
            values.put("zaehler_nr", zaehler_nr);
            values.put("uuid", StringVariantMapHelper.getString(ablesung, "uuid", ""));
        }

        // Always update
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // a_datum and a_name are refreshed on each call to the current date and CurrentUser's
        // email.
        values.put("a_datum", JDataTypeHelper.getCurrentDate());

        values.put("a_name", CurrentUser.getInstance().getEmail());
        // a_endstand defaults to "-1" and info to "" when absent, so both are always written.
        this.addToContentValues(values, ablesung, "a_endstand", "-1");
        this.addToContentValues(values, ablesung, "info", "");

        if (ablesung.has_key("bild_ablesung")) {
            this.addToContentValues(values, ablesung, "bild_ablesung", "");
        }
        if (ablesung.has_key("bild_situation")) {
            this.addToContentValues(values, ablesung, "bild_situation", "");
        }

        if (newRow){
            this.db.insert("zaehler_ablesung", null, values);
        } else {
            this.db.update("zaehler_ablesung", values, "uuid = ?", getArray(StringVariantMapHelper.getString(ablesung, "uuid", "")));
        }
    }

    /**
     * Check counterpart of insertTausch, keyed by zaehler_nr alone. save true finishes the row
     * with obsolet = 1, while save false only sets c_saved = 1.
     */
    public void insertCheck(StringVariantMap check, boolean save){
        String zaehler_nr = StringVariantMapHelper.getString(check, "zaehler_nr", "-1");
        boolean geomExisting = false;
        boolean newRow;

        Cursor cursor = db.query("zaehler_check", getArray("uuid"), "zaehler_nr = ?", getArray(zaehler_nr), null, null, null, "1");
        if (cursor.getCount() <= 0) {
            newRow = true;
        } else {
            newRow = false;
        }
        cursor.close();

        ContentValues values = new ContentValues();

        if (save){
            values.put("obsolet", 1);
        } else {
            values.put("c_saved", 1);
        }
        values.put("c_sync_status", "0");

        if (newRow){
            this.addToContentValues(values, check, "termin", "0");
            // A new row without aufgabe in the map gets "99".
            this.addToContentValues(values, check, "aufgabe", "99");
            this.addToContentValues(values, check, "uuid", "-1");
            values.put("zaehler_nr", zaehler_nr);
            this.addToContentValues(values, check, "funkablesung", "0");

            // As in insertTausch, a NOINFO key leaves the descriptive columns NULL.
            if (!check.has_key("NOINFO")) {
                this.addToContentValues(values, check, "adresse", "");
                this.addToContentValues(values, check, "eichjahr", "");
                this.addToContentValues(values, check, "letzte_ablesung", "");
                this.addToContentValues(values, check, "letzter_stand", "");
                this.addToContentValues(values, check, "name", "");
                this.addToContentValues(values, check, "gebuehren_id", "");
                this.addToContentValues(values, check, "kontakte", "");
                this.addToContentValues(values, check, "kontonummer", "");

                if (!StringVariantMapHelper.getString(check, "v_id", "").isEmpty()){
                    this.addToContentValues(values, check, "v_id", "");

                    geomExisting = true;
                }
            }
        }

        // Always update
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = formatter.format(new Date());
        // a_datum and a_name are set on every call, whether the row is new or not.
        values.put("a_datum", JDataTypeHelper.getCurrentDate());

        values.put("a_name", CurrentUser.getInstance().getEmail());
        // a_endstand, massnahme and info are always written, with "-1" or "" when absent.
        this.addToContentValues(values, check, "a_endstand", "-1");
        this.addToContentValues(values, check, "massnahme", "");
        this.addToContentValues(values, check, "info", "");

        if (check.has_key("bild_ablesung")) {
            this.addToContentValues(values, check, "bild_ablesung", "");
        }
        if (check.has_key("bild_situation")) {
            this.addToContentValues(values, check, "bild_situation", "");
        }

        String geom_neu = StringVariantMapHelper.getString(check, "geom_neu", "");
        if (geom_neu.isEmpty()){
            values.putNull("geom_neu");
        } else {
            values.put("geom_neu", geom_neu);
        }

        // New rows get their geometry through the same GeomFromText update as in insertTausch.
        if (newRow){
            this.db.insert("zaehler_check", null, values);

            if (geomExisting) {
                // Geometrie separat per SQL setzen
                String query =  " UPDATE zaehler_check " +
                        " SET geom = " +
                        "GeomFromText('" + escape(StringVariantMapHelper.getString(check, "geom", "")) + "',3857)" +
                        " WHERE uuid = ?";

                this.db.execSQL(query, getArray(StringVariantMapHelper.getString(check, "uuid", "")));
            }
        } else {
            // Existing rows are updated by the map's uuid, not by the zaehler_nr used for the
            // lookup.
            this.db.update("zaehler_check", values, "uuid = ?", getArray(StringVariantMapHelper.getString(check, "uuid", "")));
        }
    }

    /**
     * Puts item's value for key into values as text, with defaultValue as the fallback passed to
     * StringVariantMapHelper.getString.
     */
    public void addToContentValues(ContentValues values, StringVariantMap item, String key, String defaultValue){
        values.put(key, StringVariantMapHelper.getString(item, key, defaultValue));
    }

    /**
     * Notes for one parent row, matched on t_uuid and ordered newest first; datetime() makes the
     * order follow the parsed timestamp rather than plain text.
     */
    public List<StringVariantMap> getNotitzenList(String tuuid){
        List<StringVariantMap> notitzen = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT uuid,t_uuid,notitz_name,notitz_datum,notitz,notitz_type FROM " +
                        "notitzen WHERE t_uuid = ? ORDER BY datetime(notitz_datum) DESC",
                    getArray(tuuid));
        while (cursor.moveToNext()){
            StringVariantMap item = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++){
                item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
            }
            notitzen.add(item);
        }
        cursor.close();

        return notitzen;
    }

    /**
     * Collects rows whose termin was changed locally (status 2) from all three tables.
     * zaehlertausch rows carry TOPIC "Tausch" with uuid and t_termin, the others TOPIC "Check"
     * with uuid and termin; an exception stops collection and returns what was gathered.
     */
    public JSONArray getTermineToUpdate(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid,t_termin FROM  zaehlertausch WHERE zt_sync_status = 2", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        // Put once per column but always with the same value, so each object ends
                        // up with one TOPIC key.
                        obj.put("TOPIC", "Tausch");
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                arr.put(obj);
            }
            cursor.close();

            // zaehler_check rows marked by updateCheckTermin.
            cursor = db.rawQuery("SELECT uuid,termin FROM  zaehler_check WHERE c_sync_status = 2", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        obj.put("TOPIC", "Check");
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                arr.put(obj);
            }
            cursor.close();

            // zaehler_ablesung rows marked by updateAbleseTermin, reported under the same "Check"
            // topic.
            cursor = db.rawQuery("SELECT uuid,termin FROM  zaehler_ablesung WHERE c_sync_status = 2", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        obj.put("TOPIC", "Check");
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                arr.put(obj);
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return arr;
    }

    /**
     * uuids of comments marked with status 2 by removeComment, as a flat array of strings.
     */
    public JSONArray getCommentsToDelete(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid FROM  vp_notitzen WHERE k_sync_status = 2", null);
            while (cursor.moveToNext()){
                // The index is looked up by name; with one selected column it is 0.
                arr.put(getString(cursor, cursor.getColumnIndex("uuid")));
            }
        } catch (Exception ignored){

        }

        return arr;
    }

    /**
     * uuids queued by removeZaehler, as a flat array of strings.
     */
    public JSONArray getZaehlerToDelete(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid FROM removed_zaehler", null);
            while (cursor.moveToNext()){
                arr.put(getString(cursor, 0));
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return arr;
    }


    /**
     * Comments with k_sync_status 1, exported with their gis_uuid and link data as column-to-text
     * JSON objects.
     */
    public JSONArray getCommentsToInsert(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid,v_id,info,n_name,zaehler_nr,eichjahr,datum,gis_uuid FROM  vp_notitzen WHERE k_sync_status = 1", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                arr.put(obj);
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return arr;
    }

    /**
     * Comments with k_sync_status 3, exported with their current info, n_name and datum.
     */
    public JSONArray getCommentsToUpdate(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid,info,n_name,datum FROM  vp_notitzen WHERE k_sync_status = 3", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                arr.put(obj);
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return arr;
    }

    /**
     * Notes with n_sync_status 1, one JSON object per row.
     */
    public JSONArray getNotitzenToUpload(){
        JSONArray arr = new JSONArray();
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT uuid,t_uuid,notitz,notitz_type,notitz_name,notitz_datum FROM " +
                    " notitzen WHERE n_sync_status = 1", null);
            while (cursor.moveToNext()){
                JSONObject obj = new JSONObject();

                for (int i = 0; i < cursor.getColumnCount();i++){
                    try {
                        obj.put(cursor.getColumnName(i) , getString(cursor, i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                arr.put(obj);
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return arr;
    }

    /**
     * Offers freiezaehler entries with wz_sync_status 0 that insertTausch or removeZaehler has not
     * marked obsolet. They are ordered by zaehler_nr as text and labelled with it.
     */
    public List<JSpinnerItem<StringVariantMap>> getFreieZaehler(){
        List<JSpinnerItem<StringVariantMap>> list = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,zaehler_nr,eichjahr,eichintervall,fabrikat,stellen,durchfluss,obsolet " +
                    " FROM freiezaehler" +
                    " WHERE wz_sync_status = 0 " +
                    " AND obsolet IS NULL ORDER BY zaehler_nr ASC", null);
            while (cursor.moveToNext()){
                StringVariantMap item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount();i++){
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
                list.add(new JSpinnerItem<>(StringVariantMapHelper.getString(item, "zaehler_nr", "-1"), item));
            }
            cursor.close();
        } catch (Exception ignored){

        }

        return list;
    }


    /**
     * Full saved state of one check row by uuid, including the result fields and geom as WKT
     * through ST_AsText; null when no row matches or the query fails.
     */
    public StringVariantMap getCheckSavedInfo(String check_uuid){
        StringVariantMap item = null;

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,massnahme,aufgabe,letzter_stand,letzte_ablesung,gebuehren_id" +
                    ",eichjahr,funkablesung,v_id,c_saved,info,geom_neu,a_endstand,bild_situation,bild_ablesung,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_check" +
                    " WHERE uuid = ? LIMIT 1", getArray(check_uuid));
            if (cursor.moveToNext()) {
                item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
            }
            cursor.close();
        }catch (Exception e){
            item = null;
        }

        return item;
    }

    /**
     * Same for one zaehlertausch row, adding the t_* fields, overwrite_* columns, custom,
     * datenschutz, t_protokoll_email and the image paths.
     */
    public StringVariantMap getTasuchSavedInfo(String tausch_uuid){
        StringVariantMap item = null;

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,durchfluss,eichjahr,letzter_stand,letzte_ablesung,gebuehren_id" +
                    ",bezeichnung,funkzaehler,v_id,wz_saved,info,geom_neu,t_endstand,t_anfangsstand,t_funk,t_zaehler_nr,t_eichjahr,t_stellen,t_durchfluss" +
                    ",overwrite_adresse,overwrite_name,custom,t_datum,bild_situation,datenschutz,t_protokoll_email,bild_wz_alt,bild_wz_neu,bild_dokument" +
                    ",ST_ASTEXT(geom) AS geom" +
                    " FROM zaehlertausch" +
                    " WHERE uuid = ? LIMIT 1", getArray(tausch_uuid));
            if (cursor.moveToNext()) {
                item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
            }
            cursor.close();
        }catch (Exception e){
            item = null;
        }

        return item;
    }

    /**
     * Display fields of one zaehlertausch row without the entered results; t_termin stays raw
     * because no formatting step runs here.
     */
    public StringVariantMap getTauschInfo(String uuid){
        StringVariantMap item = null;

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung" +
                    ",durchfluss,gebuehren_id,bezeichnung,tour,info,funkzaehler,geom_neu,t_termin,wz_saved,v_id,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehlertausch" +
                    " WHERE uuid = ? LIMIT 1", getArray(uuid));
            if (cursor.moveToNext()) {
                item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
            }
            cursor.close();
        }catch (Exception e){
            item = null;
        }

        return item;
    }

    /**
     * Display fields of one zaehler_ablesung row by uuid, null on no match or error.
     */
    public StringVariantMap getAblesungInfo(String uuid){
        StringVariantMap item = null;

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung" +
                    ",gebuehren_id,info,funkablesung,verbrauch_mittel,verbrauch_abweichung,jahresverbrauch,termin,c_saved,geom_neu,v_id,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_ablesung" +
                    " WHERE uuid = ? LIMIT 1", getArray(uuid));
            if (cursor.moveToNext()) {
                item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
            }
            cursor.close();
        }catch (Exception e){
            item = null;
        }

        return item;
    }

    /**
     * Display fields of one zaehler_check row by uuid, null on no match or error.
     */
    public StringVariantMap getCheckInfo(String uuid){
        StringVariantMap item = null;

        try {
            Cursor cursor = db.rawQuery("SELECT uuid,kontonummer,name,geburtsdatum,kontakte,adresse,zaehler_nr,eichjahr,letzter_stand,letzte_ablesung" +
                    ",gebuehren_id,info,funkablesung,aufgabe,termin,c_saved,geom_neu,v_id,ST_ASTEXT(geom) AS geom" +
                    " FROM zaehler_check" +
                    " WHERE uuid = ? LIMIT 1", getArray(uuid));
            if (cursor.moveToNext()) {
                item = new StringVariantMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    item.set(cursor.getColumnName(i), new Variant(J2MDbHelper.getString(cursor, i)));
                }
            }
            cursor.close();
        }catch (Exception e){
            item = null;
        }

        return item;
    }

    /**
     * Checks with LIMIT 1 whether any row of table has field equal to value; table and field go
     * into the SQL as given, while value is bound.
     */
    public boolean isExisting(String table, String field, String value){
        Cursor cursor = db.query(table, getArray(field), field + " = ?", getArray(value), null, null, null, "1");
        if (cursor.getCount() <= 0){
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Removes the row and every notitzen entry whose t_uuid points at it.
     */
    public void deleteZaehlertausch(String uuid){
        db.delete("zaehlertausch", "uuid = ?", getArray(uuid));
        db.delete("notitzen", "t_uuid = ?", getArray(uuid));
    }

    public void deleteZaehlercheck(String uuid){
        db.delete("zaehler_check", "uuid = ?", getArray(uuid));
        db.delete("notitzen", "t_uuid = ?", getArray(uuid));
    }

    public void deleteZaehlerablesung(String uuid){
        db.delete("zaehler_ablesung", "uuid = ?", getArray(uuid));
        db.delete("notitzen", "t_uuid = ?", getArray(uuid));
    }

    /**
     * Deletes every row of table where field equals value.
     */
    public void delete(String table, String field, String value){
        db.delete(table, field + " = ?", getArray(value));
    }

    public void insert(String table, ContentValues values){
        db.insert(table, null, values);
    }

    /**
     * Upsert for zaehlertausch data matched by zaehler_nr and eichjahr. A found row is updated
     * through its stored uuid, otherwise values is inserted; each value becomes a quoted literal,
     * a GeomFromText geometry, or NULL.
     */
    public void replaceZT(String table, HashMap<String, String> values, List<String> geom_cols){
        boolean newRow = true;
        String uuid = null;

        String zaehler_nr = values.get("zaehler_nr");
        String eichjahr = values.get("eichjahr");

        // If several rows match, the first one returned supplies the uuid.
        Cursor cursor = db.query("zaehlertausch", getArray("uuid"), "zaehler_nr = ? AND eichjahr = ?", getArray(zaehler_nr, eichjahr), null, null, null, "1");
        if (cursor.getCount() > 0) {
            newRow = false;
            cursor.moveToNext();
            uuid = cursor.getString(0);
        }
        cursor.close();

        if (!newRow) {
            StringBuilder query = new StringBuilder(" UPDATE " + table + " SET ");

            for (Map.Entry<String, String> entry : values.entrySet()){
                String col = entry.getKey();
                String val = entry.getValue();

                // On update a null value clears the column, whereas the insert path leaves such a
                // column out.
                if (val == null){
                    query.append(quoteIdentifier(col)).append(" = null,");
                    continue;
                }

                // Columns named in geom_cols hold WKT text, which SpatiaLite turns into a geometry
                // with SRID 3857.
                if (geom_cols.contains(col)){
                    query.append(quoteIdentifier(col)).append(" = ").append("GeomFromText('" + escape(entry.getValue()) + "',3857)").append(",");
                } else {
                    query.append(quoteIdentifier(col)).append(" = ").append("'" + escape(val) + "'").append(",");
                }
            }

            // Drops the trailing comma left by the loop; values needs at least one entry, or this
            // cuts into "SET ".
            query.setLength(query.length() - 1);
            // uuid is non-null on this branch, because it was read from the matching row.
            query.append("  WHERE uuid = ").append("'" + (uuid == null ? null : escape(uuid)) + "'");

            db.execSQL(query.toString());
        } else {
            insert(table, values, geom_cols);
        }
    }

    /**
     * Upsert keyed by uuid_col: whether values' own entry under that key exists in table decides
     * between update and insert.
     */
    public void replace(String table, HashMap<String, String> values, List<String> geom_cols, String uuid_col){
        String uuid = values.get(uuid_col);

        boolean exists = isExisting(table, uuid_col, uuid);
        if (exists){
            update(table, values, geom_cols, uuid_col, uuid);
        } else {
            insert(table, values, geom_cols);
        }
    }

    /**
     * Builds an INSERT from the non-null entries, with double-quoted column names and values
     * either single-quoted or wrapped in GeomFromText. {zaehler_nr: "A'1"} gives INSERT INTO
     * t("zaehler_nr") VALUES ('A''1').
     */
    private void insert(String table, HashMap<String, String> values, List<String> geom_cols){
        StringBuilder cols = new StringBuilder("INSERT INTO " + table + "(");
        StringBuilder vals = new StringBuilder(" VALUES (");

        for (Map.Entry<String, String> entry : values.entrySet()){
            String col = entry.getKey();
            String val = entry.getValue();

            // Skipped entries leave the column at its declared default or NULL.
            if (val == null){
                continue;
            }

            if (geom_cols.contains(col)){
                cols.append(quoteIdentifier(col)).append(",");
                vals.append("GeomFromText('" + escape(entry.getValue()) + "',3857)").append(",");
            } else {
                cols.append(quoteIdentifier(col)).append(",");
                vals.append("'" + escape(val) + "'").append(",");
            }
        }

        // Removes the trailing commas from both lists before closing them; at least one non-null
        // value is needed, or the opening parentheses get cut off.
        cols.setLength(cols.length() - 1);
        vals.setLength(vals.length() - 1);
        cols.append(")");
        vals.append(")");

        db.execSQL(cols.toString()
                + vals.toString());
    }

    /**
     * Sets retry = 1 on the zaehlertausch row with that uuid; the column is NOT NULL with default
     * 0.
     */
    public void setRetryTausch(String uuid){
        ContentValues values = new ContentValues();
        values.put("retry", 1);
        db.update("zaehlertausch", values, "uuid = ?", getArray(uuid));
    }

    public void setRetryCheck(String uuid){
        ContentValues values = new ContentValues();
        values.put("retry", 1);
        db.update("zaehler_check", values, "uuid = ?", getArray(uuid));
    }

    public void setRetryAblesung(String uuid){
        ContentValues values = new ContentValues();
        values.put("retry", 1);
        db.update("zaehler_ablesung", values, "uuid = ?", getArray(uuid));
    }

    /**
     * Sets retry on zaehlertausch and zaehler_check; a table without that uuid simply updates no
     * row.
     */
    public void setRetry(String uuid){
        setRetryTausch(uuid);
        setRetryCheck(uuid);
    }

    /**
     * Doubles single quotes so the text stays one SQL string literal; value must not be null.
     */
    private static String escape(String value){
        return value.replace("'", "''");
    }

    /**
     * Wraps a name in double quotes and doubles any inner ones, so names with spaces or keywords
     * still parse as identifiers.
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds UPDATE table SET … WHERE uuid_col = 'uuid'. Null values become NULL, geom_cols
     * entries go through GeomFromText, and all other values are quoted literals.
     */
    private void update(String table, HashMap<String, String> values, List<String> geom_cols, String uuid_col, String uuid){
        StringBuilder query = new StringBuilder(" UPDATE " + table + " SET ");

        for (Map.Entry<String, String> entry : values.entrySet()){
            String col = entry.getKey();
            String val = entry.getValue();

            if (val == null){
                query.append(quoteIdentifier(col)).append(" = null,");
                continue;
            }

            if (geom_cols.contains(col)){
                query.append(quoteIdentifier(col)).append(" = ").append("GeomFromText('" + escape(entry.getValue()) + "',3857)").append(",");
            } else {
                query.append(quoteIdentifier(col)).append(" = ").append("'" + escape(val) + "'").append(",");
            }
        }

        query.setLength(query.length() - 1);
        query.append("  WHERE ").append(quoteIdentifier(uuid_col)).append(" = ").append("'" + (uuid == null ? null : escape(uuid)) + "'");

        db.execSQL(query.toString());
    }

    /**
     * Returns the column as text, or "" for SQL NULL; the JSON exporters rely on this to write ""
     * instead of null.
     */
    public static String getString(Cursor c, int index){
        if (c.getString(index) != null){
            return c.getString(index);
        }

        return "";
    }

    /**
     * Checks a user filter by running it against the layer's table with LIMIT 1. Success carries
     * the cleaned filter and failure the database's error message.
     */
    public JResult validateFilterQuery(JMapLayer jMapLayer, String filterText) {
        // Strips double quotes, first together with a neighbouring space. "\"name\" = 'x'" becomes
        // "name= 'x'".
        String filter = filterText.replace("\\s+", " ")
                .replace("\" ", "").replace(" \"", "")
                .replace("\"", "");

        try {
            // The statement is prepared inside rawQuery, so syntax errors and unknown columns
            // throw here even though the cursor is closed unread.
            db.rawQuery("SELECT * FROM " + jMapLayer.getLayerName() + " WHERE " + filter + " LIMIT 1", null).close();
            return JResult.getSuccessString(filter);
        } catch (Exception e){
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The varargs parameter is already the String[] that selection arguments expect, so it is
     * returned as is.
     */
    private static String[] getArray(String... p){
        return  p;
    }

    /**
     * Holds the uuids passed to removeZaehler until getZaehlerToDelete reads them; uuid is the
     * primary key.
     */
    private void createZaehlerRemoveTable(SQLiteDatabase db){
        String table = "CREATE TABLE IF NOT EXISTS removed_zaehler (uuid TEXT , PRIMARY KEY  (uuid));";
        db.execSQL(table);
    }

    /**
     * Comment and image entries per v_id; bild separates images from text, and k_sync_status feeds
     * the sync readers.
     */
    private void createCommentTable(SQLiteDatabase db){
        String table = "CREATE TABLE IF NOT EXISTS vp_notitzen (uuid TEXT "
                + ",waterloo_id INTEGER "
                + ",gis_uuid TEXT "
                + ",gebuehren_id INTEGER "
                + ",bild INTEGER "
                + ",quelle TEXT "
                + ",v_id INTEGER "
                + ",zaehler_nr TEXT "
                + ",eichjahr INTEGER "
                + ",datum INTEGER "
                + ",n_name TEXT "
                + ",pfad TEXT "
                + ",link TEXT "
                + ",info TEXT "
                + ",k_sync_status INTEGER , PRIMARY KEY  (uuid));";
        db.execSQL(table);
    }

    /**
     * Schema built through UserDbHelper.createTableString with alarm_id as key; it is called from
     * createTables and, for files older than version 3, from onUpgrade.
     */
    private void createAlarmTable(SQLiteDatabase db){
        db.execSQL(
                UserDbHelper.createTableString(
                        "alarms",
                        new String[]{
                                "alarm_id", "alarm_uuid", "alarm_time", "alarm_object", "alarm_project", "alarm_message", "alarm_topic"
                        },
                        new String[]{
                                " INTEGER ", " TEXT ", " INTEGER ", " TEXT ", " TEXT ", " TEXT ", " TEXT "
                        }, new String[]{
                                "alarm_id"
                        }
                )
        );
    }

    /**
     * Plain columns come first, then a MULTIPOINT geometry column and its spatial index, which
     * need the SpatiaLite metadata set up at the start of createTables.
     */
    private void createAbleseTable(SQLiteDatabase db){
        String table = "CREATE TABLE IF NOT EXISTS zaehler_ablesung (uuid TEXT "
                + ",zaehler_nr TEXT "
                + ",eichjahr INTEGER "
                + ",funkablesung INTEGER "
                + ",retry INTEGER  DEFAULT 0 NOT NULL"
                + ",name TEXT "
                + ",gebuehren_id INTEGER "
                + ",kontonummer TEXT "
                + ",letzter_stand TEXT "
                + ",letzte_ablesung TEXT "
                + ",v_id TEXT "
                + ",a_datum TEXT "
                + ",a_endstand TEXT "
                + ",durchfluss TEXT "
                + ",tour INTEGER  DEFAULT 0 NOT NULL"
                + ",a_periode INTEGER "

                + ",bild_ablesung TEXT "
                + ",bild_situation TEXT "
                + ",c_saved INTEGER  DEFAULT 0 NOT NULL"
                + ",info TEXT "

                + ",adresse TEXT "
                + ",jahresverbrauch TEXT "
                + ",termin INTEGER  DEFAULT 0 NOT NULL"
                + ",verbrauch_mittel NUMERIC "
                + ",verbrauch_abweichung NUMERIC "
                + ",geom_neu TEXT "
                + ",geburtsdatum INTEGER "
                + ",kontakte TEXT "
                + ",zaehler_nr_falsch DEFAULT 0 NOT NULL"
                + ",a_name TEXT "
                + ",obsolet INTEGER "
                + ",c_sync_status INTEGER , PRIMARY KEY  (uuid));";

        db.execSQL(table);

        // AddGeometryColumn is a SELECT function, so it goes through rawQuery; moveToNext makes
        // the statement run before the cursor is closed.
        Cursor cursor = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);", getArray("zaehler_ablesung", "geom", "MULTIPOINT"));
        cursor.moveToNext();
        cursor.close();

        // This index backs the SpatialIndex subquery in generateZAExtentFilter.
        cursor = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", getArray("zaehler_ablesung", "geom"));
        cursor.moveToNext();
        cursor.close();
    }

    /**
     * Order matters here: the spatial metadata and the SRID entry must exist before any
     * AddGeometryColumn call.
     */
    public void createTables(SQLiteDatabase db){
        Cursor c;
        // Creates the SpatiaLite metadata tables; like the other SELECT-based setup calls, it only
        // runs once the cursor is stepped.
        c = db.rawQuery("SELECT InitSpatialMetaData('WGS84')", null);
        c.moveToNext();
        c.close();

        // Registers SRID 3857, which the geometry columns and the GeomFromText calls in this class
        // use.
        c = db.rawQuery("Select InsertEpsgSrid(3857)", null);
        c.moveToNext();
        c.close();

        // Alarms and readings tables first, both needing the metadata created above.
        createAlarmTable(db);
        createAbleseTable(db);

        String zaehlertausch = "CREATE TABLE IF NOT EXISTS zaehlertausch (uuid TEXT "
                + ",zaehler_nr TEXT "
                + ",eichjahr INTEGER "
                + ",n_eichung INTEGER "
                + ",stellen INTEGER "
                + ",durchfluss TEXT "
                + ",funkzaehler INTEGER "
                + ",name TEXT "
                + ",geburtsdatum INTEGER "
                + ",kontakte TEXT "
                + ",adresse TEXT "
                + ",gebuehren_id INTEGER "
                + ",kontonummer INTEGER "
                + ",bezeichnung TEXT "
                + ",letzter_stand INTEGER "
                + ",letzte_ablesung INTEGER "
                + ",v_id INTEGER "
                + ",t_datum TEXT "
                + ",t_termin NUMERIC  DEFAULT 0 NOT NULL"
                + ",z_check INTEGER "
                + ",t_endstand INTEGER "
                + ",t_anfangsstand INTEGER "
                + ",t_zaehler_nr TEXT "
                + ",t_eichjahr TEXT "
                + ",t_baujahr TEXT "
                + ",t_durchfluss TEXT "
                + ",t_stellen INTEGER "
                + ",t_funk INTEGER "
                + ",t_name TEXT "
                + ",tour INTEGER  DEFAULT 0 NOT NULL"
                + ",obsolet INTEGER "
                + ",info TEXT "
                + ",retry INTEGER  DEFAULT 0 NOT NULL"
                + ",bild_wz_alt TEXT "
                + ",bild_wz_neu TEXT "
                + ",bild_situation TEXT "
                + ",bild_dokument TEXT "
                + ",t_protokoll TEXT "
                + ",t_ds_protokoll TEXT "
                + ",t_protokoll_email TEXT "
                + ",datenschutz TEXT "
                + ",wz_saved INTEGER  DEFAULT 0 NOT NULL"
                + ",overwrite_name TEXT "
                + ",overwrite_adresse TEXT "
                + ",overwrite_zaehler_nr TEXT "
                + ",custom INTEGER "
                + ",zt_updated_by TEXT "
                + ",zt_sync_status INTEGER  NOT NULL "
                + ",geom_neu TEXT , PRIMARY KEY  (uuid));";

        db.execSQL(zaehlertausch);

        // Geometry column for zaehlertausch, stepped so it runs, as for zaehler_ablesung.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);", getArray("zaehlertausch", "geom", "MULTIPOINT"));
        c.moveToNext();
        c.close();

        // Backs the SpatialIndex subquery in generateZTExtentFilter.
        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", getArray("zaehlertausch", "geom"));
        c.moveToNext();
        c.close();

        // Pool read by getFreieZaehler and marked obsolet by insertTausch and removeZaehler;
        // wz_sync_status is NOT NULL with no default, so every insert must supply it.
        String freiezaehler = "CREATE TABLE IF NOT EXISTS freiezaehler (uuid TEXT "
                + ",zaehler_nr TEXT "
                + ",eichjahr INTEGER "
                + ",eichintervall INTEGER "
                + ",stellen INTEGER "
                + ",fabrikat TEXT "
                + ",durchfluss TEXT "
                + ",obsolet INTEGER "
                + ",wz_sync_status INTEGER  NOT NULL "
                + ", PRIMARY KEY  (uuid));";

        db.execSQL(freiezaehler);

        String notitzen = "CREATE TABLE IF NOT EXISTS notitzen (uuid TEXT "
                + ",t_uuid TEXT "
                + ",notitz_datum TEXT "
                + ",notitz_name TEXT "
                + ",notitz_type INTEGER "
                + ",notitz TEXT "
                + ",obsolet INTEGER "
                + ",n_sync_status INTEGER "
                + ", PRIMARY KEY  (uuid));";

        db.execSQL(notitzen);

        String check = "CREATE TABLE IF NOT EXISTS zaehler_check (uuid TEXT "
                + ",zaehler_nr TEXT "
                + ",eichjahr INTEGER "
                + ",funkablesung INTEGER "
                + ",retry INTEGER  DEFAULT 0 NOT NULL"
                + ",name TEXT "
                + ",gebuehren_id INTEGER "
                + ",kontonummer TEXT "
                + ",letzter_stand TEXT "
                + ",letzte_ablesung TEXT "
                + ",v_id TEXT "
                + ",a_datum TEXT "
                + ",a_endstand TEXT "
                + ",durchfluss TEXT "
                + ",tour INTEGER  DEFAULT 0 NOT NULL"
                + ",a_periode INTEGER "

                + ",bild_ablesung TEXT "
                + ",bild_situation TEXT "
                + ",c_saved INTEGER  DEFAULT 0 NOT NULL"
                + ",info TEXT "

                + ",adresse TEXT "
                + ",aufgabe INTEGER "
                + ",termin INTEGER  DEFAULT 0 NOT NULL"
                + ",massnahme TEXT "
                + ",geom_neu TEXT "
                + ",geburtsdatum INTEGER "
                + ",kontakte TEXT "
                + ",zaehler_nr_falsch DEFAULT 0 NOT NULL"
                + ",a_name TEXT "
                + ",obsolet INTEGER "
                + ",c_sync_status INTEGER , PRIMARY KEY  (uuid));";

        db.execSQL(check);

        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);", getArray("zaehler_check", "geom", "MULTIPOINT"));
        c.moveToNext();
        c.close();

        // Backs the SpatialIndex subquery in generateZCExtentFilter.
        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", getArray("zaehler_check", "geom"));
        c.moveToNext();
        c.close();

        // Created without IF NOT EXISTS, so calling createTables again on the same file throws
        // here; sync_project as primary key keeps one row per project for setLastSyncDate.
        String sync = "CREATE TABLE syncdates ( " +
                "sync_project character varying NOT NULL, " +
                "sync_date character varying NOT NULL, PRIMARY KEY(sync_project))";

        db.execSQL(sync);

        // A second index on sync_project, beside the one its primary key already provides.
        String index = "CREATE INDEX syncdates_idx ON syncdates(sync_project)";

        db.execSQL(index);

        // The comment and removal tables come last and need no spatial setup.
        createCommentTable(db);
        createZaehlerRemoveTable(db);
    }

    /**
     * Queues zaehlerUuid in removed_zaehler for getZaehlerToDelete and marks the freiezaehler row
     * with that uuid obsolet, so getFreieZaehler stops listing it.
     */
    public void removeZaehler(String zaehlerUuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", zaehlerUuid);
        // uuid is the primary key, so queueing the same uuid twice conflicts on this insert.
        db.insert("removed_zaehler", null, values);

        values = new ContentValues();
        values.put("obsolet", 1);
        db.update("freiezaehler", values, "uuid = ?", getArray(zaehlerUuid));
    }
}
