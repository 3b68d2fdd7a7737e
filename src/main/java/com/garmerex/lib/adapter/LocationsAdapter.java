/*
 * Holds an ordered, mutable list of MonitoredLocation entries for a list view and binds each one
 * to a MonitoredLocationHolder kept as the row's untyped tag. setItems replaces the contents,
 * prependItem, appendItem and removeItemAt edit them in place, and getLocationById maps an id back
 * to a position for such edits; none of these methods notify the view themselves.
 */
package com.garmerex.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.holder.MonitoredLocationHolder;
import com.garmerex.model.MonitoredLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationsAdapter extends BaseAdapter {

	private ArrayList<MonitoredLocation> items;

	private Context context;

	public ArrayList<MonitoredLocation> getItems() {
		return items;
	}

	public Context getContext() {
		return context;
	}

	public LocationsAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<MonitoredLocation>();
	}

	public void setItems(List<MonitoredLocation> items) {
		this.items.clear();

		// It's quite feasible we've been given a null list!
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public void prependItem(MonitoredLocation item) {
		// Inserting at index 0 shifts every existing entry up one position, so positions found
		// earlier by getLocationById become stale.
		items.add(0, item);
	}

	public void appendItem(MonitoredLocation item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MonitoredLocation getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return (items.size() < 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MonitoredLocation menuItem = getItem(position);
		MonitoredLocationHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.monitored_location_item, parent, false);

			holder = new MonitoredLocationHolder(convertView);

			convertView.setTag(holder);
		}
		else {
			holder = (MonitoredLocationHolder) convertView.getTag();
		}

		holder.populate(menuItem);

		return convertView;
	}

	public int getLocationById(int locId) {
		// Linear scan that returns the first index whose id matches, or -1 when none does or the
		// list is empty.
		int pos = -1;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			MonitoredLocation loc = items.get(i);
			if (loc.getId() == locId) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	public void removeItemAt(int pos) {
		items.remove(pos);
	}
}
