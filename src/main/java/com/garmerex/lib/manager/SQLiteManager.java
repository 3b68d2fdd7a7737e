/*
 * Provides the app's bundled SQLite content database and the page, list, spotlight, badge and
 * share-text data read from it. The constructor resolves a language suffix and a density folder,
 * copies the database from assets when the existing file cannot be opened, and opens a direct
 * connection in mDatabase that every query method uses. Each query first checks sqlite_master for
 * a localized table such as Pages_fr and falls back to the base table when none exists. Images
 * come from the cache manager when a cached copy exists, otherwise from the asset bundle under the
 * density folder. Badge ids live as a JSON array string in shared preferences. The static
 * writeDatabase and downloadDatabase methods call each other to replace the database file with
 * downloaded bytes, and tryCount limits how many times that happens.
 */
package com.garmerex.lib.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.obj.Badge;
import com.garmerex.obj.Banner;
import com.garmerex.obj.ListItem;
import com.garmerex.obj.PageExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.Dimension;
import x.type.HttpParams;
import x.type.ItemList;

/**
 * Extends SQLiteOpenHelper mainly so getReadableDatabase can create the database file; onCreate
 * and onUpgrade do nothing, and all queries go through mDatabase, which is opened directly by
 * path.
 */
@SuppressLint("SdCardPath")
public class SQLiteManager extends SQLiteOpenHelper 
{
	/**
	 * Either "high/" or "low/"; used as the folder prefix inside the asset bundle and in the asset
	 * URLs that fixUrl builds.
	 */
	public String densityName;
    /**
     * Static, so every constructor call overwrites it with the real database directory plus a
     * trailing slash, and all instances share the last value written.
     */
    private static String DB_PATH = "/data/data/%s/databases/";
    /**
     * Empty for English, otherwise "_" plus the language code; for example "de" gives "_de", which
     * is appended to the table names Pages and Spotlights.
     */
    private String languageSuffix = "";
    private final Context mContext;
    
    /**
     * Null until the constructor reaches openDataBase; every query method dereferences it.
     */
    private SQLiteDatabase mDatabase;

	public SQLiteManager(Context context) 
	{
	    // The helper is registered at version 1, and because onUpgrade is empty, raising the
	    // version would not change the stored schema.
	    super(context, context.getString(R.string.database_name), null, 1);
        mContext = context;
	    // DB_PATH must be set before createDataBase runs, because checkDataBase and copyDataBase
	    // both build their paths from it.
	    DB_PATH = mContext.getDatabasePath(mContext.getString(R.string.database_name)).getParent() + "/";
	    
    	// A stored "locale" preference takes priority over the device language.
    	SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    	String locale = "";
    	if (prefs.contains("locale"))
    	{
    		locale = prefs.getString("locale", "");
    	}
    	else
    	{
    		// Lowercasing with Locale.US keeps the result independent of the device's default
    		// locale, whose case rules can differ.
    		locale = mContext.getResources().getConfiguration().locale.getLanguage();
    		locale = locale.toLowerCase(Locale.US);
    	}
    	// Only exactly "en" maps to the base tables; for example "fr" yields "_fr", so the queries
    	// look for Pages_fr first.
    	if (!locale.equals("en"))
    	{
    		languageSuffix = "_" + locale;
    	}
    	Debug.out(languageSuffix);
	    
	    Dimension screenDensity = new Dimension(context);
	    
	    // The integer density is compared with DENSITY_MEDIUM (160), so medium and denser screens
	    // read images from the "high/" folder.
	    densityName = screenDensity.getDensityName() >= DisplayMetrics.DENSITY_MEDIUM ? "high/" : "low/"; 
	    
	    // IOException is turned into an Error, so a failed copy aborts construction rather than
	    // leaving the object without a database file.
	    try    
	    {
	    	createDataBase();
	    }     
	    catch (IOException ioe) 
	    {
	    	throw new Error("Unable to create database");
	    }
	    
	    try 
	    {
	    	// SQLException is rethrown unchanged, so a failed open also fails the constructor.
	    	openDataBase();
	    }
	    catch(SQLException sqle)
	    {
	    	throw sqle;
	    }
    }
	
