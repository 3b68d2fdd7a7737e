/*
 * Supplies Alert rows to a list view: a copy of the given alerts backs getCount and getItem, and
 * getView inflates or recycles a row whose AlertHolder, stored under the tag_view_holder key, is
 * filled for each position. A font scale read from the app's shared preferences, later replaceable
 * with setFontScale, is applied by setTextViewSize against each text view's first-seen size.
 */
package com.garmerex.lib.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.holder.AlertHolder;
import com.garmerex.model.Alert;

import java.util.ArrayList;
import java.util.List;

public class AlertAdapter extends BaseAdapter {
	private Context context;

	private ArrayList<Alert> items = new ArrayList<Alert>();

	private float mFontSize = 1.0f;

	public Context getContext() {
		return context;
	}

	public AlertAdapter(Context context, List<Alert> objects, ListView listView) {
		this.context = context;
		setItems(objects);
		mFontSize = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getFloat("font_size", 1.0f);
	}

	public ArrayList<Alert> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Alert alert = getItem(position);
		AlertHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_alert_item, parent, false);
			holder = new AlertHolder(convertView);

			convertView.setTag(R.id.tag_view_holder, holder);
		}
		else {
			// Recycled rows already carry the holder that was set when they were inflated, so the
			// cast finds it under the same key.
			holder = (AlertHolder) convertView.getTag(R.id.tag_view_holder);
		}

		holder.populate(alert);

		return convertView;
	}

	/**
	 * @param tv Update the text view so that it reads the given font scale as a fraction from 1
	 */
	public void setTextViewSize(TextView tv) {
		float orig_size;
		// The unscaled size is cached on the view the first time, so repeated calls do not
		// compound: with 20px and scale 1.5 the text becomes 30px on every call, not 45px on the
		// second.
		if (tv.getTag(R.id.TAG_FONT_SIZE) == null) {
			orig_size = tv.getTextSize();
			tv.setTag(R.id.TAG_FONT_SIZE, orig_size);
		}
		else {
			orig_size = ((Float) tv.getTag(R.id.TAG_FONT_SIZE)).floatValue();
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize * orig_size);
	}

	public void setItems(List<Alert> items) {
		this.items.clear();
		// It's quite feasible we've been given a null list!
		if (items != null) {
			this.items.addAll(items);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Alert getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setFontScale(float scale) {
		mFontSize = scale;
	}
}
