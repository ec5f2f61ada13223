/*
 * Tests the document screens: the index list, ActivityDocument's toolbar actions and orientation
 * handling, linked documents, tool mode, the list adapter, and saving and removing favorites in
 * library folders. Helpers load the server's document list to find a document by id and open
 * ActivityDocument with its two extras. Other helpers read which drawable an ImageView shows,
 * whether a view is visible, and the WebView added under frameWebview. eventsOf counts the
 * TrackEvents DataManager holds for one type, so each test can check the tracking its actions
 * cause.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.activities.ActivityDocumentSource;
import com.vallezo.tcsmedics.activities.ActivityListDocuments;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.activities.ActivityListUserFolders;
import com.vallezo.tcsmedics.activities.ActivityMenu;
import com.vallezo.tcsmedics.adapter.ListDocumentAdapter;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.vallezo.tcsmedics.widget.MultiDirectionSlidingDrawer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest extends TestSupport {

	/** The server's document, as the app reads it. */
	private static Document document(final Activity activity, String id) throws Exception {
		// Null filters request the whole list, which replaces DataManager's current documents. The
		// id is then searched there, and an unknown id fails the test with that id as its message.
		answer(l -> TCSMedicalClient.getInstance().getDocumentList(activity, null, null, null, l));
		for (Document doc : DataManager.getInstance(activity).getCurrentDocuments()) {
			if (doc.getId().equals(id)) {
				return doc;
			}
		}
		throw new AssertionError(id);
	}

	/** The library as the home screen fetches it. */
	private static void populateFavorites(final Activity activity) throws Exception {
		answer(l -> TCSMedicalClient.getInstance().userPopulateFavorites(activity, l));
	}

	private static ActivityDocument open(Activity activity, Document doc) {
		// ActivityDocument takes the document and the URL to load from these two extras; open
		// passes both.
		Intent intent = new Intent(activity, ActivityDocument.class).putExtra(ActivityDocument.ARGUMENT_DOCUMENT, doc)
				.putExtra(ActivityDocument.ARGUMENT_URL, doc.getUrl());
		return start(ActivityDocument.class, intent);
	}

	private static int imageOf(Activity activity, int id) {
		// The shadow reports the resource id the drawable was made from, so tests compare it with
		// R.drawable constants to tell favorite on from off.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static WebView webView(Activity activity) {
		// The WebView is the first child of frameWebview and has no id of its own.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.frameWebview)).getChildAt(0);
	}

	private static int eventsOf(Activity activity, String type) throws Exception {
		int count = 0;
		for (TrackEvent event : DataManager.getInstance(activity).getTrackEvents()) {
			// getString throws a JSONException if an event has no "type", which would fail the
			// test rather than skip the event.
			count += event.getEventFormatted().getString("type").equals(type) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void indexesOpenTheDocumentAtTheirEntry() throws Exception {
		Activity activity = loggedInMedecin();
		// doc-1 has an index, so clicking it opens ActivityListIndexs with the document label as
		// title and records one index_open event.
		ProjectUtils.listItemClicked(activity, document(activity, "doc-1"));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ActivityListIndexs indexs = next(activity, ActivityListIndexs.class);
		assertEquals("Recommandations cancer du sein", indexs.getActionBar().getTitle());
		assertEquals(1, eventsOf(indexs, "index_open"));

		ExpandableListView list = (ExpandableListView) indexs.findViewById(R.id.expandableListViewIndexs);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Flat position 0 is group 0, which opens the document directly at its anchor.
		list.performItemClick(null, 0, 0);
		Intent introduction = nextIntent(indexs);
		assertTrue(introduction.getStringExtra(ActivityDocument.ARGUMENT_URL).endsWith("pages/doc-1#intro"));

		list.expandGroup(1);
		// Once group 1 is expanded, flat position 2 is group 1's first child: 0 is group 0 and 1
		// is group 1. Its page opens at the child's anchor, and the two clicks give two index_clic
		// events.
		list.performItemClick(null, 2, 2);
		ActivityDocument page = next(indexs, ActivityDocument.class);
		assertTrue(page.getIntent().getStringExtra(ActivityDocument.ARGUMENT_URL).endsWith("#chirurgie"));
		assertEquals(2, eventsOf(indexs, "index_clic"));
	}

	@Test
	public void failedIndexRequestShowsTheError() throws Exception {
		Activity activity = loggedInMedecin();
		// doc-3 has no index: an alert replaces the index screen and no activity is started.
		ProjectUtils.listItemClicked(activity, document(activity, "doc-3"));
		waitFor(() -> latestAlert() != null && alertMessage().equals("Aucun sommaire n'est disponible pour ce document"));
		assertEquals(null, nextIntent(activity));
	}

	@Test
	public void documentScreenLoadsThePageAndSendsItsActions() throws Exception {
		Activity activity = loggedInMedecin();
		final ActivityDocument doc = open(activity, document(activity, "doc-4"));
		// The page is loaded by URL with the header and page number turned off and the logged-in
		// user's id, "1", appended. Opening it records one page_open event.
		assertTrue(shadowOf(webView(doc)).getLastLoadedUrl().endsWith("pages/doc-4?header=false&pagenbr=false&userId=1"));
		assertEquals(1, eventsOf(doc, "page_open"));

		doc.findViewById(R.id.imageViewDocumentSignal).performClick();
		// The report dialog's comment field is found in the alert's view tree. The positive button
		// sends it, and the server keeps the text in its flags list.
		EditText comment = (EditText) find(latestAlert().getWindow().getDecorView(), EditText.class);
		comment.setText("Lien mort page 3");
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> latestAlert() != null && alertMessage().equals("Merci, votre signalement a bien été envoyé"));
		assertEquals("Lien mort page 3", server.flags.get(0).getString("text"));
		// The neutral button closes the confirmation so the next alert checks start clean.
		pressAlert(AlertDialog.BUTTON_NEUTRAL);

		doc.findViewById(R.id.imageViewDocumentShare).performClick();
		Intent chooser = nextIntent(doc);
		// Sharing goes through a chooser, so the real share intent is read from EXTRA_INTENT; its
		// text is the label followed by the page address.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nausées chimio-induites : http://127.0.0.1"));

		doc.findViewById(R.id.imageViewDocumentSource).performClick();
		ActivityDocumentSource source = next(doc, ActivityDocumentSource.class);
		assertEquals("Nausées chimio-induites", source.getActionBar().getTitle());
		assertTrue(source.getIntent().getStringExtra("url").endsWith("sources/doc-4"));

		doc.findViewById(R.id.imageViewDocumentLink).performClick();
		// doc-4 has a single linked document, so the link button opens it at once;
		// severalLinkedDocumentsGiveAPickList covers the multi-link case.
		ActivityDocument linked = next(doc, ActivityDocument.class);
		assertEquals("Source institutionnelle", linked.getActionBar().getTitle());

		MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) doc.findViewById(R.id.drawer);
		// Taps on the label toggle the drawer: closed after the first tap, open after the second.
		doc.findViewById(R.id.textViewDocumentLabel).performClick();
		assertFalse(drawer.isOpened());
		doc.findViewById(R.id.textViewDocumentLabel).performClick();
		assertTrue(drawer.isOpened());

		Configuration landscape = new Configuration(doc.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape hides the action bar and the bottom bar.
		doc.onConfigurationChanged(landscape);
		assertFalse(doc.getActionBar().isShowing());
		assertFalse(shown(doc, R.id.layoutDocumentsBottomBar));
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		doc.onConfigurationChanged(portrait);
		// The portrait restore is shown only after the looper runs for 1000 ms.
		idleFor(1000);
		assertTrue(doc.getActionBar().isShowing());
		assertTrue(shown(doc, R.id.layoutDocumentsBottomBar) && shown(doc, R.id.drawer));
	}

	@Test
	public void folderRowAfterADocumentRowShowsItsCount() throws Exception {
		Activity activity = loggedInMedecin();
		Document plain = new Document("d", "Sans année ni auteur", "d", "cancer", Document.STICKY_ID_LAST_VIEW, -1);
		plain.setObjectType("doc");
		Document folder = new Document("f", "Dossier vide", "f", "mylibrary", Document.STICKY_ID_FAVORITES, -1);
		folder.setObjectType("folder");
		ListDocumentAdapter adapter = new ListDocumentAdapter(activity, new ArrayList<Document>(Arrays.asList(plain, folder)), false);
		ListView list = new ListView(activity);
		// The document row's view is passed back as convertView for the folder row. The folder row
		// must therefore show its count even in a view set up for a document, and an empty folder
		// reads "0 document", singular.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		TextView count = (TextView) row.findViewById(R.id.textviewItemListDocumentAuthor);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("0 document", count.getText().toString());
	}

	@Test
	public void severalLinkedDocumentsGiveAPickList() throws Exception {
		Activity activity = loggedInMedecin();
		ActivityDocument doc = open(activity, document(activity, "doc-1"));
		doc.findViewById(R.id.imageViewDocumentLink).performClick();
		ListView choices = (ListView) find(latestAlert().getWindow().getDecorView(), ListView.class);
		// doc-1 has two linked documents, so the link button shows a pick list instead of opening
		// one; picking position 1 opens the second.
		assertEquals(2, choices.getAdapter().getCount());
		choices.performItemClick(null, 1, 1);
		assertEquals("Comprendre la chimiothérapie", ((Document) next(doc, ActivityDocument.class).getIntent()
				.getSerializableExtra(ActivityDocument.ARGUMENT_DOCUMENT)).getLabel());
	}

	@Test
	public void toolDocumentKeepsOnlyFavoriteAndLink() throws Exception {
		Activity activity = loggedInMedecin();
		Document tool = document(activity, "doc-4");
		// A "tools" navigation URI puts the screen in tool mode: only the favorite and link
		// buttons stay, the drawer is hidden, and the label stays as title.
		tool.setNavMenuUri("tools");
		ActivityDocument doc = open(activity, tool);
		assertTrue(shown(doc, R.id.imageViewDocumentFav) && shown(doc, R.id.imageViewDocumentLink));
		assertFalse(shown(doc, R.id.imageViewDocumentSource) || shown(doc, R.id.imageViewDocumentShare) || shown(doc, R.id.imageViewDocumentSignal));
		assertFalse(shown(doc, R.id.drawer));
		assertEquals("Nausées chimio-induites", doc.getActionBar().getTitle());
	}

	@Test
	public void starSavesIntoAFolderThenRemoves() throws Exception {
		Activity activity = loggedInMedecin();
		populateFavorites(activity);
		final ActivityDocument doc = open(activity, document(activity, "doc-6"));
		assertEquals(R.drawable.document_tool_fav_off, imageOf(doc, R.id.imageViewDocumentFav));
		doc.findViewById(R.id.imageViewDocumentFav).performClick();
		// The star on a document that is not yet a favorite asks for a folder through
		// startActivityForResult. The test runs that folder picker itself and hands its result
		// back to the document.
		Intent pick = shadowOf(doc).getNextStartedActivityForResult().intent;
		final ActivityListUserFolders folders = start(ActivityListUserFolders.class, pick);
		assertEquals("Ajout à ma bibliothèque", folders.getActionBar().getTitle());
		final ListView list = (ListView) folders.findViewById(R.id.listViewItems);
		waitFor(() -> list.getAdapter() != null);
		// The picker lists the top-level library and then its one folder.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ma Bibliothèque", ((Document) list.getAdapter().getItem(0)).getLabel());
		assertEquals("Oncologie", ((Document) list.getAdapter().getItem(1)).getLabel());
		list.performItemClick(null, 1, 1);
		waitFor(() -> folders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
		// receiveResult delivers the picker's answer as the framework would. The document screen
		// must turn the star on and stay open.
		shadowOf(doc).receiveResult(pick, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
		assertEquals(R.drawable.document_tool_fav_on, imageOf(doc, R.id.imageViewDocumentFav));
		assertFalse(doc.isFinishing());
		// The folder starts with one entry, as favoriteSavedTwiceAtTheTopStaysOnceAndMarked shows,
		// so size minus one counts the document just added.
		assertEquals(1, DataManager.getInstance(doc).getDocumentsFromLabel("Oncologie").size() - 1);

		// A second tap on a favorite removes it, confirms with an alert and turns the star off.
		doc.findViewById(R.id.imageViewDocumentFav).performClick();
		waitFor(() -> latestAlert() != null && alertMessage().equals("Le document a été retiré de votre bibliothèque"));
		assertEquals(R.drawable.document_tool_fav_off, imageOf(doc, R.id.imageViewDocumentFav));
		assertFalse(DataManager.getInstance(doc).containsFavorite(document(activity, "doc-6")));
	}

	@Test
	public void favoriteSavedTwiceAtTheTopStaysOnceAndMarked() throws Exception {
		Activity activity = loggedInMedecin();
		populateFavorites(activity);
		DataManager data = DataManager.getInstance(activity);
		Document doc = document(activity, "doc-6");
		data.addFavorite(doc, null);
		// Adding the same document twice with a null folder still stores it once: the folder keeps
		// its one entry and the top level holds two.
		data.addFavorite(doc, null);
		assertEquals(1, data.getDocumentsFromLabel("Oncologie").size());
		ArrayList<Document> top = data.getFavorites((String[]) null);
		assertEquals(2, top.size());
		// indexOf finds the stored copy although it is a separate object, so Document's equality
		// is not identity. The copy carries the favorites sticky label while the original keeps
		// its last-viewed one.
		Document saved = top.get(top.indexOf(doc));
		assertTrue(saved != doc);
		assertEquals("FAVORIS", saved.getStickyListLabel());
		assertEquals("DERNIERS CONSULTÉS", doc.getStickyListLabel());
	}

	@Test
	public void libraryListsFoldersAndForgetsARemovedFavorite() throws Exception {
		populateFavorites(loggedInMedecin());
		ActivityMenu menu = start(ActivityMenu.class);
		((ListView) menu.findViewById(R.id.listviewMenu)).performItemClick(null, 1, 1);
		ActivityListDocuments library = next(menu, ActivityListDocuments.class);
		ListView list = (ListView) library.findViewById(R.id.listViewItems);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		final ActivityListDocuments folder = next(library, ActivityListDocuments.class);
		assertEquals("Oncologie", folder.getActionBar().getTitle());
		ListView docs = (ListView) folder.findViewById(R.id.listViewItems);
		assertEquals("Dépistage organisé du cancer du sein", ((Document) docs.getAdapter().getItem(0)).getLabel());

		docs.performItemClick(null, 0, 0);
		final ActivityDocument doc = next(folder, ActivityDocument.class);
		assertEquals(R.drawable.document_tool_fav_on, imageOf(doc, R.id.imageViewDocumentFav));
		doc.findViewById(R.id.imageViewDocumentFav).performClick();
		waitFor(() -> latestAlert() != null && alertMessage().equals("Le document a été retiré de votre bibliothèque"));
		// Resuming the folder screen makes it reload its list, so the favorite removed from the
		// document screen is gone.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(folder);
		assertEquals(0, docs.getAdapter().getCount());
	}

}