	/**
	 * Recomputes languageSuffix after the locale preference changes; it clears the suffix first so
	 * that switching back to English restores the base tables. It does not reopen the database or
	 * recompute densityName.
	 */
	public void reload()
	{    	
    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    	String locale = "";
    	if (prefs.contains("locale"))
    	{
    		locale = prefs.getString("locale", "");
    	}
    	else
    	{
    		locale = mContext.getResources().getConfiguration().locale.getLanguage();
    		locale = locale.toLowerCase(Locale.US);
    	}
    	languageSuffix = "";
    	if (!locale.equals("en"))
    	{
    		languageSuffix = "_" + locale;
    	}
	}
    
    /**
     * Copies from assets only when checkDataBase cannot open an existing file, so an existing
     * database, including one written by writeDatabase, is kept across launches.
     */
    public void createDataBase() throws IOException
    {
    	boolean dbExist = checkDataBase();
    	if (!dbExist)
    	{
    		// By calling this method an empty database will be created into the default system path,
    		// so we will be able to overwrite this database.
    		this.getReadableDatabase();
    		
    		try 
    		{
    			copyDataBase();
    		}
    		catch (IOException e)
    		{
    			// Copy failures become an Error here, so the declared IOException never reports a
    			// copy failure to the caller.
    			throw new Error("Error copying database");
    		}
    	}
    }
    
