/*
 * Shows one saved stop as a row: a strip with a delete button and a "bus @ stop" label, above a
 * Location line that refresh updates. The bus name, stop id and stop name are filled either by
 * setters before SetStopDisplayInfo or from a file through GetStopInfo(String). The delete button
 * removes the row from the parent layout given to the constructor. It also deletes the row's file,
 * whose name is the stop id followed by the bus name, the same name SavedDataAccess writes.
 */
package com.taltador.bustracker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class SavedStop extends LinearLayout {
	
	private Context context;
	private TextView txtStopInfo;
	private TextView txtStopStatus;
	private String StopID;
	private String StopName;
	private String BusName;
	/**
	 * The layout this row removes itself from on delete; it must be the one the row was added to.
	 */
	private LinearLayout parentLayout;


	public SavedStop(Context _context, LinearLayout _parentLayout) {
		super(_context);
		
		LinearLayout.LayoutParams layoutParams = new
				LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40);
		setLayoutParams(layoutParams);
		setOrientation(LinearLayout.VERTICAL);
        setMinimumWidth(25);
        setMinimumHeight(25);
        
		context = _context;
		parentLayout = _parentLayout;
		Setup();
	}
	
	private void Setup() {
		txtStopInfo = new TextView(context);
		txtStopInfo.setTextAppearance(context, android.R.style.TextAppearance_Small);
		
		txtStopStatus = new TextView(context);
		txtStopStatus.setTextAppearance(context, android.R.style.TextAppearance_Small);
		txtStopStatus.setText("Location: ");
		
		LinearLayout layoutTop = new LinearLayout(context);
		layoutTop.setOrientation(HORIZONTAL);
		layoutTop.addView(CreateDeleteButton());
		layoutTop.addView(txtStopInfo);
		
		this.addView(layoutTop);
		this.addView(txtStopStatus);
	}
	
	private ImageButton CreateDeleteButton() {
		ImageButton btnDelete = new ImageButton(context);
		btnDelete.setImageResource(R.drawable.cancel);
		// The button is 20 by 20 pixels, with a transparent background so only the icon shows.
		btnDelete.setLayoutParams(new LayoutParams(20, 20));		
		btnDelete.setBackgroundColor(Color.TRANSPARENT);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DeleteSavedStop();
			}
		});
		return btnDelete;
	}

	public void SetBusName(String _busID) {
		BusName = _busID;
	}
	
	public String GetStopID() {
		return StopID;
	}
	public void SetStopID(String _stopID) {
		StopID = _stopID;
	}
	
	public String GetStopName() {
		return StopName;
	}
	public void SetStopName(String _stopName) {
		StopName = _stopName;
	}
		
	public void SetLocationInfo(String locationInfo) {
		txtStopStatus.setText("Location: " + locationInfo);
	}
	
	public StopInfo GetStopInfo() {
		StopInfo stopInfo = new StopInfo();
		stopInfo.SetBusName(BusName);
		stopInfo.SetStopID(StopID);
		stopInfo.SetStopName(StopName);
		// The StopInfo shares this row's TextViews, so text set through it appears on the row.
		stopInfo.SetStatusControl(txtStopStatus);
		stopInfo.SetDescControl(txtStopInfo);
		return stopInfo;
	}
	
	/**
	 * Reads the file, then copies its values into this row. A missing or unreadable file leaves
	 * them null.
	 */
	public StopInfo GetStopInfo(String filePath) {
		StopInfo stopInfo = new StopInfo(filePath);
		stopInfo.SetStatusControl(txtStopStatus);
		stopInfo.SetDescControl(txtStopInfo);
		BusName = stopInfo.GetBusName();
		StopID = stopInfo.GetStopID();
		StopName = stopInfo.GetStopName();
		return stopInfo;
	}
	
	public void SetStopDisplayInfo() {
		// For bus 12A and stop Main St, the label reads "12A @ Main St".
		txtStopInfo.setText(BusName + " @ " + StopName);
	}
	
	private void DeleteSavedStop() {
		parentLayout.removeView(this);

		GetStopInfo();
		
		// Matches StopInfo.GetID, so this removes the file SavedDataAccess wrote for this stop.
		File file = new File(context.getFilesDir().getAbsolutePath() + "/" + StopID + BusName);
		file.delete();
	}

}
