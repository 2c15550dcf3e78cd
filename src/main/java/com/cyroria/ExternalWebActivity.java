/*
 * Shows a remote document inside a WebView through the docs.google.com viewer. onCreate sets the
 * header from the TO extra, configures the WebView and reads the URL extra. It then calls getUrl,
 * which calls openUrl to load the viewer page. MyWebViewClient keeps http and https links inside
 * the same WebView and tracks when a page has finished loading.
 */
package com.cyroria;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;

public class ExternalWebActivity extends ParentActivity {

	Context context = this;
	/**
	 * url is filled from the URL extra in onCreate before getUrl reads it.
	 */
	String http = "http://", www = "www.", url = "";
	WebView contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_web);
		
		findViewById(R.id.menuViewButton).setVisibility(View.INVISIBLE);
		CommonFont.setfont(context, findViewById(R.id.container));
		contentView = (WebView) findViewById(R.id.fullscreen_content);

		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(getIntent().getStringExtra(AppConstants.TO));

		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setPluginState(WebSettings.PluginState.ON);

		contentView.getSettings().setLoadWithOverviewMode(true);
		contentView.getSettings().setUseWideViewPort(true);
		// Turns off file access, so the WebView cannot load file-scheme content.
		contentView.getSettings().setAllowFileAccess(false);

		contentView.getSettings().setBuiltInZoomControls(true);
		
		contentView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Uses a hardware layer from KitKat onward and a software layer on older releases.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			contentView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			}
			else{
			contentView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
		// LOAD_NO_CACHE makes every load come from the network.
		contentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		contentView
				.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 4.0; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		url = getIntent().getStringExtra(AppConstants.URL);

		contentView.setWebViewClient(new MyWebViewClient());

		Log.e("PDF_URL", "https://drive.google.com/viewerng/viewer?embedded=true&url="+url);
		
		getUrl();

	}

	public void getUrl() {
		openUrl(url);
	}

	/**
	 * Uri.encode escapes the whole address so it stays a single query value. For example, "a
	 * b.pdf" becomes "a%20b.pdf", and ':' and '/' become %3A and %2F.
	 */
	public void openUrl(String fileUrlStr) {

		contentView.loadUrl("https://docs.google.com/gview?embedded=true&url="
				+ Uri.encode(fileUrlStr));
	}

	public class MyWebViewClient extends WebViewClient {

		boolean timeout = true;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String scheme = Uri.parse(url).getScheme();
			if ("https".equalsIgnoreCase(scheme)
					|| "http".equalsIgnoreCase(scheme)) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (timeout) {

					}
				}

			}).start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cleared once a page has finished loading.
			timeout = false;
		}

	}

}
