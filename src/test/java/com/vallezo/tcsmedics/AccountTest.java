package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.vallezo.tcsmedics.activities.ActivityHomeLogin;
import com.vallezo.tcsmedics.activities.ActivityHomeMedical;
import com.vallezo.tcsmedics.activities.ActivityInformationWebView;
import com.vallezo.tcsmedics.activities.ActivityMenu;
import com.vallezo.tcsmedics.activities.ActivitySignup;
import com.vallezo.tcsmedics.activities.Splashscreen;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idleFor(10);
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}


	/** Opens a signup picker as a finger would and chooses the entry. */
	private static void pick(Activity activity, int spinnerId, int entry) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(spinnerId).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		AlertDialog alert = latestAlert();
		find(alert.getWindow().getDecorView(), NumberPicker.class).setValue(entry);
		pressAlert(AlertDialog.BUTTON_POSITIVE);
	}

	private ActivityHomeLogin loginScreen(String mail, String password) {
		ActivityHomeLogin login = start(ActivityHomeLogin.class);
		type(login, R.id.editTextLoginMail, mail);
		type(login, R.id.editTextLoginPassword, password);
		click(login, R.id.textViewLoginValid);
		return login;
	}

	@Test
	public void loginOfAValidatedAccountOpensHome() throws Exception {
		final ActivityHomeLogin login = loginScreen(MEDECIN, MEDECIN_PASSWORD);
		waitFor(() -> login.isFinishing());
		next(login, ActivityHomeMedical.class);
		assertEquals(MEDECIN, DataManager.getInstance(login).getUserMail());
		assertEquals(MEDECIN_PASSWORD, DataManager.getInstance(login).getUserPassword());
	}

	@Test
	public void loginOfAnAccountNotValidatedOpensSignupInEditMode() throws Exception {
		final ActivityHomeLogin login = loginScreen("interne@exemple.fr", "interne123");
		waitFor(() -> login.isFinishing());
		ActivitySignup signup = next(login, ActivitySignup.class);
		assertEquals("Mettre à jour", ((android.widget.TextView) signup.findViewById(R.id.textViewSignupValid)).getText().toString());
		assertEquals("Durand", ((EditText) signup.findViewById(R.id.editTextSignupName)).getText().toString());
		assertTrue(visible(signup, R.id.textViewSignupUploadFile));
	}

	@Test
	public void loginErrorsShowAnAlert() throws Exception {
		final ActivityHomeLogin login = loginScreen(MEDECIN, "mauvais");
		waitFor(() -> latestAlert() != null && alertMessage().equals("Mot de passe incorrect"));
		assertFalse(login.isFinishing());

		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		type(login, R.id.editTextLoginMail, "pas-un-mail");
		click(login, R.id.textViewLoginValid);
		assertEquals("Veuillez saisir une adresse E-mail valide", alertMessage());
		assertEquals("", DataManager.getInstance(login).getUserId());

		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		type(login, R.id.editTextLoginMail, "inconnu@exemple.fr");
		click(login, R.id.textViewLoginForgot);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Aucun compte n'est associé à cette adresse e-mail"));
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		type(login, R.id.editTextLoginMail, MEDECIN);
		click(login, R.id.textViewLoginForgot);
		waitFor(() -> latestAlert() != null && alertMessage().startsWith("Un e-mail pour changer votre mot de passe"));
	}

	@Test
	public void splashLogsInWithStoredCredentials() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataManager.getInstance(activity).saveLogsInfos(MEDECIN, MEDECIN_PASSWORD);
		setFirstLaunchDone();
		final Splashscreen splash = start(Splashscreen.class);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("1", DataManager.getInstance(splash).getUserId());
		Intent home = nextIntent(splash);
		assertEquals(ActivityHomeMedical.class.getName(), home.getComponent().getClassName());
		assertFalse(home.hasExtra("argument_is_offline"));

		DataManager.getInstance(activity).saveLogsInfos("interne@exemple.fr", "interne123");
		final Splashscreen second = start(Splashscreen.class);
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		assertTrue(next(second, ActivitySignup.class).getIntent().getBooleanExtra("argument_from_splash", false));
	}

	@Test
	public void splashLoginErrorLeadsToLoginAfterTheAlert() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataManager.getInstance(activity).saveLogsInfos(MEDECIN, "ancien");
		setFirstLaunchDone();
		final Splashscreen splash = start(Splashscreen.class);
		waitFor(() -> latestAlert() != null);
		assertEquals("Mot de passe incorrect", alertMessage());
		idleFor(2100);
		assertNull(nextIntent(splash));
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		next(splash, ActivityHomeLogin.class);
	}

	@Test
	public void splashWithoutNetworkOpensHomeOffline() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		setFirstLaunchDone();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Splashscreen splash = start(Splashscreen.class);
		ActivityHomeMedical home = next(splash, ActivityHomeMedical.class);
		assertTrue(home.getIntent().getBooleanExtra("argument_is_offline", false));
		assertEquals("Vous accédez à l'application en mode hors connexion.", alertMessage());
	}

	@Test
	public void signupChecksTheFormThenCreatesTheAccount() throws Exception {
		ActivityHomeLogin login = start(ActivityHomeLogin.class);
		click(login, R.id.textViewLoginSignup);
		final ActivitySignup signup = next(login, ActivitySignup.class);
		assertFalse(visible(signup, R.id.textViewSignupUploadFile));

		click(signup, R.id.textViewSignupValid);
		assertEquals("Veuillez renseigner un statut", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		pick(signup, R.id.spinnerSignupStatut, 0);
		pick(signup, R.id.spinnerSignupSpeciality, 3);
		click(signup, R.id.textViewSignupValid);
		assertEquals("Veuillez accepter les CGU pour créer votre compte", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		((CheckBox) signup.findViewById(R.id.checkBoxSignupCGU)).setChecked(true);
		type(signup, R.id.editTextSignupMail, "nouveau@hopital");
		click(signup, R.id.textViewSignupValid);
		assertEquals("Veuillez saisir une adresse E-mail valide", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		type(signup, R.id.editTextSignupMail, "nouveau@hopital.fr");
		type(signup, R.id.editTextSignupFirstname, "Léa");
		type(signup, R.id.editTextSignupCity, "Lille");
		click(signup, R.id.textViewSignupValid);
		assertEquals("Veuillez renseigner le numéro RPPS/ADELI", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		type(signup, R.id.editTextSignupRPPS, "10001112223");
		type(signup, R.id.editTextSignupCountry, "France");
		type(signup, R.id.editTextSignupName, "Petit");
		type(signup, R.id.editTextSignupMdp, "secret1");
		type(signup, R.id.editTextSignupConfirmMdp, "secret2");
		click(signup, R.id.textViewSignupValid);
		assertEquals("Les mots de passe ne correspondent pas", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);

		type(signup, R.id.editTextSignupConfirmMdp, "secret1");
		click(signup, R.id.textViewSignupValid);
		waitFor(() -> latestAlert() != null && alertMessage().startsWith("Votre compte a bien été créé"));
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(visible(signup, R.id.textViewSignupUploadFile));
		assertFalse(visible(signup, R.id.layoutSignupCGU));
		assertEquals("nouveau@hopital.fr", DataManager.getInstance(signup).getUserMail());
		assertEquals("4", DataManager.getInstance(signup).getUserId());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "nouveau@hopital.fr", "secret1");
		assertFalse("a médecin starts not validated", DataManager.getInstance(activity).isValidatedStatus());
	}

	@Test
	public void patientAccountShowsNoStatusRppsOrUpload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "patient@exemple.fr", "patient123");
		Intent intent = new Intent(activity, ActivitySignup.class).putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
		ActivitySignup signup = start(ActivitySignup.class, intent);
		assertFalse(visible(signup, R.id.layoutSignupStatut));
		assertFalse(visible(signup, R.id.layoutSignupRPPS));
		assertFalse(visible(signup, R.id.textViewSignupUploadFile));
	}

	private ActivityMenu menuOfTheMedecin() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		return start(ActivityMenu.class);
	}

	private static void row(ActivityMenu menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.listviewMenu);
		list.performItemClick(null, position, position);
		idleFor(10);
	}

	@Test
	public void myInformationIsEditedOnTheServer() throws Exception {
		final ActivityMenu menu = menuOfTheMedecin();
		row(menu, 4);
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		ActivitySignup signup = next(menu, ActivitySignup.class);
		assertEquals("Mes informations", signup.getActionBar().getTitle());
		assertEquals("Lyon", ((EditText) signup.findViewById(R.id.editTextSignupCity)).getText().toString());
		type(signup, R.id.editTextSignupCity, "Grenoble");
		click(signup, R.id.textViewSignupValid);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Votre compte a bien été mis à jour."));

		answer(l -> TCSMedicalClient.getInstance().getUserInfos(signup, l));
		assertEquals("Grenoble", DataManager.getInstance(signup).getAppUser().getCity());
	}

	/** Takes the proof's picture with the camera, as the upload button offers. */
	private static void takePicture(ActivitySignup signup) {
		click(signup, R.id.textViewSignupUploadFile);
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		Intent camera = shadowOf(signup).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app answers with its picture
		Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(signup).receiveResult(camera, Activity.RESULT_OK, picture);
	}

	@Test
	public void proofOfStatusIsUploadedFromTheCamera() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "interne@exemple.fr", "interne123");
		Intent intent = new Intent(activity, ActivitySignup.class).putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
		final ActivitySignup signup = start(ActivitySignup.class, intent);
		// a server that answers no JSON: the upload fails and says so
		String service = Consts.BASE_URL;
		Consts.BASE_URL = service.replace("/api/", "/absent/");
		takePicture(signup);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Une erreur s'est produite. Veuillez réessayer ultérieurement."));
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(DataManager.getInstance(signup).isUploadWaiting());

		Consts.BASE_URL = service;
		takePicture(signup);
		waitFor(() -> latestAlert() != null && alertMessage().startsWith("Votre photographie a bien été transmise"));
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(DataManager.getInstance(signup).isUploadWaiting());
		int grey = signup.getResources().getColor(R.color.color_grey);
		assertEquals(grey, ((ColorDrawable) signup.findViewById(R.id.textViewSignupUploadFile).getBackground()).getColor());

		login(activity, "interne@exemple.fr", "interne123");
		assertTrue("the server keeps the status", DataManager.getInstance(activity).isUploadWaiting());
	}

	@Test
	public void logoutForgetsTheCredentials() throws Exception {
		ActivityMenu menu = menuOfTheMedecin();
		row(menu, 6);
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", DataManager.getInstance(menu).getUserMail());
		assertTrue(menu.isFinishing());
		Splashscreen splash = next(menu, Splashscreen.class);
		idleFor(2100);
		next(splash, ActivityHomeLogin.class);
	}

	@Test
	public void cguOpenInAWebView() throws Exception {
		ActivitySignup signup = start(ActivitySignup.class);
		click(signup, R.id.textViewSignupCGU);
		ActivityInformationWebView cgu = next(signup, ActivityInformationWebView.class);
		assertEquals("CGU", cgu.getActionBar().getTitle());
		assertNotNull(cgu.getIntent().getStringExtra("url"));
		cgu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(cgu.isFinishing());

		ActivityMenu menu = menuOfTheMedecin();
		row(menu, 5);
		assertEquals(ActivityInformationWebView.class.getName(), nextIntent(menu).getComponent().getClassName());
	}
}
