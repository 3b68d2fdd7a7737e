/*
 * Tool-kit screen that builds a list of emergency tool rows and drives the camera flash and two
 * sound players behind them. Three flags coordinate the flash: on tracks whether the lamp is lit
 * and is shared by the flashlight switch, the strobe loop and onPause; strobeOn gates the strobe
 * loop; and paused halts it while the activity is in the background. The sound players live from
 * onStart to onStop. The camera is released in onPause, reopened in onResume, and its preview is
 * restarted when the window regains focus. createEmergencyTools, called from initialize, inflates
 * each row, wires its listeners, and hands all rows to addList in display order, with null for any
 * row that a build omits.
 */
package com.garmerex.arc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Alarm;
import com.garmerex.lib.Library;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCListView;
import com.garmerex.lib.view.FlashLightSurface;

import java.io.File;

import x.ui.XUISwitchView;

public class ToolKitView extends ARCListView implements FlashLightSurface.Callback {

	private FlashLightSurface mFlashLight;
	public LayoutInflater mLayoutInflater;
	public Context mContext;
	XUISwitchView mFlashLightSwitch, mStrobeLightSwitch, mAlarmSwitch, mSirenSwitch;
	private Alarm mAlarm, mSiren;
	/**
	 * True while the lamp is lit. The flashlight switch and every strobe tick flip it, and onPause
	 * and stopping the strobe force it to false.
	 */
	boolean on = false;
	/**
	 * Set in onPause, and cleared in onWindowFocusChanged after the preview restarts. onResume
	 * reads it so that it reopens the camera only after a pause.
	 */
	boolean paused = false;
	/**
	 * While true, the strobe runnable keeps reposting itself; the strobe switch listener sets and
	 * clears it.
	 */
	boolean strobeOn = false;

	public Handler mStrobeHandler = new Handler();

	/**
	 * Used as a Runnable posted to mStrobeHandler, so run executes on the handler's thread. Each
	 * run flips the lamp and reposts itself 100 ms later, so the light changes state every 100 ms,
	 * which is one on-off cycle per 200 ms.
	 */
	public Thread mStrobeThread = new Thread() {
		@Override
		public void run() {
			// Checked at each tick. Clearing strobeOn or setting paused ends the loop at its next
			// run without removing the pending callback.
			if(!paused && strobeOn) {
				if(on) {
					mFlashLight.lightOff();
					on = on ? false : true;
				} else {
					mFlashLight.lightOn();
					on = on ? false : true;
				}

				mStrobeHandler.postDelayed(mStrobeThread, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLayoutRes = R.layout.toolkit_list_view;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initialize() {
		StatsManager.registerPage("Tool Kit", this);
		mContext = this;
		mLayoutInflater = getLayoutInflater();
		// createEmergencyTools inflates rows with mLayoutInflater, and its click handlers use
		// mContext, so both are assigned first.
		createEmergencyTools();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(getString("ToolKitEmergencyTools"));

		// The flash surface is found after the rows are built. This works because row listeners
		// read mFlashLight only when tapped.
		mFlashLight = (FlashLightSurface) this.findViewById(R.id.surface);
		mFlashLight.setCallback(this);
	}

	public void refreshTextViewSizes() {
		refreshTextViewSizes((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	@Override
	public void onStart() {
		super.onStart();
		// A custom alarm.mp3 in the external cache dir replaces the bundled alarm sound when
		// present. The players are rebuilt on every start because onStop destroys them.
		File custom = new File(mContext.getExternalCacheDir() + "/alarm.mp3");
		if(custom.exists()) {
			mAlarm = new Alarm(mContext, custom.getAbsolutePath());
		} else {
			mAlarm = new Alarm(mContext, R.raw.alarm);
		}

		mSiren = new Alarm(mContext, R.raw.tornado_siren);
	}

	@Override
	public void cameraReady() {
	}

	@Override
	public void cameraNotAvailable() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The preview restarts only when focus returns after a pause, because onPause released the
		// camera. Clearing paused here lets a strobe loop that is started again keep running.
		if(hasFocus) {
			if(paused) {
				mFlashLight.startPreview();
				paused = false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The lamp is switched off before the camera is released, and the flag and the flashlight
		// switch follow it. Setting paused also stops the strobe loop at its next tick.
		mFlashLight.lightOff();
		on = false;
		mFlashLightSwitch.setSwitchState(XUISwitchView.SwitchState.OFF);
		mFlashLight.releaseCamera();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The camera is reopened only when onPause has released it.
		if(paused) {
			mFlashLight.initCamera();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each player is stopped, then destroyed, then nulled. A repeated stop then does nothing,
		// and onStart creates fresh players.
		if(mSiren != null) {
			mSiren.stop();
			mSiren.destroy();
			mSiren = null;
		}

		if(mAlarm != null) {
			mAlarm.stop();
			mAlarm.destroy();
			mAlarm = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void createEmergencyTools() {

		//FLASHLIGHT
		View flashlight = mLayoutInflater.inflate(R.layout.common_switch_item,null);
		((TextView)flashlight.findViewById(R.id.title)).setText(getString("ToolKitFlashlight"));
		((ImageView)flashlight.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_flashlight);
		flashlight.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		flashlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row toggles the switch. The lamp itself changes only in the
				// switch's mode listener.
				mFlashLightSwitch.toggle();
			}
		});
		mFlashLightSwitch = (XUISwitchView) flashlight.findViewById(R.id.switch_view);
		mFlashLightSwitch.setSwitchState(XUISwitchView.SwitchState.OFF);
		mFlashLightSwitch.setOnModeChangedListener(new XUISwitchView.OnModeChangedListener() {
			@Override
			public void onModeChanged(View v, XUISwitchView.SwitchState newState) {
				// newState is ignored and the lamp flips according to on. Lamp and switch
				// therefore stay in step as long as both change together, as they do here and in
				// onPause.
				if(on) {
					mFlashLight.lightOff();
					on = on ? false : true;
				} else {
					mFlashLight.lightOn();
					on = on ? false : true;
				}
			}
		});

		//STROBELIGHT
		View strobelight = mLayoutInflater.inflate(R.layout.common_switch_item,null);
		((TextView)strobelight.findViewById(R.id.title)).setText(getString("ToolKitStrobeLight"));
		((ImageView)strobelight.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_strobe);
		strobelight.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		strobelight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStrobeLightSwitch.toggle();
			}
		});
		mStrobeLightSwitch = (XUISwitchView) strobelight.findViewById(R.id.switch_view);
		mStrobeLightSwitch.setSwitchState(XUISwitchView.SwitchState.OFF);
		mStrobeLightSwitch.setOnModeChangedListener(new XUISwitchView.OnModeChangedListener() {
			@Override
			public void onModeChanged(View v, XUISwitchView.SwitchState newState) {
				// Turning the strobe off also forces the lamp off and clears on, so a strobe
				// stopped mid-flash leaves the light dark. Turning it on posts the first tick 100
				// ms ahead, and strobeOn is set before that tick runs.
				if(strobeOn) {
					mFlashLight.lightOff();
					on = false;
					strobeOn = false;
				} else {
					mStrobeHandler.postDelayed(mStrobeThread, 100);
					strobeOn = true;
				}
			}
		});

		//ALARM
		View alarm = mLayoutInflater.inflate(R.layout.common_switch_item,null);
		((TextView)alarm.findViewById(R.id.title)).setText(getString("ToolKitAlarm"));
		((ImageView)alarm.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_alarm);
		alarm.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		alarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlarmSwitch.toggle();
			}
		});
		mAlarmSwitch = (XUISwitchView) alarm.findViewById(R.id.switch_view);
		mAlarmSwitch.setSwitchState(XUISwitchView.SwitchState.OFF);
		mAlarmSwitch.setOnModeChangedListener(new XUISwitchView.OnModeChangedListener() {
			@Override
			public void onModeChanged(View v, XUISwitchView.SwitchState newState) {
				// togglePlay flips playback of the player that onStart created for the current
				// visible period.
				mAlarm.togglePlay();
			}
		});

		//TORNADO SIREN
		View siren = null;
		// The siren row is built only when the short app name equals the checked value; otherwise
		// siren stays null in its slot in addList.
		if(getString(R.string.short_app_name).equals("tornado")) {
			siren = mLayoutInflater.inflate(R.layout.common_switch_item,null);
			((TextView)siren.findViewById(R.id.title)).setText(getString("ToolKitSiren"));
			((ImageView)siren.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_alarm);
			siren.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
			siren.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSirenSwitch.toggle();
				}
			});
			mSirenSwitch = (XUISwitchView) siren.findViewById(R.id.switch_view);
			mSirenSwitch.setSwitchState(XUISwitchView.SwitchState.OFF);
			mSirenSwitch.setOnModeChangedListener(new XUISwitchView.OnModeChangedListener() {
				@Override
				public void onModeChanged(View v, XUISwitchView.SwitchState newState) {
					mSiren.togglePlay();
				}
			});
		}

