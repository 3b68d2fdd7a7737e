/*
 * Shows one notification page built from the JSON string passed in the "json" extra: its name
 * becomes the action bar title and the stats page, and the nested "jsonString" object supplies the
 * description text, an optional image fetched over HTTP and a list of related links. Each link row
 * carries its url and type as a String[] tag, and onClick dispatches on them to an SMS screen, a
 * phone call, an external viewer or an internal page. A parse error during setup finishes the
 * activity; the home button returns to MainView with the stack cleared.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.superclass.ARCActivity;

import java.util.ArrayList;
import java.util.List;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;

public class NotificationView extends ARCActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();

		if (!getIntent().getExtras().containsKey("json"))
		{
			//Shouldn't have come into this screen, so finish, and return to the top
			finish();
		}
		String jsonString = getIntent().getExtras().getString("json");
		
		try 
		{
			JSONObject json = new JSONObject(jsonString);
			// The page body sits under the key "jsonString" inside the outer object, whose "name"
			// is the title; a missing body or a missing "insideLinks" array throws and finishes
			// the activity.
			JSONObject content = json.getJSONObject("jsonString");
			String pageName = json.optString("name", "");
			getSupportActionBar().setTitle(pageName);
			StatsManager.registerPage("Notification - " + pageName, this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The layout must be set before the findViewById calls below, which would otherwise
			// find nothing.
			setContentView(R.layout.common_alert_content_view);
			String image = content.optString("video-image","");
			String pageDesc = content.optString("page-desc", "");
			TextView contentTxtView = (TextView)findViewById(R.id.content);
			contentTxtView.setText(pageDesc);


			JSONArray insideLinks = content.getJSONArray("insideLinks");
			
			for (int i = 0; i < insideLinks.length(); i++) {
				View link = inflater.inflate(R.layout.common_list_item, null);
				((TextView)link.findViewById(R.id.title)).setText(insideLinks.getJSONObject(i).getString("title"));
				link.findViewById(R.id.list_icon);
				// The tag is [url, type]; onClick reads index 0 as the target and index 1 as
				// "external" or "internal".
				link.setTag(new String[]{
						insideLinks.getJSONObject(i).getString("url"),
						insideLinks.getJSONObject(i).getString("type")});
				link.setOnClickListener(this);
				
				((XUIMenuButtonGroup)findViewById(R.id.related_links)).addMenuButton((XUIMenuButton)link);
				// The related links group stays hidden unless at least one link is added.
				findViewById(R.id.related_links).setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(image))
			{
				//If there is no http://, add it in.
				if (!image.contains("http")){
					image = "http://" + image;
				}

				((View)findViewById(R.id.notification_image).getParent()).setVisibility(View.VISIBLE);

				AsyncHttpClient imageLoader = new AsyncHttpClient();
				imageLoader.download(Uri.parse(image).toString(), new AsyncHttpResponse()
				{
					@Override
					public void onSuccess(byte[] data)
					{
						// decodeByteArray returns null for bytes that are not an image, which
						// leaves the view without a bitmap.
						Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
						((ImageView)findViewById(R.id.notification_image)).setImageBitmap(img);
					}

					@Override
					public void onFailure()
					{
						Debug.out(getConnectionInfo());
					}
				});
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			finish();
		}
	}
	
	@Override
	public void onClick(View v){
		
		String[] linkDetails = (String[])v.getTag();
		
		// SMS links are recognised by "sms" anywhere in the url and split into path segments, with
		// segment 1 the number and segment 2 the body; "/sms/12345/JOIN" gives segments sms,
		// 12345, JOIN, so "JOIN" is prefilled for 12345.
		if (linkDetails[0].contains("sms")){
			
			List<String> urlSegments = new ArrayList<String>(Uri.parse(linkDetails[0]).getPathSegments());
			// A link without a number or a message gets an empty one, so the SMS screen still opens.
			while (urlSegments.size() < 3) urlSegments.add("");
			try
			{
				Intent smsIntent = new Intent(Intent.ACTION_VIEW); 
				smsIntent.putExtra("sms_body",
						urlSegments.get(2));   
				smsIntent.putExtra("address",urlSegments.get(1));   

				smsIntent.setData(Uri.parse("smsto:"+urlSegments.get(1))); 
				startActivity(smsIntent);
			}
			//Fallback for devices which can't handle sms (tablet etc)
			catch (Exception ex){
				new AlertDialog.Builder(this)
				.setTitle("Warning")
				.setMessage("Your device does not support SMS messages. Please text " + urlSegments.get(2) + " to " + urlSegments.get(1) + " from one that does.")
				.setPositiveButton("Ok", null).show();
			}
			
		}	
			
		else if (linkDetails[0].contains("tel://"))
		{
			try
			{
				String newUrl = linkDetails[0].substring(linkDetails[0].indexOf("tel://")).replace("://", ":").replace(" ", "");
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(newUrl));
				this.startActivity(intent);
			}
			catch (Exception ex){
				
				String newUrl = linkDetails[0].substring(linkDetails[0].indexOf("tel://")+6).replace("tell://", "").replace(" ", "");
				new AlertDialog.Builder(this)
				.setTitle("Warning")
		        .setMessage("Your device does not support telephone calls. Please call " + newUrl + " from a landline phone")
		        .setPositiveButton("Ok", null).show();
			}
		}
		else {
			
			// Types other than "external" and "internal" do nothing; for "internal" the url must
			// be a numeric page id, which becomes WebContentView's "id" extra.
			if (linkDetails[1].equals("external")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse(linkDetails[0]));
	        	startActivity(intent);
			}
			else if (linkDetails[1].equals("internal")) {
				
				Intent intent = new Intent(this, WebContentView.class);
				intent.putExtra("id", Integer.parseInt(linkDetails[0]));
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			//If we pressed home from this view, we want to go back to the top parent controller
			Intent intent = new Intent(this, MainView.class);
			// CLEAR_TOP brings back an existing MainView by removing the activities above it
			// instead of stacking a new one, and this activity finishes too.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();
			
			return true;
		}
		else
		{
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
