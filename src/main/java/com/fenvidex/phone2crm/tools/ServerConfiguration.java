/*
 * Downloads a settings file from a fixed server into the app's files directory on a background
 * thread. It does this at most once every two hours unless forced, then parses the file as JSON
 * and stores one flag and the refresh time in Prefs. The constructor must run first: the first
 * object built becomes the shared instance and supplies the static context that every method uses,
 * and later constructions only log. The refresh time is saved only after a successful parse, so a
 * failed download or a bad file does not hold back the next refresh.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Prefs;
import com.fenvidex.phone2crm.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ServerConfiguration {
	/**
	 * Pref key holding the time, in milliseconds, of the last settings file that was saved
	 * successfully.
	 */
	private final String LAST_TIME_REFRESH_SET = "lastRefreshSets";
	private static final String TAG = "ServerConfiguration";
	private static ServerConfiguration instance;
	private static Context context;
	public interface DownloadFileListener {
		public void callback(boolean isDownLoad);
	}
	
	public ServerConfiguration(Context context) {
		Log.d(TAG, "Init", 3);
		if(instance == null){
			ServerConfiguration.context = context;
			instance = this;
		}
		else
			Log.e(TAG, "ServerConfiguration() - instance != null");


	}
    public static ServerConfiguration getInstance() {
       return instance;
    }
	/**
	 * On API 19 and below, ProviderInstaller updates the security provider before the HTTPS
	 * request. Its failures are only logged, and the download is attempted anyway. The stream is
	 * copied in 2048-byte chunks, overwriting endName. The method returns true after a full copy
	 * and false on a malformed URL, I/O or security error.
	 */
	public boolean downloadFile(String startURL, String endName){
	    try {
	    	if(Build.VERSION.SDK_INT <= 19) {
	            try {
	                ProviderInstaller.installIfNeeded(context);
	            } catch (GooglePlayServicesRepairableException e) {
	                e.printStackTrace();
	    			Log.e(TAG, "downloadFile; installIfNeeded error " + e.getMessage());
	            } catch (GooglePlayServicesNotAvailableException e) {
	    			Log.e(TAG, "downloadFile; installIfNeeded error " + e.getMessage());
	                e.printStackTrace();
	            }
	    	}
			URL url = new URL(startURL);
			InputStream in = url.openStream();
	        DataInputStream dis = new DataInputStream(in);


	        byte[] data = new byte[2048];


	        int length;

	        FileOutputStream fos = new FileOutputStream(new File(endName));
	        try {
	            while ((length = dis.read(data)) > 0) {
	                fos.write(data, 0, length);
	            }
	        } finally {
	            fos.close();
	            dis.close();
	        }
	        return true;
		} 
	    catch (MalformedURLException e) {
			Log.e(TAG, "downloadFile; malformed url error " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "downloadFile; io error " + e.getMessage());
		}
	    catch (SecurityException e) {
			Log.e(TAG, "downloadFile; security error " + e.getMessage());
		}
	    return false;
		
	}

	/**
	 * The throttle is 2 * 3600 * 1000 = 7,200,000 ms. The stored time defaults to 0, so the very
	 * first call always downloads.
	 */
	public void refreshSet(boolean force) {
		long currentTs = System.currentTimeMillis();
		long lastSetTs = Prefs.getPrefsPtr().getLongPrefsByKey(LAST_TIME_REFRESH_SET, 0L);
		Log.d(TAG, "refreshSet;",5);
		if(!force && currentTs - lastSetTs < 2 * 3600 * 1000) {
			Log.d(TAG, "refreshSet; less 2 hours!",5);
			return;
		}
		final String endFile = context.getFilesDir() + "/sets";
		downloadFileInThread(String.format("%s%s", "https://sets-server.example/files/ct/sets/", context.getString(R.string.setFileName)), endFile,
				new DownloadFileListener() {

					@Override
					public void callback(boolean isDownloaded) {
						Log.d(TAG, "refreshSet downloadFileInThread SETS - "+isDownloaded, 5);
						if(isDownloaded) {
							handleSets();
						}
					}
				});
	}

    /**
     * The listener runs on the new worker thread, not on the caller's thread, so handleSets also
     * runs there.
     */
    public void downloadFileInThread(final String server, final String endFile, final DownloadFileListener dfl){
    	Log.d(TAG, "downloadFileInThread ",5);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = downloadFile(server, endFile);
				if(dfl != null)
					dfl.callback(result);
			}

		}).start();
	}

	/**
	 *	Read sets file and use it
	 */
	public void handleSets() {
		// The file is deleted before it is parsed, so a file that fails to parse is not read
		// again. Only the next download recreates it.
		final String endFile = context.getFilesDir() + "/sets";
		Log.d(TAG, "handleSets " + endFile,5);
		char[] chars = null;
		File file = new File(endFile);
		try {
			FileReader fileReader = new FileReader(file);
		 
			chars = new char[(int) file.length()];
			fileReader.read(chars);
			fileReader.close();
			file.delete();
			JSONObject jsobj = new JSONObject(String.valueOf(chars));
			saveSetsToShPr(jsobj, false);

		} catch (Exception e) {
			try {
				String title = String.format("handleSets (%s) E: %s", String.valueOf(chars),
						e.getMessage());
				Log.e(TAG, title);
			} catch (Exception e2) {
				/* Ignored */}

		}

	}

	/**
	 * Берет данные из считанного sets-файла с сервера настроек и заносит их в
	 * SharedPreferences
	 */
	private void saveSetsToShPr(JSONObject jsobj, boolean init) {
		try {
			Log.d(TAG, "saveSetsToShPr; json   " + jsobj.toString());
			// A missing entry for the lower-cased CRM type gives false. A missing "crm" object
			// throws, which skips saving the timestamp, so the next refreshSet is not held back by
			// the two-hour wait.
			String key = CrmData.getCrmTypeFromSet().toLowerCase();
			boolean allowUnexpectedUseCRM = jsobj.getJSONObject("crm")
					.optBoolean(key,false);
			Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUse",
					allowUnexpectedUseCRM);

			try {
				long ts = System.currentTimeMillis();
				Prefs.getPrefsPtr().savePrefsByKey(LAST_TIME_REFRESH_SET, ts);
			} catch (Exception e) {
				Log.e(TAG, "saveSetsToShPr; E: " + e.getMessage());
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("saveSetsToShPr  %s E: %s",
					jsobj.toString(), e.getMessage()));
		}
	}

}
