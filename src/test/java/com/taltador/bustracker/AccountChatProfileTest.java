package com.taltador.bustracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class AccountChatProfileTest extends AppHarness {

	private List<String> storedIds() {
		MySQLiteHelper helper = new MySQLiteHelper(activity);
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor c = database.rawQuery("select uniqueID from User", null);
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		helper.close();
		return ids;
	}

	private String serverName(String uuid) {
		return APIAccess.ExecuteOBARequest("http://transit-api.example/php_scripts/getUsernameFromUniqueID.php?uuid=" + uuid);
	}

	private ListView chatList() {
		return (ListView) page(1).findViewById(R.id.chatList);
	}

	private ChatMessage message(int position) {
		return (ChatMessage) chatList().getAdapter().getItem(position);
	}

	private JSONArray serverMessages() throws Exception {
		return new JSONObject(APIAccess.ExecuteOBARequest("http://chat.example/php_scripts/requestMessages.php?uuid=x")).getJSONArray("messages");
	}

	private String user() {
		return MainInfo.GetLoggedInUser(activity);
	}

	private String uuid() {
		return MainInfo.GetLoggedInUserUuid(activity);
	}

	@Test
	public void firstUseCreatesAnAccountThatLaterStartsLookUp() throws Exception {
		// no account server at the first start: no account, and the next start makes one
		useNoServer();
		startActivity();
		assertNull(uuid());
		stopActivity();
		useServer(server.port());
		startActivity();
		String first = uuid();
		assertEquals(1, storedIds().size());
		assertEquals(first, storedIds().get(0));
		assertEquals(user(), serverName(first));

		stopActivity();
		clearAccountCache();
		startActivity();
		assertEquals(first, uuid());
		assertEquals(serverName(first), user());
		assertEquals(1, storedIds().size());

		// a server that no longer knows the stored id: a new account replaces it
		stopActivity();
		server.stop();
		server = new StandInServer(0);
		useServer(server.port());
		clearAccountCache();
		startActivity();
		assertNotEquals(first, uuid());
		assertEquals(uuid(), storedIds().get(0));
		assertEquals(1, storedIds().size());
		assertEquals(serverName(uuid()), user());
	}

	@Test
	public void chatListsAnotherAccountsMessageOnce() throws Exception {
		startActivity();
		JSONObject other = new JSONObject(APIAccess.ExecuteOBARequest("http://transit-api.example/php_scripts/createUser.php"));
		new ChatTextPost("Bus is late", other.getString("uniqueID"), "other-1").doInBackground();
		waitFor(() -> chatList().getCount() == 1);
		View row = chatList().getAdapter().getView(0, null, chatList());
		assertEquals(other.getString("username"), ((TextView) row.findViewById(R.id.txtUsername)).getText().toString());
		assertEquals("Bus is late", ((TextView) row.findViewById(R.id.txtMsg)).getText().toString());
		Thread.sleep(300);
		idle();
		assertEquals(1, chatList().getCount());

		// the list still updates after the user leaves the app and comes back
		controller.pause().stop().start().resume();
		new ChatTextPost("Still late", other.getString("uniqueID"), "other-2").doInBackground();
		waitFor(() -> chatList().getCount() == 2);
	}

	@Test
	public void sentMessageShowsAtOnceAndAFailedPostIsSentAgain() throws Exception {
		startActivity();
		type(1, R.id.chatInput, " Hello all ");
		tap(1, R.id.btnSendChat);
		assertEquals(1, chatList().getCount());
		assertEquals(user(), message(0).firstName);
		assertEquals("Hello all", message(0).msg);
		assertEquals("", ((EditText) page(1).findViewById(R.id.chatInput)).getText().toString());
		waitFor(() -> message(0).msgId == 1);
		JSONObject held = serverMessages().getJSONObject(0);
		assertEquals(user(), held.getString("firstName"));
		assertEquals("Hello all", held.getString("msg"));

		useNoServer();
		type(1, R.id.chatInput, "Anyone there?");
		tap(1, R.id.btnSendChat);
		Thread.sleep(1000);
		idle();
		assertEquals(0, message(1).msgId);
		// leaving the app and coming back keeps the retry going
		controller.pause().stop().start().resume();
		useServer(server.port());
		waitFor(() -> message(1).msgId == 2);
		assertEquals("Anyone there?", serverMessages().getJSONObject(1).getString("msg"));
	}

	@Test
	public void profileShowsTheAccountsName() {
		startActivity();
		assertEquals(serverName(uuid()), ((EditText) page(2).findViewById(R.id.txtName)).getText().toString());
	}

	private void saveProfile(String name, int genderButton, String toast) throws Exception {
		RadioGroup gender = (RadioGroup) page(2).findViewById(R.id.radioGender);
		if (genderButton >= 0)
			((RadioButton) gender.getChildAt(genderButton)).setChecked(true);
		type(2, R.id.txtName, name);
		int toasts = ShadowToast.shownToastCount();
		tap(2, R.id.btnSaveProfile);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveProfileSendsNameWithoutSpacesAndGender() throws Exception {
		startActivity();
		saveProfile(" Jo Ann ", -1, "Profile info saved.");
		assertEquals("JoAnn", user());
		assertEquals("JoAnn", serverName(uuid()));
		assertNull(server.gender(uuid()));
		ImageView valid = (ImageView) page(2).findViewById(R.id.imgAcctNameValid);
		assertEquals(R.drawable.green_check, shadowOf(valid.getDrawable()).getCreatedFromResId());

		saveProfile("JoAnn", 0, "Profile info saved.");
		assertEquals("M", server.gender(uuid()));
		saveProfile("JoAnn", 1, "Profile info saved.");
		assertEquals("F", server.gender(uuid()));
	}

	@Test
	public void saveProfileRefusesATakenNameAndSendsNoEmptyOne() throws Exception {
		startActivity();
		String mine = user();
		JSONObject other = new JSONObject(APIAccess.ExecuteOBARequest("http://transit-api.example/php_scripts/createUser.php"));
		saveProfile(other.getString("username"), -1, "Invalid username, or username taken.");
		assertEquals(mine, user());
		useNoServer();
		saveProfile("JoAnn", -1, "Invalid username, or username taken.");
		useServer(server.port());

		type(2, R.id.txtName, "   ");
		int toasts = ShadowToast.shownToastCount();
		tap(2, R.id.btnSaveProfile);
		Thread.sleep(300);
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(mine, serverName(uuid()));
	}

	@Test
	public void leavingWhileRequestsRunCrashesNothing() throws Exception {
		startActivity();
		uuid();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// the stand-in answers nothing while its lock is held, so the replies come after the activity has gone
		synchronized (server) {
			type(1, R.id.chatInput, "Bye");
			tap(1, R.id.btnSendChat);
			type(2, R.id.txtName, "JoAnn");
			tap(2, R.id.btnSaveProfile);
			Thread.sleep(200);
			stopActivity();
		}
		waitFor(() -> serverMessages().length() == 1 && "JoAnn".equals(serverName(uuid())));
		Thread.sleep(300);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals("[]", crashes.toString());
	}
}
