package com.vallezo.tcsmedics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.vallezo.tcsmedics.activities.ActivityClairance;
import com.vallezo.tcsmedics.activities.ActivityDocument;
import com.vallezo.tcsmedics.activities.ActivityEquia;
import com.vallezo.tcsmedics.activities.ActivityGlasgow;
import com.vallezo.tcsmedics.activities.ActivityTools;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends TestSupport {

	private static ListView toolsList(ActivityTools tools) {
		return ((ListFragment) tools.getFragmentManager().findFragmentById(R.id.layoutToolsContainer)).getListView();
	}

	private static ListView waitForTools(final ActivityTools tools, final int count) throws Exception {
		waitFor(() -> toolsList(tools).getAdapter() != null && toolsList(tools).getAdapter().getCount() == count);
		return toolsList(tools);
	}

	/** Taps the tool with this label in the list. */
	private static void tapTool(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Document) list.getAdapter().getItem(i)).getLabel().equals(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** The tools screen as the home tile opens it, then all the tools through its button. */
	private static ActivityTools allTools() throws Exception {
		ActivityTools saved = start(ActivityTools.class);
		saved.findViewById(R.id.imageViewAccueilGoCats).performClick();
		return next(saved, ActivityTools.class);
	}

	private static <T extends Activity> T openTool(String label, Class<T> screen) throws Exception {
		loggedInMedecin();
		ActivityTools tools = allTools();
		tapTool(waitForTools(tools, 5), label);
		return next(tools, screen);
	}

	@Test
	public void savedToolsThenAllThenTheSearchedOnes() throws Exception {
		loggedInMedecin();
		ActivityTools saved = start(ActivityTools.class);
		StickyListHeadersListView savedList = (StickyListHeadersListView) saved.findViewById(R.id.stickyListAcceuil);
		assertEquals(View.VISIBLE, savedList.getVisibility());
		assertEquals(View.GONE, saved.findViewById(R.id.layoutToolsContainer).getVisibility());
		assertEquals("the three native tools", 3, savedList.getAdapter().getCount());
		saved.findViewById(R.id.imageViewAccueilGoCats).performClick();
		ActivityTools tools = next(saved, ActivityTools.class);
		waitForTools(tools, 5);
		((EditText) tools.findViewById(R.id.editTextAcceuilSearch)).setText("score");
		ListView list = waitForTools(tools, 2);
		assertEquals("Score de Glasgow", ((Document) list.getAdapter().getItem(0)).getLabel());
	}

	@Test
	public void eachKindOfToolOpensItsWay() throws Exception {
		Activity activity = loggedInMedecin();
		ActivityTools tools = allTools();
		ListView list = waitForTools(tools, 5);
		tapTool(list, "Score de Glasgow");
		next(tools, ActivityGlasgow.class);
		tapTool(list, "Calcul de la clairance de la créatinine");
		next(tools, ActivityClairance.class);
		tapTool(list, "Tableau d'équianalgésie morphinique");
		next(tools, ActivityEquia.class);
		tapTool(list, "Score de Wells (site externe)");
		Intent browser = nextIntent(tools);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("pages/tool-wells"));
		tapTool(list, "Calcul de l'indice de masse corporelle");
		ActivityDocument imc = next(tools, ActivityDocument.class);
		assertEquals("Calcul de l'indice de masse corporelle", imc.getActionBar().getTitle());
		assertEquals("the last one first", "Calcul de l'indice de masse corporelle", DataManager.getInstance(activity).getLastViewTools().get(0).getLabel());
	}

	@Test
	public void glasgowAddsItsThreeParts() throws Exception {
		ActivityGlasgow glasgow = openTool("Score de Glasgow", ActivityGlasgow.class);
		assertEquals("Score de Glasgow", glasgow.getActionBar().getTitle());
		TextView result = (TextView) glasgow.findViewById(R.id.textViewGlasgowResult);
		assertEquals("Score de Glasgow : 15 / 15", result.getText().toString());
		((Spinner) glasgow.findViewById(R.id.spinnerGlasgowEyes)).setSelection(2);
		((Spinner) glasgow.findViewById(R.id.spinnerGlasgowVerbal)).setSelection(4);
		((Spinner) glasgow.findViewById(R.id.spinnerGlasgowMotor)).setSelection(1);
		idleFor(10);
		assertEquals("Score de Glasgow : 8 / 15", result.getText().toString());
		((Spinner) glasgow.findViewById(R.id.spinnerGlasgowEyes)).setSelection(3);
		((Spinner) glasgow.findViewById(R.id.spinnerGlasgowMotor)).setSelection(5);
		idleFor(10);
		assertEquals("Score de Glasgow : 3 / 15", result.getText().toString());
	}

	@Test
	public void clearanceByCockcroftGault() throws Exception {
		ActivityClairance clairance = openTool("Calcul de la clairance de la créatinine", ActivityClairance.class);
		TextView result = (TextView) clairance.findViewById(R.id.textViewClairanceResult);
		((EditText) clairance.findViewById(R.id.editTextClairanceAge)).setText("60");
		((EditText) clairance.findViewById(R.id.editTextClairanceWeight)).setText("70");
		((EditText) clairance.findViewById(R.id.editTextClairanceCreatinine)).setText("100");
		clairance.findViewById(R.id.textViewClairanceCalculate).performClick();
		assertEquals("Clairance : 68,9 mL/min", result.getText().toString());
		clairance.findViewById(R.id.radioButtonClairanceFemale).performClick();
		((EditText) clairance.findViewById(R.id.editTextClairanceWeight)).setText("62,5");
		clairance.findViewById(R.id.textViewClairanceCalculate).performClick();
		assertEquals("Clairance : 52,0 mL/min", result.getText().toString());

		((EditText) clairance.findViewById(R.id.editTextClairanceAge)).setText("");
		clairance.findViewById(R.id.textViewClairanceCalculate).performClick();
		assertEquals("Veuillez renseigner l'âge, le poids et la créatininémie", alertMessage());
		assertEquals("", result.getText().toString());

		clairance.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(clairance.isFinishing());
	}

	@Test
	public void equianalgesiaTable() throws Exception {
		ActivityEquia equia = openTool("Tableau d'équianalgésie morphinique", ActivityEquia.class);
		assertEquals("Tableau d'équianalgésie morphinique", equia.getActionBar().getTitle());
		TableLayout table = find(equia.getWindow().getDecorView(), TableLayout.class);
		assertEquals(11, table.getChildCount());
		equia.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_menu));
		Intent menu = shadowOf(equia).getNextStartedActivityForResult().intent;
		shadowOf(equia).receiveResult(menu, Activity.RESULT_OK, null);
		assertTrue(equia.isFinishing());
	}
}
