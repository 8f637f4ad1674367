/*
 * Carries one stop's bus name, stop id and stop name, and optionally the two TextViews of the row
 * that shows it. The String constructor loads the three values from a JSON file. Any read or parse
 * failure leaves them null, since ReadFile returns null and the constructor swallows the
 * exception.
 */
package com.taltador.bustracker;

import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

class StopInfo {
	String stopID;
	String busName;
	String stopName;
	TextView descControl;
	TextView statusControl;
	
	public StopInfo() {}
	public StopInfo(String file) {
		JSONObject stopInfo = ReadFile(file);
		try {
			this.SetBusName(stopInfo.getString("BusName"));
			this.SetStopID(stopInfo.getString("StopID"));
			this.SetStopName(stopInfo.getString("StopName"));
		}
		catch(Exception ex) {
			
		}

	}
	
	JSONObject ReadFile(String filePath) {
		JSONObject stopInfo = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			// Reads the whole file in one call, into a buffer sized from the file's length.
			byte[] data = new byte[(int) file.length()];
			fis.read(data);
			fis.close();
	
			String jString = new String(data, "UTF-8");
			stopInfo = new JSONObject(jString);
		}
		catch(Exception ex) {
			
		}
		
		return stopInfo;
	}
	
	public String ToString() {
		// For example, bus 12A, stop 345 and stop name Main St give "12A,345,Main St".
		return this.GetBusName() + "," + this.GetStopID() + "," + this.GetStopName();
	}
	
	public String GetID() {
		// File name used both for saving and deleting; stop 345 on bus 12A gives "34512A".
		return this.GetStopID() + this.GetBusName();
	}
	
	
	public String GetStopID() {
		return stopID;
	}
	public void SetStopID(String _stopID) {
		stopID = _stopID;
	}
	
	public String GetBusName() {
		return busName;
	}
	public void SetBusName(String _busName) {
		busName = _busName;
	}
	
	public TextView GetDescControl() {
		return descControl;
	}
	public void SetDescControl(TextView _descControl) {
		descControl = _descControl;
	}
	
	public TextView GetStatusControl() {
		return statusControl;
	}
	public void SetStatusControl(TextView _statusControl) {
		statusControl = _statusControl;
	}
	
	public String GetStopName() {
		return stopName;
	}
	public void SetStopName(String _stopName) {
		stopName = _stopName;
	}
}
