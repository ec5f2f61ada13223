/*
 * Robolectric tests of the medicines home. They cover searching, expanding and opening results,
 * the last-viewed list, the ATC category drill-down, the invitation counter, and the prompts for
 * an account not yet validated. The pager's pages are fragments whose views appear later, so
 * helpers fetch them from the adapter on every call. Tests wait on a visible state (loading gone,
 * groups present, an alert, a started activity) before asserting. DataManager is used directly
 * both to seed state and to check counters.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.vallezo.tcsmedics.activities.ActivityHomeMedics;
import com.vallezo.tcsmedics.activities.ActivityListCategories;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.activities.ActivitySignup;
import com.vallezo.tcsmedics.adapter.ViewPagerAccueilAdapter;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MedicinesTest extends TestSupport {

	/**
	 * Returns the view of the pager fragment at that position, or null until it exists. Page 0
	 * holds the search results and page 1 the linked documents.
	 */
	private static View page(ActivityHomeMedics medics, int position) {
		ViewPager pager = (ViewPager) medics.findViewById(R.id.pager);
		return ((ViewPagerAccueilAdapter) pager.getAdapter()).getItem(position).getView();
	}

	/** Types the search and waits for the results page to show them. */
	private static ExpandableListView search(final ActivityHomeMedics medics, String text) throws Exception {
		((EditText) medics.findViewById(R.id.editTextAcceuilSearch)).setText(text);
		// The page must exist, its loading layout must be gone and at least one group must be
		// shown, so a search with no result never satisfies this wait.
		waitFor(() -> page(medics, 0) != null && page(medics, 0).findViewById(R.id.layoutAcceuilLoading).getVisibility() == View.GONE
				&& ((ExpandableListView) page(medics, 0).findViewById(R.id.expandableListViewSearchedDocs)).getExpandableListAdapter().getGroupCount() > 0);
		return (ExpandableListView) page(medics, 0).findViewById(R.id.expandableListViewSearchedDocs);
	}

	/**
	 * Counts rows on the linked-documents page, which the caller must already have had created by
	 * a search.
	 */
	private static int linkedCount(ActivityHomeMedics medics) {
		return ((ListView) page(medics, 1).findViewById(android.R.id.list)).getAdapter().getCount();
	}

	@Test
	public void searchExpandsOpensAndRemembersTheMedicine() throws Exception {
		loggedInMedecin();
		final ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		// A visible click area means nothing has been viewed yet, and a validated médecin gets no
		// prompt on arrival.
		assertTrue("nothing viewed yet", medics.findViewById(R.id.textViewAcceuilClickArea).getVisibility() == View.VISIBLE);
		assertNull("a validated médecin gets no prompt", latestAlert());

		ExpandableListView results = search(medics, "paracétamol");
		assertEquals(2, results.getExpandableListAdapter().getGroupCount());
		assertEquals("DOLIPRANE 1000 mg, comprimé", ((Document) results.getExpandableListAdapter().getGroup(0)).getLabel());
		assertEquals(1, linkedCount(medics));
		// The group view is built through the adapter and its expand layout clicked, which expands
		// group 0 into three children.
		View group = results.getExpandableListAdapter().getGroupView(0, false, null, results);
		group.findViewById(R.id.layoutItemListSearchExpand).performClick();
		assertTrue(results.isGroupExpanded(0));
		assertEquals("the medicine itself, then its two forms", 3, results.getExpandableListAdapter().getChildrenCount(0));

		// The row is tapped at its centre in window coordinates through the decor view, so the
		// touch goes through normal dispatch. The idle beforehand lets the expanded list lay out
		// its rows.
		idleFor(100);
		View row = results.getChildAt(0);
		int[] place = new int[2];
		row.getLocationInWindow(place);
		tap(medics.getWindow().getDecorView(), place[0] + row.getWidth() / 2, place[1] + row.getHeight() / 2);
		waitFor(() -> shadowOf(medics).peekNextStartedActivity() != null);
		assertEquals("DOLIPRANE 1000 mg, comprimé", next(medics, ActivityListIndexs.class).getActionBar().getTitle());

		((EditText) medics.findViewById(R.id.editTextAcceuilSearch)).setText("");
		StickyListHeadersListView lastViewed = (StickyListHeadersListView) medics.findViewById(R.id.stickyListAcceuil);
		assertEquals(View.VISIBLE, lastViewed.getVisibility());
		assertEquals("med-1", ((Document) lastViewed.getAdapter().getItem(0)).getId());
	}

	@Test
	public void searchFollowsTheScreenRecreatedThenLeft() throws Exception {
		loggedInMedecin();
		// The controller is kept so that the same screen can be recreated and later paused,
		// stopped and destroyed.
		ActivityController<ActivityHomeMedics> controller = Robolectric.buildActivity(ActivityHomeMedics.class).setup();
		search(controller.get(), "paracétamol");
		// a configuration change: the pager restores its pages
		final ActivityHomeMedics medics = controller.recreate().get();
		((EditText) medics.findViewById(R.id.editTextAcceuilSearch)).setText("tamox");
		waitFor(() -> {
			View page = page(medics, 0);
			ExpandableListView results = page == null ? null : (ExpandableListView) page.findViewById(R.id.expandableListViewSearchedDocs);
			return results != null && results.getExpandableListAdapter().getGroupCount() > 0
					&& ((Document) results.getExpandableListAdapter().getGroup(0)).getLabel().startsWith("TAMOXIFENE");
		});

		// the user leaves before the next search starts
		((EditText) medics.findViewById(R.id.editTextAcceuilSearch)).setText("paracétamol");
		// No assertion follows: the test passes as long as nothing fails while the pending search
		// runs on for 1.5 s after destroy.
		controller.pause().stop().destroy();
		idleFor(1500);
	}

	@Test
	public void linkedDocumentsAreWithheldFromAnAccountNotValidated() throws Exception {
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "interne@exemple.fr", "interne123");
		setFirstLaunchDone();
		ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		// The negative button dismisses the not-validated prompt. Results still come, but with no
		// linked documents and with the no-result text showing.
		pressAlert(AlertDialog.BUTTON_NEGATIVE);
		search(medics, "paracétamol");
		assertEquals(0, linkedCount(medics));
		assertEquals(View.VISIBLE, page(medics, 1).findViewById(R.id.textViewSearchedDocsNoResult).getVisibility());
	}

	@Test
	public void lastViewedKeepsThreeNewestFirst() throws Exception {
		Activity activity = loggedInMedecin();
		DataManager data = DataManager.getInstance(activity);
		// Adding a, b, c, d, b reads back as b, d, c. Three are kept, newest first, a repeated id
		// moves to the front instead of appearing twice, and a drops off.
		for (String id : new String[] { "a", "b", "c", "d", "b" }) {
			data.addLastView(new Document(id, id, id, "medicaments", Document.STICKY_ID_LAST_VIEW, -1));
		}
		List<String> ids = new ArrayList<String>();
		for (Document doc : data.getListHome()) {
			ids.add(doc.getId());
		}
		assertEquals(Arrays.asList("b", "d", "c"), ids);
	}

	@Test
	public void atcCategoryListsItsMedicinesOnline() throws Exception {
		loggedInMedecin();
		ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		// Three category levels, Médicaments and then the first entry twice, end in the
		// Paracétamol documents, which load online, hence the wait.
		medics.findViewById(R.id.imageViewAccueilGoCats).performClick();
		ActivityListCategories categories = next(medics, ActivityListCategories.class);
		assertEquals("Médicaments", categories.getActionBar().getTitle());
		((ListView) categories.findViewById(R.id.listViewItems)).performItemClick(null, 0, 0);
		ActivityListCategories analgesics = next(categories, ActivityListCategories.class);
		((ListView) analgesics.findViewById(R.id.listViewItems)).performItemClick(null, 0, 0);
		final ActivityListCategories paracetamol = next(analgesics, ActivityListCategories.class);
		((ListView) paracetamol.findViewById(R.id.listViewItems)).performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(paracetamol).peekNextStartedActivity() != null);
		ActivityListDocuments documents = next(paracetamol, ActivityListDocuments.class);
		assertEquals("Paracétamol", documents.getActionBar().getTitle());
		assertEquals(2, ((ListView) documents.findViewById(R.id.listViewItems)).getAdapter().getCount());
	}

	@Test
	public void invitationPromptFollowsTheSearchCount() throws Exception {
		Activity activity = loggedInMedecin();
		DataManager data = DataManager.getInstance(activity);
		List<Integer> shown = new ArrayList<Integer>();
		// Over thirty counted searches the prompt fires on the 6th, 16th and 26th, that is after
		// five and then every tenth. After setParrainageDone it never fires.
		for (int search = 1; search <= 30; search++) {
			if (data.addCountParrainage(true)) {
				shown.add(search);
			}
		}
		assertEquals("after five counted searches, then every tenth", Arrays.asList(6, 16, 26), shown);
		data.setParrainageDone();
		for (int search = 1; search <= 30; search++) {
			assertTrue(!data.addCountParrainage(true));
		}
	}

	@Test
	public void invitationIsSentAfterTheFifthSearch() throws Exception {
		Activity activity = loggedInMedecin();
		DataManager data = DataManager.getInstance(activity);
		// Five counted searches beforehand make the on-screen search the sixth, which raises the
		// invitation prompt.
		for (int search = 1; search <= 5; search++) {
			data.addCountParrainage(true);
		}
		final ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		search(medics, "tamoxif");
		waitFor(() -> latestAlert() != null);
		EditText mails = find(latestAlert().getWindow().getDecorView(), EditText.class);
		// Two addresses in one comma-separated field reach the server as an emails array of two.
		// Sending then stops any further prompt.
		mails.setText("a.durand@chu.fr, b.roux@clinique.fr");
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Vos invitations ont bien été envoyées"));
		assertEquals(2, server.mails.get(0).getJSONArray("emails").length());
		assertTrue(!data.addCountParrainage(true));
	}

	@Test
	public void firstVisitOfAnAccountNotValidatedOffersTheProof() throws Exception {
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "interne@exemple.fr", "interne123");
		setFirstLaunchDone();
		ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		assertTrue(alertMessage().startsWith("Votre compte n'est pas encore validé"));
		// The positive button opens signup flagged as coming from the popup, and that screen shows
		// the proof upload.
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		ActivitySignup signup = next(medics, ActivitySignup.class);
		assertTrue(signup.getIntent().getBooleanExtra(ActivitySignup.ARGUMENT_FROM_POPUP, false));
		assertEquals(View.VISIBLE, signup.findViewById(R.id.textViewSignupUploadFile).getVisibility());

		// Starting the screen again must raise no new prompt: there is either no alert or the same
		// one as before.
		AlertDialog previous = latestAlert();
		start(ActivityHomeMedics.class);
		assertTrue("only the first time", latestAlert() == null || latestAlert() == previous);
	}
}
