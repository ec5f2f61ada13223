/*
 * Tests the app's base pieces. These cover splash-screen routing and its delay, e-mail and
 * empty-string checks, saving and loading a list, and QuickAlert's button listeners. Also covered
 * are VerticalViewPager's conversion of a tap into item and page positions, the medicine
 * categories read from the asset, and a native tool opening its own screen.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.tcsmedics.activities.ActivityGlasgow;
import com.vallezo.tcsmedics.activities.ActivityHomeLogin;
import com.vallezo.tcsmedics.activities.Splashscreen;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Category;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.widget.VerticalViewPager;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest extends TestSupport {

	@Test
	public void startWithNothingStoredLeadsToLogin() throws Exception {
		Splashscreen splash = start(Splashscreen.class);
		// The splash waits 2 s: after 1000 ms it has started nothing, and after a further 1100 ms
		// it opens the login screen and finishes.
		idleFor(1000);
		assertNull("the splash waits its 2 s", nextIntent(splash));
		idleFor(1100);
		next(splash, ActivityHomeLogin.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startWithStoredMailButNoPasswordLeadsToLogin() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A stored mail without a password is not enough to log in, so the splash still leads to
		// login.
		DataManager.getInstance(activity).saveLogsInfos(MEDECIN, null);
		Splashscreen splash = start(Splashscreen.class);
		idleFor(2100);
		next(splash, ActivityHomeLogin.class);
	}

	@Test
	public void emailCheck() {
		assertTrue(FormUtils.isValidEmail("claire.martin@hopital.fr"));
		assertTrue(FormUtils.isValidEmail("a+b@chu-lyon.example.org"));
		// Each case fails a different part of the address: empty, no @, nothing after it, nothing
		// before it, no dot in the domain, a space, and two @.
		for (String bad : new String[] { "", "claire", "claire@", "@hopital.fr", "claire@hopital", "cla ire@hopital.fr", "a@b@c.fr" }) {
			assertFalse(bad, FormUtils.isValidEmail(bad));
		}
		assertFalse(FormUtils.isValidEmail(null));
		assertTrue(FormUtils.isNullOrEmpty(null));
		assertTrue(FormUtils.isNullOrEmpty(""));
		// isNullOrEmpty does not trim, so a single space counts as content.
		assertFalse(FormUtils.isNullOrEmpty(" "));
	}

	@Test
	public void savedListLoadsBackAndMissingKeyGivesNull() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("un", "deux"));
		Utils.save(list, "key_list", activity);
		// The list survives a save and load under its key, and a key never saved loads as null.
		assertEquals(list, Utils.load("key_list", activity));
		assertNull(Utils.load("key_never_saved", activity));
	}

	@Test
	public void alertButtonsCallTheirListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> pressed = new ArrayList<String>();
		QuickAlert alert = new QuickAlert(activity);
		// The single-argument button is the neutral one and has no listener. Pressing the positive
		// button calls only its own listener, then the alert closes.
		alert.createMessage("Titre", "Message",
				new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Non", listener(pressed, "non")),
				new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Oui", listener(pressed, "oui")),
				new QuickAlertButton("Fermer"));
		assertEquals("Message", alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("oui"), pressed);
		assertNull("a button closes the alert", latestAlert());

		new QuickAlert(activity).createMessage("", "Autre", new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Non", listener(pressed, "non")),
				new QuickAlertButton("Fermer"));
		// A listener-less neutral button only closes the alert, so the pressed list keeps its one
		// entry.
		pressAlert(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("a button without listener only closes", Arrays.asList("oui"), pressed);
	}

	private static QuickAlertButton.OnQuickAlertButtonSelected listener(final List<String> pressed, final String name) {
		return new QuickAlertButton.OnQuickAlertButtonSelected() {
			@Override
			public void buttonSelected() {
				pressed.add(name);
			}
		};
	}

	@Test
	public void verticalPagerTapGivesCellAndPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VerticalViewPager pager = new VerticalViewPager(activity);
		// Three plain pages make page 2 a valid target for setCurrentItem below.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is a bare View added to the container. isViewFromObject compares by
				// identity, because the page itself is the key object.
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}
		});
		final List<int[]> taps = new ArrayList<int[]>();
		pager.setOnItemClickListener(new VerticalViewPager.OnItemClickListener() {
			@Override
			public void onItemClicked(int itemPosition, int pagerPosition) {
				taps.add(new int[] { itemPosition, pagerPosition });
			}
		}, 100);
		// A fixed 400 by 700 size is needed for taps to map to cells. The 100 passed with the
		// listener takes part in that mapping.
		pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 400, 700);

		// A tap at y 50 falls on the bar and gives nothing.
		tap(pager, 50, 50);
		assertTrue("a tap on the bar gives nothing", taps.isEmpty());
		tap(pager, 100, 150);
		tap(pager, 300, 350);
		pager.setCurrentItem(2, false);
		tap(pager, 100, 690);
		assertEquals(3, taps.size());
		// The expected pairs fix the mapping: (100,150) gives item 0 on page 0, (300,350) item 3
		// on page 0, and (100,690) item 4 on page 2 once page 2 is current.
		assertArrayEquals(new int[] { 0, 0 }, taps.get(0));
		assertArrayEquals(new int[] { 3, 0 }, taps.get(1));
		assertArrayEquals(new int[] { 4, 2 }, taps.get(2));
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		// int arrays compare by identity, so their string forms are compared to check contents.
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}

	@Test
	public void medicinesCategoriesComeFromTheAsset() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Category> categories = DataManager.getInstance(activity).getCategories();
		// The asset gives three top-level categories. The leaf two levels under the first one
		// carries a code as its URI and a substance name as its label.
		assertEquals(3, categories.size());
		assertEquals("Système nerveux", categories.get(0).getLabel());
		Category leaf = categories.get(0).getChildren().get(0).getChildren().get(0);
		assertEquals("N02BE01", leaf.getUri());
		assertEquals("Paracétamol", leaf.getLabel());
	}

	@Test
	public void nativeToolOpensItsScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A "natif_" URI under the "tools" menu opens a native screen, here ActivityGlasgow,
		// instead of a web page. The tool is also recorded first among the last-viewed tools.
		Document tool = new Document(activity, new JSONObject().put("ID", "5").put("label", "Score de Glasgow")
				.put("uri", "natif_score-glasgow").put("nav_menu_uri", "tools"));
		ProjectUtils.listItemClicked(activity, tool);
		next(activity, ActivityGlasgow.class);
		assertEquals("natif_score-glasgow", DataManager.getInstance(activity).getLastViewTools().get(0).getUri());
	}
}
