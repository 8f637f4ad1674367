/*
 * Downloads the body of a URL as text on an AsyncTask background thread. Lines are joined with no
 * separators because readLine drops the line breaks.
 */
package com.taltador.bustracker;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class ExecuteOBARequestStupidJavaBoilerplate extends AsyncTask<String, Void, String>
{
    Exception exception;
    public String webPage;

    protected String doInBackground(String... request)
    {
        try
        {
            URL url = new URL(request[0]);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

            StringBuilder webPageString = new StringBuilder();
            String line = null;

            while ((line = in.readLine()) != null)
                webPageString.append(line);

            in.close();

            webPage = webPageString.toString();
        }
        catch (Exception e)
        {
            // webPage keeps the exception message, but the task result is null, and callers treat
            // null as failure.
            webPage = e.getMessage();
            return null;
        }

        return webPage;
    }

    protected void onPostExecute(String webPage) { }
}
