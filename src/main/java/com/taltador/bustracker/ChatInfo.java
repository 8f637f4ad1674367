/*
 * Chat screen that lists messages, sends typed ones and polls the server for new ones, all through
 * the static messagesInMemory list. While the fragment is resumed, a poll thread merges server
 * messages every 5 s and skips any whose tmpId is already listed. While the view exists, a retry
 * thread resends every message whose msgId is still 0, also every 5 s. A message gets a random
 * tmpId when it is typed, and a successful send replaces its msgId of 0 with the id from the
 * server. Separate helpers copy the list to and from a local SQLite table named by the caller.
 */
package com.taltador.bustracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatInfo extends Fragment
{
    private boolean stopRequestingMessages;
    private boolean checkUnsentMessages;
    private AdManager adManager;
    /**
     * Static, so the list and the adapter are shared by all instances, and each onCreateView
     * replaces both.
     */
    private static List<ChatMessage> messagesInMemory;
    private static MsgAdapter aAdpt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.chat_info, container, false);

        // The background threads started below and in onResume read these flags, and clearing them
        // is the only way those loops end.
        stopRequestingMessages = false;
        checkUnsentMessages = true;

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layoutAd);
        adManager = new AdManager(layout);
        adManager.InjectAd(getActivity(), AdManager.CHAT_TOP);

        // the poll, retry and send threads walk this list while the UI thread adds to it
        messagesInMemory = new CopyOnWriteArrayList<ChatMessage>();
        ListView lv = (ListView) rootView.findViewById(R.id.chatList);
        aAdpt = new MsgAdapter(messagesInMemory, getActivity());
        lv.setAdapter(aAdpt);

        Button btnSendChat = (Button) rootView.findViewById(R.id.btnSendChat);
        btnSendChat.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                btnSendChat_Clicked(rootView);
            }
        });

        // this makes sure that we continue checking for unsent messages and send them
        new Thread()
        {
            public void run()
            {
                // Runs until onDestroyView. A message is resent on each pass until one send stores
                // its msgId.
                while (checkUnsentMessages)
                {
                    for (ChatMessage msg : messagesInMemory)
                    {
                        // A msgId of 0 is the default for a message created on this device and not
                        // yet confirmed.
                        if (msg.msgId == 0)
                            sendMessage(msg.msg, MainInfo.GetLoggedInUserUuid(getActivity()), msg.tmpId, rootView);
                    }

                    try { Thread.sleep(5000); }  catch (Exception e) { }
                }
            }
        }.start();

        return rootView;
    }

    private void GetLatestMessages()
    {
        // Runs on the poll thread, so the blocking network call stays off the UI thread.
        final List<ChatMessage> messages = RequestMessages();

        // the user may have left while the request ran
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // the list view reads the list on the UI thread, so it changes there, just before the notice
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                for (ChatMessage msg : messages)
                {
                    // Deduplicates by tmpId, so the server copy of a message sent from this device
                    // is not listed twice.
                    if (!HasMessage(msg.tmpId))
                        messagesInMemory.add(msg);
                }

                aAdpt.notifyDataSetChanged();
            }
        });
    }

    private boolean HasMessage(String tmpId)
    {
        for (ChatMessage msg : messagesInMemory)
        {
            if (msg.tmpId.equals(tmpId))
                return true;
        }

        return false;
    }

    /**
     * Replaces the in-memory list with every row of the table. The table name is put straight into
     * the SQL, so it must name an existing table.
     */
    private void UpdateMsgsInMemoryFromLocalDB(String tableName)
    {
        messagesInMemory.clear();

        MySQLiteHelper dbHelper = new MySQLiteHelper(getActivity().getApplicationContext());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor c = database.rawQuery("select MsgId, FirstName, Msg, TmpId, DatePosted from " + tableName, null);
        while (c.moveToNext())
        {
            ChatMessage msg = new ChatMessage();
            msg.msgId = c.getInt(0);
            msg.firstName = c.getString(1);
            msg.msg = c.getString(2);
            msg.tmpId = c.getString(3);
            msg.datePosted = c.getString(4);
            messagesInMemory.add(msg);
        }

        c.close();
        database.close();
        dbHelper.close();
    }

    /**
     * Inserts each in-memory message whose tmpId is not yet in the table, so repeated calls add no
     * duplicate rows.
     */
    private void AddNewMessages(String tableName)
    {
        MySQLiteHelper dbHelper = new MySQLiteHelper(getActivity().getApplicationContext());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor c = database.rawQuery("select TmpId from " + tableName, null);
        HashSet<String> tmpIds = new HashSet<String>();

        while (c.moveToNext())
            tmpIds.add(c.getString(0));

        for (ChatMessage msg : messagesInMemory)
        {
            if (!tmpIds.contains(msg.tmpId))
            {
                ContentValues values = new ContentValues();
                values.put("MsgId", msg.msgId);
                values.put("FirstName", msg.firstName);
                values.put("Msg", msg.msg);
                values.put("TmpId", msg.tmpId);
                values.put("DatePosted", msg.datePosted);
                database.insert(tableName, null, values);
            }
        }

        c.close();
        database.close();
        dbHelper.close();
    }

    private boolean tableExists(String tableName)
    {
        MySQLiteHelper dbHelper = new MySQLiteHelper(getActivity().getApplicationContext());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Matches on tbl_name, so any sqlite_master entry tied to that table counts. DISTINCT
        // collapses those entries to one row.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = database.rawQuery(query, new String[]{tableName});

        boolean exists = false;
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                exists = true;
        }

        cursor.close();
        database.close();
        dbHelper.close();
        return exists;
    }

    // returns any new messages on the server
    private List<ChatMessage> RequestMessages()
    {
        String url = "http://chat.example/php_scripts/requestMessages.php?uuid=" + MainInfo.GetLoggedInUserUuid(getActivity());
        String jsonMessages = APIAccess.ExecuteOBARequest(url);

        List<ChatMessage> newMessages = new LinkedList<ChatMessage>();

        // A null or malformed reply throws inside the try and gives an empty list. A failure
        // partway through returns the messages parsed so far.
        try
        {
            JSONObject jObjMessages = new JSONObject(jsonMessages);
            JSONArray messagesArray = jObjMessages.getJSONArray("messages");

            for (int i = 0; i < messagesArray.length(); i++)
            {
                JSONObject jObjMessage = messagesArray.getJSONObject(i);

                ChatMessage msg = new ChatMessage();
                msg.firstName = jObjMessage.getString("firstName");
                msg.msg = jObjMessage.getString("msg");
                msg.msgId = jObjMessage.getInt("msgId");
                msg.tmpId = jObjMessage.getString("tmpId");
                msg.datePosted = jObjMessage.getString("datePosted");
                newMessages.add(msg);
            }
        }
        catch (Exception e) { }

        return newMessages;
    }

    public void btnSendChat_Clicked(View v)
    {
        // v is the root view handed over by the click listener, which is why the input can be
        // found from it.
        EditText txtInput = (EditText) v.findViewById(R.id.chatInput);
        String chatTxt = txtInput.getText().toString().trim();
        // The tmpId identifies the message before the server assigns a msgId, and it is used to
        // match the server's copy later.
        UUID tempID = UUID.randomUUID();

        ChatMessage msg = new ChatMessage();
        msg.msg = chatTxt;
        msg.firstName = MainInfo.GetLoggedInUser(getActivity());
        msg.tmpId = tempID.toString();

        // Listed at once with msgId 0, so the retry thread picks it up if this send fails.
        messagesInMemory.add(msg);
        aAdpt.notifyDataSetChanged();

        txtInput.setText("");

        sendMessage(chatTxt, MainInfo.GetLoggedInUserUuid(getActivity()), msg.tmpId, v);
    }

    private void sendMessage(final String chatTxt, final String userUuid, final String tmpId, final View v)
    {
        new Thread()
        {
            public void run()
            {
                ChatTextPost chatPost = new ChatTextPost(chatTxt, userUuid, tmpId);
                String msgId = null;

                // Without an active connection nothing is posted and msgId stays 0, which leaves
                // the message for the retry thread.
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected())
                {
                    // get() blocks this worker thread until the post finishes. A failure leaves
                    // msgId null.
                    try { msgId = chatPost.execute("").get(); }
                    catch (Exception e) { }

                    UpdateLocalMessages(tmpId, msgId);

                    // the user may have left while the post ran
                    FragmentActivity activity = getActivity();
                    if (activity == null)
                        return;

                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            aAdpt.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Sets msgId on the message with the matching tmpId. The reply must be a decimal integer for
     * parseInt to accept it.
     */
    private void UpdateLocalMessages(String tmpId, String msgId)
    {
        for (ChatMessage msg : messagesInMemory)
        {
            // a failed post leaves msgId at 0 so the message is retried
            if (msg.tmpId.equals(tmpId) && msgId != null)
                msg.msgId = Integer.parseInt(msgId);
        }
    }

    @Override
    public void onResume()
    {
        // Reset so that each resume starts a fresh poll thread. onPause sets it to end the loop.
        stopRequestingMessages = false;
        // also get current messages (pull down messages) + listen for messages
        new Thread()
        {
            public void run()
            {
                while (!stopRequestingMessages)
                {
                    GetLatestMessages();
                    // SystemClock.sleep ignores interrupts, so the loop only ends through the
                    // flag.
                    SystemClock.sleep(5000);
                }
            }
        }.start();

        super.onResume();
        adManager.ResumeAd();
    }

    @Override
    public void onPause()
    {
        // The poll loop sees this only after its current request and sleep finish.
        stopRequestingMessages = true;
        adManager.PauseAd();
        super.onPause();
    }

    // unsent messages are retried while the view lives, paused or not
    @Override
    public void onDestroyView()
    {
        // Ends the retry loop after its current pass and sleep.
        checkUnsentMessages = false;
        adManager.DestroyAd();
        super.onDestroyView();
    }
}
