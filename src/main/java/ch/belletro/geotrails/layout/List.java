/*
 * Shows trails in a ListView in three modes: all trails, bookmarks, and the results of a Find
 * query. The view, list, adapter and handler are static, so every List instance shares one adapter
 * and the most recently built handler, and the static update() drives whichever list calculated
 * last. calculate loads the data, with bookmarks coming from the database and other modes from
 * filter with the search text. It then creates or refills the adapter ordered by distance from the
 * GPS position and installs the click handler that opens Details.
 */
package ch.belletro.geotrails.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.belletro.geotrails.R;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.Format;
import ch.belletro.geotrails.tools.Misc;

import java.io.File;
import java.util.ArrayList;

public class List {
	
	public enum Type {
		List,
		Bookmark,
		Find
	};
		
	private static LinearLayout	Base;
	private static ListView		listView;
	private static Adapter		adapter;
	private static Handler 		handler;
	/**
	 * Static, so the mode set by the last constructor or view(type) applies to every instance.
	 */
	private static Type 		ListType = Type.List;
	private static Resources	res = GeoTrails.ACTIVITY.getResources();
    private static String 		pack = GeoTrails.ACTIVITY.getPackageName();
	private static int 			UPDATE = 0;
	private ArrayList<Trail> 	Trails = new ArrayList<Trail>();
    private boolean 	isCleared = false;

	public List(Type type) {
		Base = (LinearLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("list", "layout", pack), null);	
		listView = (ListView) Base.findViewById(R.id.listTrails);
		// calculate() sets the adapter only when it creates it, so a later list view gets it here.
		if(adapter != null) listView.setAdapter(adapter);
		ListType = type;
		
		// Bookmark lists hide the search box; the other modes recalculate on every text change.
		if(ListType == Type.Bookmark) {
			Base.findViewById(R.id.search).setVisibility(View.GONE);  
		} else {
			Search search = (Search) Base.findViewById(R.id.search);  
			search.setOnSearchListener(new Search.OnSearchListener() {
				
				@Override
				public void onTextChanged(String text) {
					calculate();
					
				}
				
				@Override
				public void onClear() {
           		}
			});
			Base.findViewById(R.id.search).setVisibility(View.VISIBLE);  

		} 			
	}
	
	/**
	 * Returns the trails whose title or description contains text, ignoring case, with null fields
	 * counting as empty. For example, "LAC" keeps a trail titled "Tour du Lac" and drops one whose
	 * title and description both lack "lac". An empty text returns the loaded list unfiltered.
	 */
	public ArrayList<Trail> filter(String text) {
		if(ListType != Type.Find) {
			Trails = GeoTrails.DATABASE.getTrails();	
		} else {
			// Only the Find query opens and closes the database around its read.
			GeoTrails.DATABASE.openDatabase();
			Trails = GeoTrails.DATABASE.getTrails(Find.where);       	
			GeoTrails.DATABASE.close();
		} 
		ArrayList<Trail> base = Trails;
		ArrayList<Trail> data = new ArrayList<Trail>();
		
		if(text.length() > 0) {
			for(Trail e : base) {
				String lowertext = text.toLowerCase();
				String lowertitle = "";
				if(e.title != null) lowertitle = e.title.toLowerCase();
				String lowerdesc = "";
				if(e.description != null) lowerdesc = e.description.toLowerCase();
				
				if(lowertitle.contains(lowertext) || lowerdesc.contains(lowertext)) {
					data.add(e);
				}				
			}
                                               
		} else {
			data = Trails;
		}
		return data;
	}

