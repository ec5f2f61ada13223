/*
 * Shows one web page from the intent's url extra, with JavaScript enabled and a title taken from
 * the title extra. An up button closes the screen. A progress bar stays visible until the WebView
 * reports that the page has finished loading.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallezo.tcsmedics.R;

/**
 * A web page: "url" loaded in a WebView, "title" in the action bar.
 */
public class ActivityInformationWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_webview);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(getIntent().getStringExtra("title"));

		final View progress = findViewById(R.id.progressBarInfoWebView);
		WebView webView = (WebView) findViewById(R.id.webViewInformation);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Closes with a slide to the right, the reverse of the slide-in-right used to open
			// screens. The event is still passed to the superclass afterwards.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		return super.onOptionsItemSelected(item);
	}
}
