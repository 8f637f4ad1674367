package com.taltador.bustracker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class MainActivityTest extends AppHarness {
	@Test
	public void startShowsTheThreePages() {
		startActivity();
		assertNotNull(page(0).findViewById(R.id.txtBusID));
		assertNotNull(page(1).findViewById(R.id.chatList));
		assertNotNull(page(2).findViewById(R.id.txtName));
		assertTrue(((LinearLayout) page(0).findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);
	}
}
