/*
 * Lists file paths with a thumbnail and a name per row. Both constructors copy the paths into the
 * adapter's own list, which then drives getCount, getItem and getView, and create a CacheManager
 * for the package name. For each row getView takes the last segment of the path, reads a bitmap
 * from the cache under that name, and shows it alongside the name.
 */
package com.garmerex.lib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;

import java.io.File;
import java.util.ArrayList;

import x.lib.CacheManager;

public class CacheAdapter extends ArrayAdapter<String> {
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private int mLayoutResource = R.layout.cache_list_item;

	private ArrayList<String> mFilePaths;

	private CacheManager mManager;

	public CacheAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
		super(context, -1, data);

		mContext = context;
		mFilePaths = new ArrayList<String>();
		mFilePaths.addAll(data);

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mManager = new CacheManager(mContext, mContext.getPackageName(), true);
	}

	public CacheAdapter(Context context, int layoutResourceId, String[] files) {
		super(context, -1, files);

		mContext = context;
		mFilePaths = new ArrayList<String>();
		for (String filePath : files) {
			mFilePaths.add(filePath);
		}

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mManager = new CacheManager(mContext, mContext.getPackageName(), true);
	}

	@Override
	public int getCount() {
		return mFilePaths.size();
	}

	@Override
	public String getItem(int index) {
		return mFilePaths.get(index);
	}

	public ArrayList<String> getItems() {
		return mFilePaths;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// Only a negative layout value falls back to ArrayAdapter's default row; with the resource
		// assigned to the field, the custom row below is built.
		if (mLayoutResource < 0) {
			view = super.getView(position, convertView, parent);
		}
		else {
			view = convertView;

			if (view == null) {
				view = mLayoutInflater.inflate(mLayoutResource, null);
			}

			// Only the file name is used as the cache key, so "/a/b/pic.png" and "/c/pic.png" both
			// look up "pic.png".
			File file = new File(mFilePaths.get(position));

			Bitmap bitmap = mManager.readImage(file.getName());

			ImageView imageView = (ImageView) view.findViewById(R.id.image_preview);
			imageView.setImageBitmap(bitmap);

			TextView textView = (TextView) view.findViewById(R.id.file_name);
			textView.setText(file.getName());
		}

		return view;
	}

}
