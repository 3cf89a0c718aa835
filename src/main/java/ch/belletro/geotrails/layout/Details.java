/*
 * Builds the detail screen for one trail. The constructor inflates the layout into a static
 * ScrollView, fills the text fields and buttons from the Trail, switches to the Details tab and
 * then starts the GPXm points check. Layout, handler and GPXM are static, so each new instance
 * replaces them, and view() and update() act on the latest one. populate must run before the
 * UPDATE_DETAILS handler because it sets the image and profile files that updateImage and
 * checkProfil read. Reading or downloading GPXm data reports back through a read listener that
 * posts to a Handler, and that handler refreshes the list, the progress bar and the MoreDetails
 * button.
 */
package ch.belletro.geotrails.layout;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.Format;
import ch.belletro.geotrails.tools.Misc;
import ch.belletro.gpxm.objects.GPXm;

import java.io.File;

public class Details 
{	
    
	/**
	 * Message codes. The constructor's handler reacts only to UPDATE_DETAILS, while the GPXm
	 * handler in checkGPXM treats any message as finished reading, so UPDATE_GPXM only labels the
	 * sender.
	 */
	private static int UPDATE_DETAILS = 0;
	private static int UPDATE_GPXM = 1;
	
	/**
	 * Handler of the most recently built Details, which update() posts to; it stays null until the
	 * first constructor call.
	 */
	private static Handler handler;
	
	/**
	 * Resolved once when the class loads, so GeoTrails.ACTIVITY must exist before this class is
	 * first used; every layout, view and string here is looked up by name through getIdentifier
	 * with these two.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack 	 = GeoTrails.ACTIVITY.getPackageName();
	private static ScrollView Layout;
	
	private ImageView Bookmark;
	private ImageView Map;
	private ImageView Profil;
	private ImageView Phone;
	private ImageView Mail;
	private ImageView Speak;
	
	private Button MoreDetails;
	
	/**
	 * Profile image path, set by populate from the trail id; checkProfil and the profile popup
	 * both read it.
	 */
	private File profil;
	/**
	 * Trail picture path, set by populate and read by updateImage on every refresh.
	 */
	private File imagefile;
	
	/**
	 * The points data being read or downloaded now; the GPXm handler reads this field when it
	 * runs, not the object passed to the listener, so a download started from the button replaces
	 * what gets shown.
	 */
	private static GPXm GPXM;
	
	public Details(Trail trail)
    {		
		Layout = (ScrollView) GeoTrails.INFLATER.inflate(res.getIdentifier("details", "layout", pack), null);
		
		Bookmark 	  = (ImageView) Layout.findViewById(res.getIdentifier("detBookmark", "id", pack));
		Map 		  = (ImageView) Layout.findViewById(res.getIdentifier("detMap", "id", pack));
		Profil 		  = (ImageView) Layout.findViewById(res.getIdentifier("detProfil", "id", pack));
		Phone   	  = (ImageView) Layout.findViewById(res.getIdentifier("detPhone", "id", pack));
		Mail 		  = (ImageView) Layout.findViewById(res.getIdentifier("detMail", "id", pack));
		Speak		  = (ImageView) Layout.findViewById(res.getIdentifier("detSpeak", "id", pack));
		MoreDetails   = (Button)    Layout.findViewById(res.getIdentifier("moreDetails", "id", pack));
		
		// A Handler built without a Looper binds to the thread running the constructor, so
		// update() called from any thread redraws the profile button and image on that thread.
		handler = new Handler()
		{
	      	@Override
	      	public void handleMessage(Message msg) 
	      	{
	      		if (msg.what == UPDATE_DETAILS)
	      		{
		      		if (Profil != null)
		      			checkProfil();
		      		
		      		if (Layout != null)
		      			updateImage();
	      		}
	      	}
		};
		
		// populate sets imagefile and profil and wires the buttons before the tab is shown;
		// checkGPXM runs last because it works on views inside the already filled Layout.
		populate(trail);
		
		GeoTrails.Show(GeoTrails.TabMenu.Details);
		
		checkGPXM(trail);
    }
	
