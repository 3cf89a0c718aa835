package ch.belletro.gpxm.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMedia {
	
	private String directory;
	private Activity act;
	private File file;
	private InputStream input = null;
	private OutputStream output = null;
	
	public DownloadMedia(Activity act, String Directory){
		this.act = act;
		this.directory = Directory ;
	}
	
	public Bitmap getBitmap(String url, String Filename){
		get(url, Filename);
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * When online, downloads url into directory/Filename, overwriting any existing file. When
	 * offline, or when the connection fails, that file is left as it is and its path is returned
	 * as if it were already cached. A download that fails midway deletes the file. The path is
	 * returned in every case.
	 */
	public String get(String url, String Filename){
		
		/* Connexion Internet */
		if(isOnline(act)){
			getInputStream(url);
			// Must follow getInputStream, which sets the input stream this method reads from.
			writeOutputStream(Filename);
		}else{
			file = new File(directory + File.separator + Filename);
		}
		return file.getAbsolutePath();
	}
	
	
	private void getInputStream(String url){
		try {
	        URL _url = new URL(url);
	        URLConnection con = _url.openConnection();
	        con.connect();
	        input = con.getInputStream();
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	private void writeOutputStream(String Filename){
		try {

	        file = new File(directory + File.separator + Filename);
	        // The connection failed: any cached copy stays.
	        if (input == null)
	        	return;
	        output = new FileOutputStream(file);

	        // Copies in 1024-byte chunks until read returns -1 at end of stream.
	        byte data[] = new byte[1024];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }
	        output.flush();
	        output.close();
	        input.close();

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	        // A partial file is no copy: it is dropped.
	        file.delete();
	    } catch(NullPointerException npe){
	    	npe.printStackTrace();
	    } finally {
	    	try {
	    		if (output != null) output.close();
	    		if (input != null) input.close();
	    	} catch (IOException e) {
	    	}
	    }
	}
	
	/**
	 * A network that is still connecting already counts as online.
	 */
	public static boolean isOnline(Activity act) {
	    ConnectivityManager cm = (ConnectivityManager) act
	      .getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
