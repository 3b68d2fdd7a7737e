/*
 * Stand-in for the outside helper library x.*: x.ui.XUIWebView, a WebView that offers each link
 * to its OnLinkClickedListener, reports the end of a page load, and calls page JavaScript.
 */
package x.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class XUIWebView extends WebView {
	public interface OnLinkClickedListener {
		/**
		 * @return True if the link was handled and must not be loaded
		 */
		boolean onLinkClicked(Uri uri);
	}

	public interface OnPageLoadListener {
		void onPageLoad();
	}

	private OnLinkClickedListener mOnLinkClickedListener;
	private OnPageLoadListener mOnPageLoadListener;
	private boolean mLoaded;

	public XUIWebView(Context context) {
		super(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return mOnLinkClickedListener != null && mOnLinkClickedListener.onLinkClicked(Uri.parse(url));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoaded = true;
				if (mOnPageLoadListener != null) mOnPageLoadListener.onPageLoad();
			}
		});
	}

	public void setOnLinkClickedListener(OnLinkClickedListener listener) {
		mOnLinkClickedListener = listener;
	}

	public void setOnPageLoadListener(OnPageLoadListener listener) {
		mOnPageLoadListener = listener;
	}

	/**
	 * @return True once a page has finished loading
	 */
	public boolean hasLoaded() {
		return mLoaded;
	}

	/**
	 * Runs name(args...) in the page: Strings are passed as quoted JavaScript strings, other
	 * values (booleans, numbers) as their literal text.
	 */
	public void callFunction(String name, Object... args) {
		StringBuilder script = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) script.append(',');
			script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
		}
		evaluateJavascript(script.append(')').toString(), null);
	}
}
