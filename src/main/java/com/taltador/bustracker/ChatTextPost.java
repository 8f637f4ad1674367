package com.taltador.bustracker;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// posts one chat message and returns the id the server gives it, or null when the post fails
class ChatTextPost extends AsyncTask<String, Void, String>
{
    private String chatTxt;
    private String userUuid;
    private String tmpId;

    public ChatTextPost(String chatTxt, String userUuid, String tmpId)
    {
        this.chatTxt = chatTxt;
        this.userUuid = userUuid;
        this.tmpId = tmpId;
    }

    protected String doInBackground(String... request)
    {
        try
        {
            String form = "msg=" + URLEncoder.encode(chatTxt, "UTF-8") + "&uuid=" + URLEncoder.encode(userUuid, "UTF-8")
                    + "&tmpId=" + URLEncoder.encode(tmpId, "UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL("http://chat.example/php_scripts/sendMessage.php").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder reply = new StringBuilder();
            String line = null;

            while ((line = in.readLine()) != null)
                reply.append(line);

            in.close();
            return reply.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
