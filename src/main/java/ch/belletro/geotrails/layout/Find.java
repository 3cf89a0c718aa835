/*
 * Drives the search screen: three seek bars choose an activity, a difficulty and a maximum
 * duration, and every move rebuilds an SQL WHERE clause in the static where field, queries the
 * database and shows the match count on the result button. setupBar, run from the constructor,
 * takes the bar ranges from string resources and the database and wires the listeners. The result
 * button hands the last query's trails to GeoTrails.SearchList and switches to that tab. Position
 * 0 of each bar means no filter, and with all three at 0 the clause is empty and the button
 * disabled.
 */
package ch.belletro.geotrails.layout;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Database;
import ch.belletro.geotrails.tools.Format;

import java.util.ArrayList;

public class Find 
{
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack 	 = GeoTrails.ACTIVITY.getPackageName();
	
	// save the result
	public static String where = "";
	
	/**
	 * Pairs of activity index and label; entry 0 is the no-filter choice, so a bar position is a
	 * direct list index.
	 */
	private ArrayList<String[]> Activities;
	/**
	 * One label per duration step, indexed by DurationBar position.
	 */
	private String[] Durations;
	
	private int MaxDuration 		 = 0;
	private int MaxDurationDivisions = 0;
	/**
	 * Steps per hour; update divides by 2 directly, so both must change together.
	 */
	private int subhour				 = 2;
		
	/**
	 * Trails from the latest query, empty until a filter is chosen; passed to SearchList on click.
	 */
	private ArrayList<Trail> Trails = new ArrayList<Trail>();
	
	private RelativeLayout Layout;
	
	private SeekBar ActivityBar;
	private SeekBar DifficultyBar;
	private SeekBar DurationBar;
	
	private TextView ActivityValue;
	private TextView DifficultyValue;
	private TextView DurationValue;
	
	private Button ResultButton;
	
	public Find()
	{
		Layout = 			(RelativeLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("find", "layout", pack), null);
		
		ActivityBar   = (SeekBar) Layout.findViewById(res.getIdentifier("findActivitySeekBar",   "id", pack));
		DifficultyBar = (SeekBar) Layout.findViewById(res.getIdentifier("findDifficultySeekBar", "id", pack));
		DurationBar   = (SeekBar) Layout.findViewById(res.getIdentifier("findDurationSeekBar",   "id", pack));
		
		ActivityValue   = (TextView) Layout.findViewById(res.getIdentifier("findActivityValue", 	  "id", pack));
		DifficultyValue = (TextView) Layout.findViewById(res.getIdentifier("findDifficultyValue", "id", pack));
		DurationValue   = (TextView) Layout.findViewById(res.getIdentifier("findDurationValue", 	  "id", pack));
		
		ResultButton = (Button) Layout.findViewById(res.getIdentifier("findResultButton", "id", pack));
		
		setupBar();
	}
	
