package ch.belletro.gpxm.objects;

import java.util.ArrayList;

/**
 * isRead marks that the alarm has fired while the user is inside its threshold.
 */
public class POI {
	public String id;
	public String name;
	public String desc;
	public Point pt;
	public Alarm alarm;
	public ArrayList<Media> medias = new ArrayList<Media>();
	public boolean isRead = false;

	public POI() {
	}

	public POI(String id, String name, String desc, Point pt, ArrayList<Media> medias, Alarm alarm) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.pt = pt;
		// The list is stored as given, so later changes to it show here; with none, the point keeps
		// its own empty list.
		if (medias != null) this.medias = medias;
		this.alarm = alarm;
	}

	public void addMedia(Media media) {
		medias.add(media);
	}
	
	public void isRead(boolean value){
		isRead = value;
	}
}
