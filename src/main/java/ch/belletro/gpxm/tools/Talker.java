/*
 * Speaks text through one static TextToSpeech engine shared by every Talker, and reports finished
 * utterances to an OnTalkerLaunch listener. The engine starts asynchronously: until onInit runs,
 * Speach stores texts in this instance's queue, and onInit then picks a language, marks this
 * instance available and speaks the queue.
 */
package ch.belletro.gpxm.tools;

import android.app.Activity;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Talker{
	
	/* Listener */
	private OnTalkerLaunch onMediaLaunch = null;

	public interface OnTalkerLaunch {
		void mediaExit(TextToSpeech talker);
	}

	public void setOnTalkerLaunch(OnTalkerLaunch listener) {
		this.onMediaLaunch = listener;
	}

	private void OnMediaExit(TextToSpeech talker) {
		if (onMediaLaunch != null) {
			onMediaLaunch.mediaExit(talker);
		}
	}
	/* //Listener */

	
	private ArrayList<String> queueList = new ArrayList<String>();
	/**
	 * Static, so the engine from the latest constructor is the one every Talker speaks through and
	 * the one destroy releases.
	 */
	private static TextToSpeech talker;
	private boolean isAvailable = false;
	private boolean isQueueList = false;
	
	
	public Talker(final Activity act, final Locale locale){
		// The engine is shared, so the one this replaces is shut down first.
		if (talker != null) {
			talker.shutdown();
		}
    	talker = new TextToSpeech(act, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {	
					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put("streamType", String.valueOf(AudioManager.STREAM_ALARM));
					myHashAlarm.put("utteranceId","End TTS");		
					
						// Supported locales report LANG_AVAILABLE or a higher country level, so
						// any level is accepted here. French is used as the fallback only when it
						// is exactly LANG_AVAILABLE.
						if(talker.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE){
					        talker.setLanguage(locale);
					    }
						/* TODO Proposer a l'utilisateur de telecharger la langue */
						else if(talker.isLanguageAvailable(Locale.FRENCH) == TextToSpeech.LANG_AVAILABLE){
							talker.setLanguage(Locale.FRENCH);
						}
						isAvailable = true;
						/* Lecture de la liste d'attente */
						if(isQueueList){
							for(String text : queueList){
								// Queued texts are spoken on the alarm stream with the utterance
								// id "End TTS". The completion listener is called only for
								// utterances that carry an id, so these are the texts that trigger
								// mediaExit.
								talker.speak(text, TextToSpeech.QUEUE_ADD,myHashAlarm);
							}
							queueList = new ArrayList<String>();
							isQueueList = false;
						}
						
					myHashAlarm.put("utteranceId","End TTS");
				}
    		});
    	
		talker.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			public void onUtteranceCompleted(String utteranceId) {
				OnMediaExit(talker);
				Log.d("Media","Fin de lecture");
			}
		});
	}
	
	public void Speach(String text){
		if(isAvailable)
			talker.speak(text, TextToSpeech.QUEUE_ADD, null);
		else{
			queueList.add(text);
			isQueueList = true;
		}		
	}
	
	/**
	 * Stops and shuts down the shared engine, even when another Talker created it.
	 */
	public void destroy(){
		if (talker != null) {
			talker.stop();
			talker.shutdown();
		}
	}
}
