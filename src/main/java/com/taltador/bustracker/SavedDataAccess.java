/*
 * Writes one saved stop as a JSON object with BusName, StopID and StopName to a private app file
 * named by StopInfo.GetID, replacing any file of that name. Errors are swallowed, so a failed save
 * is silent.
 */
package com.taltador.bustracker;

import android.content.Context;

import java.io.FileOutputStream;

import org.json.JSONObject;

public class SavedDataAccess {
	public static void SaveStop(StopInfo stopInfo, Context context) {
		try {
			JSONObject jStopInfo = new JSONObject();
			jStopInfo.put("BusName", stopInfo.GetBusName());
			jStopInfo.put("StopID", stopInfo.GetStopID());
			jStopInfo.put("StopName", stopInfo.GetStopName());
				
			FileOutputStream outputStream = context.getApplicationContext().openFileOutput(stopInfo.GetID(), Context.MODE_PRIVATE);
			outputStream.write(jStopInfo.toString().getBytes());
			outputStream.close();
		}
		catch(Exception ex) {}
	}
}
