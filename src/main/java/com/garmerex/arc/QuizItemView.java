/*
 * Runs a quiz as a sequence of questions shown in a web page, sending data to the page script
 * through javascript: URLs and reacting to links the page opens. Questions come from the "child"
 * array of the page record loaded by id in initialize. mQuestionIndex starts at -1;
 * loadNextQuestion moves it forward, while Back, cancelled map lookups and some location failures
 * move it back. A map-type question first gets a location (cached, freshly fetched, or one of two
 * fixed alternatives), then mapQuestion fetches nearby events and opens DisasterView; returning
 * from DisasterView moves on to the next question. Past the last question the end screen starts,
 * Done replaces Next and the result becomes RESULT_REFRESH, and a "challenge" link records a badge
 * and shows a toast.
 */
package com.garmerex.arc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCWebView;
import com.garmerex.obj.DisasterPoint;
import com.garmerex.obj.PageExtras;

import java.util.ArrayList;
import java.util.Locale;

import x.json.JSONArray;
import x.json.JSONObject;
import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.CacheManager;
import x.lib.Dimension;
import com.garmerex.lib.LocationHelper;
import x.ui.XUIWebView;

/**
 * Handles the display of activity tests and quizzes
 */
public class QuizItemView extends ARCWebView implements View.OnClickListener
{

	/**
	 * Stores data for the test/quiz for this activity
	 */
	public PageExtras mQuizData;

	/**
	 * Stores the questions for this quiz/test
	 */
	public JSONArray mQuizQuestions;

	/**
	 * Stores the index of the current question
	 */
	public int mQuestionIndex = -1;

	/**
	 * Stores an AlertDialog used for giving location options
	 */
	private AlertDialog mDialog;

	/**
	 * Stores the saved quiz state for when the activity is paused/collected
	 */
	public String mSavedState = "";

	/**
	 * Stores the "next" menu item
	 */
	private MenuItem next;

	/**
	 * Stores the "done" menu item
	 */
	private MenuItem done;

	/**
	 * Stores the current context
	 */
	public Context mContext;

	/**
	 * Whether the quiz is finished or not
	 */
	public boolean mIsFinished = false;

