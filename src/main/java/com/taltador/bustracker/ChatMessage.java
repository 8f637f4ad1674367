/*
 * Plain holder for one chat message from the server, the database or the user.
 */
package com.taltador.bustracker;

public class ChatMessage
{
    public int msgId;
    public String firstName;
    public String datePosted;
    public String tmpId;
    public String msg;
}