		//MAKE A PLAN
		View makePlan = null;
		// The plan row is left null when the short app name equals the checked value.
		if(!getString(R.string.short_app_name).equals("firstaid")) {
			makePlan = mLayoutInflater.inflate(R.layout.common_list_item,null);
			((TextView)makePlan.findViewById(R.id.title)).setText(getString("ToolkitPlanLinkText"));
			((ImageView)makePlan.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_makeaplan);
			makePlan.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
			makePlan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent planIntent = new Intent(mContext,MakePlanView.class);
					startActivity(planIntent);
				}
			});
		}

		//I`M SAFE
		View imSafe = mLayoutInflater.inflate(R.layout.common_list_item,null);
		((TextView)imSafe.findViewById(R.id.title)).setText(getString("ToolKitImSafe"));
		((ImageView)imSafe.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_safe);
		imSafe.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		imSafe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent imSafe = new Intent(ToolKitView.this,ImSafeView.class);
				startActivity(imSafe);
			}
		});

		//FIRST AID
		View firstAid = mLayoutInflater.inflate(R.layout.common_list_item,null);
		((TextView)firstAid.findViewById(R.id.title)).setText(getString("ToolkitFirstAidLinkText"));
		((ImageView)firstAid.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_firstaid);
		firstAid.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		firstAid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the companion package named here is installed, its launch intent is started;
				// otherwise its store listing is opened through the market scheme.
				if (Library.isAppInstalled(mContext, "com.garmerex.arc.fa")) {
				    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.garmerex.arc.fa");
				    startActivity(launchIntent);
				} else {
				    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				    marketIntent.setData(Uri.parse("market://details?id=com.garmerex.arc.fa"));
				    startActivity(marketIntent);		
				}
			}
		});

		//ADD ALL OF THEM TO THE LIST
		this.addList(getString("ToolKitEmergencyTools").toUpperCase(), flashlight, strobelight, alarm, siren, makePlan, imSafe, firstAid);
		// Runs after addList, so sizes are refreshed across the whole content view, including the
		// new rows.
		refreshTextViewSizes();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home closes the screen, and the item is still passed on to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onListItemClicked(int index) {
		
	}

	@Override
	public void onListItemClicked(String row) {
		
	}
}