	/**
	 * Hands the points of interest to a new GPXMList and calls calculate; no reference to the list
	 * is kept here.
	 */
	private void showGPXMList(GPXm gpxm)
	{
		GPXMList list = new GPXMList();
		list.calculate(gpxm.pois);
	}
	
	/**
	 * Only a trail with at least one point and with media support gets the GPXm section; the
	 * button starts disabled with the checking text and stays so until the GPXm handler runs.
	 */
	public void checkGPXM(Trail t)
	{
		LinearLayout gpxmLayout = (LinearLayout) Layout.findViewById(res.getIdentifier("gpxmLayout", "id", pack));
		final ProgressBar progress  = (ProgressBar) Layout.findViewById(res.getIdentifier("gpxmProgress", "id", pack));
		// Hidden at first and shown only while a read or download is in progress.
		progress.setVisibility(View.GONE);
		
		final Trail trail = t;
		
		// there are points
		if ((t.pois > 0) && (GeoTrails.isMediaSupport))
		{
			MoreDetails.setText(res.getText(res.getIdentifier("gpxm_data_check", "string", pack)));
			MoreDetails.setEnabled(false);	
			
			// Runs after a local read or a download finishes, or at once when there is no local
			// file. It re-tests the connection itself: online, the button says update when the
			// file exists and download when it doesn't; offline, it shows the error text and stays
			// disabled.
			final Handler gpxmhandler = new Handler()
			{
		      	@Override
		      	public void handleMessage(Message msg) 
		      	{
		      		showGPXMList(Details.GPXM);
		      		progress.setVisibility(View.GONE);
		      		
		      		if (Downloads.isOnline())
		      		{
		      			MoreDetails.setEnabled(true);
			      		
			      		// the file exists and can be update
			      		if (Details.GPXM.exists())
			      			MoreDetails.setText(res.getText(res.getIdentifier("gpxm_update", "string", pack)));	
			      		else
			      			// the file doesn't exists
			      			MoreDetails.setText(res.getText(res.getIdentifier("gpxm_download", "string", pack))); 
		      		}
		      		else
		      		{
		      			MoreDetails.setText(res.getText(res.getIdentifier("gpxm_download_error", "string", pack)));
			      		MoreDetails.setEnabled(false);
		      		}
		      		
		      		Misc.setupSpeakButton(Details.GPXM, Speak);
		      	}
			};
			
		
			MoreDetails.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			
			// read the local file
			GPXM = Misc.readGPXM(trail);
			
			// The listener goes on the object readGPXM returned; when reading completes it posts
			// to gpxmhandler so the UI work runs on that handler's thread.
			GPXM.setOnGPXmRead(new GPXm.OnGPXmRead()
			{
				@Override
				public void objectRead(GPXm gpxm)
				{
		      		Message msg = new Message();
					msg.what = UPDATE_GPXM;
					gpxmhandler.sendMessage(msg);
				}
			});
			
			// say that it is ready
			if (GPXM.exists() == false)
			{
				// With no local file no read result is awaited here, so posting at once takes the
				// button out of its checking state and offers a download.
				Message msg = new Message();
				msg.what = UPDATE_GPXM;
				gpxmhandler.sendMessage(msg);
			}
			
			// The click listener is installed only when online at setup, and the click tests again
			// because the connection may have dropped since.
			if (Downloads.isOnline())
			{
				MoreDetails.setOnClickListener(new View.OnClickListener()
				{
		            @Override
		            public void onClick(View v) 
		            {
		            	if (Downloads.isOnline())
		            	{
			            	LinearLayout gpxmList = (LinearLayout) Layout.findViewById(res.getIdentifier("gpxmList", "id", pack));
			        		// Clears the old points so they don't stay on screen while the new
			        		// download runs.
			        		gpxmList.removeAllViews();
			        		
			            	progress.setVisibility(View.VISIBLE);
			            	
			            	MoreDetails.setText(res.getText(res.getIdentifier("gpxm_download_process", "string", pack)));
			         		MoreDetails.setEnabled(false);
			         		
			         		// Replaces the static GPXM with the download's object; its listener
			         		// posts to the same gpxmhandler, which then shows the new points and
			         		// switches the text to update.
			         		GPXM = Misc.getGPXM(trail);
			         		GPXM.setOnGPXmRead(new GPXm.OnGPXmRead()
			        		{
			         			@Override
			        			public void objectRead(GPXm gpxm)
			        			{
			        	      		Message msg = new Message();
			        				msg.what = UPDATE_GPXM;
			        				gpxmhandler.sendMessage(msg);
			        			}
			        		});
		            	}
		            	else
		            	{
		            		MoreDetails.setText(res.getText(res.getIdentifier("gpxm_download_error", "string", pack)));
			         		MoreDetails.setEnabled(false);
		            	}
		            }
		        });
			}
			else
			{
	            // Offline at setup: error text, disabled button and no click listener at all.
	            MoreDetails.setText(res.getText(res.getIdentifier("gpxm_download_error", "string", pack)));
	            MoreDetails.setEnabled(false);
	            
			}
		}
		else // there are no points
		{
			// No points or no media support: the whole GPXm section is hidden.
			gpxmLayout.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Returns the layout of the latest Details, or null before any has been built.
	 */
	public static View view()
	{
		return Layout;
	}
	
	private static class Util
	{
		/**
		 * Multiplies both sides by the same factor and truncates to int, so the aspect ratio is
		 * kept: 800x600 at 0.575 gives 460x345; true turns on filtering while scaling.
		 */
		public static Bitmap ScaleBitmap(Bitmap bm, float scalingFactor)
		{
			int scaleHeight = (int)(bm.getHeight() * scalingFactor);
			int scaleWidth  = (int)(bm.getWidth()  * scalingFactor);
			
			return Bitmap.createScaledBitmap(bm, scaleWidth, scaleHeight, true);
		}
	}
	
	/**
	 * Shows the trail picture scaled to the available width, or hides the image view when the
	 * file is missing or cannot be decoded.
	 */
	private void updateImage()
	{
		// read image file
		ImageView Image = (ImageView) Layout.findViewById(res.getIdentifier("detImage", "id", pack));
		
		// update main image
		if (imagefile.exists())
		{
			// decodeFile returns null for a file it can't decode, which the else branch below
			// handles by hiding the view.
			Bitmap bitmap = BitmapFactory.decodeFile(imagefile.getAbsolutePath());
			
			if (bitmap != null)
			{
				// The factor makes the width equal the screen width minus the view's margins; the
				// height follows by the same factor.
				float scale = getImageScale(bitmap, Image);
				Bitmap bmp = Util.ScaleBitmap(bitmap, scale);
				Image.setImageBitmap(bmp);
				Image.setVisibility(View.VISIBLE);
			}
			else
			{
				Image.setVisibility(View.GONE);
			}
		}
		else
		{
			Image.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each value field is set only when the trail has data (above 0 or non-empty), so otherwise
	 * the layout's default text stays; it also sets imagefile and profil, which later refreshes
	 * depend on.
	 */
	private void populate(Trail t)
	{
		((TextView)Layout.findViewById(res.getIdentifier("detDurationTitle", "id", pack))).setText(GeoTrails.ACTIVITY.getString(res.getIdentifier("title_duration", "string", pack)) + " : ");
		((TextView)Layout.findViewById(res.getIdentifier("detLengthTitle", "id", pack))).setText(GeoTrails.ACTIVITY.getString(res.getIdentifier("title_length", "string", pack)) + " : ");
		((TextView)Layout.findViewById(res.getIdentifier("detDifficultyTitle", "id", pack))).setText(GeoTrails.ACTIVITY.getString(res.getIdentifier("title_difficulty", "string", pack)) + " : ");
		((TextView)Layout.findViewById(res.getIdentifier("detAltiMaxTitle", "id", pack))).setText(GeoTrails.ACTIVITY.getString(res.getIdentifier("title_altimax", "string", pack)) + " : ");
		((TextView)Layout.findViewById(res.getIdentifier("detHillTitle", "id", pack))).setText(GeoTrails.ACTIVITY.getString(res.getIdentifier("title_hill", "string", pack)) + " : ");
		
		
		
		// all the checks if there is data available
		if (t.title.length() > 0)
			((TextView)Layout.findViewById(res.getIdentifier("detTitle", "id", pack))).setText(t.title);
		
		// Picture path is the media directory plus the trail's picture name.
		imagefile = new File(Downloads.getMediaDir() + File.separator + t.picture);
		
		updateImage();
		
		TextView Duration = (TextView)Layout.findViewById(res.getIdentifier("detDuration", "id", pack));
		if (t.duration_m > 0)
			Duration.setText(Format.getHour(t.duration_m));
		
		TextView Length = (TextView)Layout.findViewById(res.getIdentifier("detLength", "id", pack));
		if (t.real_distance > 0)
			Length.setText(Format.toKm(t.real_distance));
			
		TextView Difficulty = (TextView)Layout.findViewById(res.getIdentifier("detDifficulty", "id", pack));
		// The id picks the label by resource name, e.g. 2 gives rando_difficulty_2; a missing name
		// yields id 0 and getString then throws.
		if (t.difficulty_id > 0)
		{
			String difficulty = GeoTrails.ACTIVITY.getString(
					GeoTrails.ACTIVITY.getResources().getIdentifier("rando_difficulty_" + t.difficulty_id, "string", GeoTrails.ACTIVITY.getPackageName()));
			Difficulty.setText(difficulty);
		}
		
		TextView AltiMax = (TextView)Layout.findViewById(res.getIdentifier("detAltiMax", "id", pack));
		if (t.alti_max > 0)
			AltiMax.setText(Format.toM(t.alti_max));
		
		if (t.up_hill > 0)
		{
			// The prefix plus the string resource form a numeric character reference that
			// Html.fromHtml renders as a single glyph.
			String upArrow	= "&#" + GeoTrails.ACTIVITY.getString(res.getIdentifier("html_up", "string", pack));
			((TextView)Layout.findViewById(res.getIdentifier("detUpArrow",  "id", pack))).setText(
					Html.fromHtml(upArrow));
			((TextView)Layout.findViewById(res.getIdentifier("detUpHill",   "id", pack))).setText(String.valueOf(t.up_hill));
		}
		
		if (t.down_hill > 0)
		{
			String downArrow	= "&#" + GeoTrails.ACTIVITY.getString(res.getIdentifier("html_down", "string", pack));
			((TextView)Layout.findViewById(res.getIdentifier("detDownArrow",  "id", pack))).setText(
					Html.fromHtml(downArrow));
			((TextView)Layout.findViewById(res.getIdentifier("detDownHill", "id", pack))).setText(String.valueOf(t.down_hill));
		}
		
		if (t.contact_name.length() > 0)
			((TextView)Layout.findViewById(res.getIdentifier("detContact", "id", pack))).setText(t.contact_name);
		
		// Phone and mail icons are hidden when there is no number or address, so their click
		// listeners never get empty data.
		if (t.contact_tel_number.length() <= 0)
			((ImageView)Layout.findViewById(res.getIdentifier("detPhone", "id", pack))).setVisibility(View.GONE);
			
		if (t.contact_email.length() <= 0)
			((ImageView)Layout.findViewById(res.getIdentifier("detMail", "id", pack))).setVisibility(View.GONE);
		
		((TextView)Layout.findViewById(res.getIdentifier("detDescription", "id", pack))).setText(
				t.sum_up + "\n\n" + t.description);
		
		// Profile file is the trail id plus .png in the profile directory, e.g. id 42 gives
		// 42.png.
		profil    = new File(Downloads.getProfilDir()      + File.separator + t.id + ".png");
		
		// Called last because checkProfil inside it reads the profil set just above.
		setupButtons(t);
	}
	
	/**
	 * Visibility and clickability follow whether the profile file exists; update() reruns this so
	 * a profile saved later appears.
	 */
	private void checkProfil()
	{
		// check if there is a profil
		if (profil.exists() == false)
		{
			Profil.setVisibility(View.GONE);
			Profil.setClickable(false);
		}
		else
		{
			Profil.setVisibility(View.VISIBLE);
			Profil.setClickable(true);
		}
	}
	
	private void setupButtons(final Trail trail)
	{
		checkProfil();
		
		// Bookmark and map behaviour is delegated to Misc with the trail.
		Misc.setupBookmarkButton(trail.id, Bookmark);
		Misc.setupMapButton(trail, Map);

		// used for the popup window
		final LinearLayout layout = (LinearLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("profil", "layout", pack), null, false);
		final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		Profil.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
        		// Disabled while the popup is open so another tap can't open it again; the close
        		// button re-enables it.
        		Profil.setClickable(false);
        		
            	// show the popup window
                popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                
                final ImageView close = (ImageView) layout.findViewById(res.getIdentifier("profilClose", "id", pack));
        		final ImageView image = (ImageView) layout.findViewById(res.getIdentifier("profilImage", "id", pack));
        		
            	Bitmap bitmap = BitmapFactory.decodeFile(profil.getAbsolutePath());
        		if (bitmap != null)
        		{
	            	// Same width-based scale as the main picture, then FIT_CENTER keeps it centred
	            	// in the popup.
	            	float scale = Details.getImageScale(bitmap, image);	
	            	Bitmap bmp = Util.ScaleBitmap(bitmap, scale);
	            	image.setImageBitmap(bmp);
	            	image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        		}
        		else
        		{
        			// An undecodable profile hides the button, leaves it unclickable and closes
        			// the popup just opened.
        			Profil.setVisibility(View.GONE);
        			Profil.setClickable(false);
        			popup.dismiss();	
        		}
        		
            	// Set again on each tap, replacing the previous close listener on the same reused
            	// view.
            	close.setOnClickListener(new View.OnClickListener()
		 		{
		            @Override
		            public void onClick(View v)
		            {
		            	popup.dismiss();
		            	Profil.setClickable(true);
		           	}
            	});
            }
	    });
		
		Phone.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v) 
            {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                // The number is appended to a tel: URI and sent as a view action, so the call
                // isn't placed from here.
                callIntent.setData(Uri.parse("tel:" + trail.contact_tel_number));
                GeoTrails.ACTIVITY.startActivity(callIntent);
            }
        });
        
        Mail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
	        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        	emailIntent.setType("plain/text");
	            // EXTRA_EMAIL takes an array of recipients, here just the trail contact; the
	            // chooser lets the user pick the mail app.
	            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{trail.contact_email});
	            GeoTrails.ACTIVITY.startActivity(Intent.createChooser(emailIntent, "Email"));	
            }
        });
	}
	
    /**
     * Window width minus the view's left and right margins, divided by the bitmap width: 480 wide
     * with 10 and 10 margins gives 460, and a 920-pixel bitmap gets 0.5; narrower bitmaps get a
     * factor above 1. The view's layout params must be LinearLayout params or the cast throws.
     */
    private static float getImageScale(Bitmap bmp, ImageView iv)
	{
		// calculate the display width available, considering layout margins
		int WindowWidth = GeoTrails.ACTIVITY.getWindowManager().getDefaultDisplay().getWidth();
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams(); 
		int LeftMargin  = lp.leftMargin;
		int RightMargin = lp.rightMargin; 
		int ImageWidth  = WindowWidth - (LeftMargin + RightMargin);
		
		return ((float) ImageWidth / bmp.getWidth()); 
	}
    
    /**
     * Asks the latest Details to recheck its profile button and picture; does nothing before the
     * first constructor call.
     */
    public static void update()
    {
    	Message msg = new Message();
		msg.what = UPDATE_DETAILS;
		if (handler != null)
			handler.sendMessage(msg);
    }
}
