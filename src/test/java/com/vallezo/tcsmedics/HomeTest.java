/*
 * Robolectric tests of the medical home screen and the screens it leads to, run against the stub
 * server held in the `server` field. Each test logs in, starts an activity, and drives it with
 * taps, item clicks, typed text, menu items or sensor events. It then checks the next started
 * intent, an action-bar title or an alert message. Screens that load data in the background are
 * followed with waitFor on a visible effect before asserting. DataManager is seeded and read
 * directly, so any seeding happens before the screen under test is started.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.activities.ActivityHomeMedical;
import com.vallezo.tcsmedics.activities.ActivityHomeMedics;
import com.vallezo.tcsmedics.activities.ActivityListCategories;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.activities.ActivityListOrganizations;
import com.vallezo.tcsmedics.activities.ActivityMenu;
import com.vallezo.tcsmedics.activities.ActivityPersonnalisation;
import com.vallezo.tcsmedics.activities.ActivityTools;
import com.vallezo.tcsmedics.activities.ActivityTuto;
import com.vallezo.tcsmedics.adapter.ListPersonnalisationAdapter;
import com.vallezo.tcsmedics.adapter.ViewPagerMenuAdapter;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.MetaCategory;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.vallezo.tcsmedics.utils.BlocMedicalManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.utils.ShakeDetector;
import com.vallezo.tcsmedics.widget.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

	/** Taps cell item (row * 2 + column) of the page on screen. */
	private static void tapCell(ActivityHomeMedical home, int page, int item) {
		VerticalViewPager pager = (VerticalViewPager) home.findViewById(R.id.verticalViewPagerHomeMedical);
		// Switching without smooth scrolling puts the page in place at once, and the short idle
		// lets it settle before its size and the bar height are read.
		pager.setCurrentItem(page, false);
		idleFor(10);
		int bar = ProjectUtils.getActionBarHeight(home);
		// The area below the action bar holds three rows of two cells. With a height of 1000 px
		// and a bar of 100 px, rowHeight is 300, so item 5 (integer division gives row 2, odd
		// gives the right column) is tapped at x = 0.75 × width and y = 100 + 2.5 × 300 = 850, the
		// centre of that cell.
		float rowHeight = (pager.getHeight() - bar) / 3f;
		tap(pager, (item % 2 == 0 ? 0.25f : 0.75f) * pager.getWidth(), bar + (item / 2 + 0.5f) * rowHeight);
	}

	/**
	 * Returns null when nothing was started, so an assertEquals on it fails with a message rather
	 * than a NullPointerException.
	 */
	private static String nextClass(Activity activity) {
		Intent intent = nextIntent(activity);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void tilesOfEachPageOpenTheirScreens() throws Exception {
		Activity activity = loggedInMedecin();
		// The organization of groupType page is added before the home screen starts, and that is
		// what gives the pager the third page counted below.
		DataManager.getInstance(activity).getUserOrganizations().add(new com.vallezo.tcsmedics.model.Organization(activity,
				new org.json.JSONObject().put("ID", "g3").put("groupLabel", "Ligue contre le cancer").put("groupType", "page")));
		ActivityHomeMedical home = start(ActivityHomeMedical.class);
		ViewPager pager = (ViewPager) home.findViewById(R.id.verticalViewPagerHomeMedical);
		assertEquals("first page, a page of 6 categories, a page with the organization", 3, pager.getAdapter().getCount());

		tapCell(home, 0, 2);
		assertEquals(ActivityHomeMedics.class.getName(), nextClass(home));
		tapCell(home, 0, 4);
		ActivityListCategories cancers = next(home, ActivityListCategories.class);
		assertEquals("Cancers", cancers.getActionBar().getTitle());
		tapCell(home, 0, 5);
		assertEquals("Symptômes", next(home, ActivityListCategories.class).getActionBar().getTitle());
		tapCell(home, 1, 1);
		assertEquals("Info patients", next(home, ActivityListCategories.class).getActionBar().getTitle());
		tapCell(home, 1, 2);
		assertEquals("Ma Bibliothèque", next(home, ActivityListDocuments.class).getActionBar().getTitle());
		tapCell(home, 1, 3);
		assertEquals(ActivityTools.class.getName(), nextClass(home));
		tapCell(home, 1, 4);
		assertEquals("page", next(home, ActivityListOrganizations.class).getIntent().getStringExtra("argument_group_type"));
		tapCell(home, 1, 5);
		// Only the intent's extra is checked here; the group organizations screen itself is not
		// taken.
		assertEquals("group", nextIntent(home).getStringExtra("argument_group_type"));
		// The organization tile starts its documents screen after a background step, so the test
		// waits for the started activity before taking it.
		tapCell(home, 2, 0);
		final ActivityHomeMedical fromHome = home;
		waitFor(() -> shadowOf(fromHome).peekNextStartedActivity() != null);
		ActivityListDocuments documents = next(home, ActivityListDocuments.class);
		assertEquals("Ligue contre le cancer", documents.getActionBar().getTitle());
		assertEquals(2, ((ListView) documents.findViewById(R.id.listViewItems)).getAdapter().getCount());

		// The menu image starts the menu. A back press on home asks for confirmation, and the
		// positive button finishes the activity.
		home.findViewById(R.id.imageViewHomeMedicalMenu).performClick();
		assertEquals(ActivityMenu.class.getName(), nextClass(home));
		home.onBackPressed();
		assertEquals("Voulez-vous vraiment quitter l'application ?", alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void accountNotValidatedGetsItsWarning() throws Exception {
		// A plain activity provides a context to log in with before any app screen exists.
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, "interne@exemple.fr", "interne123");
		// Marking the first launch as done keeps the base-download prompt, seen in the
		// first-launch test, from showing in place of the warning.
		setFirstLaunchDone();
		ActivityHomeMedical home = start(ActivityHomeMedical.class);
		// The cancers cell is refused to this account with a warning. After the neutral button
		// closes it, cell 0 still opens the medicines home.
		tapCell(home, 0, 4);
		assertEquals("Votre compte n'est pas encore validé", alertMessage());
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		tapCell(home, 0, 0);
		assertEquals(ActivityHomeMedics.class.getName(), nextClass(home));
	}

	@Test
	public void firstLaunchOffersTheBaseAndOpensTheTutorial() throws Exception {
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		// No setFirstLaunchDone here, so home shows the download advice, starts the tutorial and
		// clears the first-launch flag.
		ActivityHomeMedical home = start(ActivityHomeMedical.class);
		assertTrue(alertMessage().startsWith("Nous vous recommandons de télécharger la base"));
		assertEquals(ActivityTuto.class.getName(), nextClass(home));
		assertFalse(DataManager.getInstance(home).getIsFirstLaunch());
	}

	@Test
	public void categoriesLeadToTheirDocuments() throws Exception {
		loggedInMedecin();
		ActivityHomeMedical home = start(ActivityHomeMedical.class);
		final DataManager data = DataManager.getInstance(home);
		// The cancers tile is tapped only once the categories of the second selected meta-category
		// are loaded, so the list opened next is filled.
		waitFor(() -> data.getMetaCategoriesSelected().get(1).getCategories() != null);
		tapCell(home, 0, 4);
		final ActivityListCategories cancers = next(home, ActivityListCategories.class);
		ListView list = (ListView) cancers.findViewById(R.id.listViewItems);
		assertEquals(2, list.getAdapter().getCount());
		// Two levels down, through the first cancer and then its first subcategory, the path ends
		// in a documents list titled with that subcategory.
		list.performItemClick(null, 0, 0);
		ActivityListCategories breast = next(cancers, ActivityListCategories.class);
		assertEquals("Cancer du sein", breast.getActionBar().getTitle());
		final ActivityListCategories level2 = breast;
		((ListView) breast.findViewById(R.id.listViewItems)).performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(level2).peekNextStartedActivity() != null);
		ActivityListDocuments documents = next(breast, ActivityListDocuments.class);
		assertEquals("Traitements", documents.getActionBar().getTitle());
		ListView docs = (ListView) documents.findViewById(R.id.listViewItems);
		assertEquals("Recommandations cancer du sein", ((Document) docs.getAdapter().getItem(0)).getLabel());

		// Back on the first level, the second cancer has no documents, so the click raises an
		// alert instead of a new screen.
		list.performItemClick(null, 1, 1);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Aucun document disponible"));

		docs.performItemClick(null, 0, 0);
		final ActivityListDocuments fromDocuments = documents;
		waitFor(() -> shadowOf(fromDocuments).peekNextStartedActivity() != null);
		next(documents, ActivityListIndexs.class);
		// The menu is started for a result, and a RESULT_OK coming back finishes the documents
		// screen.
		documents.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_menu));
		Intent menu = shadowOf(documents).getNextStartedActivityForResult().intent;
		assertEquals(ActivityMenu.class.getName(), menu.getComponent().getClassName());
		shadowOf(documents).receiveResult(menu, Activity.RESULT_OK, null);
		assertTrue("a RESULT_OK unwinds the screen", documents.isFinishing());
	}

	@Test
	public void organizationsOfATypeListTheirDocuments() throws Exception {
		Activity activity = loggedInMedecin();
		Intent intent = new Intent(activity, ActivityListOrganizations.class).putExtra("argument_group_type", "group");
		final ActivityListOrganizations groups = start(ActivityListOrganizations.class, intent);
		final ListView list = (ListView) groups.findViewById(R.id.listViewItems);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// The server's row order is not relied on: the row holding group g4 is picked wherever it
		// lands.
		int position = ((com.vallezo.tcsmedics.model.Organization) list.getAdapter().getItem(0)).getGroupId().equals("g4") ? 0 : 1;
		list.performItemClick(null, position, position);
		waitFor(() -> shadowOf(groups).peekNextStartedActivity() != null);
		ActivityListDocuments documents = next(groups, ActivityListDocuments.class);
		assertEquals("Réseau Onco-Rhône", documents.getActionBar().getTitle());
		assertEquals(2, ((ListView) documents.findViewById(R.id.listViewItems)).getAdapter().getCount());
	}

	@Test
	public void personalisationChangesTheHomeTiles() throws Exception {
		Activity activity = loggedInMedecin();
		ActivityPersonnalisation perso = start(ActivityPersonnalisation.class);
		final StickyListHeadersListView list = (StickyListHeadersListView) perso.findViewById(R.id.stickyListOrganization);
		waitFor(() -> list.getAdapter() != null);
		ListPersonnalisationAdapter adapter = (ListPersonnalisationAdapter) list.getAdapter();
		// Rows run categories, then pages, then groups. Index 8 is therefore the first page row
		// and index 11 the last of the four pages shown.
		assertEquals("8 categories, 4 of the 5 pages, the 2 groups", 14, adapter.getCount());

		View cancerRow = adapter.getView(0, null, list);
		assertEquals("Cancers", ((TextView) cancerRow.findViewById(R.id.textviewItemListOrganizationLabel)).getText().toString());
		// Cancers is unticked and a page is ticked; the page tick reports the addition with an
		// alert naming it.
		cancerRow.findViewById(R.id.checkboxItemListOrganizationIndicator).performClick();
		View pageRow = adapter.getView(8, null, list);
		String page = ((TextView) pageRow.findViewById(R.id.textviewItemListOrganizationLabel)).getText().toString();
		pageRow.findViewById(R.id.checkboxItemListOrganizationIndicator).performClick();
		assertEquals("La page " + page + " a été ajoutée dans le menu.", alertMessage());

		View lastPage = adapter.getView(11, null, list);
		TextView seeMore = (TextView) lastPage.findViewById(R.id.textviewItemListOrganizationVoirPlus);
		assertEquals("Voir plus", seeMore.getText().toString());
		// See more reveals the fifth page, so 14 rows become 15 and the toggle moves from index 11
		// to 12 with the text Voir moins. Pressing it brings the count back to 14.
		seeMore.performClick();
		// a drag at once, before the list is drawn again
		long now = android.os.SystemClock.uptimeMillis();
		list.getWrappedList().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
		list.getWrappedList().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.getWrappedList().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, 100, 200, 0));
		idleFor(20);
		assertEquals(15, adapter.getCount());
		TextView seeLess = (TextView) adapter.getView(12, null, list).findViewById(R.id.textviewItemListOrganizationVoirPlus);
		assertEquals("Voir moins", seeLess.getText().toString());
		seeLess.performClick();
		assertEquals(14, adapter.getCount());

		// After the changes the selection still holds eight meta-categories. The restarted home
		// has symptomes in its first cell, and the ticked page comes first among the user
		// organizations.
		ArrayList<MetaCategory> selected = DataManager.getInstance(activity).getMetaCategoriesSelected();
		assertEquals(8, selected.size());
		start(ActivityHomeMedical.class);
		View firstRow = BlocMedicalManager.getInstance(activity).getLayoutFromPosition(0);
		assertEquals("symptomes", ((MetaCategory) ((android.view.ViewGroup) firstRow).getChildAt(0).getTag()).getUri());
		assertEquals(page, ((com.vallezo.tcsmedics.model.Organization) DataManager.getInstance(activity).getUserOrganizations().get(0)).getGroupLabel());
	}

	/**
	 * Clicks a menu row by position and idles briefly before the caller reads the started intent.
	 */
	private static void row(ActivityMenu menu, int position) {
		((ListView) menu.findViewById(R.id.listviewMenu)).performItemClick(null, position, position);
		idleFor(10);
	}

	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		loggedInMedecin();
		ActivityMenu menu = start(ActivityMenu.class);
		// Row 1 opens the library and row 7 the tutorial. Row 0 opens the medical home, after
		// which the menu finishes.
		row(menu, 1);
		ActivityListDocuments library = next(menu, ActivityListDocuments.class);
		assertEquals("Ma Bibliothèque", library.getActionBar().getTitle());
		row(menu, 7);
		assertEquals(ActivityTuto.class.getName(), nextClass(menu));
		row(menu, 0);
		assertEquals(ActivityHomeMedical.class.getName(), nextClass(menu));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void menuSearchListsEachCategory() throws Exception {
		loggedInMedecin();
		final ActivityMenu menu = start(ActivityMenu.class);
		((EditText) menu.findViewById(R.id.editTextMenuSearch)).setText("sein");
		// Typing a query shows the result tabs; tabs 1 and 7 are the ones checked.
		assertTrue(menu.findViewById(R.id.layoutMenuTabs).getVisibility() == View.VISIBLE);
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// A result page's view exists only once the pager has created its fragment, so the wait
		// checks resultList for null first.
		waitFor(() -> resultList(menu, 1) != null && resultList(menu, 1).getAdapter().getCount() > 0);
		ListView cancer = resultList(menu, 1);
		// the newest first, each followed by its linked documents
		assertEquals(4, cancer.getAdapter().getCount());
		assertEquals("Recommandations cancer du sein", ((Document) cancer.getAdapter().getItem(0)).getLabel());
		assertEquals("Comprendre la chimiothérapie", ((Document) cancer.getAdapter().getItem(2)).getLabel());
		cancer.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		next(menu, ActivityListIndexs.class);

		((EditText) menu.findViewById(R.id.editTextMenuSearch)).setText("cancer");
		pager.setCurrentItem(7);
		waitFor(() -> resultList(menu, 7) != null && resultList(menu, 7).getAdapter().getCount() > 0);
		ListView pages = resultList(menu, 7);
		assertEquals(3, pages.getAdapter().getCount());
		pages.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertEquals(ActivityListDocuments.class.getName(), nextClass(menu));
	}

	/**
	 * Returns null while the fragment at that page has no view yet.
	 */
	private static ListView resultList(ActivityMenu menu, int page) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		View view = ((ViewPagerMenuAdapter) pager.getAdapter()).getItem(page).getView();
		return view == null ? null : (ListView) view.findViewById(R.id.listViewSearchedDocs);
	}

	@Test
	public void tutorialHasFivePagesAndCloses() throws Exception {
		ActivityTuto tuto = start(ActivityTuto.class);
		assertEquals(5, ((ViewPager) tuto.findViewById(R.id.viewpager)).getAdapter().getCount());
		tuto.findViewById(R.id.imageViewTutoCloseButton).performClick();
		assertTrue(tuto.isFinishing());
	}

	@Test
	public void shakeOpensHome() throws Exception {
		loggedInMedecin();
		ActivityMenu menu = start(ActivityMenu.class);
		// The detector's private sensor manager is read by reflection, so the fake event goes
		// through the same SensorManager the singleton holds.
		Field field = ShakeDetector.class.getDeclaredField("mSensorManager");
		field.setAccessible(true);
		SensorManager sensors = (SensorManager) field.get(ShakeDetector.getInstance(menu));
		ShadowSensorManager shadow = shadowOf(sensors);
		// An accelerometer is added only if the shadow has none, and onResume is called only after
		// that.
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		ShakeDetector.getInstance(menu).onResume();
		// 30 m/s² on each axis gives a magnitude of about 52 m/s², over five times gravity. The
		// menu answers by starting home and finishing.
		SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 30, 30, 30 }).build();
		shadow.sendSensorEventToListeners(event);
		assertEquals(ActivityHomeMedical.class.getName(), nextClass(menu));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void homeSendsTheStoredEvents() throws Exception {
		Activity activity = loggedInMedecin();
		// A stored search event is seeded before home starts. The wait ends when the queue is
		// empty, and the stub server then holds exactly that event with its label.
		DataManager.getInstance(activity).addTrackEvent(new TrackEvent(activity, TrackEvent.EventType.search, null, "doliprane"));
		start(ActivityHomeMedical.class);
		final DataManager data = DataManager.getInstance(activity);
		waitFor(() -> data.getTrackEvents().isEmpty());
		assertEquals(1, server.trackedEvents.size());
		assertEquals("doliprane", server.trackedEvents.get(0).getString("label"));
		// Starting home also records the Android_home screen view.
		assertTrue(EasyTracker.getTracker().views.contains("Android_home"));
	}
}
