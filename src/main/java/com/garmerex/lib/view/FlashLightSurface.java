package com.garmerex.lib.view;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Turns the torch of the first camera with a flash on and off (CameraManager torch mode, which
 * needs no preview). The camera is looked up when the view is attached and again by initCamera().
 */
public class FlashLightSurface extends View {

	/**
	 * Told whether a camera with a flash was found.
	 */
	public interface Callback {
		void cameraReady();
		void cameraNotAvailable();
	}

	private Callback mCallback;
	/** The camera whose torch is used, or null when there is none or it was released. */
	private String mCameraId;

	public FlashLightSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initCamera();
	}

	public void initCamera() {
		mCameraId = null;
		try {
			CameraManager manager = getCameraManager();
			for (String id : manager.getCameraIdList()) {
				if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					mCameraId = id;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mCallback != null) {
			if (mCameraId != null) {
				mCallback.cameraReady();
			} else {
				mCallback.cameraNotAvailable();
			}
		}
	}

	/**
	 * Torch mode needs no preview; nothing to restart.
	 */
	public void startPreview() {
	}

	public void lightOn() {
		setTorch(true);
	}

	public void lightOff() {
		setTorch(false);
	}

	public void releaseCamera() {
		mCameraId = null;
	}

	private void setTorch(boolean on) {
		if (mCameraId == null) return;
		try {
			getCameraManager().setTorchMode(mCameraId, on);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CameraManager getCameraManager() {
		return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
	}
}
