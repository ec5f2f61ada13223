/*
 * Detects a shake from accelerometer readings and, when it sees one, opens the home screen and
 * finishes the current activity. One shared instance is kept, and getInstance rebinds it to the
 * caller's context on every call, so it acts on whichever activity last asked for it. onResume
 * registers the listener and onPause removes it, so the two must be paired with the activity
 * lifecycle. A detected shake also unregisters the listener itself.
 */
package com.vallezo.tcsmedics.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.activities.ActivityHomeMedical;
import com.vallezo.tcsmedics.data.Consts;

//***************************Shake Detector************************************
public class ShakeDetector {
	private static ShakeDetector mInstance;

	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	private Context mContext;
	private SensorManager mSensorManager;

	
	public ShakeDetector(Context context) {
		super();
		mContext = context;
		
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		mAccel = 0.00f;
		// Starting both readings at gravity makes the first delta near zero for a device at rest.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}

	public static ShakeDetector getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ShakeDetector(context);
		}
		mInstance.setContext(context);
		return mInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			// The magnitude of the three axes, which is about 9.81 when the device is still.
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// Each sample keeps 90% of the previous filtered value and adds the change. Steady
			// readings give a delta of 0, so mAccel decays toward 0. A jump from 9.81 to 23 gives
			// a delta of about 13.2, which exceeds 12 and triggers the shake.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if (mAccel > 12) {
				// Unregistering first stops later samples in the same shake from starting the home
				// screen again.
				mSensorManager.unregisterListener(mSensorListener);
				Intent intent = new Intent(mContext, ActivityHomeMedical.class);
				((Activity) mContext).startActivityForResult(intent, Consts.REQUEST_CODE_FINISH);
				((Activity) mContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				
				((Activity)mContext).setResult(Activity.RESULT_OK);
				((Activity)mContext).finish();
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	public void onResume() {
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void onPause() {
		mSensorManager.unregisterListener(mSensorListener);
	}
	
}
