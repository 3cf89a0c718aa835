/*
 * Shows one media item with a play/pause image that toggles between launching and stopping the
 * media. populate stores the media, disables the image for MP3 and YouTube, puts the image in the
 * play state and registers an exit callback. When the media exits, the callback posts UPDATE to
 * the handler, which calls play so the image returns to the play state on the handler's thread.
 * populate must run before play or pause, which use the Image it looks up.
 */
package ch.belletro.geotrails.layout;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.tools.Misc;
import ch.belletro.gpxm.objects.Media;

public class GPXMedia extends LinearLayout {
	
	private ImageView	Image;	
	private Handler 	handler;
	private Media 		media;
	/**
	 * Refers to this row so the click listener can hand it to Misc.launchMedia.
	 */
	private GPXMedia	gpxmMedia;
	
	public Resources res = GeoTrails.ACTIVITY.getResources();
	public String pack = GeoTrails.ACTIVITY.getPackageName();

	private int UPDATE = 0;

	public GPXMedia(Context context) {
		super(context);
		init();
		
	}

	public GPXMedia(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		gpxmMedia = this;
	  	this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	LinearLayout layout = (LinearLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("gpxmedia", "layout", pack), null);	
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	this.addView(layout);
    	
		// Created in init, so it delivers messages on the thread that constructed the row.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == UPDATE) {
					// When the media playback exits
					play();
				}
			}
		};	
	}
	
	public void populate(Media media) {
    	this.media = media;
        TextView MediaTitle;
        MediaTitle = (TextView) findViewById(res.getIdentifier("gpxmMediaTitle", "id", pack));
		Image = (ImageView) findViewById(res.getIdentifier("gpxmPlay", "id", pack));
		
		if(media.type == Media.MediaType.MP3 || media.type == Media.MediaType.YouTube) {
			Image.setEnabled(false);
		}
		
		play();
		
		MediaTitle.setText(media.title);

		media.setOnMediaLaunch(new Media.OnMediaLaunch() {
			
			@Override
			public void mediaExit(Media media) {
				handler.sendEmptyMessage(UPDATE);
			}
		});

	}
	public void play() {
		Image.setImageResource(android.R.drawable.ic_media_play);
		// In the play state a click shows the pause icon, switches the listener to the stop action
		// and then launches the media.
		Image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Image.setImageResource(android.R.drawable.ic_media_pause);
				pause();
				Misc.launchMedia(media, gpxmMedia);					
			}
		});		
	}
	public void pause() {
		Image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Misc.stopGPXM();
				play();
			}
		});		
	}
}
