/*
 * Builds the app's settings screen from a preference resource and wires click handlers that mostly
 * read and write the package-named SharedPreferences held in mPrefs. The handlers copy the device
 * id to the clipboard, open the developer screen, pick a font multiplier, clear badges, toggle
 * development mode behind a PIN, and choose a display language. The development-mode and language
 * handlers end by calling restartApp, which relaunches the app's launch activity in a new task.
 * Language selection also reloads the application's dictionary and the SQLite data before the
 * restart.
 */
package com.garmerex.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmerex.arc.ARCApplication;
import com.garmerex.arc.dev.ARCDeveloperView;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.DictionaryManager;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;

import java.util.ArrayList;
import java.util.Locale;

import x.lib.CacheManager;

public class ARCPreferenceView extends PreferenceActivity {
	public Context mContext = this;
	public Preference developmentMode, resetBadges, fontSize, deviceId;
	public CacheManager mCacheManager;
	/**
	 * Option index chosen in the language dialog; the list listener writes it and the Change
	 * button reads it, with 0 meaning Automatic and n meaning locales entry n-1.
	 */
	private int selectedLocaleOption;
	/**
	 * Store named after the package, separate from the preference screen's own store used on the
	 * allow_push line.
	 */
	public SharedPreferences mPrefs;

	@SuppressLint({ "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Rewrites allow_push with its current value, defaulting to true, so the preference
		// screen's store always holds an explicit value even after the splash screen removes the
		// key on a version change.
		getPreferenceManager().getSharedPreferences().edit().putBoolean("allow_push", getPreferenceManager().getSharedPreferences().getBoolean("allow_push", true)).commit();

		addPreferencesFromResource(R.layout.common_preference_view);

		mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		mCacheManager = new CacheManager(this, getPackageName(), true);

		try {
			// Shows the integer versionCode; any lookup failure is printed and leaves the summary
			// unset.
			findPreference("build").setSummary("" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.setTitle("Preferences");

		deviceId = findPreference("device_id");

		deviceId.setSummary(mPrefs.getString("device_id", ""));

		deviceId.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				try {
					// Below Honeycomb nothing is copied and no toast appears, but the click still
					// counts as handled.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("device id", mPrefs.getString("device_id", ""));
						clipboard.setPrimaryClip(clip);

						Toast.makeText(mContext, "Device id successfully copied", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		findPreference("developer_view").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				Intent dev = new Intent(mContext, ARCDeveloperView.class);
				ARCPreferenceView.this.startActivity(dev);

				return true;
			}
		});

		fontSize = findPreference("fontSize");

		// The stored float is shown directly, so the default 1 displays as "x1.0".
		fontSize.setSummary("x" + mPrefs.getFloat("font_size", 1));

		fontSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {


				final CharSequence[] items = {"x1.0", "x1.1", "x1.2", "x1.3", "x1.4", "x1.5" };

				new AlertDialog.Builder(ARCPreferenceView.this.mContext)
						.setTitle("Select font multiplier")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								// Item index maps to one decimal step: item 3 gives summary "x1.3"
								// and stores (10+3)/10 = 1.3f; this only stays in step with the
								// items array while it runs x1.0 through x1.5 in order.
								fontSize.setSummary("x1." + item);

								mPrefs.edit().putFloat("font_size", (10 + item) / 10f).commit();


								// Result code 2 tells the activity that opened this screen that
								// the font size changed.
								setResult(2);


							}
						})
						.show();

				return true;
			}
		});

		resetBadges = findPreference("resetBadges");

		resetBadges.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences.Editor editor = mPrefs.edit();
				// Badges are stored as a JSON-style array string, so clearing writes an empty
				// array rather than removing the key.
				editor.putString("badges", "[]");
				editor.commit();
				Toast.makeText(mContext, "Badges cleared!", Toast.LENGTH_SHORT).show();
				return true;
			}
		});


		developmentMode = findPreference("developmentMode");

		// Title and summary reflect the current flag only when the screen is built; they are not
		// refreshed after a toggle because the app restarts.
		developmentMode.setTitle(((mPrefs.getBoolean("developmentMode", false)) ? "Exit " : "Enter ") + "Development mode");
		developmentMode.setSummary("Use this to " + ((mPrefs.getBoolean("developmentMode", false)) ? "exit " : "enter ") + "development mode");

		developmentMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				LinearLayout layout = new LinearLayout(mContext);
				final EditText editText = new EditText(mContext);

				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(10, 0, 10, 10);
				layout.addView(editText);

				editText.requestFocus();
				editText.requestFocusFromTouch();

				// Number-only input matches the numeric PIN compared in the Confirm handler.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);

				AlertDialog pinDialog = new AlertDialog.Builder(mContext)
						.setView(layout)
						.setTitle("Please enter your pin")
						.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only an exact match acts; a wrong entry closes the dialog with
								// no message and no change.
								if (editText.getText().toString().equals("3270")) {
									SharedPreferences.Editor editor = mPrefs.edit();
									// Flips the flag, then deletes the database and clears the
									// cache so the restarted app rebuilds its data under the new
									// mode.
									editor.putBoolean("developmentMode", !mPrefs.getBoolean("developmentMode", false)).apply();
									deleteDatabase(getString(R.string.database_name));
									mCacheManager.clearCache();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											restartApp();
										}
									});

								}
							}
						}).setNegativeButton("Cancel", null).create();


				pinDialog.show();

				//Force open soft keyboard
				pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				// Returning false leaves the click unhandled, unlike the other handlers, which
				// return true.
				return false;
			}
		});

		findPreference("change_language").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				changeLanguage();
				return true;
			}
		});

		// Opening this screen with a "popup" extra shows the language dialog immediately.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("popup"))
		{
			changeLanguage();
		}

	}

	/**
	 * Looks up a named string through the application; any exception is printed and "" is returned
	 * instead.
	 */
	public String getString(String name) {

		String value = "";

		try {
			value = ((ARCApplication) getApplication()).getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;

	}

	protected void changeLanguage() {

		int selectedLocale = 0;
		int index = 0;
		DictionaryManager dict = ((ARCApplication) getApplication()).mDictionary;

		String currentLocale = mPrefs.getString("locale", "");
        // Options carry one extra leading "Automatic" entry, so option i corresponds to locales
        // entry i-1.
        final ArrayList<Locale> locales = new ArrayList<>(dict.locales.size());
        final ArrayList<String> options = new ArrayList<>(dict.locales.size() + 1);

        options.add("Automatic");

        for (String languageCode : dict.locales) {

            Locale loc = new Locale(languageCode);

            if (loc != null) {
                locales.add(loc);
                options.add(loc.getDisplayLanguage(loc));

                // With locales ["en","fr"] and stored locale "fr", the match happens at index 1,
                // so selectedLocale becomes 2 and "Français" is preselected; if nothing matches,
                // it stays 0 (Automatic).
                if (currentLocale.equals(loc.getLanguage())) {
                    selectedLocale = index + 1;
                }
                index += 1;
            }

        }

		// Start from the preselected item so confirming without a new pick keeps it
		selectedLocaleOption = selectedLocale;

		new AlertDialog.Builder(ARCPreferenceView.this)
				.setTitle(getString("SelectLanguage"))
				.setSingleChoiceItems(options.toArray(new String[options.size()]), selectedLocale, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						selectedLocaleOption = which;

					}

				}).setPositiveButton("Change", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences.Editor editor = mPrefs.edit();
				// Option 0 removes the stored locale so the app falls back to automatic choice;
				// for example, option 1 with the locales above stores "en".
				if (selectedLocaleOption - 1 < 0) {
					editor.remove("locale");
				} else {
					editor.putString("locale", locales.get(selectedLocaleOption - 1).getLanguage());
				}

				StatsManager.registerEvent("Language Switching", "Switch to " + ((selectedLocaleOption - 1 < 0)? "Automatic" : locales.get(selectedLocaleOption - 1).getLanguage()));

				// The commit happens before the dictionary and database reload so they read the
				// new locale.
				editor.commit();

				((ARCApplication) getApplication()).loadDictionary();

                new SQLiteManager(mContext).reload();

				restartApp();

			}
		}).setNegativeButton("Close", null).show();
	}
	/**
	 * Relaunches the package's launch activity as a new task, clearing the existing activity stack
	 * so the app starts over from its entry screen.
	 */
	public void restartApp()
	{
		PackageManager pm = getPackageManager();
		Intent splashScreen = pm.getLaunchIntentForPackage(getPackageName());
		splashScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


		// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on; older versions rely on CLEAR_TOP
		// alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			splashScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		splashScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(splashScreen);
	}
}
