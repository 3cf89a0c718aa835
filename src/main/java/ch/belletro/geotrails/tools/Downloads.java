package ch.belletro.geotrails.tools;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Environment;

import ch.belletro.geotrails.layout.Details;
import ch.belletro.geotrails.layout.List;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.Splash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * manage all downloads process
 *
 */
public class Downloads {

	/** The data url */
	private static String url = "http://www.hikedata.example/getData.php?";

	/** The multimedia storage folder. */
	private static File dirMedia;
	private static File dirKMZ;
	private static File dirProfil;

	/** Options */
	public static boolean saveToSD = false;
	public static boolean isFullDownload = false;
	public static boolean toUpdate = false;

	/** Internal and SD dir **/
	public static File saveDir;

	private static File fileDB;

	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();

	private static Thread downloadMedia, downloadKMZ, downloadProfil;
	public static boolean inProgressKMZ = true;
	public static boolean inProgressMedia = true;
	public static boolean inProgressProfil = true;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm",
			Locale.FRENCH);

	/**
	 * Checks if external storage is available for read and write.
	 * 
	 * @return true
	 *             <p>
	 *             if read and write
	 *             </p>
	 *             <p>
	 *             false
	 *             </p>
	 *             if not
	 *             </p>
	 */
	private static boolean checkExternalStorage() {
		String ExternalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ExternalState)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check network connexion.
	 * 
	 * @return true, if is online
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) GeoTrails.ACTIVITY
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
				.isConnectedOrConnecting());
	}

	/**
	 * Get all data to storage :<br>
	 * Database<br>
	 * Medias<br>
	 * KMZ<br>
	 * Profil KML only if not already downloaded
	 */
	public static void getAll() {

		// set load progress text
		Splash.updateLoadText(
				(String) res.getText(res.getIdentifier("download_progress",
						"string", pack)), false);
		// add params to url
		url += "master=" + GeoTrails.USER + "&lang=" + GeoTrails.LOCAL;

		// update db url
		String urlDBGet = url + "&action=getDb";

		// media url
		String urlMediaGet = url + "&action=getImages";
		// KMZ url
		String urlKMZGet = url + "&action=getKmzs";
		// profil KML url
		String urlProfilGet = url + "&action=getProfiles";

		// check if external storage is available for write
		saveToSD = checkExternalStorage();
		if (saveToSD) {
			saveDir = GeoTrails.ACTIVITY.getExternalFilesDir(null);
		} else {
			saveDir = GeoTrails.ACTIVITY.getApplicationContext().getFilesDir();
		}

		dirProfil = new File(saveDir.getAbsolutePath() + File.separator
				+ GeoTrails.USER + "_profil");

		dirKMZ = new File(saveDir.getAbsolutePath() + File.separator
				+ GeoTrails.USER + "_kmz");

		dirMedia = new File(saveDir.getAbsolutePath() + File.separator
				+ GeoTrails.USER + "_media");

		// the offline database
		String filename = GeoTrails.USER;
		fileDB = new File(saveDir.getAbsolutePath() + File.separator + filename
				+ ".sqlite");

		// check if db version exist then compare update
		if (GeoTrails.checkDatabaseVersion.length() > 0) {
			isDatabaseVersion(GeoTrails.checkDatabaseVersion, fileDB);
		}

		// check network
		if (isOnline()) {

			// launch db download process
			if (!fileDB.exists() || toUpdate()
					|| isFullDownload(saveDir, filename, false)) {
				// mark as full download
				isFullDownload = true;
				Splash.updateLoadText(
						(String) res.getText(res.getIdentifier("download_data",
								"string", pack)), true);
				Splash.handler.sendMessage(Splash.FullDownload());
				downloadInProgress(filename);
				fileDB = download(urlDBGet, filename + ".sqlite");
			}

			// open database
			GeoTrails.DATABASE.openDatabase();

			// delete file in progress and create finished file
			downloadFinished(saveDir, filename);

			// load kmz
			Splash.updateLoadText(
					(String) res.getText(res.getIdentifier("download_kmz",
							"string", pack)), true);
			downloadKMZ = new Thread() {
				public void run() {
					boolean isFullKMZDownload = getFullData(urlKMZGet, dirKMZ);
					if (isFullKMZDownload) {
						inProgressKMZ = false;
					}
				}
			};
			downloadKMZ.start();

			// load media
			Splash.updateLoadText(
					(String) res.getText(res.getIdentifier("download_media",
							"string", pack)), true);
			downloadMedia = new Thread() {
				public void run() {
					boolean isFullMediaDownload = getFullData(urlMediaGet,
							dirMedia);
					if (isFullMediaDownload) {
						inProgressMedia = false;
					} 
					List.update();
				}
			};
			downloadMedia.start();

			// load profil KML
			Splash.updateLoadText(
					(String) res.getText(res.getIdentifier("download_profil",
							"string", pack)), true);
			downloadProfil = new Thread() {
				public void run() {
					boolean isFullProfilDownload = getFullData(urlProfilGet,
							dirProfil);
					if (isFullProfilDownload) {
						inProgressProfil = false;
					}
					List.update();
				}
			};
			downloadProfil.start();
		} else {
			GeoTrails.DATABASE.openDatabase();
		}
		Misc.readBookmarks();
	}

	/**
	 * Check there is a new database to download
	 * 
	 * @return true to download, false if not
	 */
	private static boolean toUpdate() {

		// get last modified time of database if exist
		String date = sdf.format(new Date(fileDB.lastModified())) + "00";
		// get file size
		long size = fileDB.length();
		// get check db update url
		String checkDBUpdate = url + "&action=checkUpdateDb&dbSize=" + size
				+ "&dbTime=" + date;
		int update = Integer.valueOf(get(checkDBUpdate));
		if (update > 0) {
			toUpdate = true;

		} else {
			toUpdate = false;
		}
		return toUpdate;
	}

	/**
	 * Download and unzip the data archive into the directory if needed
	 * 
	 * @param url
	 *            the download url
	 * @param directory
	 *            the local data folder
	 * @return true if the data has been downloaded
	 */
	private static boolean getFullData(String url, File directory) {
		boolean full = true;
		String filename = directory.getName();
		// check if medias have to be update
		if (isFullDownload(directory, filename, true) || isFullDownload) {
			downloadInProgress(filename);
			File zipfile = download(url, filename + ".zip");
			if (zipfile == null) {
				Splash.handler.sendMessage(Splash.DatabaseError());
				return false;
			}
			// create download state files
			downloadFinished(directory, filename);
			// unzip downloaded file
			unzip(zipfile, directory.getAbsolutePath());
		} else {
			full = false;
		}
		return full;
	}

	/**
	 * Check if all data have been download and unzip
	 * 
	 * @param dir
	 *            the directory of the finished state files
	 * @param checkfile
	 *            the download file name
	 * @param isZip
	 *            true to check the unzip state too
	 * @return true if data in download phase
	 */
	private static boolean isFullDownload(File dir, String checkfile,
			boolean isZip) {
		boolean full = true;

		File partFile = new File(saveDir.getAbsolutePath() + File.separator
				+ checkfile + ".download.part");
		File finishedFile = new File(dir.getAbsolutePath() + File.separator
				+ checkfile + ".downloaded");

		File partUnzip = new File(saveDir.getAbsolutePath() + File.separator
				+ checkfile + ".unzip.part");
		File finishedUnzip = new File(dir.getAbsolutePath() + File.separator
				+ checkfile + ".unziped");

		if (isZip) {
			if (partFile.exists() || partUnzip.exists()) {
				return true;
			}
			if (finishedFile.exists() && finishedUnzip.exists()) {
				return false;
			}
		} else {
			if (partFile.exists()) {
				return true;
			}
			if (finishedFile.exists()) {
				return false;
			}
		}

		return full;
	}

	private static String get(String url) {
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response;

			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return EntityUtils.toString(entity);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * Downloads file from passed URL String and puts into the save directory
	 * using the filename. The filename must include the extension i.e. .zip or
	 * .sqlite etc.
	 * 
	 * @param download
	 *            the download url
	 * @param filename
	 *            the filename
	 * @return File file, null if the download failed
	 */
	private static File download(String download, String filename) {
		File file = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			URL url = new URL(download);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(timeoutConnection);
			c.connect();
			file = new File(saveDir.getAbsolutePath() + File.separator
					+ filename);
			FileOutputStream f = new FileOutputStream(file);
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			f.close();
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a broken download is not kept
			if (file != null) {
				file.delete();
			}
			file = null;
		}
		return (file);
	}

	/**
	 * Gets the data base file.
	 * 
	 * @return the data base file
	 */
	public static File getDatabaseFile() {
		return fileDB;
	}

	/**
	 * Gets the profil dir.
	 * 
	 * @return the profil dir
	 */
	public static File getProfilDir() {
		return dirProfil;
	}

	/**
	 * Gets the KMZ dir.
	 * 
	 * @return the KMZ dir
	 */
	public static File getKMZDir() {
		return dirKMZ;
	}

	/**
	 * Gets the media dir.
	 * 
	 * @return the media dir
	 */
	public static File getMediaDir() {
		return dirMedia;
	}

	/**
	 * Gets the base dir on internal storage or SD card.
	 * 
	 * @return the base dir
	 */
	public static File getBaseDir() {
		return saveDir;
	}

	/**
	 * Unzip the file
	 * 
	 * @param zip
	 *            the zip archive
	 * @param folderpath
	 *            the directory to unzip into
	 */

	private static File unzip(File zip, String folderpath) {

		try {
			// launch file unzip process
			unzipInProgress(zip.getName().replace(".zip", ""));

			// unzip to folder media
			boolean isData = false;
			File folderdir = new File(folderpath);
			if (!folderdir.exists()) {
				folderdir.mkdir();
			}

			FileInputStream input = new FileInputStream(zip.getAbsolutePath());
			ZipInputStream zinput = new ZipInputStream(input);

			while (true) {
				ZipEntry zentry = zinput.getNextEntry();
				if (zentry == null) {
					break;
				}

				File target = new File(folderpath + File.separator
						+ zentry.getName());
				if (!isInsideDir(folderdir, target)) {
					zinput.closeEntry();
					continue;
				}

				isData = true;
				FileOutputStream output = new FileOutputStream(target);

				int c = zinput.read();
				while (c != -1) {
					output.write(c);
					c = zinput.read();
				}
				zinput.closeEntry();
				output.close();
				// update downloadMedia list
				List.update();
				Details.update();
			}
			zinput.close();

			// delete unzip progress file and create finished file
			if (!isData && folderdir.list().length < 3) {
				unzipError(folderpath, zip);
			} else {
				unzipFinished(folderdir, zip.getName().replace(".zip", ""));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			unzipError(folderpath, zip);
		} catch (IOException e) {
			e.printStackTrace();
			unzipError(folderpath, zip);
		}

		return new File(folderpath);
	}

	/**
	 * Check that a file lies within the given directory
	 * 
	 * @param dir
	 *            the directory
	 * @param file
	 *            the file
	 * @return true if the file is inside the directory
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Database download fail - remove finished
	 * 
	 * @param folderpath
	 *            the folderpath
	 * @param zip
	 *            the zip
	 */
	private static void unzipError(String folderpath, File zip) {

		File download = new File(folderpath + File.separator
				+ zip.getName().replace(".zip", ".downloaded"));
		if (download.exists()) {
			download.delete();
		}
		Splash.handler.sendMessage(Splash.DatabaseError());
	}

	/**
	 * Marks the download as in progress
	 * 
	 * @param filename
	 *            the filename
	 */
	private static void downloadInProgress(String filename) {
		try {
			File progress = new File(saveDir + File.separator + filename
					+ ".download.part");
			progress.createNewFile();
			FileOutputStream output = new FileOutputStream(progress);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			writer.write("Download in progress...");
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * delete progress file and write the finished file in the
	 * directory
	 * 
	 * @param dir
	 *            the dir to write
	 * @param filename
	 *            the filename
	 */
	private static void downloadFinished(File dir, String filename) {
		if (dir.exists() || dir.mkdir()) {
			try {
				File finished = new File(dir.getAbsolutePath() + File.separator
						+ filename + ".downloaded");
				finished.createNewFile();
				FileOutputStream output = new FileOutputStream(finished);
				OutputStreamWriter writer = new OutputStreamWriter(output);
				writer.write("Download finished...");
				writer.flush();
				writer.close();
				File progress = new File(saveDir + File.separator + filename
						+ ".download.part");
				progress.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts unzip process
	 * 
	 * @param filename
	 *            the filename
	 */
	private static void unzipInProgress(String filename) {
		try {
			File progress = new File(saveDir + File.separator + filename
					+ ".unzip.part");
			progress.createNewFile();
			FileOutputStream output = new FileOutputStream(progress);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			writer.write("Download in progress...");
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * delete unzip progress file and write the finished file in the
	 * directory
	 * 
	 * @param dir
	 *            the dir to write
	 * @param filename
	 *            the filename
	 */
	private static void unzipFinished(File dir, String filename) {
		if (dir.exists()) {
			try {
				File finished = new File(dir.getAbsolutePath() + File.separator
						+ filename + ".unziped");
				finished.createNewFile();
				FileOutputStream output = new FileOutputStream(finished);
				OutputStreamWriter writer = new OutputStreamWriter(output);
				writer.write("Download finished...");
				writer.flush();
				writer.close();
				File progress = new File(saveDir + File.separator + filename
						+ ".unzip.part");
				progress.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mark the database download as in progress and delete the local
	 * database to launch a new database download.
	 */
	public static void setDownloadDatabase() {
		downloadInProgress(GeoTrails.USER);
		fileDB.delete();
	}

	/**
	 * Check database version. if version not exist create it and force database
	 * update
	 * 
	 * @param version
	 *            the database version
	 * @param db
	 *            the database file
	 * @return true, if the version already exists
	 */
	private static boolean isDatabaseVersion(String version, File db) {
		File fdir = new File(saveDir + File.separator + "updates");
		File fupdate = new File(saveDir + File.separator + "updates"
				+ File.separator + "db-" + version);
		boolean exists = true;
		if (!fdir.exists()) {
			fdir.mkdir();
		}
		if (!fupdate.exists()) {
			exists = false;
			if (db.exists()) {
				db.delete();
			}
			fupdate.mkdir();
		}
		return exists;
	}
}
