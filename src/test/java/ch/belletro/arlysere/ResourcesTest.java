package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private static final String PACK = "ch.belletro.arlysere";

	@Test
	public void committedNumbersAndNamesReachTheSameResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", "ch.belletro.arlysere"));
		assertEquals("Arlysère", res.getString(R.string.app_name));
		assertEquals(R.style.AppTheme, res.getIdentifier("AppTheme", "style", "ch.belletro.arlysere"));
	}

	/** Each layout as the pages inflate it by name: its root and the views they look up, of the types they cast to. */
	@Test
	public void everyLayoutInflatesWithTheViewsThePagesLookUp() throws Exception {
		String[][] layouts = {
			{"splash", "RelativeLayout", "Splash:ImageView", "splashLoad:TextView"},
			{"banner", "RelativeLayout", "title:TextView", "BannerDefault:RelativeLayout", "BannerBack:RelativeLayout",
				"BannerLand:RelativeLayout", "BannerLandBack:RelativeLayout", "btnBack:ImageView", "btnOther:ImageView"},
			{"menu", "LinearLayout", "swiHome:ViewSwitcher", "swiMap:ViewSwitcher", "swiList:ViewSwitcher", "swiFind:ViewSwitcher",
				"swiBookmarks:ViewSwitcher", "btnHomeDefault:LinearLayout", "btnMapDefault:LinearLayout",
				"btnListDefault:LinearLayout", "btnFindDefault:LinearLayout", "btnBookmarksDefault:LinearLayout"},
			{"home", "RelativeLayout", "homeWeb:android.webkit.WebView", "homeProgress:ProgressBar"},
			{"other", "android.view.View", "OtherProgress:ProgressBar", "otherWeb:android.webkit.WebView", "otherCloseButton:Button"},
			{"list", "LinearLayout", "search:ch.belletro.geotrails.layout.Search", "listTrails:ListView", "searchText:EditText", "searchClear:android.view.View"},
			{"listrow", "android.view.View", "rowTitle:TextView", "rowSummary:TextView", "rowDifficulty:TextView", "rowDuration:TextView",
				"rowActivity:TextView", "rowImage:ImageView", "loadImage:ProgressBar", "rowBookmark:ImageView", "rowMap:ImageView"},
			{"find", "RelativeLayout", "findActivitySeekBar:SeekBar", "findDifficultySeekBar:SeekBar", "findDurationSeekBar:SeekBar",
				"findActivityValue:TextView", "findDifficultyValue:TextView", "findDurationValue:TextView", "findResultButton:Button"},
			{"details", "ScrollView", "detBookmark:ImageView", "detMap:ImageView", "detProfil:ImageView", "detPhone:ImageView",
				"detMail:ImageView", "detSpeak:ImageView", "moreDetails:Button", "detImage:ImageView", "detDurationTitle:TextView",
				"detLengthTitle:TextView", "detDifficultyTitle:TextView", "detAltiMaxTitle:TextView", "detHillTitle:TextView",
				"detTitle:TextView", "detDuration:TextView", "detLength:TextView", "detDifficulty:TextView", "detAltiMax:TextView",
				"detUpArrow:TextView", "detUpHill:TextView", "detDownArrow:TextView", "detDownHill:TextView", "detContact:TextView",
				"detDescription:TextView", "gpxmLayout:LinearLayout", "gpxmProgress:ProgressBar", "gpxmList:LinearLayout"},
			{"profil", "LinearLayout", "profilClose:ImageView", "profilImage:ImageView"},
			{"gpxmrow", "LinearLayout", "gpxmTitle:TextView", "gpxmCoord:TextView", "gpxmDesc:TextView"},
			{"gpxmedia", "LinearLayout", "gpxmMediaTitle:TextView", "gpxmPlay:ImageView"},
			{"map", "RelativeLayout", "mapExpend:ImageView", "mapPosition:ImageView", "mapDirection:ImageView", "mapDetails:ImageView",
				"mapDetailsLayout:LinearLayout", "swiTabLayer:ViewSwitcher", "mapOpenTab:ImageView", "mapCloseTab:ImageView",
				"mapLayers:LinearLayout"}};
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		for (String[] layout : layouts) {
			View root = LayoutInflater.from(context).inflate(res.getIdentifier(layout[0], "layout", PACK), null);
			assertTrue(layout[0], type(layout[1]).isInstance(root));
			for (int i = 2; i < layout.length; i++) {
				String[] view = layout[i].split(":");
				View v = root.findViewById(res.getIdentifier(view[0], "id", PACK));
				assertTrue(layout[0] + "/" + view[0], type(view[1]).isInstance(v));
			}
		}
		// Details reads the picture's LinearLayout margins; a tab shows its unselected look first.
		View details = LayoutInflater.from(context).inflate(R.layout.details, null);
		assertTrue(details.findViewById(R.id.detImage).getParent() instanceof android.widget.LinearLayout);
		ViewGroup swi = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.menu, null).findViewById(R.id.swiHome);
		assertEquals(2, swi.getChildCount());
		assertEquals(R.id.btnHomeDefault, swi.getChildAt(0).getId());
	}

	/** The values and pictures the code names, of the kinds it reads them as. */
	@Test
	public void namedValuesAndDrawablesResolve() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int activities = Integer.parseInt(res.getString(res.getIdentifier("rando_activity_count", "string", PACK)));
		int difficulties = Integer.parseInt(res.getString(res.getIdentifier("rando_difficulty_count", "string", PACK)));
		assertEquals(14, activities);
		assertEquals(3, difficulties);
		for (int i = 0; i <= activities; i++)
			assertTrue(res.getString(res.getIdentifier("rando_activity_" + i, "string", PACK)).length() > 0);
		for (int i = 0; i <= difficulties; i++)
			assertTrue(res.getString(res.getIdentifier("rando_difficulty_" + i, "string", PACK)).length() > 0);
		assertEquals("\u2191", Html.fromHtml("&#" + res.getString(R.string.html_up)).toString());
		assertEquals("\u2193", Html.fromHtml("&#" + res.getString(R.string.html_down)).toString());
		for (String name : ("btndefaulthome btndefaultmap btndefaultlist btndefaultfind btndefaultbookmark btndefaultdetails "
				+ "download_progress download_data download_kmz download_media download_profil download_title download_error "
				+ "download_in_progress upgrade_title findResult title_activity title_difficulty title_duration title_length "
				+ "title_altimax title_hill rando_duration_0 coordinates gpxm_data_check gpxm_download gpxm_update "
				+ "gpxm_download_error gpxm_download_process").split(" "))
			assertTrue(name, res.getString(res.getIdentifier(name, "string", PACK)).length() > 0);
		for (String name : ("splash navbar navbar2 border close check map_option_direction map_option_direction_on "
				+ "map_option_expend map_option_retract map_option_position map_option_position_on pinred point gps circ "
				+ "rectround mapbottomlabel mapborder mapnext picto_bookmark_add picto_bookmark_remove pingreen bus reseau "
				+ "halte loadborder poi0 poi7").split(" "))
			assertNotNull(name, BitmapFactory.decodeResource(res, res.getIdentifier(name, "drawable", PACK)));
		assertEquals(0xFF2E7D32, res.getColor(res.getIdentifier("btnselected", "color", PACK)));
		assertEquals(R.style.MapLabels, res.getIdentifier("MapLabels", "style", PACK));
	}

	private static Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name.contains(".") ? name : "android.widget." + name);
	}
}
