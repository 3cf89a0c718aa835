/*
 * One piece of POI content: text to speak, an image, YouTube, MP3 or nothing. GPXm calls launch
 * with a shared Talker and Image. An Image media adds its bitmap to the Image, a TTS media speaks
 * its value, and every other type does nothing. When the Image or Talker reports that it closed,
 * OnMediaLaunch gets mediaExit with this media.
 */
package ch.belletro.gpxm.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;

import ch.belletro.gpxm.tools.Image;
import ch.belletro.gpxm.tools.Talker;

import java.util.Locale;

public class Media {
	public MediaType type = MediaType.Nothing;
	public String title = "";
	public String value = "";
	public Bitmap bitmap;

	public enum MediaType { 
		TTS, Image, YouTube, MP3, Nothing 
	}

	// ************************************************************
	// * Creation
	// ************************************************************

	public Media() {
		// Every constructor sets media to this object, and the exit callbacks in launch pass it
		// on.
		media = this;
	}

	public Media(MediaType type, String title, String value) {
		this.type = type;
		this.title = title;
		this.value = value;
		media = this;
	}

	public Media(MediaType type, String title, String value, Bitmap bitmap) {
		this.type = type;
		this.title = title;
		this.value = value;
		this.bitmap = bitmap;
		media = this;
	}

	// ************************************************************
	// * Events
	// ************************************************************

	/**
	 * Events sent when a media exit.
	 */
	public interface OnMediaLaunch {
		/** Called when a media exits. */
		public void mediaExit(Media media);
	}

	private OnMediaLaunch onMediaLaunch = null;

	public void setOnMediaLaunch(final OnMediaLaunch listener) {
		onMediaLaunch = listener;
	}

	private void OnMediaExit(Media media) {
		if (onMediaLaunch != null)
			onMediaLaunch.mediaExit(media);
	}

	private Media media;

	public void launch(Activity act, Locale locale, Talker talker, Image image) {
		switch (type) {
		case Image:
			// bitmap is null if its download failed or never ran; it is added as it is.
			image.add(bitmap);
			image.setOnImageLaunch(new Image.OnImageLaunch() {
				@Override
				public void mediaExit(Image img) {
					OnMediaExit(media);
				}
			});
			break;
		case MP3:
			break;
		case TTS:
			talker.Speach(value);
			talker.setOnTalkerLaunch(new Talker.OnTalkerLaunch() {
				@Override
				public void mediaExit(TextToSpeech talker) {
					OnMediaExit(media);
				}
			});
			break;
		case YouTube:
			break;
		default:
			break;
		}
	}
}
