package com.taltador.bustracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainInfoTest extends AppHarness {

	private Button button(int id) {
		return (Button) page(0).findViewById(id);
	}

	private Spinner spinner() {
		return (Spinner) page(0).findViewById(R.id.spinStops);
	}

	private String results() {
		return ((TextView) page(0).findViewById(R.id.lblResults)).getText().toString();
	}

	private LinearLayout savedStops() {
		return (LinearLayout) page(0).findViewById(R.id.layoutSavedStops);
	}

	/** The "BUS @ Stop" line of a saved row, and its location line. */
	private String rowText(int index, int line) {
		SavedStop row = (SavedStop) savedStops().getChildAt(index);
		TextView text = (TextView) (line == 0 ? ((LinearLayout) row.getChildAt(0)).getChildAt(1) : row.getChildAt(1));
		return text.getText().toString();
	}

	private void search(String bus) {
		type(0, R.id.txtBusID, bus);
		tap(0, R.id.btnRtSearch);
	}

	private void pickStop(String bus, int routeButton, String stop) {
		search(bus);
		tap(0, routeButton);
		for (int i = 0; i < spinner().getCount(); i++)
			if (spinner().getItemAtPosition(i).equals(stop))
				spinner().setSelection(i);
		idle();
	}

	private void saveStop(String bus, int routeButton, String stop) {
		pickStop(bus, routeButton, stop);
		tap(0, R.id.btnSave);
	}

	private void restartActivity() {
		stopActivity();
		startActivity();
	}

	@Test
	public void routeSearchShowsBothDirectionsOrDisablesThemForAnUnknownBus() {
		startActivity();
		search(" 14b ");
		assertEquals("Downtown via Main St", button(R.id.btnRoute1).getText().toString());
		assertEquals("Uptown via Main St", button(R.id.btnRoute2).getText().toString());
		assertTrue(button(R.id.btnRoute1).isEnabled() && button(R.id.btnRoute2).isEnabled());

		search("99X");
		assertFalse(button(R.id.btnRoute1).isEnabled() || button(R.id.btnRoute2).isEnabled());
		assertEquals("", button(R.id.btnRoute1).getText().toString() + button(R.id.btnRoute2).getText());

		// the page's view made again, as after a detach, still searches
		FragmentManager fragments = activity.getSupportFragmentManager();
		Fragment main = fragment(0);
		fragments.beginTransaction().detach(main).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(main).commit();
		fragments.executePendingTransactions();
		search("14B");
		assertEquals("Downtown via Main St", button(R.id.btnRoute1).getText().toString());
	}

	@Test
	public void routeButtonListsThatDirectionsStops() {
		startActivity();
		search("14B");
		tap(0, R.id.btnRoute2);
		String[] expected = {"Select a Bus Stop", "Harbor Terminal", "Main St & 4th Av", "Main St & 2nd Av", "North Depot"};
		assertEquals(expected.length, spinner().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], spinner().getItemAtPosition(i));
		assertTrue(spinner().isEnabled());
	}

	@Test
	public void pickedStopShowsHowFarTheBusIsOrAnError() {
		startActivity();
		pickStop("14B", R.id.btnRoute1, "Main St & 5th Av");
		assertEquals(" 2 stops away", results());

		pickStop("M5", R.id.btnRoute2, "6th Av & 40 St");
		assertEquals(" Error reading stop info. Please try again", results());
	}

	@Test
	public void typingDisablesRoutesAndStops() {
		startActivity();
		search("14B");
		tap(0, R.id.btnRoute1);
		page(0).findViewById(R.id.txtBusID).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(button(R.id.btnRoute1).isEnabled() || button(R.id.btnRoute2).isEnabled() || spinner().isEnabled());
		assertEquals("", button(R.id.btnRoute1).getText().toString() + button(R.id.btnRoute2).getText());

		// an on-screen keyboard sends text, not key events
		search("14B");
		tap(0, R.id.btnRoute1);
		page(0).findViewById(R.id.txtBusID).onCreateInputConnection(new EditorInfo()).commitText("X", 1);
		assertFalse(button(R.id.btnRoute1).isEnabled() || button(R.id.btnRoute2).isEnabled() || spinner().isEnabled());
	}

	@Test
	public void saveStopAddsARowAndAFileButNeedsAStop() throws Exception {
		startActivity();
		search("14B");
		tap(0, R.id.btnRoute1);
		tap(0, R.id.btnSave);
		assertEquals("Select a bus and a stop to save", ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedStops().getChildCount());

		saveStop(" 14b", R.id.btnRoute1, "Main St & 5th Av");
		assertEquals(2, savedStops().getChildCount());
		assertEquals("14B @ Main St & 5th Av", rowText(1, 0));
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "40314B").toPath())));
		assertEquals("14B", saved.getString("BusName"));
		assertEquals("403", saved.getString("StopID"));
		assertEquals("Main St & 5th Av", saved.getString("StopName"));
	}

	@Test
	public void savedStopsComeBackAtTheNextStart() {
		startActivity();
		saveStop("14B", R.id.btnRoute1, "Main St & 5th Av");
		restartActivity();
		assertEquals(2, savedStops().getChildCount());
		assertEquals("14B @ Main St & 5th Av", rowText(1, 0));
	}

	@Test
	public void refreshUpdatesThePickedStopAndTheSavedRows() {
		startActivity();
		saveStop("14B", R.id.btnRoute1, "Main St & 5th Av");
		((TextView) page(0).findViewById(R.id.lblResults)).setText("");
		tap(0, R.id.btnRefresh);
		assertEquals(" 2 stops away", results());
		assertEquals("Location: 2 stops away", rowText(1, 1));
	}

	@Test
	public void deleteRemovesTheRowAndItsFile() {
		startActivity();
		saveStop("14B", R.id.btnRoute1, "Main St & 5th Av");
		((LinearLayout) ((SavedStop) savedStops().getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals(1, savedStops().getChildCount());
		assertFalse(new File(activity.getFilesDir(), "40314B").exists());
		restartActivity();
		assertEquals(1, savedStops().getChildCount());
	}

	@Test
	public void adsFollowTheirPagesLifecycle() {
		startActivity();
		AdView mainAd = (AdView) ((LinearLayout) page(0).findViewById(R.id.layoutAd)).getChildAt(0);
		AdView chatAd = (AdView) ((LinearLayout) page(1).findViewById(R.id.layoutAd)).getChildAt(0);
		assertEquals("Ad " + AdManager.MAIN_INFO_TOP + ": resumed", mainAd.getText().toString());
		assertTrue(chatAd.getText().toString().startsWith("Ad " + AdManager.CHAT_TOP));
		controller.pause();
		assertEquals("Ad " + AdManager.MAIN_INFO_TOP + ": paused", mainAd.getText().toString());
		controller.stop().destroy();
		controller = null;
		assertEquals("Ad " + AdManager.MAIN_INFO_TOP + ": destroyed", mainAd.getText().toString());
	}
}
