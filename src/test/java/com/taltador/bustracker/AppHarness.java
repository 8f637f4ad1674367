package com.taltador.bustracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starts the stand-in server and the launcher activity as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected StandInServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		useServer(server.port());
		// MainInfo's account cache is static and outlives one test
		clearAccountCache();
	}

	@After
	public void stopAll() {
		stopActivity();
		server.stop();
	}

	protected static void useServer(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the app at a port where nothing listens. */
	protected static void useNoServer() throws IOException {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		useServer(closed.getLocalPort());
	}

	protected static void clearAccountCache() throws Exception {
		for (String name : new String[] {"_loggedInUser", "_loggedInUserUUID"}) {
			Field field = MainInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected void startActivity() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** ChatInfo's loops run until onPause. */
	protected void stopActivity() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pager's fragment at that position: 0 main, 1 chat, 2 profile. */
	protected Fragment fragment(int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	protected View page(int position) {
		return fragment(position).getView();
	}

	protected void type(int page, int id, String text) {
		((EditText) page(page).findViewById(id)).setText(text);
	}

	protected void tap(int page, int id) {
		((Button) page(page).findViewById(id)).performClick();
		idle();
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.call())
				return;
		}
		fail("timed out");
	}
}
