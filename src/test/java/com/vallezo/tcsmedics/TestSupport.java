package com.vallezo.tcsmedics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.stub.StubServer;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the stub server for each test and points the app at it, and drives the app's screens
 * as a user would.
 */
public abstract class TestSupport {

	public static final String MEDECIN = "medecin@exemple.fr";
	public static final String MEDECIN_PASSWORD = "medecin123";

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		Consts.BASE_URL = server.getBaseUrl();
		Consts.ZIP_URL = server.getZipUrl();
		Consts.TRACKING_URL = server.getTrackingUrl();
		DatabaseAdapter.removeInstance();
		DownloadService.mHandle = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, its clock 20 ms further each turn, until the condition holds, answers from the server included. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idleFor(20);
			Thread.sleep(20);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Builds the screen that the activity started last, which must be of the expected class. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return start(expected, intent);
	}

	public static Intent nextIntent(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	public static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	public static String alertMessage() {
		AlertDialog alert = latestAlert();
		assertNotNull("no alert shown", alert);
		return String.valueOf(shadowOf(alert).getMessage());
	}

	/** Presses a button of the alert on screen (AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL). */
	public static void pressAlert(int which) {
		AlertDialog alert = latestAlert();
		assertNotNull("no alert shown", alert);
		alert.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public interface ClientCall {
		void call(TCSMedicalClient.OnFinishClientListener listener);
	}

	/** Makes a call of the app's client and runs the looper until its listener answers: {isOk, message}. */
	public static Object[] answer(ClientCall call) throws Exception {
		final Object[] answer = new Object[2];
		call.call(new TCSMedicalClient.OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean isOk, String message) {
				answer[0] = isOk;
				answer[1] = message;
			}
		});
		waitFor(() -> answer[0] != null);
		return answer;
	}

	/** Logs the account in through the app's own client and stores its credentials. */
	public static void login(final Activity activity, String mail, String password) throws Exception {
		Object[] answer = answer(l -> TCSMedicalClient.getInstance().login(activity, mail, password, l));
		assertTrue(String.valueOf(answer[1]), (Boolean) answer[0]);
		DataManager.getInstance(activity).saveLogsInfos(mail, password);
	}

	/** Gives the device the free space the base download asks for (StatFs reads 0 otherwise). */
	public static void enoughStorage() {
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000000, 900000, 900000);
	}

	public static void setFirstLaunchDone() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(DataManager.PREFS_KEY_IS_FIRST_LAUNCH, false).commit();
	}

	public static void tap(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the seeded médecin in, past the first launch, as the screens after login expect. */
	public static Activity loggedInMedecin() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		setFirstLaunchDone();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG under target/screens. */
	public static void savePicture(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
