/*
 * Shows a splash screen while GeoTrails loads, then replaces the activity content with the
 * GeoTrails layout. Start sets the splash view and creates a Handler that gets a STOP message
 * every two seconds until GeoTrails.finishedLoad is true, then builds Home and the main layout.
 * Other threads report progress through updateLoadText, which stores the text and posts a message
 * so the TextView changes on the handler's thread. The static res and pack fields read
 * GeoTrails.ACTIVITY when this class is first used, so that field must already be set.
 */
package ch.belletro.geotrails.main;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.belletro.geotrails.layout.Home;
import ch.belletro.geotrails.tools.Downloads;

public class Splash {

	/**
	 * Bound to the looper of the thread that calls Start, so Start must run on a thread with a
	 * Looper, such as the UI thread.
	 */
	public static Handler handler;
	private static boolean isShown = false;
	public static boolean finishedTime = false;
	private final static long TIME = 2000;
	private final static int STOP = 0, TIMESTOP = 1, FULLDOWNLOAD = 2, DATABASEERROR = 3, LOADTEXT = 4;
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();
	private static View Layout;
	private static TextView LoadText;
	private static String Text;

	public static void Start() {

		// A view inflated by setImage replaces the default splash layout resource.
		if (Layout != null) {
			GeoTrails.ACTIVITY.setContentView(Layout);
		} else {
			GeoTrails.ACTIVITY.setContentView(res.getIdentifier("splash", "layout", pack));
		}

		LoadText = (TextView) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("splashLoad", "id", pack));
		// Stays hidden until the first LOADTEXT message shows a status text.
		LoadText.setVisibility(View.INVISIBLE);

		handler = new Handler() {
			@Override
			public void handleMessage(Message m) {

				if (m.what == TIMESTOP) {
					finishedTime = true;
					m.what = STOP;
				}

				// Home is built only once the splash is shown and GeoTrails has finished loading;
				// otherwise STOP is posted again after TIME (2000 ms), so loading is polled.
				if (m.what == STOP && isShown && GeoTrails.finishedLoad) {
					GeoTrails.Home = new Home();
					GeoTrails.Show(GeoTrails.TabMenu.Home);
					GeoTrails.Home.load();

					try {
						GeoTrails.ACTIVITY.setContentView(GeoTrails.Layout());
					} catch (IllegalStateException e) {
						// setContentView throws if LAYOUT still has a parent, so that parent's
						// children are removed before the retry.
						ViewGroup vg = (ViewGroup) GeoTrails.LAYOUT.getParent();
						if (vg != null) {
							vg.removeAllViews();
						}
						GeoTrails.ACTIVITY.setContentView(GeoTrails.Layout());
						e.printStackTrace();
					}

					isShown = false;

				} else {
					this.sendMessageDelayed(Splash.Stop(), TIME);
				}
				if (m.what == FULLDOWNLOAD) {
					setFullDownload();
				}
				if (m.what == DATABASEERROR) {
					setDatabaseError();
				}
				if (m.what == LOADTEXT) {
					updateLoadText();
				}
				super.handleMessage(m);
			}
		};

		// Set before the first STOP so the handler's check can pass.
		isShown = true;
		Message msg = Stop();
		handler.sendMessageDelayed(msg, TIME);
	}

	public static Message Stop() {

		Message msg = new Message();
		msg.what = STOP;

		return msg;
	}

	public static Message FullDownload() {

		Message msg = new Message();
		msg.what = FULLDOWNLOAD;

		return msg;
	}

	public static Message DatabaseError() {

		Message msg = new Message();
		msg.what = DATABASEERROR;

		return msg;
	}

	private static Message LoadText() {

		Message msg = new Message();
		msg.what = LOADTEXT;

		return msg;
	}

	/**
	 * Set a different Splash from the standard
	 * @param resid - The resource id of the image in your own R.class
	 */
	public static void setImage(int resid) {
		Layout = GeoTrails.INFLATER.inflate(res.getIdentifier("splash", "layout", pack), null);
		ImageView iv = (ImageView) Layout.findViewById(res.getIdentifier("Splash", "id", pack));
		iv.setImageResource(resid);
	}

	private static void setFullDownload() {

	}

	private static void setDatabaseError() {

		Toast.makeText(GeoTrails.ACTIVITY, res.getIdentifier("download_error", "string", pack), Toast.LENGTH_LONG).show();
	}

	/**
	 * Show a message on the splash screen to inform the user
	 * @param text - A text of the loading process or just the number of a percentage
	 * @param downloadProgress - If a download is processing >> you can set this boolean to true and with the "text" variable you can send a percentage
	 */
	public static void updateLoadText(String text, boolean downloadProgress) {		
		if (downloadProgress) {
			// For example, text "45" during a full download gives the download_title string, a
			// space, then "45".
			if (Downloads.isFullDownload) Text = res.getText(res.getIdentifier("download_title", "string", pack)) + " " + text;
			else Text = res.getText(res.getIdentifier("upgrade_title", "string", pack)) + " " + text;
		} else {
			Text = text;
		}
		// Text is kept in a field because the LOADTEXT message carries no data.
		handler.sendMessage(LoadText());
	}
	
	private static void updateLoadText() {
		LoadText.setVisibility(View.VISIBLE);
		LoadText.setText(Text);
	}
}
