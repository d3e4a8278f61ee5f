/*
 * Builds JSON payloads for map events and errors, and sends each one as "_on_plugin_event" for
 * "GoogleMap" through the map view's manager application, tagged with the stored handle. The
 * instance is a lazily created singleton. setMapView must be called before onsuccess or onerror,
 * because both read mapView without a null check. The event type decides which keys onsuccess
 * fills, and the shorter overloads pass null for location and addresses.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapEvent {

    private static final String LOG_TAG = "TalrifenMapEvent";

    public static final int ONLOAD_EVENT_TYPE = 0; //onload
    public static final int ONRECVSUCCESS_EVENT_TYPE = 1; //onrecvsuccess
    public static final int ONCENTERCHANGE_EVENT_TYPE = 2; //oncenterchanged
    public static final int ONCLICIK_EVENT_TYPE = 3; //onclick
    public static final int ONDRAG_EVENT_TYPE = 4; //onmapdrag, onmapdragstart, onmapdragend

    /**
     * These strings are what ends up in "eventid"; onsuccess takes the id apart from the int type
     * and never checks that the two agree.
     */
    public static final String ONLOAD_EVENTID_TYPE = "onload";
    public static final String ONCENTERCHANGE_EVENTID_TYPE = "oncenterchanged";
    public static final String ONCLICIK_EVENTID_TYPE = "onclick";
    public static final String ONMAPDRAGSTART_EVENTID_TYPE = "onmapdragstart";
    public static final String ONMAPDRAG_EVENTID_TYPE = "onmapdrag";
    public static final String ONMAPDRAGEND_EVENTID_TYPE = "onmapdragend";
    public static final String ONRECV_EVENT_TYPE_EVENTID_TYPE = "onrecvsuccess";

    private static TalrifenMapEvent INSTANCE = null;
    private Context context;
    /**
     * Supplies the view mode and zoom level, and the manager used to send every payload; it must
     * be set before any event.
     */
    private TalrifenMapView mapView;

    /**
     * Passed unchanged to sendWrapperEvent; it stays 0 until setHandle runs.
     */
    private long handle;

    /**
     * Only the first call's Context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized TalrifenMapEvent createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenMapEvent(context);
        }

        return INSTANCE;
    }

    public static synchronized TalrifenMapEvent getInstance() {
        return INSTANCE;
    }

    public TalrifenMapEvent(Context mContext) {
        this.context = mContext;
    }

    public void setHandle(long Handle) {
        this.handle = Handle;
    }

    /**
     * The location fills "centerlocation", or "location" for click and drag, and stays an empty
     * object when it is null. Example: type 3 with LatLng(37.5, 127.0) yields eventid plus
     * location {latitude: 37.5, longitude: 127.0}. An unknown type sends an empty object.
     */
    public void onsuccess(int eventType, String eventId, LatLng location, JSONArray addresses) {
        JSONObject jsonObject = new JSONObject();
        JSONObject centerLocation = new JSONObject();
        // Filled only for ONRECVSUCCESS; load and center-change events always send it empty.
        JSONObject coordinates = new JSONObject();

        try {
            if(location != null)
            {
                centerLocation.put("latitude", location.latitude);
                centerLocation.put("longitude", location.longitude);
            }

            switch (eventType) {
                case ONLOAD_EVENT_TYPE:
                case ONCENTERCHANGE_EVENT_TYPE:
                    jsonObject.put("eventid", eventId);
                    jsonObject.put("centerlocation", centerLocation);
                    jsonObject.put("coordinates", coordinates);
                    jsonObject.put("viewmode",mapView.GetViewMode());
                    jsonObject.put("zoomlevel",mapView.GetZoomLevel());
                    // Android's JSONObject.put with null removes the key, so the shorter overloads
                    // send no "addresses" field.
                    jsonObject.put("addresses", addresses);
                    break;

                // Here viewmode and zoomlevel are fixed at 0 and coordinates come from
                // TalrifenMapService, which is fetched again for each read.
                case ONRECVSUCCESS_EVENT_TYPE:
                    if(TalrifenMapService.getInstance().getCoordinates() != null)
                    {
                        coordinates.put("latitude", TalrifenMapService.getInstance().getCoordinates().latitude);
                        coordinates.put("longitude", TalrifenMapService.getInstance().getCoordinates().longitude);
                    }

                    jsonObject.put("eventid", eventId);
                    jsonObject.put("centerlocation", centerLocation);
                    jsonObject.put("coordinates", coordinates);
                    jsonObject.put("viewmode",0);
                    jsonObject.put("zoomlevel",0);
                    jsonObject.put("addresses", addresses);
                    break;

                case ONCLICIK_EVENT_TYPE:
                case ONDRAG_EVENT_TYPE:
                    jsonObject.put("eventid", eventId);
                    jsonObject.put("location", centerLocation);
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure is only printed; the keys added before it are still sent.
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
        TalrifenMapManager talrifenMapManager = mapView.getMapManager();
        // A NullPointerException is thrown here if setMapView was never called.
        talrifenMapManager.getApplication().sendWrapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
    }

    public void onsuccess(int eventType, String eventId, LatLng location) {
        onsuccess(eventType, eventId, location, null );
    }

    public void onsuccess(int eventType, String eventId) {
        onsuccess(eventType, eventId, null, null );
    }

    /**
     * Only codes 1503 and 1504 fill the object; any other code sends an empty payload.
     * TalrifenMapException's code-taking constructors call this method.
     */
    public void onerror(int errorCode) {
        JSONObject jsonObject = new JSONObject();

        try {
            switch (errorCode) {
                case 1503: // location provider disabled
                    jsonObject.put("eventid", "onerror");
                    jsonObject.put("errorcode", 1503);
                    jsonObject.put("errormsg", "Device provider disable");
                    break;
                case 1504: // irregular expression
                    jsonObject.put("eventid", "onerror");
                    jsonObject.put("errorcode", 1504);
                    jsonObject.put("errormsg", "Irregular Expression error");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
        TalrifenMapManager talrifenMapManager = mapView.getMapManager();
        talrifenMapManager.getApplication().sendWrapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
    }

    public void setMapView(TalrifenMapView mapView) {
        this.mapView = mapView;
    }
}
