/*
 * Lets the user edit the account's username and gender. The name field is filled from MainInfo's
 * cached user. On save, spaces are stripped, the radio choice becomes M or F, and a background
 * thread sends both to the server with the account's unique id. Icons and toasts are posted back
 * to the UI thread: an hourglass while waiting, then a check or a cancel mark. A reply of exactly
 * 1 counts as success and updates the cached username.
 */
package com.taltador.bustracker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

public class ProfileInfo extends Fragment {

	/**
	 * Root view, used by updateProfile and by the code the update thread posts back to the UI
	 * thread.
	 */
	View profileInfo;
	
	public ProfileInfo() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		profileInfo = inflater.inflate(R.layout.profile_info, container, false);		
		EditText txtName = (EditText) profileInfo.findViewById(R.id.txtName);		
		// May read the database and ask the server when no user is cached yet.
		txtName.setText(MainInfo.GetLoggedInUser(getActivity()));
		
		Button btnSaveProfile = (Button) profileInfo.findViewById(R.id.btnSaveProfile);		
		btnSaveProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateProfile();
			}
		});
		
		return profileInfo;
	}
	
	private void updateProfile() {
		EditText txtName = (EditText) profileInfo.findViewById(R.id.txtName);		
		// Trims the name and then removes every space, so " bus fan " becomes "busfan".
		final String desiredUsername = txtName.getText().toString().trim().replaceAll(" ", "");
		RadioGroup radioGroup = (RadioGroup) profileInfo.findViewById(R.id.radioGender);
		
		int radioButtonID = radioGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton)profileInfo.findViewById(radioButtonID);
		String gender = null;
		if(radioButton != null) {
			// Any checked button other than the one labelled Male counts as F. With no selection,
			// gender stays null and is left out of the request.
			if(radioButton.getText().equals("Male")) {
				gender = "M";
			}
			else {
				gender = "F";
			}
		}
		
		// A final copy is needed so the anonymous Thread can read it.
		final String g = gender;
		
		// the username is sent to the server on a separate thread
		Thread updateThread = new Thread() {
			public void run() {
				// An empty name sends nothing and shows no status.
				if(desiredUsername.length() > 0) {
					if(updateUsername(desiredUsername, g)) {
						UpdateAccountValidityStatus("Profile info saved.", R.drawable.green_check);
					}
					else {
						UpdateAccountValidityStatus("Invalid username, or username taken.", R.drawable.cancel);
					}
				}
			}
		};
		updateThread.start();
	}
	
	/**
	 * Views and toasts must be touched on the UI thread, but this is called from the update
	 * thread. Nothing is shown once the user has left the screen.
	 */
	private void UpdateAccountValidityStatus(final String msg, final int imgId) {
		Activity activity = getActivity();
		if(activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ImageView acctNameValid = (ImageView) profileInfo.findViewById(R.id.imgAcctNameValid);
				acctNameValid.setImageResource(imgId);

				Toast toast = Toast.makeText(profileInfo.getContext(), msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	private boolean updateUsername(String desiredUsername, String gender) {
		// Shows the waiting icon before the request; this is posted because the method runs on the
		// update thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ImageView acctNameValid = (ImageView) profileInfo.findViewById(R.id.imgAcctNameValid);
				acctNameValid.setImageResource(R.drawable.hourglass);
			}
		});
		
		// the username goes into a query string, so it is URL-encoded
		String encodedUsername;
		try {
			encodedUsername = URLEncoder.encode(desiredUsername, "UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			encodedUsername = desiredUsername;
		}
		
		String webRequest;
		String uuid = MainInfo.GetLoggedInUserUuid(getActivity());
		if(gender != null) {
			// MessageFormat picks values by index, so {2} is the uuid and {1} is the gender,
			// following the argument order encodedUsername, gender, uuid.
			webRequest = MessageFormat.format("http://transit-api.example/php_scripts/setUsername.php?desiredUsername={0}&uuid={2}&gender={1}",
					encodedUsername, gender, uuid);
		}
		else {
			webRequest = MessageFormat.format("http://transit-api.example/php_scripts/setUsername.php?desiredUsername={0}&uuid={1}", 
					encodedUsername, uuid);
		}
		String result = APIAccess.ExecuteOBARequest(webRequest);
		// Putting the literal first also makes a null reply count as a failure.
		if("1".equals(result)) {
			MainInfo.SetLoggedInUser(desiredUsername);
			return true;
		}
		return false;
	}
}
