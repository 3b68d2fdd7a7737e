/*
 * Shows shelters grouped by region in a single flat list. setShelters walks the regions in the
 * TreeMap's key order and fills two parallel lists: one of shelters, and one holding the region
 * key at the first shelter of each region and an empty string elsewhere. getView reads both lists
 * at the same position, shows the region header only when that string is non-empty, and scales the
 * title and description by the font size read from shared preferences.
 */
package com.garmerex.lib.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.obj.MapPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ShelterAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views under the tag_view_holder key so that recycled rows skip the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		private TextView description;
		private TextView title;
		private TextView region;
		private View regionContainer;
	}

	private float mFontSize = 1.0f;

	private LayoutInflater mLayoutInflater;

	private List<MapPoint> mShelters = new ArrayList<MapPoint>();

	private List<String> mShelterLoc = new ArrayList<String>();

	public ShelterAdapter(Context context, TreeMap<String, List<MapPoint>> shelters) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setShelters(shelters);
		mFontSize = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getFloat("font_size", 1.0f);
	}

	public List<MapPoint> getShelters() {
		return mShelters;
	}

	public void setShelters(TreeMap<String, List<MapPoint>> shelters) {
		// Both lists are cleared together so that they stay index-aligned for getView.
		mShelterLoc.clear();
		mShelters.clear();

		Set<String> keys = shelters.keySet();
		Iterator<String> iterator = keys.iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			List<MapPoint> _shelters = shelters.get(key);
			// A region with no shelters adds nothing to either list. Example: {"A": [s1, s2], "B":
			// [s3]} gives shelters [s1, s2, s3] and regions ["A", "", "B"].
			if (!_shelters.isEmpty()) {
				mShelterLoc.add(key);
			}

			int count = 0;
			for (MapPoint shelter : _shelters) {
				if (count++ > 0) {
					// Only the first shelter of a region shows the region header
					mShelterLoc.add("");
				}
				mShelters.add(shelter);
			}
		}

	}

	/**
	 * @param tv Update the text view so that it reads the given font scale as a fraction from 1
	 */
	public void setTextViewSize(TextView tv) {
		float orig_size;
		if (tv.getTag(R.id.TAG_FONT_SIZE) == null) {
			orig_size = tv.getTextSize();
			tv.setTag(R.id.TAG_FONT_SIZE, orig_size);
		}
		else {
			orig_size = ((Float) tv.getTag(R.id.TAG_FONT_SIZE)).floatValue();
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize * orig_size);

	}

	@Override
	public int getCount() {
		return mShelters.size();
	}

	@Override
	public MapPoint getItem(int position) {
		return mShelters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MapPoint shelter = getItem(position);
		ViewHolder holder = new ViewHolder();

		String region = "";
		// A position past the end of the region list is treated as having no header.
		if (mShelterLoc.size() - 1 < position) {
			region = "";
		}
		else {
			region = mShelterLoc.get(position);
		}

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.common_shelter_item, null);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.region = (TextView) convertView.findViewById(R.id.region_code);
			holder.regionContainer = convertView.findViewById(R.id.region_container);
			convertView.setTag(R.id.tag_view_holder, holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
		}

		// A region key that is itself empty also hides the header, just as for the later shelters
		// of a region.
		if (TextUtils.isEmpty(region)) {
			holder.regionContainer.setVisibility(View.GONE);
		}
		else {
			holder.regionContainer.setVisibility(View.VISIBLE);
			holder.region.setText(region);
		}

		holder.title.setText(shelter.title);
		// Scaling is reapplied on every bind from the size cached on the view, so a recycled row
		// keeps the same scaled size.
		setTextViewSize(holder.title);

		holder.description.setText(shelter.description);
		setTextViewSize(holder.description);

		return convertView;
	}
}
