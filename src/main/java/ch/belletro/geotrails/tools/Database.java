/*
 * Reads and writes trail rows in an SQLite file located by Downloads, turning each row into a
 * Trail. getTrails() opens the file itself and closes it afterwards, while the other queries use
 * whatever handle the db field currently holds. One column list, colTrails, drives every select,
 * the replace in update and the cursor indexes passed to Trail's constructor. Lists of ids are
 * bound as ? parameters rather than spliced into the SQL text.
 */
package ch.belletro.geotrails.tools;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.Splash;
import ch.belletro.geotrails.object.Trail;

import java.io.File;
import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
	private String tabTrails = "Trail";
	/**
	 * Nineteen columns at positions 0 to 18, matched by the nineteen ? in update; created fills
	 * Trail.date and linked_pois fills Trail.pois.
	 */
	private String colTrails = "id_point_interet,title,picture,duration_m,real_distance,down_hill,up_hill,activity_id,difficulty_id,alti_max,contact_name,contact_tel_number,contact_email,sum_up,description,created,lng,lat,linked_pois";
	public static String colActivity = "activity_id";
	public static String colDifficulty = "difficulty_id";
	public static String colDuration = "duration_m";
	private SQLiteDatabase db;
	private File dbfile;
	/**
	 * Static fields are resolved when the class loads, so GeoTrails.ACTIVITY must already be set
	 * before Database is first touched.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();
	
	public Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Left empty because the table comes from the downloaded file, which openDatabase opens
	 * directly instead of going through the helper.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {}
	
	/**
	 * Returns false if the file location is null; an unreadable file is deleted, an error toast is
	 * shown and the process ends.
	 */
	public boolean openDatabase(){
		boolean result = true;
		dbfile = Downloads.getDatabaseFile();
		try{
			// Closing the previous handle first keeps repeated calls from holding two connections.
			if(db != null && db.isOpen()) db.close();
			// NO_LOCALIZED_COLLATORS lets a file without Android's locale metadata table open.
			db = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch(SQLiteException e){
			e.printStackTrace();
			dbfile.delete();
			Toast.makeText(GeoTrails.ACTIVITY , res.getIdentifier("download_error", "string", pack), Toast.LENGTH_LONG).show();
			System.exit(0);
			result = false;
		}catch(NullPointerException e){
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Opens the file, loads every row, then closes the handle; a null file location yields an
	 * empty list.
	 */
	public ArrayList<Trail> getTrails(){
		ArrayList<Trail> list;
		try{
			openDatabase();
			list = new ArrayList<Trail>();
			String select = "Select " + colTrails + " from " + tabTrails;
			Cursor c = db.rawQuery(select, null);
			while(c.moveToNext()){
				list.add(new Trail(c.getString(0),c.getString(1),c.getString(2) ,c.getInt(3), c.getInt(4),c.getInt(5),
						c.getInt(6),c.getInt(7),c.getInt(8),c.getInt(9),c.getString(10),c.getString(11),
						c.getString(12),c.getString(13),c.getString(14),c.getString(15), c.getFloat(16), c.getFloat(17),c.getInt(18)));
			}
			c.close();
			this.close();
		}catch(SQLiteDatabaseCorruptException e){
			// On a corrupt file a new download is requested only when online, Splash is notified,
			// and the three-second pause gives that message time to show before exit.
			if(Downloads.isOnline()) Downloads.setDownloadDatabase();
			Splash.handler.sendMessage(Splash.DatabaseError());
			e.printStackTrace();
			try { Thread.sleep(3000); } catch (Exception e1) {}
			System.exit(0);
			list = new ArrayList<Trail>();
		}catch(NullPointerException e){
			e.printStackTrace();
			list = new ArrayList<Trail>();
		}
		return list;
	}
	
	/**
	 * where is appended verbatim after the table name, so it must be a whole clause, e.g. "where
	 * activity_id = 2", or "" for all rows; the handle must already be open.
	 */
	public ArrayList<Trail> getTrails(String where){
		ArrayList<Trail> list;
		try{
			list = new ArrayList<Trail>();
			String select = "Select " + colTrails + " from " + tabTrails + " " + where;
			Cursor c = db.rawQuery(select, null);
			while(c.moveToNext()){
				list.add(new Trail(c.getString(0),c.getString(1),c.getString(2) ,c.getInt(3), c.getInt(4),c.getInt(5),
						c.getInt(6),c.getInt(7),c.getInt(8),c.getInt(9),c.getString(10),c.getString(11),
						c.getString(12),c.getString(13),c.getString(14),c.getString(15),c.getFloat(16), c.getFloat(17),c.getInt(18)));
			}
			c.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			list = new ArrayList<Trail>();
		}
		return list;
	}
	
	/**
	 * One ? is generated per id in Misc.Bookmarks; with no bookmarks the clause becomes "in ()",
	 * which SQLite treats as matching nothing.
	 */
	public ArrayList<Trail> getBookmarks(){
		ArrayList<Trail> list;
		try{
			list = new ArrayList<Trail>();
			ArrayList<String> ids = new ArrayList<String>();
			for(String id : Misc.Bookmarks){
				ids.add(id);
			}
			String select = "select " + colTrails + " from " + tabTrails + " where id_point_interet in (" + placeholders(ids.size()) + ")";
			Cursor c = db.rawQuery(select, ids.toArray(new String[ids.size()]));
			while(c.moveToNext()){
				list.add(new Trail(c.getString(0),c.getString(1),c.getString(2) ,c.getInt(3),
						c.getInt(4),c.getInt(5),c.getInt(6),c.getInt(7),c.getInt(8), c.getInt(9),
						c.getString(10), c.getString(11), c.getString(12),c.getString(13),
						c.getString(14), c.getString(15), c.getFloat(16), c.getFloat(17), c.getInt(18)));
			}
			c.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			list = new ArrayList<Trail>();
		}
		return list;
	}
	
	@Override
	public void close(){
		try{
			db.close();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the largest created value as text, or null when the table is empty.
	 */
	public String getMaxDate(){
		String select = "Select max(created) from " + tabTrails;
		Cursor c = db.rawQuery(select, null);
		c.moveToFirst();
		return c.getString(0);
	}
	/**
	 * The count comes back as text, e.g. "12".
	 */
	public String getCount(){
		String select = "Select count(*) from " + tabTrails;
		Cursor c = db.rawQuery(select, null);
		c.moveToFirst();
		return c.getString(0);
	}
	
	/**
	 * replace into inserts each trail and replaces any row it collides with on a unique
	 * constraint. String.valueOf turns a null text field into "null", and lng, lat and pois are
	 * bound as text, e.g. 7.5f becomes "7.5".
	 */
	public void update(ArrayList<Trail> Trails){
		for(Trail b : Trails){
			// Values are bound as parameters so quotes in the text cannot break the statement
			String sql =  "replace into " + tabTrails + "(" + colTrails + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			Object[] args = new Object[]{
					String.valueOf(b.id),
					String.valueOf(b.title),
					String.valueOf(b.picture),
					b.duration_m,
					b.real_distance,
					b.down_hill,
					b.up_hill,
					b.activity_id,
					b.difficulty_id,
					b.alti_max,
					String.valueOf(b.contact_name),
					String.valueOf(b.contact_tel_number),
					String.valueOf(b.contact_email),
					String.valueOf(b.sum_up),
					String.valueOf(b.description),
					String.valueOf(b.date),
					String.valueOf(b.lng),
					String.valueOf(b.lat),
					String.valueOf(b.pois)
			};
			
			db.execSQL(sql, args);
		}
	}
	
	/**
	 * Splits a comma list, trims entries and drops blanks, so " 3, ,7" becomes ["3","7"] and "in
	 * (?,?)". If db is null the file is opened and the delete retried once.
	 */
	public void delete(String ids){
		ArrayList<String> list = new ArrayList<String>();
		for(String id : ids.split(",")){
			String trimmed = id.trim();
			if(trimmed.length() > 0) list.add(trimmed);
		}
		Object[] args = list.toArray();
		String sql = "delete from " + tabTrails + " where id_point_interet in (" + placeholders(args.length) + ")";
		try{
			db.execSQL(sql, args);
		}catch(NullPointerException e){
			e.printStackTrace();
			openDatabase();
			db.execSQL(sql, args);
		}
	}
	
	/**
	 * Builds count comma-separated ?: 3 gives "?,?,?", 0 gives "".
	 */
	private static String placeholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * Returns "" for an empty tid or when no row has that id.
	 */
	public String getPicture(String tid){
		if(tid.length() > 0){
			String select = "Select picture from " + tabTrails + " where id_point_interet = ?";
			Cursor c = db.rawQuery(select, new String[]{tid});
			c.moveToFirst();
			if(c.getCount() > 0){
				return c.getString(0);
			}
		}
		return "";
	}
	
	/**
	 * Falls back to 0 when the value cannot be read as a number.
	 */
	public int getMaxActivity(){
		int act = 0;
		try{
			String select = "Select max(activity_id) from " + tabTrails;
			Cursor c = db.rawQuery(select, null);
			c.moveToFirst();
			if(c.getCount() > 0){
				act = c.getInt(0);
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
			act = 0;
		}
		return act;
	}
	
	public int getMaxDifficulty(){
		int max = 0;
		try{
			String select = "Select max(difficulty_id) from " + tabTrails;
			Cursor c = db.rawQuery(select, null);
			c.moveToFirst();
			if(c.getCount() > 0){
				max = c.getInt(0);
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
			max = 0;
		}
		return max;
	}
	
	/**
	 * 240 is the fallback when the query fails or no handle is open.
	 */
	public int getMaxDuration(){
		int max = 240;
		try{
			String select = "Select max(duration_m) from " + tabTrails;
			Cursor c = db.rawQuery(select, null);
			c.moveToFirst();
			if(c.getCount() > 0){
				max = c.getInt(0);
			}
		}catch(NumberFormatException e){
			max = 240;
			e.printStackTrace();
		}catch(NullPointerException e){
			max = 240;
			e.printStackTrace();
		}
		return max;
	}
	
	/**
	 * id is an int, so the concatenated clause holds only digits. Any failure answers true, so
	 * callers treat the activity as present.
	 */
	public boolean existActivity(int id){
		boolean exists = true;
		try{
			String select = "Select * from " + tabTrails + " where activity_id = " + id;
			Cursor c = db.rawQuery(select, null);
			c.moveToFirst();
			if(c.getCount() > 0){
				exists = true;
			}else{
				exists = false;
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
			exists = true;
		}catch(NullPointerException e){
			e.printStackTrace();
			exists = true;
		}
		return exists;
	}
	
	/**
	 * Returns ids in the order SQLite yields them; a null handle gives an empty list.
	 */
	public ArrayList<String> getTrailIds(){
		ArrayList<String> list;
		try{
			list = new ArrayList<String>();
			String select = "select id_point_interet from " + tabTrails;
			Cursor c = db.rawQuery(select, null);
			while(c.moveToNext()){
				list.add(c.getString(0));
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			list = new ArrayList<String>();
		}
		return list;
	}
	
	
}
