/*
 * Builds the bottom tab bar from the inflated menu layout, where each tab has a ViewSwitcher and a
 * clickable area. view() attaches click listeners that route each tab to GeoTrails.Show and
 * returns the bar, which the constructor pins to the parent bottom. setSelected tracks the flipped
 * tab in Selected. It first flips the previously selected switcher back, then flips the new page's
 * switcher forward, resolving Details through GeoTrails.LASTMENU.
 */
package ch.belletro.geotrails.layout;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;

public class Buttons {

	/**
	 * Resolved at class load, so GeoTrails.ACTIVITY must be set before Buttons is first touched.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();
	/**
	 * Page whose switcher is currently flipped forward; it stays Nothing until the first
	 * setSelected, so that first call only flips forward.
	 */
	public TabMenu Selected = TabMenu.Nothing;
	private LinearLayout Layout = (LinearLayout) GeoTrails.INFLATER.inflate(
			res.getIdentifier("menu", "layout", pack), null);

	/**
	 * Field initialisers run in order, so Layout is inflated before these lookups; a ViewSwitcher
	 * holds at most two children, so showNext and showPrevious toggle between them.
	 */
	private ViewSwitcher SwiHome = (ViewSwitcher) Layout.findViewById(res
			.getIdentifier("swiHome", "id", pack));
	private ViewSwitcher SwiMap = (ViewSwitcher) Layout.findViewById(res
			.getIdentifier("swiMap", "id", pack));
	private ViewSwitcher SwiList = (ViewSwitcher) Layout.findViewById(res
			.getIdentifier("swiList", "id", pack));
	private ViewSwitcher SwiFind = (ViewSwitcher) Layout.findViewById(res
			.getIdentifier("swiFind", "id", pack));
	private ViewSwitcher SwiBookmarks = (ViewSwitcher) Layout
			.findViewById(res.getIdentifier("swiBookmarks", "id", pack));

	private LinearLayout BtnHome = (LinearLayout) Layout.findViewById(res
			.getIdentifier("btnHomeDefault", "id", pack));
	private LinearLayout BtnMap = (LinearLayout) Layout.findViewById(res
			.getIdentifier("btnMapDefault", "id", pack));
	private LinearLayout BtnList = (LinearLayout) Layout.findViewById(res
			.getIdentifier("btnListDefault", "id", pack));
	private LinearLayout BtnFind = (LinearLayout) Layout.findViewById(res
			.getIdentifier("btnFindDefault", "id", pack));
	private LinearLayout BtnBookmarks = (LinearLayout) Layout
			.findViewById(res.getIdentifier("btnBookmarksDefault", "id", pack));

	public Buttons() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		Layout.setLayoutParams(params);
	}

	/**
	 * Each call installs fresh listeners, replacing earlier ones on the same views.
	 */
	private void onClick() {
		BtnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeoTrails.Show(TabMenu.Home);
			}
		});

		BtnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeoTrails.Show(TabMenu.Map);
			}
		});

		BtnList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeoTrails.Show(TabMenu.List);
			}
		});

		BtnFind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeoTrails.Show(TabMenu.Find);
			}
		});

		BtnBookmarks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeoTrails.Show(TabMenu.Bookmark);
			}
		});
	}

	/**
	 * Listeners are attached here rather than in the constructor, so taps do nothing until view()
	 * has been called.
	 */
	public View view() {
		onClick();
		return Layout;
	}

	public void setSelected(TabMenu button) {
		// Undo step: flips back the switcher of the page recorded in Selected.
		switch (Selected) {
		case Home:
			SwiHome.showPrevious();
			break;
		case Map:
			SwiMap.showPrevious();
			break;
		case List:
			SwiList.showPrevious();
			break;
		case Find:
			SwiFind.showPrevious();
			break;
		case Bookmark:
			SwiBookmarks.showPrevious();
			break;
		case Details:
			if (GeoTrails.LASTMENU != null)
				switch (GeoTrails.LASTMENU) {
				case Map:
					SwiMap.showNext();
					Selected = TabMenu.Map;
					break;
				case List:
					SwiList.showNext();
					Selected = TabMenu.List;
					break;
				case Bookmark:
					SwiBookmarks.showNext();
					Selected = TabMenu.Bookmark;
					break;
				case SearchList:
					SwiFind.showNext();
					Selected = TabMenu.SearchList;
					break;
				default:
					break;
				}
			break;
		case SearchList:
			SwiFind.showPrevious();
			break;
		default:
			break;
		}

		// Select step. Example: with Selected at Home, setSelected(Map) calls showPrevious on
		// SwiHome and showNext on SwiMap, leaving Selected at Map.
		switch (button) {
		case Home:
			SwiHome.showNext();
			Selected = TabMenu.Home;
			break;
		case Map:
			SwiMap.showNext();
			Selected = TabMenu.Map;
			break;
		case List:
			SwiList.showNext();
			Selected = TabMenu.List;
			break;
		case Find:
			SwiFind.showNext();
			Selected = TabMenu.Find;
			break;
		case Bookmark:
			SwiBookmarks.showNext();
			Selected = TabMenu.Bookmark;
			break;
		// Details has no tab of its own, so the tab of the page it was opened from, read from
		// GeoTrails.LASTMENU, is flipped instead, and a SearchList origin flips the Find tab and
		// records Find. With LASTMENU null or another page, nothing flips and Selected is
		// unchanged.
		case Details:
			if (GeoTrails.LASTMENU != null)
				switch (GeoTrails.LASTMENU) {
				case Map:
					SwiMap.showNext();
					Selected = TabMenu.Map;
					break;
				case List:
					SwiList.showNext();
					Selected = TabMenu.List;
					break;
				case Bookmark:
					SwiBookmarks.showNext();
					Selected = TabMenu.Bookmark;
					break;
				case SearchList:
					SwiFind.showNext();
					Selected = TabMenu.Find;
					break;
				default:
					break;
				}
			break;
		// Marks the Find tab; the next call reverts it through the SearchList case above.
		case SearchList:
			SwiFind.showNext();
			Selected = TabMenu.SearchList;
			break;
		default:
			break;
		}
	}

}