    /**
     * Returns true only when the file at DB_PATH opens; a missing or unreadable file makes
     * openDatabase throw SQLiteException, which is printed and gives false. A connection that
     * opens is closed at once.
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;
    	try
    	{
	    	checkDB = SQLiteDatabase.openDatabase(DB_PATH + mContext.getString(R.string.database_name), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} 
    	catch (SQLiteException e)
    	{
    		e.printStackTrace();
		}
   		if (checkDB != null)
   		{
   			checkDB.close();
		}
    	return checkDB != null;
    }
    
    /**
     * Copies database from local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * */
    private void copyDataBase() throws IOException
    {
    	//Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open("bundle/" + mContext.getString(R.string.database_name));
    		 
        // Path to the just created empty db
    	String outFileName = DB_PATH + mContext.getString(R.string.database_name);
    		 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	//Transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	// The file is copied in 1024-byte chunks until read returns 0 or -1; for example, a
    	// 2500-byte asset is written as 1024, 1024 and 452 bytes over the empty file that
    	// getReadableDatabase created.
    	int length;
    	while ((length = myInput.read(buffer)) > 0)
    	{
    		myOutput.write(buffer, 0, length);
    	}
    		 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
    
    public void openDataBase() throws SQLException
    {
    	//Open the database
        String myPath = DB_PATH + mContext.getString(R.string.database_name);
    	// The NO_LOCALIZED_COLLATORS flag alone opens the database read-write; this is the
    	// connection every query method uses.
    	mDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
 
    /**
     * Closes the direct connection first, then lets the helper close the one it opened through
     * getReadableDatabase.
     */
    @Override
	public synchronized void close() 
    {
    	if (mDatabase != null)
    	{
    		mDatabase.close();
    	}
    	super.close();
	}

	/**
	 * Left empty because the schema and content come from the bundled file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	/**
	 * Left empty because the schema and content come from the bundled file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}

	// Number of attempts made to replace a corrupted database with a downloaded one
	static int tryCount = 0;

	/**
	 * Static, so it can run from download callbacks. It writes the bytes to the helper's database
	 * path, then validates them by opening the file and counting tables. A file that fails to open
	 * or has no tables starts another download. downloadDatabase increments tryCount before each
	 * call, so the payloads counted 1 and 2 are written and checked, while count 3 throws.
	 */
	public static void writeDatabase(final byte[] databaseBytes, final Context context) 
	{
		if (tryCount > 2)
		{
			// This throw sits outside the try, so it reaches the caller instead of being printed
			// below.
			throw new SQLiteException("Failed to fix corrupted database");
		}

		try 
		{	
			// Path to the just created empty db
        	String outFileName = context.getDatabasePath(context.getString(R.string.database_name)).getPath();
        	
        	File f = new File(outFileName);
        	if (f.exists())
			{
				f.delete();
			}
        		 
        	//Open the empty db as the output stream
        	OutputStream myOutput = new FileOutputStream(outFileName);
        	myOutput.write(databaseBytes);
        	
        	//Close the streams
        	myOutput.flush();
        	myOutput.close();
        	
        	try
        	{
				// A fresh connection is used for validation; bytes that are not an SQLite file
				// make the open or the query throw SQLiteException, which leads to a new download.
				SQLiteDatabase database = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			    String checker = "SELECT * FROM sqlite_master WHERE type='table'";
			    
			    Cursor checkCur = database.rawQuery(checker, null);
			    
			    // A file that opens but has no tables is treated the same as a file that fails to
			    // open.
			    if (checkCur.getCount() < 1)
			    {
			    	downloadDatabase(context);
			    }
        	}
        	catch (SQLiteException e)
        	{
        		downloadDatabase(context);
        	}
		} 
		catch (Exception e) 
		{
			// Any other failure while writing is only printed, so the caller cannot tell the write
			// failed.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the listing URL from content_url, or from content_dev_url when the "developmentMode"
	 * preference is true, then appends "0/High.aspx?version=" and app_version; for example, a base
	 * of B and version 3 give B + "0/High.aspx?version=3". The response must be JSON with a
	 * "files" array.
	 */
	public static void downloadDatabase(final Context context)
	{
		String url = context.getString(R.string.content_url);
		boolean devMode = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("developmentMode", false);
		url = devMode ? context.getString(R.string.content_dev_url) + 0 + "/" + "High" + ".aspx?version=" + context.getString(R.string.app_version) : url + 0 + "/" + "High" + ".aspx?version=" + context.getString(R.string.app_version);
		HttpParams headers = new HttpParams();
		// The RCVersion header is sent with the listing request only; the file downloads below
		// send no headers.
		headers.addParam("RCVersion", "1.9");
		new AsyncHttpClient().get(url, null, headers, new AsyncHttpResponse()
		{
			@Override
			public void onSuccess(Object response)
			{
				try
				{
					JSONObject result = new JSONObject(response.toString());
					JSONArray array = result.getJSONArray("files");
					int length = array.length();
					for (int i = 0; i < length; i++)
					{
						JSONObject file = array.getJSONObject(i);
						// remote file name
						String url = file.getString("url");
						// Every entry whose url contains "sqlite" is downloaded, so several such
						// entries each increment tryCount and overwrite the same file.
						if (url.contains("sqlite"))
						{
							new AsyncHttpClient().download(url, new AsyncHttpResponse()
							{
								@Override
								public void onSuccess(byte[] response)
								{									
									tryCount++;
									writeDatabase(response, context);
								}
								
								@Override
								public void onFailure(final int responseCode, final String responseMessage)
								{
									// A failed download surfaces as an SQLiteException that
									// includes the connection info of this response.
									throw new SQLiteException("Failed to download database to replace corrupted one + " + getConnectionInfo().toString());
								}
							});
						}
					}
				}
				catch (Exception e) 
				{
					// Parse failures in the listing, such as a missing "files" key, are rethrown
					// as SQLiteException with the connection info.
					throw new SQLiteException("Failed to download database to replace corrupted one + " + getConnectionInfo().toString());
				}
			}
		});
	}
	
	/**
	 * Returns the first row matching name and type, or null when there is no row or any step
	 * throws. A spotlight page with a positive directLink redirects to that page by id.
	 */
	public PageExtras getPageDetails(final String name, final String type)
	{
    	PageExtras tempPage;
    	try 
    	{
			x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
			// The LIKE pattern matches any table name containing "Pages" plus the suffix; with the
			// English empty suffix it matches Pages itself.
			String checker = "SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE '%Pages" + languageSuffix + "%'";
		    
		    Cursor checkCur = mDatabase.rawQuery(checker, null);
		    
			String sql = "SELECT * FROM Pages" + languageSuffix + " WHERE name = ? AND type = ?";
			// Falls back when no localized table exists; for example, with suffix "_de" and no
			// Pages_de table, the base Pages table is queried.
			if (checkCur.getCount() < 1)
			{
				sql = "SELECT * FROM Pages WHERE name = ? AND type = ?";
			}
			Cursor dbCur = mDatabase.rawQuery(sql, new String[] { String.valueOf(name), String.valueOf(type) });
			// The result of moveToFirst is not checked; with no rows, the getString calls below
			// throw and the catch returns null.
			dbCur.moveToFirst();
			
			final int pageNameIndex = dbCur.getColumnIndex("name");
			final int pageIdIndex = dbCur.getColumnIndex("pageId");
			int pageTypeIndex = dbCur.getColumnIndex("type");
			int pageJSONIndex = dbCur.getColumnIndex("jsonString");
			final PageExtras.PageType pageType = PageExtras.PageType.getValueOf(dbCur.getString(pageTypeIndex));
			final String pageName = dbCur.getString(pageNameIndex);
			final String jsonString = dbCur.getString(pageJSONIndex);
			final int pageId = dbCur.getInt(pageIdIndex);
			
			// optInt gives 0 when "directLink" is absent, so only a positive value redirects; for
			// example, {"directLink":42} returns getPageDetails(42). Malformed JSON is printed,
			// and this row is used instead.
			if (pageType == PageExtras.PageType.SPOTLIGHT)
			{
				try 
				{
					JSONObject data = new JSONObject(jsonString);
					int externalLink = data.optInt("directLink");
					if (externalLink > 0)
					{
						return getPageDetails(externalLink);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			// Looks for "<pageId>-icon.png" in the cache first, then under bundle/<density>/ in
			// assets; if neither exists, the icon stays null.
			Bitmap icon = null;
			if (cacheManager.fileExists(dbCur.getInt(pageIdIndex) + "-icon.png"))
	    	{
				icon = cacheManager.readImage(dbCur.getInt(pageIdIndex) + "-icon.png");
	    	}
	    	else
	    	{
	    		try
				{
					icon = BitmapFactory.decodeStream(mContext.getAssets().open("bundle/" + densityName + dbCur.getInt(pageIdIndex) + "-icon.png"));
				}
				catch (Exception e) 
				{
					icon = null;
				}
	    	}

			tempPage = new PageExtras();
			tempPage.id = pageId;
	    	tempPage.pageName = pageName;
	    	tempPage.icon = icon;
	    	tempPage.pageType = pageType;
	        // fixUrl throws IllegalStateException on failure, which the catch below turns into a
	        // null page.
	        tempPage.JSONString = fixUrl(new JSONObject(jsonString)).toString();

			dbCur.close();
		} 
    	catch (Exception e) 
    	{
			tempPage = null;
		}

    	return tempPage;
	}
	
	/**
	 * Follows the same flow as the name-based lookup but selects by pageId, and it takes the
	 * result's id from the parameter rather than from the row.
	 */
	public PageExtras getPageDetails(final int id)
	{
		PageExtras tempPage;

    	try 
    	{
			x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
		    String checker = "SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE '%Pages" + languageSuffix + "%'";
		    
		    Cursor checkCur = mDatabase.rawQuery(checker, null);
		    
	    	// The id is built into a quoted literal in the SQL text rather than passed as a bound
	    	// argument.
	    	String sql = "SELECT * FROM Pages" + languageSuffix + " WHERE pageId = '" + id + "'";
			if (checkCur.getCount() < 1)
			{
				sql = "SELECT * FROM Pages WHERE pageId = '" + id + "'";
			}
			Cursor dbCur = mDatabase.rawQuery(sql, null);
			dbCur.moveToFirst();
			
			int pageNameIndex = dbCur.getColumnIndex("name");
			int pageTypeIndex = dbCur.getColumnIndex("type");
			int pageJSONIndex = dbCur.getColumnIndex("jsonString");
			final PageExtras.PageType pageType = PageExtras.PageType.getValueOf(dbCur.getString(pageTypeIndex));
			final String pageName = dbCur.getString(pageNameIndex);
			final String jsonString = dbCur.getString(pageJSONIndex);
			
			if (pageType == PageExtras.PageType.SPOTLIGHT)
			{
				try 
				{
					JSONObject data = new JSONObject(jsonString);
					int externalLink = data.optInt("directLink");
					if (externalLink > 0)
					{
						return getPageDetails(externalLink);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			Bitmap icon = null;
			if (cacheManager.fileExists(id + "-" + "icon.png"))
	    	{
				icon = cacheManager.readImage(id + "-" + "icon.png");
	    	}
	    	else
	    	{
	    		try
				{
					icon = BitmapFactory.decodeStream(mContext.getAssets().open("bundle/" + densityName + id + "-" + "icon.png"));
				}
				catch (Exception e) 
				{
					icon = null;
				}
	    	}

			tempPage = new PageExtras();
			tempPage.id = id;
	    	tempPage.pageName = pageName;
	    	tempPage.icon = icon;
	    	tempPage.pageType = pageType;
	        tempPage.JSONString = fixUrl(new JSONObject(jsonString)).toString();

			dbCur.close();
		} 
    	catch (Exception e) 
    	{
    		tempPage = null;
		}

    	return tempPage;
	}
	
	public ListItem[] getPageList(final String type)
	{
		return getPageList(type, false);
	}
	
	/**
	 * Returns one ListItem per row of the given type in sortOrder order, a zero-length array when
	 * no rows match, and null if anything throws. Rows flagged hide are included only when
	 * getHidden is true.
	 */
	public ListItem[] getPageList(final String type, final boolean getHidden)
	{
		ListItem[] tempList;
		try
		{
			String checker = "SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE '%Pages" + languageSuffix + "%'";

			Cursor checkCur = mDatabase.rawQuery(checker, null);

		    // When getHidden is true the condition is left out, and "type = ?" is followed
		    // directly by ORDER BY.
		    String sql = "SELECT * FROM Pages" + languageSuffix + " WHERE type = ? " + (getHidden ? "" : "AND hide = 0") + " ORDER BY sortOrder ASC";
			if (checkCur.getCount() < 1)
			{
				sql = "SELECT * FROM Pages WHERE type = ? " + (getHidden ? "" : "AND hide = 0") + " ORDER BY sortOrder ASC";
			}

			x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);

			Cursor dbCur = mDatabase.rawQuery(sql, new String[] { String.valueOf(type) });

			tempList = new ListItem[dbCur.getCount()];
			int index = 0;
			while (dbCur.moveToNext())
			{
				int pageIdIndex = dbCur.getColumnIndex("pageId");
				int pageNameIndex = dbCur.getColumnIndex("name");
				int pageSubtitleIndex = dbCur.getColumnIndex("subTitle");
				// i is always 0 here, so a drawable is built only when an icon was found, and
				// otherwise the item gets a null drawable.
				int i = 0;

				Bitmap icon = null;
				if (cacheManager.fileExists(dbCur.getInt(pageIdIndex) + "-icon.png"))
		    	{
					icon = cacheManager.readImage(dbCur.getInt(pageIdIndex) + "-icon.png");
		    	}
		    	else
		    	{
		    		try
					{
		    			icon = BitmapFactory.decodeStream(mContext.getAssets().open("bundle/" + densityName + dbCur.getInt(pageIdIndex) + "-icon.png"));
					}
					catch (Exception e)
					{
						icon = null;
					}
		    	}

				StateListDrawable states = null;
				if (i != 0 || icon != null)
				{
					states = new StateListDrawable();
					if (i == 0)
					{
						// The empty state set is the default state, so this bitmap is shown in
						// every state.
						states.addState(new int[] {}, new BitmapDrawable(icon));
					}
				}
				
				// Every item is created with a null url.
				String url = null;
				
				tempList[index] = new ListItem(states, dbCur.getString(pageNameIndex), dbCur.getString(pageSubtitleIndex), dbCur.getInt(pageIdIndex), url);
				index++;
			}
			dbCur.close();
		}
		catch (Exception e)
		{
			tempList = null;
		}

		return tempList;
	}
	
	public ArrayList<Banner[]> getPageSpotlights(final String type)
	{
		// Uses "AD" as the default state value, which is also the fallback value in the overload.
		return getPageSpotlights(type, "AD");
	}
	
	/**
	 * Returns one Banner array per matching row. Each row's "image" column holds a JSON array of
	 * objects with imgSrc, link and text. If no rows match the requested state, the query is
	 * repeated with state 'AD'. Any exception, including a missing asset image, makes the whole
	 * result null.
	 */
	public ArrayList<Banner[]> getPageSpotlights(final String type, final String state)
	{
		ArrayList<Banner[]> bannerList;
		try
		{
			String checker = "SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE '%Spotlights" + languageSuffix + "%'";
		    
		    Cursor checkCur = mDatabase.rawQuery(checker, null);
		    
			String sql = "SELECT * FROM Spotlights" + languageSuffix + " WHERE type = ? AND states = ? ORDER BY sortOrder ASC";
			if (checkCur.getCount() < 1)
			{
				sql = "SELECT * FROM Spotlights WHERE type = ? AND states = ? ORDER BY sortOrder ASC";
			}
			bannerList = new ArrayList<Banner[]>();
			x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
			Cursor dbCur = mDatabase.rawQuery(sql, new String[] { String.valueOf(type), String.valueOf(state) });
			if (dbCur.getCount() < 1)
			{
				// Reuses the earlier table check, so the fallback query targets the same localized
				// or base table.
				sql = "SELECT * FROM Spotlights" + languageSuffix + " WHERE type = ? AND states = 'AD' ORDER BY sortOrder ASC";
				if (checkCur.getCount() < 1)
				{
					sql = "SELECT * FROM Spotlights WHERE type = ? AND states = 'AD' ORDER BY sortOrder ASC";
				}
				dbCur = mDatabase.rawQuery(sql, new String[] { String.valueOf(type) });
			}
			while (dbCur.moveToNext()) 
			{
				int imageStringIndex = dbCur.getColumnIndex("image");

				String imageStr = dbCur.getString(imageStringIndex);
				JSONArray images = new JSONArray(imageStr);
				int size = images.length();
				Banner[] banners = new Banner[size];
				for (int i = 0; i < size; i++) 
				{
					JSONObject image = images.getJSONObject(i);
					InputStream stream = null;
					String fileName = image.optString("imgSrc", "");
					// Characters other than letters, digits and the listed punctuation become "_";
					// for example, "a b.png" becomes "a_b.png", matching the names used for cached
					// files.
					fileName = fileName.replaceAll("[^0-9A-Za-z-_.]", "_");
					if (cacheManager.fileExists(fileName))
			    	{
						stream = cacheManager.readStream(fileName);
			    	}
			    	else
			    	{
			    		// This asset open is outside the inner try, so a missing image ends the
			    		// whole method with a null result.
			    		stream = mContext.getAssets().open("bundle/" + densityName + fileName);
			    	}
					
					Bitmap icon = null;
					try
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, and
						// dithering reduces the banding that the lower color depth causes.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inDither = true;
						icon = BitmapFactory.decodeStream(stream, null, opts);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						// A decode failure skips this image and leaves a null entry at index i of
						// the array.
						continue;
					}
					
					banners[i] = new Banner(icon, image.optInt("link"), image.optString("text"));
				}
				bannerList.add(banners);
			}
			dbCur.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bannerList = null;
		}
		return bannerList;
	}
	
	/**
	 * Stores badge ids as a JSON array string under "badges", defaulting to "[]". A duplicate id
	 * returns early without writing, and commit writes synchronously.
	 */
	public void addBadge(final int badgeId)
	{
		try
		{
	    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	
			String badges = prefs.getString("badges", "[]");

	    	JSONArray badgesJSON = new JSONArray(badges);
	    	
	    	int length = badgesJSON.length();
			for (int i = 0; i < length; i++)
			{
				if (badgesJSON.getInt(i) == badgeId)
				{
					return;
				}
			}
			badgesJSON.put(badgeId);
			prefsEditor.putString("badges", badgesJSON.toString());
			prefsEditor.commit();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only the first matching id and writes the array back even when the id was not
	 * present.
	 */
	public void removeBadge(final int badgeId)
	{
		try
		{
	    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	
			String badges = prefs.getString("badges", "[]");

	    	JSONArray badgesJSON = new JSONArray(badges);
	    	
	    	int length = badgesJSON.length();
			for (int i = 0; i < length; i++)
			{
				if (badgesJSON.getInt(i) == badgeId)
				{
					badgesJSON.remove(i);
					break;
				}
			}
			prefsEditor.putString("badges", badgesJSON.toString());
			prefsEditor.commit();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the earned badges from all Quiz pages, hidden ones included, using
	 * AchievementManager.hasBadge against the stored string. Each badge is inserted at index 0, so
	 * the result is in reverse sortOrder. When getPageList returns null, list.length throws and an
	 * empty list is returned.
	 */
	public ArrayList<Badge> getBadges()
	{
		ArrayList<Badge> badgeList;
		
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		String badges = prefs.getString("badges", "[]");
		x.lib.CacheManager cacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
		ListItem[] list = getPageList("Quiz", true);
		
		try 
		{
			badgeList = new ItemList<Badge>();
			for (int i = 0; i < list.length; i++)
			{
				Bitmap icon = null;
				int id = list[i].id;
				if (AchievementManager.hasBadge(badges, id))
				{
					if (cacheManager.fileExists(id + "-badgeicon.png"))
			    	{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inScaled = true;
						// inSampleSize 2 decodes at half width and half height; for example, a
						// 200x200 image becomes 100x100, which is a quarter of the pixels.
						opts.inSampleSize = 2;
						opts.inDither = true;
						icon = BitmapFactory.decodeFile(cacheManager.getFilePath(id + "-badgeicon.png"), opts);
			    	}
			    	else
			    	{
			    		try
						{
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inSampleSize = 2;
							opts.inDither = true;
							icon = BitmapFactory.decodeStream(mContext.getAssets().open("bundle/" + densityName + id + "-badgeicon.png"), null, opts);
						}
						catch (Exception e) 
						{
							icon = null;
						}
			    	}

					badgeList.add(0, new Badge(id, icon, true));
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			badgeList = new ArrayList<Badge>();
		}
		return badgeList;
	}
	
	@SuppressLint("SdCardPath")
	public JSONObject fixUrl(final JSONObject object)
	{
		try 
		{
			JSONObject temp = new JSONObject(object.toString());
			Iterator<String> keys = object.keys();
            while( keys.hasNext() )
            {
            	try 
            	{
	                String key = keys.next();
	                Object o = object.get(key);
	                
	                if (o instanceof String)
	                {
                    	if (o.toString().endsWith(".jpg") || o.toString().endsWith(".png"))
                    	{
                    		if (!o.toString().contains("http://"))
                    		{
                    			String fileName = o.toString().replaceAll("[^0-9A-Za-z-_.]", "_");
                    			// Uses the same filename sanitizing as the cache lookups, so the
                    			// existence check finds files saved under their sanitized names.
                    			File f = new File("mnt/sdcard/Android/data/" + mContext.getPackageName() + "/cache/" + fileName);
                    			if (f.exists())
                    			{
                    				temp.put("_path", "file:///sdcard/Android/data/" + mContext.getPackageName() + "/cache/");
                    				temp.put(key, "file:///sdcard/Android/data/" + mContext.getPackageName() + "/cache/" + fileName);
                    			}
                    			else
                    			{
                    				temp.put("_path", "file:///android_asset/bundle/" + densityName);
                    				temp.put(key, "file:///android_asset/bundle/" + densityName + fileName);
                    			}
                    		}
                    	}
                    }
                    else if (o instanceof JSONArray)
                    {
                    	// Arrays are rewritten through fixArrayUrl, but JSONObjects stored
                    	// directly under a key are copied without changes.
                    	temp.put(key, fixArrayUrl((JSONArray)o));
                    }
            	}
            	catch (Exception e)
            	{
            		// A failure on one key is printed and the remaining keys are still processed.
            		e.printStackTrace();
            	}
            }
			return temp;
		}
		catch (Exception e) 
		{
			// Only a failure to copy the object reaches the caller, rethrown as
			// IllegalStateException.
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * Reads the first page of type 'Share' from the localized or base table and returns its
	 * "shareText" value, a fixed fallback string when that key is absent, or null when there is no
	 * such row or anything throws.
	 */
	public String getShareText()
	{
		String data = null;
		
    	try 
    	{
		    String checker = "SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE '%Pages" + languageSuffix + "%'";
		    
		    Cursor checkCur = mDatabase.rawQuery(checker, null);
		    
    		String sql = "SELECT * FROM Pages" + languageSuffix + " WHERE `type` = 'Share'";
    		
    		if (checkCur.getCount() < 1)
			{
    			sql = "SELECT * FROM Pages WHERE `type` = 'Share'";
			}

			Cursor dbCur = mDatabase.rawQuery(sql, null);
			dbCur.moveToFirst();
			
			int jsonStringIndex = dbCur.getColumnIndex("jsonString");

			String jsonStr = dbCur.getString(jsonStringIndex);

			JSONObject tempObj = new JSONObject(jsonStr);

			dbCur.close();
			
			data = tempObj.optString("shareText", "asdasd");
		}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
		}
    	
    	return data;
	}
	
	/**
	 * Works on the array it is given rather than a copy, replacing each JSONObject element with
	 * the fixUrl result. Other elements, including nested arrays, are left unchanged. On failure
	 * it returns null.
	 */
	public JSONArray fixArrayUrl(final JSONArray jArray)
	{
		JSONArray array;
		
		try 
		{
			// array refers to the passed array itself, so the array inside fixUrl's source object
			// is changed as well.
			array = jArray;
			int count = array.length();
			for (int i = 0; i < count; i++) 
			{
				if (array.get(i) instanceof JSONObject)
				{
					array.put(i, fixUrl(array.getJSONObject(i)));
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
}