	/**
	 * When the challenge is finished, we need to pass some indication that the activity needs to be refreshed.
	 */
	public static final int RESULT_REFRESH = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners below can use the activity as a Context.
		mContext = this;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Nothing is written to outState; the quiz state reaches mSavedState only through a later
		// "state" link handled in onLinkClicked.
		loadExternalUrl("javascript:Challenge.saveState();");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initialize()
	{
		// The page is requested before the record is read, and everything that needs the loaded
		// page runs in the page-load listener set below.
		loadUrl("questionview.html");
		// Fetch the data from the database

		if (!getIntent().getExtras().containsKey("id"))
		{
			throw new IllegalArgumentException("You must pass an Integer extra with the key \"id\"");
		}

		int id = getIntent().getExtras().getInt("id");
		SQLiteManager database = new SQLiteManager(this);
		// JSONString from this record is parsed again at every question step; pageName is also
		// used for the title, the stats events and the badge toast.
		mQuizData = database.getPageDetails(id);

		setTitle(mQuizData.pageName);
		database.close();

		mWebView.setOnPageLoadListener(new XUIWebView.OnPageLoadListener()
		{
			@Override
			public void onPageLoad()
			{

				if (mSavedState.length() > 0)
				{
				}

				try
				{
					JSONObject data = new JSONObject();
					SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

					JSONObject meta = new JSONObject();
					// The stored preference (default 1.0) is scaled by the resource integer
					// divided by 10.0f, which avoids integer division; for example, a preference
					// of 1.2 and a multiplier of 15 give 1.2 × 1.5 = 1.8.
					meta.put("font_size", prefs.getFloat("font_size", 1.0f) * (getResources().getInteger(R.integer.webview_multiplier) / 10.0f));

					data.put("meta", meta);

					// The object is written into the script call as {"meta":{"font_size":...}}.
					loadExternalUrl("javascript:loadPage(" + data + ");");
				}
				catch (Exception e)
				{
					// A failure here only skips sending the font size, and the first question
					// still loads.
					e.printStackTrace();
				}

				// Start the first question

				loadNextQuestion();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// Construct the location object

		Location l = new Location("");
		// The tag has the form "latitude,longitude", as built for the two alternative-location
		// buttons in loadNextQuestion.
		String[] location = v.getTag().toString().split(",");
		l.setLatitude(Double.parseDouble(location[0]));
		l.setLongitude(Double.parseDouble(location[1]));

		// Dismiss the location dialog, map the question

		this.mDialog.dismiss();
		// dismiss() does not fire the dialog's cancel listener, so the question index stays
		// advanced for the chosen location.
		mapQuestion(l);
	}

	/**
	 * Loads the next question in the serial list
	 */
	public void loadNextQuestion()
	{
		try
		{
			// Set up quiz questions based on the data in the Page Extra

			mQuizQuestions = new JSONObject(mQuizData.JSONString).getJSONArray("child");
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

			// Passes the 1-based number of the question about to be shown; with 3 questions and
			// the index at -1, it reports 1 of 3.
			setProgress((mQuestionIndex + 2), mQuizQuestions.length());

			// With 3 questions, indexes 0 to 2 are shown; when the index is already 2, 3 > 3 is
			// false and the end branch runs.
			if (mQuizQuestions.length() > (mQuestionIndex + 1))
			{
				// If there are questions remaining, move to the next question

				mQuestionIndex++;

				// A question without a "type" key throws here, the catch at the end swallows it,
				// and the index stays advanced.
				if (mQuizQuestions.getJSONObject(mQuestionIndex).getString("type").equalsIgnoreCase("map"))
				{
					final LocationHelper helper = new LocationHelper(mContext);
					// A cached fix is used right away only when its reported accuracy is under 100
					// metres; otherwise a fresh fetch starts.
					Location l = helper.getCachedLocation();
					final ProgressDialog mProgress = new ProgressDialog(mContext);
					mProgress.setMessage(getString("ProgressFetchLocationMessage"));
					mProgress.show();
					// Cancelling only stops the location request; unlike the failure paths, it
					// does not step the index back.
					mProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							helper.cancelRequest();
						}
					});
					if (l != null && l.getAccuracy() < 100)
					{
						mProgress.dismiss();
						mapQuestion(l);
					}
					else
					{
						helper.fetchLocation(10000, new LocationHelper.LocationResponse()
						{
							// Makes the failure handler act only once per fetch; the success
							// handler has no such guard.
							boolean called = false;

							@Override
							public void onLocationAquired(Location location)
							{
								mProgress.dismiss();
								mapQuestion(location);
							}

							@Override
							public void onLocationFailed(String type, int errorCode)
							{

								if (!called)
								{
									called = true;
									mProgress.dismiss();

									// Error code 2 undoes the step, so the next press of Next asks
									// for this same map question again.
									if (errorCode == 2)
									{
										mQuestionIndex--;
										setProgress((mQuestionIndex + 1), mQuizQuestions.length());
									}
									else
									{
										// As a fallback, any cached fix is accepted here, whatever
										// its accuracy.
										if (helper.getCachedLocation() != null)
										{
											mapQuestion(helper.getCachedLocation());
										}
										else
										{

											// With no fix at all, a dialog offers an explanation
											// and two buttons for fixed alternative locations.
											LinearLayout view = new LinearLayout(mContext);
											view.setOrientation(LinearLayout.VERTICAL);
											view.setPadding(10, 10, 10, 10);

											TextView explanation = new TextView(mContext);
											explanation.setText(getString("HistoryDisallowedLocationExplanation"));
											explanation.setTextSize(14);
											explanation.setTextColor(getResources().getColor(R.color.alert_text_color));

											// Create two alternative location buttons

											Button altLoc1 = new Button(mContext);
											altLoc1.setText(getString("AltLocation1Title"));
											altLoc1.setTag(getString("AltLocation1Latitude") + "," + getString("AltLocation1Longitude"));
											// onClick dismisses mDialog, which is assigned just
											// below, before the dialog is shown and its buttons
											// can be pressed.
											altLoc1.setOnClickListener(QuizItemView.this);

											Button altLoc2 = new Button(mContext);
											altLoc2.setText(getString("AltLocation2Title"));
											altLoc2.setTag(getString("AltLocation2Latitude") + "," + getString("AltLocation2Longitude"));
											altLoc2.setOnClickListener(QuizItemView.this);

											view.addView(explanation);
											view.addView(altLoc1);
											view.addView(altLoc2);

											// Construct the dialog

											mDialog = new AlertDialog.Builder(mContext).setTitle(getString("HistoryDisallowedLocationTitle")).setView(view).create();
											// Backing out of the dialog undoes the step in the
											// same way as error code 2.
											mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
											{
												@Override
												public void onCancel(DialogInterface dialog)
												{
													mQuestionIndex--;
													setProgress((mQuestionIndex + 1), mQuizQuestions.length());
												}
											});
											mDialog.show();
										}
									}
								}
							}
						});
					}
				}
				else
				{
					// Startup data for the current question

					JSONObject data = new JSONObject();
					JSONObject questions = new JSONObject();
					// The page receives {"content":{"questions":<question
					// object>},"dict":<dictionary section>}.
					questions.put("questions", this.mQuizQuestions.get(mQuestionIndex));
					data.put("content", questions);
					data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));

					loadExternalUrl("javascript:Challenge.startQuestion(" + data.toString() + ");");
				}
			}
			else
			{
				// The end branch runs once the index has reached the last question.
				hideProgress();
				// If there are no questions remaining, we have finished the whole quiz

				JSONObject data = new JSONObject();
				JSONObject obj = new JSONObject(mQuizData.JSONString);
				// The record's "id" is copied to "testId"; if it is missing, this throws, and the
				// quiz is not marked finished.
				obj.put("testId", obj.getInt("id"));

				data.put("content", obj);
				data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));

				// From here on, Back and both menu items finish the activity instead of moving
				// through questions.
				mIsFinished = true;

				loadExternalUrl("javascript:Challenge.end(" + data.toString() + ");");

				// done and next are assigned in onCreateOptionsMenu, so the menu must exist before
				// the quiz can end.
				done.setVisible(true);
				next.setVisible(false);

				setResult(RESULT_REFRESH);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches and displays events for a provided location
	 * 
	 * @param userLocation
	 *            The location to use for fetching events
	 */
	public void mapQuestion(final Location userLocation)
	{
		final AsyncHttpClient client = new AsyncHttpClient();
		final ProgressDialog mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString("ProgressFinding"));
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the search, or a failed one, undoes the question step and aborts the
				// request, so no DisasterView is opened for it and the next press asks again.
				mQuestionIndex--;
				setProgress((mQuestionIndex + 1), mQuizQuestions.length());
				client.cancel();
			}
		});
		// short_app_name is used as the host prefix and as both the app and type parameters; the
		// coordinates are appended as plain double text.
		client.get("http://" + getString(R.string.short_app_name) + ".history.example/DisasterEvents?app=" + getString(R.string.short_app_name) + "&lat=" + userLocation.getLatitude()
				+ "&long=" + userLocation.getLongitude() + "&type=" + getString(R.string.short_app_name), new AsyncHttpResponse()
		{

			@Override
			public void onSend()
			{
				// The spinner appears only once the request is sent, so a request that is never
				// sent shows no spinner.
				mProgress.show();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(Object response)
			{

				try
				{
					// Bounds of the map to view, in microdegrees

					int maxLat = Integer.MIN_VALUE;
					int minLat = Integer.MAX_VALUE;
					int maxLng = Integer.MIN_VALUE;
					int minLng = Integer.MAX_VALUE;

					// Stores the data for constructing the view

					Intent disasterView = new Intent(QuizItemView.this, DisasterView.class);
					// The view type chooses which of the four parsing branches runs; any other
					// type adds no points.
					DisasterView.ViewType type = DisasterView.ViewType.getViewTypeFromShortName(getString(R.string.short_app_name));
					ArrayList<DisasterPoint> points = new ArrayList<DisasterPoint>();

					// Get the events from the response

					JSONArray events = new JSONObject(response.toString()).getJSONObject("disaster").getJSONArray("events");
					int size = events.length();

					int speed = 0;

					// Only up to max_disaster_count events are parsed, but the full size is still
					// passed as "count".
					for (int i = 0; i < Math.min(size, getResources().getInteger(R.integer.max_disaster_count)); i++)
					{
						JSONObject event = events.getJSONObject(i);

						// Parse the disaster points based on the disaster type

						DisasterPoint point = new DisasterPoint();

						if (type == DisasterView.ViewType.HURRICANES)
						{
							double[][] pathPoints = new double[event.getJSONArray("path").length()][2];

							for (int j = 0; j < Math.min(pathPoints.length, pathPoints.length); j++)
							{
								JSONObject pathObj = event.getJSONArray("path").getJSONObject(j);
								pathPoints[j][0] = pathObj.getJSONObject("location").getDouble("latitude");
								pathPoints[j][1] = pathObj.getJSONObject("location").getDouble("longitude");

								// The highest path speed, truncated to int, becomes the map's
								// "scale" extra.
								speed = Math.max(speed, (int) pathObj.getDouble("speed"));

								maxLat = Math.max((int) (pathPoints[j][0] * 1e6), maxLat);
								minLat = Math.min((int) (pathPoints[j][0] * 1e6), minLat);
								maxLng = Math.max((int) (pathPoints[j][1] * 1e6), maxLng);
								minLng = Math.min((int) (pathPoints[j][1] * 1e6), minLng);
							}

							point.pathPoints = pathPoints;
							// The category is lowercased and disallowed characters become
							// underscores before the color lookup; for example, "Category 3"
							// becomes "category_3". getIdentifier returns 0 when no resource
							// matches, which falls back to black.
							String colorName = event.getString("category").toLowerCase(Locale.US);
							colorName = colorName.replaceAll("[^0-9A-Za-z-_.]", "_");
							int color = getResources().getIdentifier(colorName, "color", getPackageName());
							point.color = getResources().getColor(color != 0 ? color : x.ui.R.color.black);
							points.add(point);
						}
						else if (type == DisasterView.ViewType.TORNADOS)
						{

							double[][] pathPoints = new double[event.getJSONArray("path").length()][2];
							ArrayList<double[]> path = new ArrayList<double[]>();

							for (int j = 0; j < Math.min(pathPoints.length, pathPoints.length); j++)
							{
								JSONObject pathObj = event.getJSONArray("path").getJSONObject(j);

								pathPoints[j][0] = pathObj.getJSONObject("location").getDouble("latitude");
								pathPoints[j][1] = pathObj.getJSONObject("location").getDouble("longitude");

								// Points with a zero latitude or longitude are left out of both
								// the bounds and the drawn path, so the path may be shorter than
								// the JSON array.
								if (pathPoints[j][0] != 0 && pathPoints[j][1] != 0)
								{
									maxLat = Math.max((int) (pathPoints[j][0] * 1e6), maxLat);
									minLat = Math.min((int) (pathPoints[j][0] * 1e6), minLat);
									maxLng = Math.max((int) (pathPoints[j][1] * 1e6), maxLng);
									minLng = Math.min((int) (pathPoints[j][1] * 1e6), minLng);

									path.add(pathPoints[j]);
								}
							}

							int injuries = event.optInt("injuries", 0);

							point.color = 0xFF00DA3C;
							// Injury counts choose the color: missing or 0 keeps the first color,
							// 1 to 10 gives the second, and 11 or more gives the third.
							if (injuries <= 10 && injuries > 0)
							{
								point.color = 0xFFFA6900;
							}
							// More than 10 injuries
							else if (injuries > 10)
							{
								point.color = 0xFFE8053C;
							}

							// A missing width defaults to 2.
							point.width = event.optInt("width", 2);

							point.pathPoints = path.toArray(new double[path.size()][2]);
							points.add(point);
						}
						else if (type == DisasterView.ViewType.EARTHQUAKE)
						{
							JSONObject paths = event.getJSONObject("path");
							point.lat = paths.getJSONObject("location").getDouble("latitude");
							point.lng = paths.getJSONObject("location").getDouble("longitude");
							// The category is truncated into the color name; for example, 4.7
							// gives "c4". The "speed" value serves as both the circle radius and a
							// scale candidate.
							String colorName = "c" + (int) event.getDouble("category");
							int color = getResources().getIdentifier(colorName, "color", getPackageName());
							point.color = getResources().getColor(color != 0 ? color : x.ui.R.color.black);
							point.radius = (float) paths.getDouble("speed");
							points.add(point);

							speed = Math.max(speed, (int) paths.getDouble("speed"));

							maxLat = Math.max((int) (point.lat * 1e6), maxLat);
							minLat = Math.min((int) (point.lat * 1e6), minLat);
							maxLng = Math.max((int) (point.lng * 1e6), maxLng);
							minLng = Math.min((int) (point.lng * 1e6), minLng);
						}
						else if (type == DisasterView.ViewType.WILDFIRE)
						{
							// Wildfires read their coordinates from top-level "lat"/"long" and use
							// a drawable marker instead of a color.
							point.lat = event.getDouble("lat");
							point.lng = event.getDouble("long");
							point.resource = R.drawable.disaster_fire;

							points.add(point);

							// Resetting to 0 on every fire leaves the scale at 0 for wildfire
							// maps.
							speed = 0;

							maxLat = Math.max((int) (point.lat * 1e6), maxLat);
							minLat = Math.min((int) (point.lat * 1e6), minLat);
							maxLng = Math.max((int) (point.lng * 1e6), maxLng);
							minLng = Math.min((int) (point.lng * 1e6), minLng);
						}
					}

					// Get the bounds of the map to view

					maxLat = Math.max((int) (userLocation.getLatitude() * 1e6), maxLat);
					minLat = Math.min((int) (userLocation.getLatitude() * 1e6), minLat);
					maxLng = Math.max((int) (userLocation.getLongitude() * 1e6), maxLng);
					minLng = Math.min((int) (userLocation.getLongitude() * 1e6), minLng);

					Location min = new Location("");
					// Dividing by 1e6 converts the microdegree bounds back into degrees.
					min.setLatitude(minLat / 1e6);
					min.setLongitude(minLng / 1e6);

					Location max = new Location("");
					max.setLatitude(maxLat / 1e6);
					max.setLongitude(maxLng / 1e6);

					disasterView.putExtra("max", max);
					disasterView.putExtra("min", min);
					disasterView.putExtra("count", size);
					disasterView.putExtra("points", points);
					disasterView.putExtra("scale", speed);
					disasterView.putExtra("center", userLocation);
					disasterView.putExtra("test", true);
					disasterView.putExtra("type", type);

					// NO_HISTORY keeps the map out of the back stack once the user leaves it.
					disasterView.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// The request code 1337 is matched in onActivityResult, which then advances
					// the quiz.
					startActivityForResult(disasterView, 1337);

					mProgress.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// cancel(), unlike dismiss(), fires the spinner's cancel listener, so a parse
					// error also undoes the step.
					mProgress.cancel();
				}
			}

			@Override
			public void onFailure()
			{
				mProgress.cancel();
			}
		});
	}

	/**
	 * Handles activity transitions back to this activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Any return from the map advances the quiz, whatever the resultCode.
		if (requestCode == 1337)
		{
			// If we need to load the next question, load it

			try
			{
				loadNextQuestion();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (requestCode == 1234)
		{
			// Request code 1234 closes this activity as well.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the previous question in the quiz
	 */
	public void loadPreviousQuestion()
	{

		try
		{
			// The index is lowered before use; onBackPressed only calls this when the index is
			// above 0, so it stays at 0 or more.
			mQuestionIndex--;
			// Passes the 1-based number of the question now shown; for example, going back to
			// index 1 reports 2.
			setProgress((mQuestionIndex + 1), mQuizQuestions.length());

			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			mQuizQuestions = new JSONObject(this.mQuizData.JSONString).getJSONArray("child");

			// Construct startup data

			JSONObject data = new JSONObject();
			JSONObject questions = new JSONObject();
			questions.put("questions", this.mQuizQuestions.get(mQuestionIndex));
			data.put("content", questions);
			data.put("dict", new JSONObject(getARCApplication().mDictionary.getSection()));

			loadExternalUrl("javascript:Challenge.startQuestion(" + data.toString() + ");");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed()
	{
		// Back steps through questions only from the second question on and only before the quiz
		// ends; otherwise it closes the activity.
		if (mQuestionIndex > 0 && !mIsFinished)
		{
			loadPreviousQuestion();
		}
		else
		{
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onLinkClicked(Uri url)
	{

		// Handle the different quiz paths

		if (url.getPathSegments().get(0).equals("challenge") && url.getPathSegments().size() == 1)
		{
			try
			{
				// Finished the quiz

				StatsManager.registerEvent("Badge Earned", mQuizData.pageName);

				mIsFinished = true;
				SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				// Badges are stored as a JSON array string of page ids; the id is appended without
				// a duplicate check, so repeating a quiz adds it again.
				String testResults = prefs.getString("badges", "[]");
				JSONArray res = new JSONArray(testResults);
				res.put(mQuizData.id);
				prefs.edit().putString("badges", res.toString()).commit();

				setResult(RESULT_REFRESH);

				// Show an achievement toast

				View toastView = getLayoutInflater().inflate(R.layout.common_achievement_toast, null);

				ImageView icon = (ImageView) toastView.findViewById(R.id.icon);
				TextView title = (TextView) toastView.findViewById(R.id.title);
				TextView message = (TextView) toastView.findViewById(R.id.message);

				CacheManager cacheManager = new CacheManager(this, getPackageName(), true);
				Dimension screenDensity = new Dimension(this);
				// A density value of 160 or more selects the "high/" asset folder, and anything
				// lower selects "low/".
				String densityName = (screenDensity.getDensityName() >= 160) ? "high/" : "low/";
				Bitmap bitmap;
				// A cached icon file is used first; otherwise the bundled asset, such as
				// "bundle/high/42-badgeicon.png", is used, and a failed asset read leaves bitmap
				// null.
				if (cacheManager.fileExists(mQuizData.id + "-badgeicon.png"))
				{
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = true;
					opts.outWidth = 60;
					opts.outHeight = 60;

					bitmap = BitmapFactory.decodeFile(cacheManager.getFilePath(mQuizData.id + "-badgeicon.png"), opts);
				}
				else
				{
					try
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// inSampleSize 4 decodes the asset at a quarter of its width and height.
						opts.inSampleSize = 4;
						opts.outWidth = 60;
						opts.outHeight = 60;

						bitmap = BitmapFactory.decodeStream(getAssets().open("bundle/" + densityName + mQuizData.id + "-badgeicon.png"), null, opts);
					}
					catch (Exception e)
					{
						bitmap = null;
					}
				}

				icon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
				title.setText(getString("AchievementUnlockedTitle"));
				message.setText(mQuizData.pageName + " " + getString("ShareViewTypeBadge") + "!");

				Toast t = new Toast(mContext);
				t.setView(toastView);
				t.setDuration(2800);
				t.setGravity(Gravity.TOP, 0, 30);
				t.show();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (url.getPathSegments().get(0).equals("state"))
		{
			// The second path segment is URL-decoded and kept as the saved quiz state.
			mSavedState = Uri.decode(url.getPathSegments().get(1));
		}
		else if (url.getPathSegments().get(0).equals("share"))
		{

			try
			{
				StatsManager.registerEvent("Bdage", "Shared " + mQuizData.pageName);

				JSONObject badgeData = new JSONObject(mQuizData.JSONString);

				// The shared text is the record's shareText, a space, then its shareURL; if either
				// key is missing, nothing is shared.
				String message = badgeData.getString("shareText") + " " + badgeData.getString("shareURL");

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				Intent shareIntent = Intent.createChooser(share, "Share Using");
				startActivity(shareIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Every link is reported as handled, including ones that match no branch.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 2 is Done and id 1 is Next; Done stays hidden until loadNextQuestion reaches the
		// end.
		done = menu.add(0, 2, 0, getString("Done"));
		done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		done.setVisible(false);
		next = menu.add(0, 1, 0, getString("Next"));
		next.setIcon(R.drawable.ic_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Both items act the same way: they close the activity once the quiz is finished, and
		// advance it otherwise.
		if (item.getItemId() == 1 || item.getItemId() == 2)
		{
			if (mIsFinished)
			{
				finish();
			}
			else
			{
				loadNextQuestion();
			}
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
