/*
 * Runs the launch path from splash to login to the medical home, each step taking the screen the
 * previous one started. Only the médecin credentials are typed in, and the home screen is reached
 * only after login finishes.
 */
package com.vallezo.tcsmedics;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.vallezo.tcsmedics.activities.ActivityHomeLogin;
import com.vallezo.tcsmedics.activities.ActivityHomeMedical;
import com.vallezo.tcsmedics.activities.Splashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app in Robolectric, from its launcher intent, against the stub
 * server. It prints each screen it reaches and saves a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport {

	/**
	 * Counts the screens shown, so each saved picture gets a rising two-digit prefix.
	 */
	private int mCount;

	@Test
	public void run() throws Exception {
		System.out.println("Stub server: " + server.getBaseUrl());
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Splashscreen splash = start(Splashscreen.class, launcher);
		show(splash);
		// The 2.1 s idle lets the splash screen start the login screen, which next then takes.
		idleFor(2100);
		ActivityHomeLogin login = next(splash, ActivityHomeLogin.class);
		show(login);
		((EditText) login.findViewById(R.id.editTextLoginMail)).setText(MEDECIN);
		((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(MEDECIN_PASSWORD);
		login.findViewById(R.id.textViewLoginValid).performClick();
		// The wait ends once the login screen is finishing, and only then is the home screen
		// taken.
		waitFor(() -> login.isFinishing());
		show(next(login, ActivityHomeMedical.class));
	}

	private void show(Activity activity) throws Exception {
		idleFor(100);
		// The first screen is saved as 01-Splashscreen and the second as 02-ActivityHomeLogin.
		String name = String.format("%02d-%s", ++mCount, activity.getClass().getSimpleName());
		System.out.println("Screen: " + name + " (" + activity.getTitle() + ")");
		savePicture(activity, name);
	}
}
