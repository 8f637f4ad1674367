/*
 * Fetches bus route, stop and arrival data over HTTP and reduces the JSON replies to simple values
 * for the screens. GetStops fills the shared stopIDs map from stop name to stop id, and
 * GetBusInfoByStopName later reads that map, so a stop name only resolves after a GetStops call
 * for its route. Every request goes through ExecuteOBARequest, which starts an AsyncTask and
 * blocks on its result. A network or parse failure comes back as null or as a fixed error string,
 * never as an exception.
 */
package com.taltador.bustracker;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIAccess
{
    /**
     * Static and shared by all callers. Each GetStops call rebuilds it, so it only holds the stops
     * of the last route and direction loaded, keyed by display name.
     */
    public static HashMap<String, String> stopIDs = new HashMap<String, String>();

    public static String GetBusInfoByStopID(String stopID)
    {
        String stopCount = GetStopsFromCall(stopID);
        // A null count from any failed step gives the fixed error text instead of "N stops away".
        return (stopCount != null ? String.format("%s stops away", stopCount) : "Error reading stop info. Please try again");
    }

    public static String GetBusInfoByStopName(String stopName)
    {
        String stopCount = GetStopsFromCall(stopIDs.get(stopName));
        return (stopCount != null ? String.format("%s stops away", stopCount) : "Error reading stop info. Please try again");
    }

    public static JSONArray GetRouteInfo(String busID)
    {
        // get list of routes based on bus number
        String searchRouteQuery = String.format("http://bustime.mta.info/api/search?q=%s", busID);
        String webResult = ExecuteOBARequest(searchRouteQuery);

        JSONArray directionsArray = null;
        // A null reply, an empty matches array or any missing key leaves the result null, so
        // callers must check for it.
        if (webResult != null)
        {
            try
            {
                // only the first match is used
                directionsArray = new JSONObject(webResult).getJSONObject("searchResults").getJSONArray("matches").getJSONObject(0).getJSONArray("directions");
            }
            catch (Exception e) { }
        }

        return directionsArray;
    }

    // returns list of stops for the route/direction combination for the particular bus number that was given to us
    public static LinkedList<String> GetStops(String busNumber, String direction)
    {
        // Cleared first so names from an earlier route cannot resolve to stale ids.
        stopIDs.clear();
        String routeQuery = String.format("http://bustime.mta.info/api/stops-on-route-for-direction?callback=&routeId=MTA+NYCT_%s&directionId=%s", busNumber, direction);
        String webResult = ExecuteOBARequest(routeQuery);

        LinkedList<String> stopsList = new LinkedList<String>();
        // A failed request returns an empty list, whereas a reply that fails to parse returns
        // null.
        if (webResult != null)
        {
            try
            {
                JSONArray stopsArray = new JSONObject(webResult).getJSONArray("stops");

                for (int i = 0; i < stopsArray.length(); i++)
                {
                    JSONObject stopsObj = stopsArray.getJSONObject(i);

                    // A name repeated in the reply keeps only its first id, and later stops with
                    // the same name are skipped.
                    if (!stopsList.contains(stopsObj.getString("name")))
                    {
                        stopsList.add(stopsObj.getString("name"));
                        stopIDs.put(stopsObj.getString("name"), stopsObj.getString("id"));
                    }
                }
            }
            catch (Exception e)
            {
                // stopIDs is not rolled back here, so it can still hold the entries added before
                // the failing element.
                stopsList = null;
            }
        }

        return stopsList;
    }

    private static String GetStopsFromCall(String stopID)
    {
        // construct the url string
        String webRequest = String.format("http://bustime.mta.info/api/stop-for-id?stopId=%s", stopID);

        String busInfo = ExecuteOBARequest(webRequest);

        return (busInfo == null) ? null : ParseStopInfo(busInfo);
    }

    // backslashes are stripped from the response before parsing
    private static String ParseStopInfo(String busInfo)
    {
        String firstBusStopCount = null;
        try
        {
            JSONObject mainJObj = new JSONObject(busInfo.replace("\\", ""));
            // Reads the StopsFromCall distance of the first monitored visit in the first delivery.
            // An empty visit array throws, which gives null.
            firstBusStopCount = mainJObj.getJSONObject("siri").getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("StopMonitoringDelivery").getJSONObject(0).
                    getJSONArray("MonitoredStopVisit").getJSONObject(0).getJSONObject("MonitoredVehicleJourney").getJSONObject("MonitoredCall").getJSONObject("Extensions").
                    getJSONObject("Distances").getString("StopsFromCall");
        }
        catch (Exception e) { }

        return firstBusStopCount;
    }

    public static String ExecuteOBARequest(String webRequest)
    {
        ExecuteOBARequestStupidJavaBoilerplate requestTask = new ExecuteOBARequestStupidJavaBoilerplate();

        String webPage = null;
        try
        {
            // get() blocks the calling thread until the background download finishes. Any failure
            // is printed and gives null.
            webPage = requestTask.execute(webRequest).get();
        }
        catch (Exception e) { System.out.println(e); }
        return webPage;
    }
}
