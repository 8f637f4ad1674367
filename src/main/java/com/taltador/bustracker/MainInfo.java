/*
 * Runs the main bus-lookup screen. A bus name typed into the text box is sent through APIAccess to
 * get route directions, which fill two route buttons. Picking a button loads that direction's
 * stops into the spinner, and picking a stop shows its bus info. Stops can be saved to files in
 * the app's files directory, are reloaded as SavedStop rows when the view is first built, and can
 * be refreshed together. Editing the bus name disables the route buttons and spinner, so routes
 * and stops must be fetched again in order, while the static members cache the local account's
 * name and unique id.
 */
package com.taltador.bustracker;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainInfo extends Fragment {

	public MainInfo() {
		
	}
	
	/**
	 * Cached for the life of the process. Both values are filled by GetUser, which runs only while
	 * _loggedInUser is still null.
	 */
	private static String _loggedInUserUUID = null;
	private static String _loggedInUser = null;
	/**
	 * Gets the unique id of the user's local account
	 */
	public static String GetLoggedInUserUuid(Activity activity) {
		// GetLoggedInUser reaches GetUser only when the name is not cached. If the name was set
		// first through SetLoggedInUser, this uuid is not filled here and null is returned.
		if(_loggedInUserUUID == null) {
			GetLoggedInUser(activity); // this method also sets the uuid
		}
		return _loggedInUserUUID;
	}
	public static String GetLoggedInUser(Activity activity) {
		if(_loggedInUser == null) {
			// A null result leaves the cache empty, so the next call reads the database and asks
			// the server again.
			_loggedInUser = GetUser(activity);
		}
		
		return _loggedInUser;
	}
	/**
	 * Changes only the cached name; the User table and the cached uuid are left as they are.
	 */
	public static void SetLoggedInUser(String username) {
		_loggedInUser = username;
	}

	/**
	 * Root view, kept across onCreateView calls so the same widgets and listeners are reused.
	 */
	private View mainInfo;
	/**
	 * Set after the first full build; later onCreateView calls skip all setup and return mainInfo.
	 */
	private boolean loaded = false;
	private ArrayAdapter adapter;
	/**
	 * Maps each destination label, which is also the text shown on a route button, to its
	 * direction id. Rebuilt by SetupRouteButtons.
	 */
	private HashMap<String, String> destinationIDs;
	/**
	 * Rows shown in layoutSavedStops, in the order they were added. RefreshFunction walks this
	 * list.
	 */
	private LinkedList<SavedStop> savedStops;
	private AdManager adManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// a view made again for this instance is the one already set up, taken from its old frame
		if(loaded) {
			// A view can have only one parent, so it is detached from the old container before the
			// framework attaches it again.
			if(mainInfo.getParent() != null) {
				((ViewGroup) mainInfo.getParent()).removeView(mainInfo);
			}
			return mainInfo;
		}
		
		mainInfo = inflater.inflate(R.layout.main_info, container, false);
		
		// The collections must exist before LoadStops adds rows to savedStops.
		Initialize();
		SetupEvents();
		LoadStops();
		
		LinearLayout layout = (LinearLayout) mainInfo.findViewById(R.id.layoutAd);
		adManager = new AdManager(layout);
		// adManager is used by onResume, onPause and onDestroy, so those rely on this first build
		// having run.
		adManager.InjectAd(getActivity(), AdManager.MAIN_INFO_TOP);
		
		loaded = true;
		
		return mainInfo;
	}

	// ///////////////////////////////////////////////////////////////////
	// Basic setup
	// ///////////////////////////////////////////////////////////////////
	
	private void Initialize() {
		destinationIDs = new HashMap<String, String>();
		savedStops = new LinkedList<SavedStop>();
	}
	
	/**
	 * Reads the stored unique id and asks the server for its username. An empty reply causes the
	 * User table to be rebuilt around a newly generated account. With no table at all, one is
	 * created. Returns null if anything in the first branch throws, or if no account can be created.
	 */
	private static String GetUser(Activity activity) {
		String username = null;
		MySQLiteHelper dbHelper = new MySQLiteHelper(activity.getApplicationContext());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
	
		// Decides between reusing the stored id and registering a new account on the server.
		if(dbHelper.isTableExists("User", database)) {
			database = dbHelper.getWritableDatabase();	
			// read the stored unique id of the local account
			Cursor c;
			try {
				c = database.rawQuery("select uniqueID from User", null);
				String uniqueID = null;
				// An empty table leaves uniqueID null.
				if(c.moveToFirst()) {
					uniqueID = c.getString(0);
				}
				c.close();
				
				username = GetUserNameFromLocalID(uniqueID);
				// A null reply throws here, and the catch below then returns null.
				if(username.equals("")) {
					// clear out the invalid userid
					database.execSQL("drop table User");
					// create a new uuid to associate with the user
					UserInfo user = GenerateUserId();
					uniqueID = user.uniqueID;
					database.execSQL("Create table User (uniqueID text not null primary key, gender text);");
					// inserts into user table
					ContentValues values = new ContentValues();
					values.put("uniqueID", user.uniqueID);					
					database.insert("User", null, values);
					
					username = user.username;
				}
				// Set on both the found and the regenerated path, but not when an exception is
				// thrown.
				_loggedInUserUUID = uniqueID;
			} catch (Exception ex) {
				System.out.println(ex);
				username = null;
			}
		} else {
			// create a new uuid to associate with the user
			UserInfo user = GenerateUserId();
			if(user == null) {
				// no table is made, so the next call tries again
				database.close();
				dbHelper.close();
				return null;
			}
			// Cached before the table is created, so the uuid is kept even if table creation
			// fails.
			_loggedInUserUUID = user.uniqueID;
			try {
				database = dbHelper.getWritableDatabase();
				// A failure here is only printed; the insert below still runs.
				database.execSQL("Create table User (uniqueID text not null primary key, gender text);");	
			}
			catch(Exception ex) {
				System.out.println(ex);
			}
			// inserts into user table
			ContentValues values = new ContentValues();
			values.put("uniqueID", user.uniqueID);					
			database.insert("User", null, values);
			
			username = user.username;
		}
		
		// The early return above closes the database and helper itself; every other path closes
		// them here.
		database.close();
		dbHelper.close();
		
		return username;
	}
	
	/**
	 * Returns the server's raw reply. GetUser treats an empty string as an unknown id.
	 */
	private static String GetUserNameFromLocalID(String localUniqueID) {
		return APIAccess.ExecuteOBARequest("http://transit-api.example/php_scripts/getUsernameFromUniqueID.php?uuid=" + localUniqueID);
	}
	
	/**
	 * Returns null when the reply does not parse as a JSON object with username and uniqueID
	 * fields, because the exception is swallowed.
	 */
	private static UserInfo GenerateUserId() {
		String result = APIAccess.ExecuteOBARequest("http://transit-api.example/php_scripts/createUser.php");		
		JSONObject userInfo;
		UserInfo user = null;
		try {
			userInfo = new JSONObject(result);
			String userName = userInfo.getString("username");
			String uniqueID = userInfo.getString("uniqueID");
			user = new UserInfo(userName, uniqueID);
		}
		catch(Exception ex) {}
		return user;
	}
	
	private void LoadStops() {		
		// Every file in the app's private files directory is read as one saved stop, as written by
		// SavedDataAccess.SaveStop.
		File folder = new File(getActivity().getFilesDir().getAbsolutePath());
		File[] files = folder.listFiles();

		LinearLayout layout = (LinearLayout) mainInfo.findViewById(R.id.layoutSavedStops);		

		for(File f : files) {
			SavedStop savedStop = new SavedStop(getActivity(), layout);
			savedStop.GetStopInfo(f.getAbsolutePath());
			savedStop.SetStopDisplayInfo();
			
			// Index 1 puts each loaded row just after the layout's first child, so later files
			// appear above earlier ones. The layout must already hold at least one child.
			layout.addView(savedStop, 1);
			this.savedStops.add(savedStop);
		}
	}
	
	// ///////////////////////////////////////////////////////////////////
	// Saved data functions
	// ///////////////////////////////////////////////////////////////////
	
	private void SaveStop() {
		LinearLayout layout = (LinearLayout) mainInfo.findViewById(R.id.layoutSavedStops);	
		Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);

		// The first adapter entry is the placeholder, so choosing it counts as no selection. A
		// disabled spinner means the bus name was edited after the stops were loaded.
		if(spinner.isEnabled() && !IsNullOrWhitespace(spinner.getSelectedItem()) && !spinner.getSelectedItem().toString().equals("Select a Bus Stop")) {
			SavedStop savedStop = new SavedStop(getActivity(), layout);
			savedStop.SetBusName(GetSelectedBusName());
			savedStop.SetStopName(spinner.getSelectedItem().toString());
			// The stop id is looked up by the displayed stop name.
			savedStop.SetStopID(APIAccess.stopIDs.get(spinner.getSelectedItem().toString()));
			savedStop.SetStopDisplayInfo();
			
			// Appended at the end, unlike LoadStops, which inserts at index 1.
			layout.addView(savedStop);
			this.savedStops.add(savedStop);
	
			StopInfo stopInfo = savedStop.GetStopInfo();
			// The file name is StopID followed by BusName, from StopInfo.GetID, so saving the same
			// bus and stop again overwrites that file.
			SavedDataAccess.SaveStop(stopInfo, getActivity());
		}
		else {
			Toast toast = Toast.makeText(getActivity(), "Select a bus and a stop to save", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	private boolean IsNullOrWhitespace(Object s) {
	    // For example, a string of spaces trims to length 0 and counts as blank.
	    return s == null || s.toString().trim().length() == 0;
	}
	
	// ///////////////////////////////////////////////////////////////////
	// Menu functions
	// ///////////////////////////////////////////////////////////////////
	
	private void RefreshFunction() {
		TextView lblResults = (TextView) mainInfo.findViewById(R.id.lblResults);
		
		String result;
		// update the currently selected stop
		Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);
		// The spinner's stop is refreshed only when a real stop is chosen; saved stops are
		// refreshed in every case.
		if(spinner.getSelectedItem() != null && !spinner.getSelectedItem().toString().equals("Select a Bus Stop")) {
			String stopName = spinner.getSelectedItem().toString();
			result = APIAccess.GetBusInfoByStopName(stopName);
			lblResults.setText(" " + result);
		}

		// update all the saved stops
		for(SavedStop savedStop : this.savedStops) {
			// One request per saved stop, made by stop id rather than by name.
			String stopInfo = APIAccess.GetBusInfoByStopID(savedStop.GetStopID());
			savedStop.SetLocationInfo(stopInfo);
		}
	}
	
	
	// ///////////////////////////////////////////////////////////////////
	// functions to correctly set the bus name and corresponding data
	// ///////////////////////////////////////////////////////////////////
	
	private void ItemSelected() {
		Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);
		String stopName = spinner.getSelectedItem().toString();
		// The placeholder entry is skipped, so selecting it leaves the old result text in place.
		if(!stopName.equals("Select a Bus Stop")) {
			TextView lblResults = (TextView) mainInfo.findViewById(R.id.lblResults);
			String busInfo = APIAccess.GetBusInfoByStopName(stopName);
			lblResults.setText(" " + busInfo);
		}
	}

	private void GetStopsForSelectedRoute(Button button) {		
		String label = button.getText().toString();
		// The button's text is the destination label set by SetupRouteButton, so it keys straight
		// into destinationIDs.
		String destId = destinationIDs.get(label);
		
		LinkedList<String> stopsList = APIAccess.GetStops(GetSelectedBusName(), destId);
		if(stopsList != null) {
			// add the first item, explaining what to select
			stopsList.add(0, "Select a Bus Stop");

			// update the spinner with the new list
			adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stopsList);			
			Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);
			spinner.setAdapter(adapter);
			// Undoes DisableRoutesAndStopSpinner; SaveStop checks this enabled state.
			spinner.setEnabled(true);
		}
	}
	
	String GetSelectedBusName() {
		EditText txtBusID = (EditText) mainInfo.findViewById(R.id.txtBusID);
		// Upper-cases, then trims: " 12a " becomes "12A".
		return txtBusID.getText().toString().toUpperCase().trim();
	}
	
	private void GetRoutes() {
		TextView lblResults = (TextView) mainInfo.findViewById(R.id.lblResults);
		// Clears the previous stop result before the new search.
		lblResults.setText("");
		
		JSONArray routeDestinations = APIAccess.GetRouteInfo(GetSelectedBusName());		
		if(routeDestinations != null) {
			// A null reply from GetRouteInfo disables both buttons and clears their text.
			SetupRouteButtons(routeDestinations);
		}
		else {
			ToggleEnable(R.id.btnRoute1, false);
			ToggleEnable(R.id.btnRoute2, false);
		}
	}

	/**
	 * Destinations with the same label overwrite each other. A parse error stops filling the map,
	 * but the buttons are still set from whatever entries were read before it.
	 */
	private void SetupRouteButtons(JSONArray routeDestinations) {
		// clear the dictionary - no sense in leaving old destinationIDs floating around
		this.destinationIDs.clear();
		
		RelativeLayout layRelative = (RelativeLayout) mainInfo.findViewById(R.id.layoutRel);
		try {
			for (int i = 0; i < routeDestinations.length(); i++) {                 	        	
				String destination = routeDestinations.getJSONObject(i).getString("destination"); 
				String directionId = routeDestinations.getJSONObject(i).getString("directionId");
				this.destinationIDs.put(destination, directionId);
			}
		}
		catch(Exception ex) {}
	
		// Button 1 shows direction "0" and button 2 shows "1". A button is disabled and cleared
		// when no destination has that id.
		SetupRouteButton(R.id.btnRoute1, "0");
		SetupRouteButton(R.id.btnRoute2, "1");		
	}
	
	/**
	 * Disables and clears the button first, then shows the first destination whose id matches.
	 * HashMap order decides which one wins if several share an id. For example, {"Downtown":"0"}
	 * enables btnRoute1 with the text Downtown and leaves btnRoute2 disabled and blank.
	 */
	private void SetupRouteButton(int btnID, String directionID) {
		Button btn = (Button) mainInfo.findViewById(btnID);
		ToggleEnable(btnID, false);
		for(String directionKey : this.destinationIDs.keySet()) {
			if(this.destinationIDs.get(directionKey).equals(directionID)) {
				btn.setText(directionKey);
				btn.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * Clears the label as well as setting the enabled state, so a button never keeps a stale
	 * destination.
	 */
	private void ToggleEnable(int btnID, boolean enabled) {
		Button btn = (Button)mainInfo.findViewById(btnID);
		btn.setEnabled(enabled);
		btn.setText("");
	}
	
	// ///////////////////////////////////////////////////////////////////
	// UI Events
	// ///////////////////////////////////////////////////////////////////
	
	private void SetupEvents() {
		// Each listener calls one of the methods above; they all rely on mainInfo already being
		// inflated.
		Button button = (Button) mainInfo.findViewById(R.id.btnRtSearch);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GetRoutes();
			}
		});
		
		// Declared final so the anonymous listener can pass this same button on.
		final Button btnRoute1 = (Button) mainInfo.findViewById(R.id.btnRoute1);
		btnRoute1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GetStopsForSelectedRoute(btnRoute1);
			}
		});
		
		final Button btnRoute2 = (Button) mainInfo.findViewById(R.id.btnRoute2);
		btnRoute2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GetStopsForSelectedRoute(btnRoute2);
			}
		});
		
		Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        ItemSelected();
		    }
		    public void onNothingSelected(AdapterView<?> parentView) {}
		});

		Button btnSave = (Button) mainInfo.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SaveStop();
			}
		});
		
		Button btnRefresh = (Button) mainInfo.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				RefreshFunction();
			}
		});
		
		EditText txtBusName = (EditText) mainInfo.findViewById(R.id.txtBusID);
		txtBusName.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key disables the route buttons and spinner. Returning false lets the text
				// box still handle the key.
				DisableRoutesAndStopSpinner();
				return false;
			}
		});
		// an on-screen keyboard sends no key events, only text changes
		txtBusName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				DisableRoutesAndStopSpinner();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * The routes and stops shown belong to the old bus name, so the user must search again.
	 */
	private void DisableRoutesAndStopSpinner() {
		ToggleEnable(R.id.btnRoute1, false);
		ToggleEnable(R.id.btnRoute2, false);

		Spinner spinner = (Spinner) mainInfo.findViewById(R.id.spinStops);
		spinner.setEnabled(false);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// adManager is set only during the first onCreateView.
		adManager.ResumeAd();
	}
	
	@Override
	public void onPause() {
		adManager.PauseAd();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		adManager.DestroyAd();
		super.onDestroy();
	}
}