	/**
	 * calculate(trails) reloads the data itself from the database and the search text.
	 */
	public void calculate() {
		calculate(Trails);
		
	}
	public void calculate(ArrayList<Trail> trails) {
		// Filter data
		Search search = (Search) Base.findViewById(R.id.search);  
		EditText edit = (EditText) search.findViewById(R.id.searchText);
		// Bookmarks come from the database, other lists are filtered by the search text
		if(ListType == Type.Bookmark) {
			GeoTrails.DATABASE.openDatabase();       		
			Trails = GeoTrails.DATABASE.getBookmarks();
			GeoTrails.DATABASE.close();				
			
		} else {
			Trails = filter(edit.getText().toString());
		}		
		// The first call orders the data by distance from the current GPS position in the
		// Adapter; later refreshes order it here.
		if(adapter == null) {
			adapter = new Adapter(GeoTrails.ACTIVITY, res.getIdentifier("listrow", "layout", pack), Trails);
			listView.setAdapter(adapter);
		} else {
			// On refill the adapter's Data is swapped for the distance-ordered list, and the same
			// trails are added back to the ArrayAdapter before it is notified.
			adapter.clear();
			Trails = Misc.orderByDistance(Trails, GeoTrails.Map.getGPSPosition());
			adapter.setData(Trails);
			if(Trails != null) {
				for(Trail e : Trails) {
					adapter.add(e);
				}	
			}
			adapter.notifyDataSetChanged();
		}
		
		// Each calculate replaces the previous handler, and update() sends to the newest one. For
		// non-bookmark lists UPDATE runs calculate again, which installs yet another handler.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == UPDATE && adapter != null) {
					if(ListType == Type.Bookmark) {
						Base.findViewById(R.id.search).setVisibility(View.GONE);  
					} else {
						calculate();
						Base.findViewById(R.id.search).setVisibility(View.VISIBLE);  
					}
					adapter.notifyDataSetChanged();
				}
			}
		}; 

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Trail row;
				// Positions index adapter.Data, the distance-ordered list, so a click maps to the
				// trail shown in that row.
				row = adapter.Data.get(position);
				new Details(row);
				Banner.setBackButton(true);
			}			
		});
	}
	
	/**
	 * Sets the mode, recalculates and then posts UPDATE; for non-bookmark modes the handler
	 * recalculates once more when the message is handled.
	 */
	public View view(Type type) {
		ListType = type;
		calculate();
		update();
		return Base;		
	}
	
	/**
	 * Clears the image first because getView recycles rows. A picture file that is missing or
	 * fails to decode leaves the image empty, and the spinner shows only while a media download is
	 * in progress.
	 */
	private static void showImage(Trail item, View row) {
        ImageView Image = (ImageView) row.findViewById(res.getIdentifier("rowImage", "id", pack));
        ProgressBar loadImage = (ProgressBar) row.findViewById(res.getIdentifier("loadImage", "id", pack));

        File imagefile = new File(Downloads.getMediaDir().getAbsolutePath() + File.separator + item.picture);
        Image.setImageBitmap(null);
        if(imagefile.exists()) {
        	Bitmap bitmap; 
        	bitmap = BitmapFactory.decodeFile(imagefile.getAbsolutePath());
        	if(bitmap != null) {
        		Image.setImageBitmap(bitmap);
        		loadImage.setVisibility(View.GONE);
        	} else {
        		loadImageInProgress(loadImage);
        	}
		} else {
			loadImageInProgress(loadImage);
		}
	}
	
	private static void loadImageInProgress(ProgressBar loadImage) {
		if(!Downloads.inProgressMedia) {
			loadImage.setVisibility(View.GONE);
		} else {
			loadImage.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Does nothing until some list has run calculate, because the handler is created there.
	 */
	public static void update() {
		Message msg = new Message();
		msg.what = UPDATE;
		if(handler != null) handler.sendMessage(msg);
	}
	

	
	/**
	 * Keeps its own Data list ordered by distance, and getView reads rows from it rather than from
	 * the ArrayAdapter's list.
	 */
	private class Adapter extends ArrayAdapter<Trail> {
		
		private ArrayList<Trail>	Data;
		private int 				Layout;
		
		public Adapter(Context context, int row, ArrayList<Trail> data) {
			super(context, row, data);
			// Data holds the result of orderByDistance, while super receives data as it was
			// passed.
			Data = Misc.orderByDistance(data, GeoTrails.Map.getGPSPosition());		
			Layout = row;
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}

		public void setData(ArrayList<Trail> data) {
			this.Data = data;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
            View row = v;
	        // Reuses a recycled row when one is given, otherwise inflates the row layout without
	        // attaching it to the parent.
	        if (row == null) {
				row = GeoTrails.INFLATER.inflate(Layout, parent, false);
			}	
	        TextView Title = (TextView) row.findViewById(res.getIdentifier("rowTitle", "id", pack));		
	        TextView Summary = (TextView) row.findViewById(res.getIdentifier("rowSummary", "id", pack));	
	        TextView Difficulty = (TextView) row.findViewById(res.getIdentifier("rowDifficulty", "id", pack));	
	        TextView Duration = (TextView) row.findViewById(res.getIdentifier("rowDuration", "id", pack));	
	        TextView Activity = (TextView) row.findViewById(res.getIdentifier("rowActivity", "id", pack));	
	        // With no data the row is returned with its views untouched.
	        if(Data.size() > 0) {
	        	Trail item = Data.get(position);
	        	showImage(item, row);
	        	
	 			String difficultyName, activityName;
	 			try {
	 				// Resource names are built from the ids, so a difficulty_id of 3 looks up
	 				// rando_difficulty_3. getIdentifier returns 0 for a missing name and
	 				// getString(0) throws NotFoundException, so if either lookup fails both labels
	 				// fall back to the _0 strings.
	 				difficultyName = GeoTrails.ACTIVITY.getString(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_difficulty_" + item.difficulty_id, "string", GeoTrails.ACTIVITY.getPackageName()));
	 				activityName = GeoTrails.ACTIVITY.getString(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_activity_" + item.activity_id, "string", GeoTrails.ACTIVITY.getPackageName()));
	 			} catch(Resources.NotFoundException exception) {
	 				difficultyName = GeoTrails.ACTIVITY.getString(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_difficulty_0", "string", GeoTrails.ACTIVITY.getPackageName()));
	 				activityName = GeoTrails.ACTIVITY.getString(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_activity_0", "string", GeoTrails.ACTIVITY.getPackageName()));
	 			}	
	        	
	        	Title.setText(item.title);	
		        Summary.setText(item.sum_up);

		        Difficulty.setText("> " + GeoTrails.ACTIVITY.getString(res.getIdentifier("title_difficulty", "string", pack)) + " : " + difficultyName);
		        Duration.setText("> " + GeoTrails.ACTIVITY.getString(res.getIdentifier("title_duration", "string", pack))  + " : " + Format.getHour(item.duration_m));
		        Activity.setText("> " + GeoTrails.ACTIVITY.getString(res.getIdentifier("title_activity", "string", pack)) + " : " + activityName);
			        
		        // The buttons are set up for this trail on every bind, because a recycled row
		        // keeps whatever setup it had before.
		        Misc.setupBookmarkButton(item.id, (ImageView) row.findViewById(res.getIdentifier("rowBookmark", "id", pack)));
		        Misc.setupMapButton(item, (ImageView) row.findViewById(res.getIdentifier("rowMap", "id", pack)));
	        }
			
			return row;
		}
	}
}
