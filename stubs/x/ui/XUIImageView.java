/*
 * Stand-in for the outside helper library x.*: x.ui.XUIImageView, an ImageView that can also
 * show an image fetched from a URL.
 */
package x.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;

public class XUIImageView extends ImageView {
	public XUIImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Downloads the image in the background and shows it when it arrives.
	 */
	public void setImage(String url) {
		new AsyncHttpClient().download(url, new AsyncHttpResponse() {
			@Override
			public void onSuccess(byte[] data) {
				setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			}
		});
	}
}
