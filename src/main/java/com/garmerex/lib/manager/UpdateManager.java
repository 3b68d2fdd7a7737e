/*
 * Checks a content server for updated files and downloads them into the app cache.
 * checkForTimeoutThenUpdate limits checkForUpdateThenUpdate to once per 24 hours using the
 * "update" preference. The check puts the timestamp of the last content download in the URL, read
 * from the cache or else from a bundled asset, and a non-empty "files" array in the JSON reply
 * starts downloadFiles. Downloads run one at a time through an AsyncHttpQueuer: SQLite files go to
 * SQLiteManager, and all files except web files go into the cache. A development-mode preference
 * switches both the timestamp file name and the server URL.
 */
package com.garmerex.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;

import java.io.BufferedInputStream;
import java.io.InputStream;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpQueuer;
import x.lib.AsyncHttpResponse;
import x.lib.Dimension;
import x.type.HttpParams;

public class UpdateManager {
	/**
	 * onStartedDownload fires once before the queue starts when there is at least one file.
	 * onFinishedDownload fires from the callbacks of a download whose extras mark it as "is_last".
	 */
	public static interface OnDownloadListener {
		public void onStartedDownload();
		public void onFinishedDownload();
	}
	
	private Context mContext;
	private x.lib.CacheManager mCacheManager;
	private OnDownloadListener mOnDownloadListener;
	/**
	 * Cache file holding the seconds timestamp of the last finished content download. Development
	 * mode uses a separate name so its timestamp stays apart from the normal one.
	 */
	private String updateFile;

	/** Constructor
	 * 
	 * @param context
	 */
	public UpdateManager(Context context){
		mContext = context;
		mCacheManager = new x.lib.CacheManager(mContext, mContext.getPackageName(), true);
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		if (prefs.getBoolean("developmentMode", false)){
			updateFile = "lastUpdateDev_new";
		} else updateFile = "lastUpdate_new";
	}
	
	/** Set a listener for a started/finished download
	 * 
	 * @param l
	 */
	public void setOnDownloadListener(final OnDownloadListener l){
		mOnDownloadListener = l;
	}
	
	/** Do timeout check and perform update process
	 * 
	 */
	public void checkForTimeoutThenUpdate(){
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// The value is stored as int seconds, and the default of 0 means the first call always
		// passes the check.
		int lastUpdate = prefs.getInt("update", 0);
		long curTime = System.currentTimeMillis() / 1000;
		long difference = curTime - lastUpdate;
		// The limit is 86400 seconds. For example, last 1000 and now 87400 give exactly 86400, so
		// the update runs.
		if (difference >= (24*60*60)){
			checkForUpdateThenUpdate();
		}
	}
	
	/**Check for update, then perform update process
	 * 
	 */
	public void checkForUpdateThenUpdate(){
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// The check time is saved before the request, so a failed check still waits a full day
		// before the next timed check.
		prefs.edit().putInt("update", (int) (System.currentTimeMillis() / 1000)).commit();

		// Retrieve last time content was updated
		String lastChecked = "0";
		// The timestamp comes from the cache file, else from the bundled asset, else stays "0" if
		// reading the asset throws.
		if (mCacheManager.fileExists(updateFile)){
			lastChecked = mCacheManager.readFileAsString(updateFile);
			Debug.out("READ FROM CACHE");
		} else {
			// Try to read file from assets
			try {
				// The bundled asset uses the non-development name even in development mode.
				InputStream is = mContext.getAssets().open("bundle/lastUpdate_new");
				BufferedInputStream isBuf = new BufferedInputStream( is, 8 * 1024 );
				byte[] buffer = new byte[8*1024];
				int len;
				StringBuffer lastUpdate = new StringBuffer();
				
				while ((len = isBuf.read(buffer)) != -1){
					lastUpdate.append(new String(buffer, 0, len));
				}

				isBuf.close();
				is.close();
				
				lastChecked = lastUpdate.toString();
				Debug.out("READ FROM ASSETS");
				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		Debug.out("TIMESTAMP: " + lastChecked);
		
		
		// Call API with content timestamp
		Dimension dim = new Dimension(mContext);
		String density = "Low";
		// The density name is compared with DENSITY_MEDIUM: values at or above it request "High"
		// files, and lower ones request "Low".
		if (dim.getDensityName() >= DisplayMetrics.DENSITY_MEDIUM){
			density = "High";
		}
		String url = mContext.getString(R.string.content_url);
		if (prefs.getBoolean("developmentMode", false)){
			// The URL is base + timestamp + "/" + density + ".aspx?version=" + app_version, for
			// example base + "0/High.aspx?version=" when there is no timestamp.
			url = mContext.getString(R.string.content_dev_url) + (lastChecked == null ? 0:lastChecked) + "/" + density + ".aspx?version=" + mContext.getString(R.string.app_version);
		} else {
			url = url + lastChecked + "/" + density + ".aspx?version=" + mContext.getString(R.string.app_version);
		}
		
		HttpParams headers = new HttpParams();
		headers.addParam("RCVersion", "1.9");
		
		// Check for update
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, null, headers, new AsyncHttpResponse(){
			public void onSuccess(Object data){
				try {
					JSONObject obj = new JSONObject(data.toString());
				
					JSONArray files = obj.getJSONArray("files");
					
					// An empty list means nothing to download, and the content timestamp is left
					// unchanged.
					if (files.length() > 0){
						//Update available
						downloadFiles(files);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/** Download updated files and store them in cache
	 * 
	 * @param files
	 */
	synchronized private void downloadFiles(JSONArray files){
		AsyncHttpQueuer queuer = new AsyncHttpQueuer();

		int len = files.length();
		for (int i = 0; i < len; i++){
			final JSONObject jObj = files.optJSONObject(i);
			final String name = jObj.optString("name");
			// Only spaces are percent-encoded, and the file name is passed in the extras for the
			// callback.
			final String urlStr = jObj.optString("url").replaceAll(" ", "%20");
			
			Bundle b = new Bundle();
			b.putString("filename", name);

			AsyncHttpClient client = AsyncHttpClient.createClient(AsyncHttpClient.RequestMode.DOWNLOAD, urlStr, new AsyncHttpResponse(b){
				public void onSuccess(byte[] data){
					// Any character outside letters, digits and the listed symbols becomes "_", so
					// "my file.png" is stored as "my_file.png".
					String name = getExtras().getString("filename").replaceAll("[^0-9A-Za-z-_.]","_");
					// Any name containing ".sqlite" is written as the database, and it is also
					// cached by the branch below because it is not a web file.
					if (name.toLowerCase().contains(".sqlite")){
						SQLiteManager.writeDatabase(data, mContext);
					}
					if (name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".css") || name.toLowerCase().endsWith(".js")){
						// Web files are not stored in the cache
					} else {
						mCacheManager.addFile(name, data);
					}
					if (getExtras().getBoolean("is_last") && mOnDownloadListener != null) mOnDownloadListener.onFinishedDownload();
				}
				
				public void onFinish(){
					if (getExtras().getBoolean("is_last")){
						// The new content timestamp is written only when the extras mark this
						// download as last. The next check then sends this time instead of the
						// older one.
						mCacheManager.addFileAsString(updateFile, "" + (System.currentTimeMillis() / 1000));
						if (mOnDownloadListener != null) mOnDownloadListener.onFinishedDownload();
					}
				}
			});
			queuer.addToQueue(client);
			
		}
		if (mOnDownloadListener != null && len > 0) mOnDownloadListener.onStartedDownload();
		
		// With one download at a time, the files are processed in the order of the server's array.
		queuer.setMaxProcess(1);
		queuer.start();

	}
	
}
