/*
 * Tests TCSMedicalClient against the local test server and DataManager, plus User's handling of
 * missing fields. answer runs a request and returns its listener's arguments, with success in slot
 * 0 and the message in slot 1.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.User;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;

import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends TestSupport {

	@Test
	public void loginKeepsTheUserAndTheMetaCategories() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		final DataManager data = DataManager.getInstance(activity);
		// the category trees arrive in a second request, answered after the login's listener
		waitFor(() -> data.getMetaCategories().get(1).getCategories() != null);
		// The user id is stored as the string "1". It is the id DocumentTest expects in the
		// document page URL.
		assertEquals("1", data.getUserId());
		assertEquals("Dr. Martin", data.getUserTitle());
		assertEquals(9, data.getMetaCategories().size());
		assertEquals("medicaments", data.getMetaCategories().get(0).getUri());
		assertEquals("Cancer du sein", data.getMetaCategories().get(1).getCategories().get(0).getLabel());
	}

	@Test
	public void wrongPasswordGivesTheServerError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A wrong password still answers the listener: false, plus the server's own error text.
		Object[] answer = answer(l -> TCSMedicalClient.getInstance().login(activity, MEDECIN, "mauvais", l));
		assertFalse((Boolean) answer[0]);
		assertEquals("Mot de passe incorrect", answer[1]);
	}

	@Test
	public void failedRequestsAnswerTheirListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// a page that is not JSON, as a broken server answers
		Consts.BASE_URL = server.getBaseUrl().replace("/api/", "/absent/");
		assertFalse((Boolean) answer(l -> TCSMedicalClient.getInstance().getUserInfos(activity, l))[0]);
		// Once the server is stopped the connection itself fails, and the listener gets the
		// no-connection message instead.
		server.stop();
		Object[] answer = answer(l -> TCSMedicalClient.getInstance().userPopulateFavorites(activity, l));
		assertFalse((Boolean) answer[0]);
		assertEquals("Aucune connexion internet. Assurez-vous d’être connecté pour accéder au service.", answer[1]);
	}

	@Test
	public void userOfTheServerGetsTheDefaultJobAndTheHighestSpeciality() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With status_type_id null, getJob falls back to its default label, while specialty_id 30
		// is looked up to its label.
		User user = new User(new JSONObject("{\"ID\": \"9\", \"status_type_id\": null, \"specialty_id\": 30}"));
		assertEquals("Médecin", user.getJob(activity));
		assertEquals("Ophtalmologie", user.getSpeciality(activity));
	}
}
