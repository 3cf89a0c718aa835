/*
 * Drives the app from Main under AppRunner, which gives each test its own sandbox, so static state
 * such as GeoTrails.MENU, TRAILS and LAYOUT starts fresh in each test. Background work such as
 * downloads, tile loading and GPXm parsing is awaited with AppRunner.until, which advances the
 * main looper until a condition holds or 180 s pass. The assertions then check views, Robolectric
 * shadows, files on disk and the downloaded database. No test depends on another test or on the
 * order in which they run.
 */
package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ch.belletro.geotrails.layout.Other;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.Misc;
import ch.belletro.gpxm.objects.GPXm;

import com.renvinor.MapView;
import com.renvinor.components.TileDrawData;
import com.renvinor.rasterlayers.RasterLayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The app's start, Home, tabs and banner, Other page and stop, run from Main against the stand-in server. */
@RunWith(AppRunner.class)
public class MainTest {

	/**
	 * Casts the view to TextView; this throws if the id is missing or names a view of another
	 * type.
	 */
	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void splashLoadsTheTrailsAndTheirArchivesThenShowsHome() {
		// build().setup() is used instead of start() so the splash can be checked before it is
		// replaced by Home.
		Main main = AppRunner.build().setup().get();
		ImageView splash = (ImageView) main.findViewById(R.id.Splash);
		assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
		TextView load = (TextView) main.findViewById(R.id.splashLoad);
		AppRunner.until("Home page", () -> GeoTrails.MENU == TabMenu.Home);

		// After loading finishes, the label still shows the last step: the download title and the
		// profile step, joined by a space.
		assertEquals(main.getString(R.string.download_title) + " " + main.getString(R.string.download_profil), load.getText().toString());
		assertTrue(new File(Downloads.getBaseDir(), "updates/db-1.0.6").isDirectory());
		Cursor count = SQLiteDatabase.openDatabase(Downloads.getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("select count(*) from Trail", null);
		count.moveToFirst();
		assertTrue(GeoTrails.TRAILS.size() > 0);
		// Each row of the Trail table in the downloaded database becomes exactly one loaded trail.
		assertEquals(count.getInt(0), GeoTrails.TRAILS.size());
		// Each trail gets a separate 180 s wait for its KMZ, its profile PNG and its picture file.
		for (Trail t : GeoTrails.TRAILS)
			AppRunner.until("archives of trail " + t.id, () -> new File(Downloads.getKMZDir(), t.id + ".kmz").exists()
					&& new File(Downloads.getProfilDir(), t.id + ".png").exists() && new File(Downloads.getMediaDir(), t.picture).exists());
		assertEquals(main.getString(R.string.btndefaulthome), text(main, R.id.title));
	}

	@Test
	public void homeShowsItsPageAndTheBackButtonFollowsTheWebHistory() throws Exception {
		Main main = AppRunner.start().get();
		WebView web = (WebView) main.findViewById(R.id.homeWeb);
		String url = "http://mobile.trails.example/arlysere/fr/home.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Checks over real HTTP that the page Home loads answers with status 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

		// A link followed in the page: the web view's client shows the progress while it loads.
		View back = main.findViewById(R.id.btnBack), progress = main.findViewById(R.id.homeProgress);
		String link = "http://mobile.trails.example/arlysere/fr/autre.html";
		// Two history entries give the web view a page to go back to, which is the state in which
		// the back button is expected to show once the page finishes.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(link);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, link, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, link);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		// A single click calls goBack exactly once, and the button then hides with INVISIBLE, not
		// GONE.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	@Test
	public void tabsShowAndMarkTheirPagesAndTheBannerFollowsPageAndOrientation() {
		ActivityController<Main> controller = AppRunner.start();
		Main main = controller.get();
		// The arrays are parallel: index i pairs a tab button with its switcher, its title, a view
		// its page must contain and the expected MENU value. List and Bookmark both show
		// listTrails.
		int[] buttons = {R.id.btnMapDefault, R.id.btnListDefault, R.id.btnFindDefault, R.id.btnBookmarksDefault, R.id.btnHomeDefault};
		int[] switchers = {R.id.swiMap, R.id.swiList, R.id.swiFind, R.id.swiBookmarks, R.id.swiHome};
		int[] titles = {R.string.btndefaultmap, R.string.btndefaultlist, R.string.btndefaultfind, R.string.btndefaultbookmark,
				R.string.btndefaulthome};
		int[] shown = {R.id.mapExpend, R.id.listTrails, R.id.findResultButton, R.id.listTrails, R.id.homeWeb};
		TabMenu[] pages = {TabMenu.Map, TabMenu.List, TabMenu.Find, TabMenu.Bookmark, TabMenu.Home};
		for (int i = 0; i < pages.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(pages[i], GeoTrails.MENU);
			assertNotNull(GeoTrails.LAYOUT.getChildAt(0).findViewById(shown[i]));
			assertEquals(main.getString(titles[i]), text(main, R.id.title));
			for (int j = 0; j < pages.length; j++)
				assertEquals(i == j ? 1 : 0, ((ViewSwitcher) main.findViewById(switchers[j])).getDisplayedChild());
		}
		// The search list shown from Home marks Find; the next tab is then the only one marked.
		GeoTrails.Show(TabMenu.SearchList);
		// After the search list, clicking Map must leave only the Map switcher marked, with Find
		// no longer marked.
		main.findViewById(R.id.btnMapDefault).performClick();
		for (int j = 0; j < pages.length; j++)
			assertEquals(j == 0 ? 1 : 0, ((ViewSwitcher) main.findViewById(switchers[j])).getDisplayedChild());
		ViewGroup portrait = (ViewGroup) main.findViewById(R.id.BannerDefault), back = (ViewGroup) main.findViewById(R.id.BannerBack);
		// The first child of each banner is its background image: navbar for the default banner
		// and navbar2 for the back banner.
		assertEquals(R.drawable.navbar, shadowOf(((ImageView) portrait.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.navbar2, shadowOf(((ImageView) back.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// A row of the list opens Details with the back button, which returns to the list.
		main.findViewById(R.id.btnListDefault).performClick();
		ListView list = (ListView) main.findViewById(R.id.listTrails);
		// Clicks row 0 with a null view, which opens Details for the first trail.
		list.performItemClick(null, 0, 0);
		assertEquals(TabMenu.Details, GeoTrails.MENU);
		assertEquals(main.getString(R.string.btndefaultdetails), text(main, R.id.title));
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnBack).getVisibility());
		main.findViewById(R.id.btnBack).performClick();
		assertEquals(TabMenu.List, GeoTrails.MENU);
		assertEquals(View.VISIBLE, portrait.getVisibility());

		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change applies landscape, which must show BannerLand and hide the
		// portrait banner.
		controller.configurationChange(land);
		assertEquals(View.VISIBLE, main.findViewById(R.id.BannerLand).getVisibility());
		assertEquals(View.INVISIBLE, portrait.getVisibility());
	}

	@Test
	public void otherButtonOpensTheOtherPageAndCloseReturns() {
		Main main = AppRunner.start().get();
		main.findViewById(R.id.btnOther).performClick();
		// Main does not start Other itself here; its intent is captured, and Other is then built
		// from that same intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Other.class.getName(), intent.getComponent().getClassName());

		Other other = Robolectric.buildActivity(Other.class, intent).setup().get();
		WebView web = (WebView) other.findViewById(R.id.otherWeb);
		assertEquals("http://mobile.mapservice.example/arlysere/fr/autre.html", shadowOf(web).getLastLoadedUrl());
		other.findViewById(R.id.otherCloseButton).performClick();
		// The close button finishes the Other activity, which returns the user to Main.
		assertTrue(other.isFinishing());
	}

	@Test
	public void destroyStopsTheMapAndTheGPXmAndEndsTheProcess() {
		ActivityController<Main> controller = AppRunner.start();
		Main main = controller.get();
		main.findViewById(R.id.btnMapDefault).performClick();
		// The MapView is the first child of the Map page, which is LAYOUT's first child.
		MapView map = (MapView) ((ViewGroup) GeoTrails.LAYOUT.getChildAt(0)).getChildAt(0);
		RasterLayer base = (RasterLayer) map.getLayers().getBaseLayer();
		long[] tile = new long[1];
		// Waits until the base layer reports visible tiles and the first of them has a texture in
		// the memory cache (a nonzero id). A one-element array holds the tile id because a lambda
		// cannot assign a local variable.
		AppRunner.until("the map's tiles", () -> {
			List<TileDrawData> tiles = base.getNewVisibleTiles();
			return tiles != null && !tiles.isEmpty()
					&& map.getComponents().textureMemoryCache.peekTextureId(tile[0] = tiles.get(0).tileId) != 0;
		});
		GPXm gpxm = Misc.getGPXM(GeoTrails.TRAILS.get(0));
		// The trail's GPXm fills its POIs in the background, so the test waits before activating
		// it.
		AppRunner.until("the trail's GPXm", () -> gpxm.pois.size() > 0);
		gpxm.activate();
		List<LocationListener> listening = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners();
		// The listener count is taken after activation, so after destroy it must be exactly one
		// lower.
		int before = listening.size();

		controller.destroy();
		// After destroy, the cached texture must be gone (id 0), one location listener must be
		// removed and the process must be killed.
		assertEquals(0, map.getComponents().textureMemoryCache.peekTextureId(tile[0]));
		assertEquals(before - 1, shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().size());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
