/*
 * Builds the top bar from the inflated banner layout and keeps four alternative bar containers,
 * which setOrientationChanged reduces to one visible container chosen by the shared back flag and
 * orientation. The constructor looks up views by resource name through getIdentifier. It wires the
 * back image to GeoTrails.onBackPressed and the other image to start the Other activity, then pins
 * the bar to the parent top. The containers, buttons, flag and orientation are static, so the
 * static setOrientationChanged and setBackButton act on the views of the most recently constructed
 * Banner and need a constructor call first. setBanner swaps caller views into those containers.
 */
package ch.belletro.geotrails.layout;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;

public class Banner {

	/**
	 * Whether the back variants and the back button are shown; setBackButton writes it and
	 * setOrientationChanged reads it.
	 */
	private static boolean isBack = false;
	/**
	 * Last orientation passed to setOrientationChanged, reused when setBackButton redraws; any
	 * value other than GeoTrails.LANDSCAPE selects the portrait containers.
	 */
	private static int Orientation = GeoTrails.PORTRAIT;
	/**
	 * Resolved once at class load, so GeoTrails.ACTIVITY must be set before Banner is first
	 * touched.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();
	/**
	 * Each Banner inflates its own copy with no parent; the caller attaches the result of view()
	 * to a container.
	 */
	private RelativeLayout Layout = (RelativeLayout) GeoTrails.INFLATER.inflate(
			res.getIdentifier("banner", "layout", pack), null);

	/**
	 * Every constructor call overwrites these static references, so the static methods drive the
	 * newest instance's views.
	 */
	private static RelativeLayout BannerPortrait;
	private static RelativeLayout BannerPortraitBack;
	private static RelativeLayout BannerLandscape;
	private static RelativeLayout BannerLandscapeBack;

	private static ImageView BackButton;
	private static ImageView OtherButton;
	public static LinearLayout BtnOther;

	private TextView Title;

	public Banner() {
		// The banner layout must contain every id named here; the listener setup below
		// dereferences both buttons.
		Title = (TextView) Layout.findViewById(res.getIdentifier("title", "id",
				pack));
		BannerPortrait = (RelativeLayout) Layout.findViewById(res
				.getIdentifier("BannerDefault", "id", pack));
		BannerPortraitBack = (RelativeLayout) Layout.findViewById(res
				.getIdentifier("BannerBack", "id", pack));
		BannerLandscape = (RelativeLayout) Layout.findViewById(res
				.getIdentifier("BannerLand", "id", pack));
		BannerLandscapeBack = (RelativeLayout) Layout.findViewById(res
				.getIdentifier("BannerLandBack", "id", pack));
		BackButton = (ImageView) Layout.findViewById(res.getIdentifier(
				"btnBack", "id", pack));
		OtherButton = (ImageView) Layout.findViewById(res.getIdentifier(
				"btnOther", "id", pack));

		BackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeoTrails.onBackPressed(v);
			}
		});
		
		OtherButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Explicit intent for the Other activity, started from the main activity rather
				// than from the clicked view's context.
				Intent other = new Intent(GeoTrails.ACTIVITY, Other.class);

				// start Activity
				GeoTrails.ACTIVITY.startActivity(other);

			}
		});
		
		// Full width, wrap-content height and ALIGN_PARENT_TOP only take effect when the parent is
		// a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Layout.setLayoutParams(params);
	}

	public View view() {
		return Layout;
	}

	/**
	 * Looks up a string resource id by name and passes the int id to setText, which loads the
	 * text; SearchList reuses the Find title, and any other page, such as Nothing, clears the
	 * title.
	 */
	public void setTitle(TabMenu Page) {
		switch (Page) {
		case Home:
			Title.setText(res.getIdentifier("btndefaulthome", "string", pack));
			break;
		case Map:
			Title.setText(res.getIdentifier("btndefaultmap", "string", pack));
			break;
		case List:
			Title.setText(res.getIdentifier("btndefaultlist", "string", pack));
			break;
		case Find:
			Title.setText(res.getIdentifier("btndefaultfind", "string", pack));
			break;
		case Bookmark:
			Title.setText(res.getIdentifier("btndefaultbookmark", "string",
					pack));
			break;
		case Details:
			Title.setText(res.getIdentifier("btndefaultdetails", "string", pack));
			break;
		case SearchList:
			Title.setText(res.getIdentifier("btndefaultfind", "string", pack));
			break;
		default:
			Title.setText("");
			break;
		}
	}

	/**
	 * Hides all four containers and the back button so the caller can then make only the right
	 * ones visible.
	 */
	private static void setInitBanner() {
		BannerPortrait.setVisibility(RelativeLayout.INVISIBLE);
		BannerPortraitBack.setVisibility(RelativeLayout.INVISIBLE);
		BannerLandscape.setVisibility(RelativeLayout.INVISIBLE);
		BannerLandscapeBack.setVisibility(RelativeLayout.INVISIBLE);
		BackButton.setVisibility(ImageView.INVISIBLE);
	}

	/**
	 * Example: LANDSCAPE with isBack true shows BannerLandscapeBack plus the back button, while
	 * PORTRAIT with isBack false shows only BannerPortrait.
	 */
	public static void setOrientationChanged(int Orientation) {
		setInitBanner();
		Banner.Orientation = Orientation;

		if (Orientation == GeoTrails.LANDSCAPE) {
			if (isBack) {
				BannerLandscapeBack.setVisibility(RelativeLayout.VISIBLE);
			}
			else {
				BannerLandscape.setVisibility(RelativeLayout.VISIBLE);
			}
		} else {
			if (isBack) {
				BannerPortraitBack.setVisibility(RelativeLayout.VISIBLE);
			} else {
				BannerPortrait.setVisibility(RelativeLayout.VISIBLE);
			}
		}

		if (isBack) {
			BackButton.setVisibility(ImageView.VISIBLE);
		}
	}

	/**
	 * Stores the flag, then redraws with the stored orientation so the bar switches without a new
	 * orientation event.
	 */
	public static void setBackButton(boolean value) {
		setInitBanner();
		isBack = value;
		setOrientationChanged(Orientation);
	}
	
	/**
	 * Acts only when both portrait views are non-null, otherwise nothing changes; with all four
	 * given, each container gets its own content.
	 */
	public void setBanner(View portrait, View portraitBack, View landscape, View landscapeBack) {
		if (portrait != null && portraitBack != null) {
			if (landscape != null && landscapeBack != null) {
				BannerPortrait = replaceBanner(BannerPortrait, portrait);
				BannerPortraitBack = replaceBanner(BannerPortraitBack, portraitBack);
				BannerLandscape = replaceBanner(BannerLandscape, landscape);
				BannerLandscapeBack = replaceBanner(BannerLandscapeBack, landscapeBack);
			}
			else {
				// A view has one parent, so landscape shows the portrait containers themselves.
				BannerPortrait = replaceBanner(BannerPortrait, portrait);
				BannerPortraitBack = replaceBanner(BannerPortraitBack, portraitBack);
				BannerLandscape = BannerPortrait;
				BannerLandscapeBack = BannerPortraitBack;
			}
		}
	}
	
	/**
	 * Empties the container and adds the new view as its only child; the same container is
	 * returned, so the fields keep pointing at the inflated layouts, and addview must not already
	 * have a parent or addView throws.
	 */
	private RelativeLayout replaceBanner(RelativeLayout layout, View addview) {
		layout.removeAllViewsInLayout();
		layout.removeAllViews();
		layout.addView(addview);
		return layout;
	}
}
