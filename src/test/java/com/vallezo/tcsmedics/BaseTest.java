/*
 * Tests the offline medicines database end to end under Robolectric. A test asks for the download
 * in one of three ways: through the menu row, through DataManager.launchDataBaseDownload, or by
 * accepting the alert shown after login. runDownload then builds the DownloadService whose start
 * intent the application queued, and downloaded() reads the shared-preferences flag the tests poll
 * for. After a successful download the tests check the cache files, the stored update date, the
 * notification, and screens that read the local base once the test server is stopped. Two tests
 * point Consts.ZIP_URL at a one-shot local socket that stalls or sends a truncated archive, to
 * exercise cancellation and failure.
 */
package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.activities.ActivityHomeMedical;
import com.vallezo.tcsmedics.activities.ActivityHomeMedics;
import com.vallezo.tcsmedics.activities.ActivityListIndexs;
import com.vallezo.tcsmedics.activities.ActivityMenu;
import com.vallezo.tcsmedics.activities.Splashscreen;
import com.vallezo.tcsmedics.adapter.ViewPagerAccueilAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.elletor.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class BaseTest extends TestSupport {

	/**
	 * Reads PREFS_KEY_IS_DOWNLOADED from the default shared preferences. It defaults to false, so
	 * it stays false until a download has recorded the flag.
	 */
	private static boolean downloaded() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false);
	}

	/** Runs the download service the app asked for. */
	private static DownloadService runDownload() {
		Application app = RuntimeEnvironment.getApplication();
		// Precondition: the app must already have asked to start a service. Each call takes one
		// intent off Robolectric's started-service queue, so two downloads need two runDownload
		// calls.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
		// id 1, as the system would. The service is returned so callers can inspect its shadow,
		// for example isStoppedBySelf.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	/** The menu's download row, as a user starts the download. */
	private ActivityMenu downloadFromTheMenu() throws Exception {
		// enoughStorage is needed here: shortStorageRefusesTheDownload shows that, without it, the
		// same menu click only raises an alert and starts nothing.
		loggedInMedecin();
		enoughStorage();
		ActivityMenu menu = start(ActivityMenu.class);
		((ListView) menu.findViewById(R.id.listviewMenu)).performItemClick(null, 3, 3);
		// Row 3 is the download row. Its click first opens ActivityHomeMedical, and only then is
		// the queued service run.
		assertEquals(ActivityHomeMedical.class.getName(), nextIntent(menu).getComponent().getClassName());
		runDownload();
		// The flag can be written after startCommand returns, so the test polls for it instead of
		// asserting at once.
		waitFor(() -> downloaded());
		return menu;
	}

	@Test
	public void downloadThenSearchOffline() throws Exception {
		ActivityMenu menu = downloadFromTheMenu();
		File cache = StorageUtils.getCacheDirectory(menu);
		assertTrue(DataBaseHelper.checkDataBase(menu));
		assertTrue(new File(cache, "header.tpl").exists() && new File(cache, "footer.tpl").exists());
		// A completed download leaves the database and both templates in the cache directory and
		// deletes the archive it unzipped.
		assertFalse("the zip is removed once unzipped", new File(cache, "base.zip").exists());
		assertEquals("2026-11-02 08:00:00", DataManager.getInstance(menu).getLastDataBaseUpdateDate());
		NotificationManager notifications = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
		// On success the notification stays posted under ID_NOTIF. In
		// failedDownloadStopsAndRecordsNothing a missing archive leaves none.
		assertTrue(shadowOf(notifications).getNotification(DownloadService.ID_NOTIF) != null);

		ActivityMenu again = start(ActivityMenu.class);
		ListView rows = (ListView) again.findViewById(R.id.listviewMenu);
		// A fresh menu rebuilds row 3 from the stored update date, turning the stored
		// date-and-time string into the day/month/year subtitle checked below.
		View row = rows.getAdapter().getView(3, null, rows);
		assertEquals("Dernière mise à jour le 02/11/2026", ((TextView) row.findViewById(R.id.textviewItemListMenuSubtitle)).getText().toString());

		// offline: the server is gone, the base answers
		server.stop();
		// With the server stopped, any search result must come from the downloaded base.
		final ActivityHomeMedics medics = start(ActivityHomeMedics.class);
		((EditText) medics.findViewById(R.id.editTextAcceuilSearch)).setText("paracétamol");
		// Setting the text starts the search. The result page's view may not exist yet, so
		// results() can return null and is polled until the adapter has groups.
		waitFor(() -> results(medics) != null && results(medics).getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListView results = results(medics);
		assertEquals(2, results.getExpandableListAdapter().getGroupCount());
		assertEquals("DOLIPRANE 1000 mg, comprimé", ((Document) results.getExpandableListAdapter().getGroup(0)).getLabel());

		// Clicking group 0 opens the index list of that medicine, which the base gives two groups.
		results.performItemClick(null, 0, 0);
		ActivityListIndexs indexs = next(medics, ActivityListIndexs.class);
		assertEquals(2, ((ExpandableListView) indexs.findViewById(R.id.expandableListViewIndexs)).getExpandableListAdapter().getGroupCount());
	}

	/**
	 * Page 0 of the home pager holds the search results. Its fragment view is null until created,
	 * in which case null is returned rather than throwing.
	 */
	private static ExpandableListView results(ActivityHomeMedics medics) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) medics.findViewById(R.id.pager);
		View page = ((ViewPagerAccueilAdapter) pager.getAdapter()).getItem(0).getView();
		return page == null ? null : (ExpandableListView) page.findViewById(R.id.expandableListViewSearchedDocs);
	}

	@Test
	public void offlinePageIsBuiltFromTheBase() throws Exception {
		ActivityMenu menu = downloadFromTheMenu();
		// readDBMedsFromSearch fills DataManager's current documents from the local base; the
		// first hit is then clicked as a user would.
		DatabaseAdapter.getInstance(menu).readDBMedsFromSearch(menu, "efferalgan");
		Document medicine = DataManager.getInstance(menu).getCurrentDocuments().get(0);
		com.vallezo.tcsmedics.utils.ProjectUtils.listItemClicked(menu, medicine);
		final ActivityDocument doc = next(menu, ActivityDocument.class);
		final WebView web = (WebView) ((ViewGroup) doc.findViewById(R.id.frameWebview)).getChildAt(0);
		// Offline, the page is handed to the WebView as data with loadDataWithBaseURL, not as a
		// URL. The checks pin its opening, the medicine's title and summary, and its closing tags.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.startsWith("<html><head>"));
		assertTrue(page.contains("<h1>EFFERALGAN 500 mg</h1><p>Paracétamol, comprimé effervescent sécable.</p>"));
		assertTrue(page.trim().endsWith("</body></html>"));
	}

	@Test
	public void microUpdateChangesARow() throws Exception {
		ActivityMenu menu = downloadFromTheMenu();
		// The stored update date has one-second resolution, as the date-and-time string in
		// downloadThenSearchOffline shows. Waiting over a second keeps the server change from
		// sharing the download's timestamp.
		Thread.sleep(1100);
		server.updateMedicine("med-2", "EFFERALGAN 500 mg, nouvelle présentation");
		// Starting the splash screen is what triggers the check for changed rows. The local base
		// is polled until the label carries the new text.
		start(Splashscreen.class);
		final Activity activity = menu;
		waitFor(() -> DatabaseAdapter.getInstance(activity).readDBMedsFromSearch(activity, "efferalgan")
				&& DataManager.getInstance(activity).getCurrentDocuments().get(0).getLabel().endsWith("nouvelle présentation"));
	}

	@Test
	public void cancelStopsTheDownloadAndAllowsAnother() throws Exception {
		// Port 0 lets the system pick a free port; the backlog of 1 and the loopback address keep
		// the socket to this single client.
		final ServerSocket slow = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			try (Socket socket = slow.accept()) {
				OutputStream out = socket.getOutputStream();
				// The header promises 100000 bytes but only 5000 follow before a 10 s stall. This
				// keeps the download in progress, with a partial archive on disk, when the cancel
				// arrives.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\nContent-Length: 100000\r\n\r\n".getBytes("US-ASCII"));
				out.write(new byte[5000]);
				out.flush();
				Thread.sleep(10000);
			} catch (Exception e) {
				// the client went away
			}
		});
		answer.start();
		Consts.ZIP_URL = "http://127.0.0.1:" + slow.getLocalPort() + "/base.zip";
		Activity activity = loggedInMedecin();
		enoughStorage();
		DataManager.getInstance(activity).launchDataBaseDownload();
		final DownloadService service = runDownload();
		final File zip = new File(StorageUtils.getCacheDirectory(activity), "base.zip");
		// Waiting for a non-empty file makes sure the cancel hits a download that has really
		// started.
		waitFor(() -> zip.length() > 0);

		// The cancel action is delivered by calling onStartCommand on the notification action
		// service directly. Its effects, checked next, are a deleted partial archive, a cleared
		// mHandle and a removed notification.
		Robolectric.buildIntentService(NotificationActionService.class, new Intent(activity, NotificationActionService.class)).create().get()
				.onStartCommand(new Intent(activity, NotificationActionService.class), 0, 1);
		waitFor(() -> !zip.exists());
		assertNull(DownloadService.mHandle);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(DownloadService.ID_NOTIF));
		slow.close();

		// With the real archive URL restored, a second download runs to completion. This shows the
		// cancel left nothing that blocks a new one.
		Consts.ZIP_URL = server.getZipUrl();
		DataManager.getInstance(activity).launchDataBaseDownload();
		runDownload();
		waitFor(() -> downloaded());
	}

	@Test
	public void failedDownloadStopsAndRecordsNothing() throws Exception {
		Activity activity = loggedInMedecin();
		enoughStorage();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// absent.zip is not served, so the request fails: the service stops itself and leaves no
		// notification behind.
		Consts.ZIP_URL = server.getZipUrl().replace("base.zip", "absent.zip");
		DataManager.getInstance(activity).launchDataBaseDownload();
		final DownloadService lost = runDownload();
		waitFor(() -> shadowOf(lost).isStoppedBySelf());
		assertNull(shadowOf(notifications).getNotification(DownloadService.ID_NOTIF));

		// an archive cut short
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		// Builds a well-formed archive whose single entry carries the database's name, filled with
		// 2000 decimal numbers.
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
		out.putNextEntry(new java.util.zip.ZipEntry(DataBaseHelper.DB_NAME));
		for (int i = 0; i < 2000; i++) {
			out.write(Integer.toString(i * 7919 % 10007).getBytes("US-ASCII"));
		}
		out.close();
		// Keeping only the first half of the bytes drops the archive's end, including its central
		// directory. The HTTP transfer completes, but unzipping cannot.
		final byte[] cut = java.util.Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		final ServerSocket once = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = once.accept()) {
				java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "US-ASCII"));
				// Reads the request's header lines up to the blank line before replying, so the
				// response follows a fully sent request.
				while (!request.readLine().isEmpty()) {
					// the request's headers
				}
				// Content-Length equals the truncated size and the connection closes afterwards,
				// so the body arrives intact as sent. Only the archive itself is broken.
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\nContent-Length: " + cut.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				socket.getOutputStream().write(cut);
				socket.getOutputStream().flush();
			} catch (Exception e) {
				// the client went away
			}
		}).start();
		Consts.ZIP_URL = "http://127.0.0.1:" + once.getLocalPort() + "/base.zip";
		DataManager.getInstance(activity).launchDataBaseDownload();
		final DownloadService broken = runDownload();
		// Both the self-stop and the cleared mHandle are awaited, so the asserts below see the
		// service's final state.
		waitFor(() -> shadowOf(broken).isStoppedBySelf() && DownloadService.mHandle == null);
		once.close();
		// The flag is never set for a broken archive, and the notification switches to the error
		// text instead of disappearing.
		assertFalse(downloaded());
		assertTrue(shadowOf(shadowOf(notifications).getNotification(DownloadService.ID_NOTIF)).getContentText().toString()
				.startsWith("Une erreur s'est produite"));
	}

	@Test
	public void shortStorageRefusesTheDownload() throws Exception {
		loggedInMedecin();
		ActivityMenu menu = start(ActivityMenu.class);
		((ListView) menu.findViewById(R.id.listviewMenu)).performItemClick(null, 3, 3);
		// Without enoughStorage the download row only shows the storage alert: no service is
		// queued and no activity is started.
		assertTrue(alertMessage().startsWith("Espace indisponible"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(nextIntent(menu));
	}

	@Test
	public void newerBaseAfterLoginIsOffered() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An older update date is stored before login, so the base announced by the server counts
		// as newer and ActivityHomeMedical offers it.
		DataManager.getInstance(activity).saveDataBaseUpdateDate("2026-01-15 08:00:00");
		login(activity, MEDECIN, MEDECIN_PASSWORD);
		setFirstLaunchDone();
		enoughStorage();
		start(ActivityHomeMedical.class);
		assertTrue(alertMessage().startsWith("Une mise à jour de la base des médicaments est disponible"));
		// Accepting the alert queues the download. Once done, the stored date is replaced by the
		// server's.
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		runDownload();
		waitFor(() -> downloaded());
		assertEquals("2026-11-02 08:00:00", DataManager.getInstance(activity).getLastDataBaseUpdateDate());
	}
}
