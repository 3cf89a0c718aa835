package ch.belletro.geotrails.tools;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ch.belletro.geotrails.layout.Banner;

/**
 * Shows the progress bar while a page loads. The Home page's client (home true) also lets the
 * banner's back button follow its web view's history.
 */
public class WebClient extends WebViewClient {
	private ProgressBar progress;
	private boolean home;

	public WebClient(ProgressBar progress, boolean home) {
		this.progress = progress;
		this.home = home;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		progress.setVisibility(View.GONE);
		canGoBack(view);
	}

	public void canGoBack(WebView view) {
		if (home) {
			Banner.setBackButton(view.canGoBack());
		}
	}
}
