/*
 * Holds a server-created account's username and unique id, as parsed by GenerateUserId.
 */
package com.taltador.bustracker;

public class UserInfo {
	public String username;
	public String uniqueID;
	public UserInfo(String username, String uniqueID) {
		this.username = username;
		this.uniqueID = uniqueID;
	}
}
