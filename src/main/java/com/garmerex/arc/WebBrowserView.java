package com.garmerex.arc;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmerex.lib.superclass.ARCActivity;

/**
 * In-app browser: shows the "url" extra under the "title" extra. Links open inside it; Up closes
 * it (ARCActivity).
 */
public class WebBrowserView extends ARCActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