	private void setupBar()
	{
		// getting the Activities
		int maxActivity = Integer.parseInt(GeoTrails.ACTIVITY.getString(res.getIdentifier("rando_activity_count", "string", pack)));
		// Entry 0 is added before the loop so bar position 0 always means any activity.
		Activities = new ArrayList<String[]>();
		Activities.add(new String[]{"0", GeoTrails.ACTIVITY.getString(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_activity_0", "string", GeoTrails.ACTIVITY.getPackageName()))});
		
		// Runs from 0 through the count inclusive, e.g. a count of 5 tests 0 to 5; only activities
		// the database has trails for are added, so the bar skips empty ones.
		for(int i=0;i<maxActivity+1;i++)
		{
			String index = String.valueOf(i);
			int resid    = GeoTrails.ACTIVITY.getResources().getIdentifier("rando_activity_" + index, "string", GeoTrails.ACTIVITY.getPackageName()); 
			String value = GeoTrails.ACTIVITY.getString(resid);
				
			// test if there are data 
			if (GeoTrails.DATABASE.existActivity(i))
				Activities.add(new String[]{index, value});
		}
		
		// Maximum is size minus 1 so every position indexes Activities.
		ActivityBar.setMax(Activities.size()-1);
		
		// getting the difficulty
		int maxDifficulty = Integer.parseInt(GeoTrails.ACTIVITY.getString(res.getIdentifier("rando_difficulty_count", "string", pack)));
		// Positions 0 to the count; position k filters on difficulty k and 0 means none.
		DifficultyBar.setMax(maxDifficulty);
		
		// getting the duration
		Durations = getDurationDivisions();
		DurationValue.setText(Durations[0]);
		// One position per label, so positions 0 to MaxDurationDivisions minus 1.
		DurationBar.setMax(MaxDurationDivisions-1);
		
		// No filter is set at start, so there is nothing to show yet.
		ResultButton.setEnabled(false);
		
		ActivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	           {  
	        	   // The position is turned into the stored activity index before the label
	        	   // lookup.
	        	   String index = Activities.get(progress)[0];
	        	   
	        	   // An int passed to setText is taken as a resource id, so the TextView loads the
	        	   // string itself.
	        	   ActivityValue.setText(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_activity_" + index, "string", GeoTrails.ACTIVITY.getPackageName())); 
	        	   
	        	   update();
	           }
	           public void onStartTrackingTouch(SeekBar seekBar) {}
	           public void onStopTrackingTouch (SeekBar seekBar) {}
        });  
		
		DifficultyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	           {  
	        	   // Position k shows the rando_difficulty_k label.
	        	   DifficultyValue.setText(GeoTrails.ACTIVITY.getResources().getIdentifier("rando_difficulty_" + progress, "string", GeoTrails.ACTIVITY.getPackageName())); 
	        	   
	        	   update();
	           }
	           public void onStartTrackingTouch(SeekBar seekBar) {}
	           public void onStopTrackingTouch (SeekBar seekBar) {}
        });  
		
		DurationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	           {  
	        	   DurationValue.setText(Durations[progress]); 
	        	   
	        	   update();
	           }
	           public void onStartTrackingTouch(SeekBar seekBar) {}
	           public void onStopTrackingTouch (SeekBar seekBar) {}
        });
		
		ResultButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v) 
            {
            	// Shows the trails of the latest update, not a fresh query.
            	GeoTrails.SearchList.calculate(Trails);
            	GeoTrails.Show(GeoTrails.TabMenu.SearchList);
            }
        });
	}
	
	/**
	 * Opens the database around the query and closes it at the end, also when no query runs.
	 */
	private void update()
	{	
		GeoTrails.DATABASE.openDatabase();
		
		int activityProgress   = ActivityBar.getProgress();
		int difficultyProgress = DifficultyBar.getProgress();
		int durationProgress   = DurationBar.getProgress();
		
		// building the WHERE clause
		where = "where ";
		
		if (activityProgress > 0)
		{
			// Filters on the stored activity index, not the bar position.
			String index = Activities.get(activityProgress)[0];
			where += Database.colActivity + "=" + index + " ";
		}
		
		if (difficultyProgress > 0)
		{
			// and is added only when an earlier condition exists.
			if (activityProgress > 0)
				where += "and ";
			
			where += Database.colDifficulty + "=" + difficultyProgress + " ";	
		}
		
		if (durationProgress > 0)
		{
			// Each duration position is 30 minutes: position 3 gives (3*60)/2 = 90, so
			// colDuration<=90; with all three set this yields e.g. where activity=3 and
			// difficulty=2 and duration<=90.
			if ((activityProgress > 0) || (difficultyProgress > 0))
				where += "and ";
			
			where += Database.colDuration + "<=" + (durationProgress*60)/2 + " ";
		}
		
		String baseText = GeoTrails.ACTIVITY.getString(res.getIdentifier("findResult", "string", pack));
		// All bars at 0: the clause is cleared and no query runs.
		if ((activityProgress == 0) && (difficultyProgress == 0) && (durationProgress == 0))
		{
			where = "";
			ResultButton.setText(baseText);
			ResultButton.setEnabled(false);
		}
		else 
		{
			// The match count is appended to the button text, e.g. (12).
			Trails = GeoTrails.DATABASE.getTrails(where);
			ResultButton.setText(baseText + " (" + Trails.size() + ")");
			ResultButton.setEnabled(true);
		}
		
		GeoTrails.DATABASE.close();
	}
	
	/**
	 * Builds one label per half-hour step and sets MaxDurationDivisions. For 150 minutes: 150/60.0
	 * = 2.5, times 2 is 5, the cast drops the added 0.5, and plus 1 gives 6 labels: none, 30, 60,
	 * 90, 120 and 150 minutes.
	 */
	private String[] getDurationDivisions()
	{
		// Maximum trail duration in minutes; with 0 the formula gives 0.5, truncated to 0, plus 1,
		// so a single label and a bar maximum of 0. Adding 0.5 rounds to the nearest half hour:
		// 105 minutes gives 4 and 5 labels.
		MaxDuration = GeoTrails.DATABASE.getMaxDuration();
		// the *subhour transform the mn in subhour mn
		MaxDurationDivisions = (int)((MaxDuration/60.0*subhour)+0.5)+1;
		
		String[] values = new String[MaxDurationDivisions];
		
		for(int i=0;i<MaxDurationDivisions;i++)
		{
			// Both branches above 0 give (i*60)/subhour minutes, e.g. i=3 gives 90; position 0
			// gets the no-limit label.
			if (i > subhour)
				values[i] = Format.getHour((i*60)/subhour);
			else if (i > 0)
				values[i] = Format.getHour((i*60)/subhour);
			else if (i == 0)
				values[i] = GeoTrails.ACTIVITY.getString(res.getIdentifier("rando_duration_0", "string", pack));
		}
		
		return values;
	}
	
	/**
	 * Returns the inflated search layout for this instance.
	 */
	public View view() 
	{
		return Layout;
	}
}
