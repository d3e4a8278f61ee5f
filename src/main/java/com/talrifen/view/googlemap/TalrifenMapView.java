/*
 * Wraps a Google Maps fragment for a plugin host that sends its requests as JSON strings.
 * LoadHandler and the Maker, Polygon, Polyline and Circle handlers post a message after 500 ms to
 * the handler field, which parses the JSON and calls a private add method; that method draws the
 * shape and records it under its item name. Loading either takes fixed coordinates or waits for a
 * first location fix, then asks the fragment for the map. onMapReady applies zoom, view mode and
 * zoom controls and connects the GoogleApiClient; onConnected then moves the camera and makes this
 * object the map's listener, so drag, click, load and camera changes reach the TalrifenMapEvent
 * singleton. The add methods and most toggles dereference googleMap, so they need onMapReady to
 * have delivered a map first.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrifen.TalrifenUtils;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object acts as connection callback for the GoogleApiClient and as map-ready callback for the
 * fragment. After onConnected it is also the map's click, long-click, drag, marker-click, load and
 * camera listener.
 */
public class TalrifenMapView implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,Cloneable,OnMapReadyCallback,
                                       GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener,GoogleMap.OnMapLoadedCallback, 
                                       GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {
    
    private static final String LOG_TAG     = "TalrifenMapView";
    /**
     * Static, so it is shared by every instance, and each constructor overwrites it. The activity
     * passed most recently is the one used for the Play Services check, the location service
     * lookup and destroy.
     */
    private static Context mcontext         = null;
    private SupportMapFragment mMapFragment = null;
    
    /**
     * Stays null until onMapReady stores the map the fragment delivers.
     */
    private GoogleMap googleMap             = null;
    private GoogleApiClient mApiclient      = null;
    /**
     * Reused for every marker: addMaker overwrites position and draggable on each call, and
     * anything else set on it would carry over to later markers.
     */
    private MarkerOptions markeroption      = null;
    private PolygonOptions polygonoption    = null;
    private PolylineOptions polylineoption  = null;
    /**
     * Reused for every circle; addCircle overwrites only the center before each addCircle call on
     * the map.
     */
    private CircleOptions circleoption      = null;
    
    private CameraPosition mCameraPosition  = null;
    private Marker marker                   = null;
    private Polygon polygon                 = null;
    private Polyline polyline               = null;
    private Circle circle                   = null;
    
    private TalrifenMapManager mainview      = null; 
    private TalrifenMapEvent mapEventInstance= null;
    private TalrifenInfoWindowAdapter infoWindowAdapter = null;
    
    private Location mLocation              = null;
    /**
     * Uses host view-mode codes rather than GoogleMap type constants: 0 normal, 1 satellite, 2
     * hybrid, 3 terrain.
     */
    int    mViewMode                        = 0;
    /**
     * Current map center. LOAD_MODE sets it from fixed coordinates, a location fix sets it from
     * the sensor, and onCameraChange sets it from the camera target. onConnected and onMapLoaded
     * read it.
     */
    double mLatitude                        = 0;
    double mlongitude                       = 0;
    /**
     * Pending view mode and zoom. connectGoogleServer stores them so that onMapReady can apply
     * them once the map arrives.
     */
    int    mConstViewMode                   = 0;
    float  mZoomlevel                       = 0;
    /**
     * GetZoomLevel refreshes the min and max from the map. mCurrZoomLevel holds the float zoom set
     * by SetZoomLevel or onCameraChange.
     */
    float  mMaxZoomLevel                    ;
    float  mMinZoomLevel                    ;
    float  mCurrZoomLevel                   ;
    boolean mShowMode                       = false;
    boolean mShowZoom                       = false;
    boolean mShowNavigator                  = false;
    boolean mShowMapScale                   = false;
    boolean mShowBuildings                  = false;
    boolean mShowIndoor                     = false;
    boolean mShowTraffic                    = false;
    boolean mShowRotateGestures             = false;
    boolean mShowCompass                    = false;
    private Handler mHandler                = null;
    /**
     * Holds one listener per enabled provider for each sensor-based load. destroy unregisters
     * every one of them.
     */
    private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
    
    /**
     * Each add appends a new single-entry map, so a reused item name gives separate entries.
     * removeItem removes only the first match it finds in insertion order.
     */
    List<HashMap<String, Marker>> MarkerItemList   = new ArrayList<HashMap<String, Marker>>();
    /**
     * Points to the single-entry map built by the latest addMaker. It is replaced on each call, so
     * earlier entries live only in the list.
     */
    HashMap<String, Marker> MarkerItem             ;
    List<HashMap<String, Polygon>> PolygonItemList = new ArrayList<HashMap<String, Polygon>>();
    HashMap<String, Polygon> PolygonItem           ;
    List<HashMap<String, Polyline>> PolylineItemList = new ArrayList<HashMap<String, Polyline>>();
    HashMap<String, Polyline> PolylineItem         ;
    List<HashMap<String, Circle>> CircleItemList = new ArrayList<HashMap<String, Circle>>();
    HashMap<String, Circle> CircleItem             ;

    /**
     * These codes serve both as the MapPostDelayed mode and as Message.what for the handler field.
     */
    private static final int LOAD_MODE        = 0;
    private static final int ADDMARKER_MODE   = 1;
    private static final int ADDPOLYGON_MODE  = 2;
    private static final int ADDPOLYLINE_MODE = 3;
    private static final int ADDCIRCLE_MODE   = 4;

    /**
     * getInfoWindow returns null, so the default info-window frame is kept. getInfoContents
     * supplies only the body: black text showing the marker's snippet.
     */
    public class TalrifenInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context context;
        private TextView view; 
        private TalrifenMapView talrifenMapView;
        public TalrifenInfoWindowAdapter(final Context context, final TalrifenMapView talrifenMapView) {
            this.context = context;
            this.talrifenMapView = talrifenMapView;
            view = null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            // One TextView is created lazily and reused for every marker; each call only replaces
            // its text.
            if (view == null) {
                view = new TextView(context);
            }
            view.setTextColor(Color.BLACK);
            view.setText(marker.getSnippet().toString());
            return view;
        }

    }
    
    /**
     * Builds a GoogleApiClient for the location API with this object as its callbacks, but does
     * not connect it; onMapReady makes the connection. The manager view is hidden until onMapReady
     * may show it again.
     */
    public TalrifenMapView(SupportMapFragment mMapFragment, final FragmentActivity mcontext, final TalrifenMapManager mainview){
        super();
        TalrifenMapView.mcontext = mcontext;
        this.mMapFragment = mMapFragment;
        if(mApiclient == null){
          mApiclient = new GoogleApiClient.Builder(mcontext)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .build();
        }
        
        markeroption   = new MarkerOptions();
        polygonoption  = new PolygonOptions();
        polylineoption = new PolylineOptions();
        circleoption   = new CircleOptions();
        infoWindowAdapter  = new TalrifenInfoWindowAdapter(mcontext,this);

        this.mainview = mainview;
        this.mainview.setVisibility(View.INVISIBLE);
        // Every map event is routed to this shared singleton.
        mapEventInstance= TalrifenMapEvent.getInstance();

    }

    protected TalrifenMapManager getMapManager(){
        return mainview;
    }
    
    /**
     * The callers call run directly instead of start, so no new thread begins. The body runs on
     * the caller's thread, which needs a Looper for its new Handler. It schedules, 500 ms later, a
     * message carrying the mode and the JSON string.
     */
    public class MapPostDelayed extends Thread{
        private int mode;
        private String value;
       
        public MapPostDelayed(final int mode, final String value) {
            this.mode=mode;
            this.value=value;
        }

        @Override
        public void run() {
            // new Handler() binds to the calling thread's Looper. The delayed runnable runs on
            // that thread and only forwards the request to the handler field.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The message goes to the handler field, whose Looper is that of the thread
                    // that built this instance. handleMessage therefore runs there, not on the
                    // poster's thread.
                    Message msg=handler.obtainMessage();
                    switch (mode) {
                      case LOAD_MODE: //Default mode Load GoogleMap  
                          msg.what = LOAD_MODE;
                          msg.obj=value;
                          handler.sendMessage(msg);
                          break;
                      case ADDMARKER_MODE: //Marker
                          msg.what = ADDMARKER_MODE;
                          msg.obj=value;
                          handler.sendMessage(msg);
                          break;
                      case ADDPOLYGON_MODE: //Polygon
                          msg.what = ADDPOLYGON_MODE;
                          msg.obj=value;
                          handler.sendMessage(msg);
                          break;
                      case ADDPOLYLINE_MODE: //Polyline
                          msg.what = ADDPOLYLINE_MODE;
                          msg.obj=value;
                          handler.sendMessage(msg);
                          break;
                      case ADDCIRCLE_MODE: //Circle
                          msg.what = ADDCIRCLE_MODE;
                          msg.obj=value;
                          handler.sendMessage(msg);
                          break;
                      // An unknown mode sends nothing, and the request is silently dropped.
                      default:
                          break;
                    };
                }
              }, 500);
            super.run();
        }
      }
    
    /**
     * Created with the instance, so it is bound to the constructing thread's Looper. Each case
     * parses the request JSON into locals before it calls the matching add method.
     */
    private Handler handler = new Handler() {
       
        @Override
         public void handleMessage(Message msg) {
            double lat = 0;
            double lon = 0;
            float zoomlevel = 0;
            int constViewMode = 0;
            boolean useSensor = false;

            switch (msg.what){
              case LOAD_MODE:
                  // Keys: nLatitude, nLongitude, constViewMode, nZoomLevel and bUseSensor. If
                  // parsing fails, the values read before the failure are kept and the rest stay 0
                  // or false. A request missing bUseSensor therefore takes the fixed-coordinate
                  // path with whatever was read.
                  String params = (String)msg.obj;
                  try{
                      JSONObject jsonObj = new JSONObject(params);
                      lat =jsonObj.getDouble("nLatitude");
                      lon=jsonObj.getDouble("nLongitude");
                      constViewMode=jsonObj.getInt("constViewMode");
                      // The zoom is read with getInt, so a fractional value is truncated. For
                      // example, 12.7 becomes 12 and is then stored as 12.0f.
                      zoomlevel = jsonObj.getInt("nZoomLevel");
                      useSensor =jsonObj.getBoolean("bUseSensor");
                  }catch(JSONException e){
                      e.printStackTrace();
                  }
                  // The sensor path leaves the center unset here; each provider's first fix sets
                  // it and starts the map load.
                  if(useSensor){
                      setLoadfromCurrentlocation(constViewMode,zoomlevel);
                  }else{
                      mLatitude = lat;
                      mlongitude = lon;
                      connectGoogleServer(constViewMode,zoomlevel);
                  }
                  break;
              case ADDMARKER_MODE:
                  // Marker add
                  Log.d(LOG_TAG, "ADDMARKER_MODE ");
                  // Keys: itemName, nLatitude, nLongitude, text, visible, imageurl and draggable.
                  // All are required, because any missing key throws and breaks out.
                  params = (String)msg.obj;
                  String itemName =null;
                  double latitude = 0,longitude = 0;
                  String text =null; 
                  boolean visible = true;
                  String imageurl =null; 
                  boolean draggable=false;
                  // A parse failure drops the request, since addMaker calls isEmpty on text and
                  // imageurl.
                  try{
                      JSONObject jsonObj = new JSONObject(params);
                      itemName =jsonObj.getString("itemName");
                      latitude  = jsonObj.getDouble("nLatitude");
                      longitude = jsonObj.getDouble("nLongitude");
                      text = jsonObj.getString("text");
                      visible = jsonObj.getBoolean("visible");
                      imageurl = jsonObj.getString("imageurl");
                      draggable = jsonObj.getBoolean("draggable");
                  }catch(JSONException e){
                      e.printStackTrace();
                      break;
                  }
                  addMaker(itemName,latitude,longitude,text,visible,imageurl,draggable);
                  break;
              case ADDPOLYGON_MODE:
                  // Polygon add
                  Log.d(LOG_TAG, "ADDPOLYGON_MODE ");
                  params = (String)msg.obj;
                  itemName = null;
                  // Keys: itemName, the parallel arrays nLatitude and nLongitude, visible,
                  // linecolor, linewidth and fillbrushcolor.
                  JSONArray latitude_ = null,longitude_ = null;
                  visible = true;
                  String linecolor = null;
                  int linewidth = 0;
                  String fillbrushcolor = null;
                      
                  ArrayList<LatLng> points = new ArrayList<LatLng>();
                  int _linecolor = 0;
                  double _latitude = 0;
                  double _longitude = 0;
                  int _fillbrushcolor = 0;
                  
                  try{
                      JSONObject jsonObj = new JSONObject(params);
                      itemName       = jsonObj.getString("itemName");
                      latitude_  = jsonObj.getJSONArray("nLatitude");
                      longitude_ = jsonObj.getJSONArray("nLongitude");
                      // Points come from two parallel arrays, and the latitude array sets the
                      // count. A shorter longitude array throws JSONException at the first missing
                      // index. The request is then dropped.
                      for (int i=0;i<latitude_.length();i++){
                          _latitude  = latitude_.getDouble(i);
                          _longitude = longitude_.getDouble(i);
                          LatLng latlng = new LatLng(_latitude, _longitude);
                          points.add(latlng);              
                      }
                      visible        = jsonObj.getBoolean("visible");
                      linecolor      = jsonObj.getString("linecolor");
                      linewidth      = jsonObj.getInt("linewidth");
                      fillbrushcolor = jsonObj.getString("fillbrushcolor");
                      // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a named
                      // color. Any other string throws IllegalArgumentException, which this
                      // JSONException catch does not handle.
                      _linecolor = Color.parseColor(linecolor);
                      _fillbrushcolor =  Color.parseColor(fillbrushcolor);
                  }catch(JSONException e){
                      e.printStackTrace();
                      break;
                  }
                  addPolygon(itemName, points, visible, _linecolor, linewidth,_fillbrushcolor);
                  points.clear();
                  break;
              case ADDPOLYLINE_MODE:
                  // Polyline add
                  Log.d(LOG_TAG, "ADDPOLYLINE_MODE ");
                  // Uses the same keys as the polygon case without fillbrushcolor. Pairing works
                  // the same way: the latitude array sets the point count.
                  params = (String)msg.obj;
                  itemName = null;
                  latitude_ = null;
                  longitude_ = null;
                  visible = true;
                  linecolor = null;
                  linewidth = 0;
                                        
                  points = new ArrayList<LatLng>();
                  _linecolor = 0;
                  
                  try{
                      JSONObject jsonObj = new JSONObject(params);
                      itemName       = jsonObj.getString("itemName");
                      latitude_  = jsonObj.getJSONArray("nLatitude");
                      longitude_ = jsonObj.getJSONArray("nLongitude");
                      for (int i=0;i<latitude_.length();i++){
                          _latitude = latitude_.getDouble(i);
                          _longitude  = longitude_.getDouble(i);
                          LatLng latlng = new LatLng(_latitude, _longitude);
                          points.add(latlng);              
                      }
                      visible        = jsonObj.getBoolean("visible");
                      linecolor      = jsonObj.getString("linecolor");
                      // The color is parsed before linewidth is read. A missing linewidth still
                      // throws JSONException, and the request is dropped.
                      _linecolor = Color.parseColor(linecolor);
                      linewidth      = jsonObj.getInt("linewidth");
                  }catch(JSONException e){
                      e.printStackTrace();
                      break;
                  }
                  addPolyline(itemName, points, visible, _linecolor, linewidth);
                  points.clear();
                  break;
              case ADDCIRCLE_MODE:
                  // Circle add
                  Log.d(LOG_TAG, "ADDCIRCLE_MODE ");
                  // Keys: itemName, nLatitude, nLongitude, radius and visible. The radius is an
                  // int in metres, as Circle.setRadius expects.
                  params = (String)msg.obj;
                  itemName = null;
                  latitude = 0;
                  longitude = 0;
                  int radius = 0;
                  visible = true;
                  
                  try{
                      JSONObject jsonObj = new JSONObject(params);
                      itemName = jsonObj.getString("itemName");
                      latitude = jsonObj.getDouble("nLatitude");
                      longitude = jsonObj.getDouble("nLongitude");
                      radius = jsonObj.getInt("radius");
                      visible = jsonObj.getBoolean("visible");
                  }catch(JSONException e){
                      e.printStackTrace();
                  }
                  addCircle(itemName, latitude,longitude,radius,visible);

                  break;        
              default:
                  break;
            };
        super.handleMessage(msg);
        }
    };
    
    /**
     * Registers a listener on every enabled provider, with a 1000 ms minimum interval and a 0 m
     * minimum distance. Each listener unregisters itself at its first fix and starts the map load.
     * With two providers enabled, the map may be requested twice, and the later fix sets the
     * center. With none enabled, nothing loads. Without location permission,
     * requestLocationUpdates throws SecurityException.
     */
    private void setLoadfromCurrentlocation(final int constViewMode, final float zoomlevel){
        Context mcontext = TalrifenMapView.mcontext;
        LocationManager mLocationManager = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            for (final String provider : providers) {
              LocationListener listener = new LocationListener() {
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                    public void onProviderEnabled(String provider) {}
                    public void onProviderDisabled(String provider) {}
                    public void onLocationChanged(Location location) {
                        // Removes only this provider's listener. The others keep running until
                        // their own first fix or destroy, and they stay in mLocationListeners
                        // either way.
                        mLocationManager.removeUpdates(this);
                        mLatitude  = location.getLatitude();
                        mlongitude = location.getLongitude();            
                        connectGoogleServer(constViewMode,zoomlevel);
                    }
              };
              mLocationListeners.add(listener);
              mLocationManager.requestLocationUpdates(provider,1000,0, listener);
            }  
    }

    /**
     * Stores the view mode and zoom for onMapReady, then asks the fragment for the map.
     * getMapAsync calls onMapReady back on the main thread.
     */
    private void connectGoogleServer(final int constViewMode,final float zoomlevel){
        this.mConstViewMode = constViewMode;
        this.mZoomlevel = zoomlevel;
        mMapFragment.getMapAsync(this);
    }
    private void connectGoogleServer(){
        mMapFragment.getMapAsync(this);
    }
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if(null !=googleMap) {
            this.googleMap = googleMap;
            int service = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mcontext);
            if(service == ConnectionResult.SUCCESS) {
                LocationRequest.create()
                .setInterval(30000L)
                .setPriority(LocationRequest.PRIORITY_LOW_POWER);
                Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : SUCCESS");
                // This only records the zoom. The camera actually moves in onConnected, which
                // reads it back through GetZoomLevel.
                SetZoomLevel(this.mZoomlevel);
                SetViewMode(this.mConstViewMode);
                SetShowZoom(this.mShowZoom);
                

                // onConnected follows asynchronously after a successful connect and performs the
                // first camera move.
                if(mApiclient != null && !mApiclient.isConnected()) {
                    mApiclient.connect();
                }
                try {
                    // The view is shown only when the manager reports isVisible as true. A
                    // TalrifenPluginException from either call is printed and ignored.
                    if(mainview.isVisible()) {
                        mainview.setVisibility(View.VISIBLE);
                    }
                } catch (TalrifenPluginException e) {
                    e.printStackTrace();
                }

            } else {
                Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : FAIL = " + service);
            }
        }else{
            Log.i(LOG_TAG,"googleMap : "+googleMap);
        }
        
    }
    /*
     * constCenterLocation
     */
    public int[] GetCenterLocation(){
        int[] value=null;

        if(null != googleMap) {
            googleMap.setOnCameraChangeListener(this);
            if(googleMap.isMyLocationEnabled()){
                if(mApiclient != null) {
                    mApiclient.connect();
                    if(mApiclient.isConnected()){
                        Log.i(LOG_TAG, "mApiclient is Connected");
                    }else if(mApiclient.isConnecting()){
                        Log.i(LOG_TAG, "mApiclient is Connecting");
                    }else{
                        Log.i(LOG_TAG, "mApiclient is not Connect");
                    }
                }else{
                    mApiclient.disconnect();
                }
            }
        }else{
            try {
                throw(new TalrifenMapException(new String("googlemap is null"),1503));
            } catch (TalrifenMapException e) {e.printStackTrace();}
        }

        
        return value;
    }
    public void  SetCenterLocation(final LatLng latlng){
        
    }
    
    /*
     * constViewMode
     */
    public int GetViewMode(){
        if(googleMap == null){
            return mViewMode;
        }else{
            switch(googleMap.getMapType()){
                case GoogleMap.MAP_TYPE_NORMAL:
                    mViewMode = 0;
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    mViewMode = 1;
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    mViewMode = 3;
                    break;
                case GoogleMap.MAP_TYPE_HYBRID: 
                    mViewMode = 2;
                    break;
            }
            return mViewMode;
        }
    }
    
    /**
     * Translates host codes to map types. Any other code leaves viewmode at 0, which is
     * GoogleMap.MAP_TYPE_NONE, so the map then shows no base tiles. mViewMode is not updated here,
     * and googleMap must be non-null.
     */
    public void SetViewMode(final int Type){
        int viewmode = 0;  
        switch(Type){
            case 0:
                viewmode = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case 1:
                viewmode = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 2:
                viewmode = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case 3:
                viewmode = GoogleMap.MAP_TYPE_TERRAIN;
                break;
        }
        googleMap.setMapType(viewmode);
    }
    /*
    * constZoomLevel
    */
    public int GetZoomLevel(){
        if(googleMap == null){
            return (int)mCurrZoomLevel;
        }else{
            mMaxZoomLevel = googleMap.getMaxZoomLevel();
            mMinZoomLevel = googleMap.getMinZoomLevel();
            return (int)mCurrZoomLevel;
        }
    }

    /**
     * Records only, with no camera move. onCameraChange overwrites the value each time the camera
     * moves.
     */
    public void   SetZoomLevel(final float mZoomLevel){
        mCurrZoomLevel = mZoomLevel;
    }
    
    /*
     * bShowMyLoc
     */
    public void   GetShowMode(){
    }
    public void   SetShowMode(){
    }
    
    /*
     * bShowZoom
     */
    public boolean GetShowZoom(){
        mShowZoom = googleMap.getUiSettings().isZoomControlsEnabled();
        return mShowZoom;
    }
    /**
     * The flag is cached so that a value set before the map exists is applied later in onMapReady.
     */
    public void   SetShowZoom(final boolean enabled){
        mShowZoom = enabled;
        if(googleMap != null)
            googleMap.getUiSettings().setZoomControlsEnabled(enabled);
    }
    
    /*
     * bShowNavigator
     */
    public boolean GetShowNavigator(){
        return false;
    }
    public void   SetShowNavigator(final boolean enabled){
        
    }
    
    /*
     * bShowMapScale
     */
    public void   GetShowMapScale(){
    
    }
    public void   SetShowMapScale(){
    
    }
    /*
     * bShowInDoorMap
     */
    public boolean GetShowIndoor(){
        // This getter and setter, and those below for traffic, rotate gestures, compass, scroll
        // and all gestures, read or write the live map directly. They require onMapReady to have
        // run.
        return mShowIndoor = googleMap.isIndoorEnabled();
    }
    public void   SetShowIndoor(final boolean enabled){
        googleMap.setIndoorEnabled(enabled);
    }

    public boolean GetShowTraffic(){
        return mShowTraffic = googleMap.isTrafficEnabled();
    }
    public void   SetShowTraffic(final boolean enabled){
        googleMap.setTrafficEnabled(enabled);
    }
    /*
     * bShowRotateGesture
     */
    public boolean GetShowRotateGesture(){
        return mShowRotateGestures = googleMap.getUiSettings().isRotateGesturesEnabled();
    }
    public void   SetShowRotateGesture(final boolean enabled){
        googleMap.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    /*
     * bShowCompass
     */
    public boolean GetShowCompass(){
        return mShowCompass = googleMap.getUiSettings().isCompassEnabled();
    }
    public void   SetShowCompass(final boolean enabled){
        googleMap.getUiSettings().setCompassEnabled(enabled);
    }
    
    /*
     * SetScrollGesturesEnabled
     */
    public void SetScrollGesturesEnabled(final boolean enabled) {
        googleMap.getUiSettings().setScrollGesturesEnabled(enabled);
    }
    
    /*
     * AllGesturesEnabled
     */
    public void SetAllGesturesEnabled(final boolean enable) {
        googleMap.getUiSettings().setAllGesturesEnabled(enable);
    }
    
    /*
     * Load GoogleServer
     */
    public void LoadHandler(final String params){
        MapPostDelayed mPostDelayed = new MapPostDelayed(LOAD_MODE,params);
        mPostDelayed.run();
    }

    /*
     * removeItem
     */
    public void removeItem(final String item, final String itemName){
        Log.i(LOG_TAG, "removeItem item :" + item + " itemName :" +itemName);
        if(item.equals("marker")){
            Map<String, Marker> param = new HashMap<String, Marker>();
            Marker removeItem = null;
            for(int i=0;i<MarkerItemList.size();i++){
                param = MarkerItemList.get(i);
                if(param.containsKey(itemName)){
                    removeItem = param.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName +" removeItem : "+removeItem);
                    break;
                }
            }
            // Emptying the single-entry map means later removals skip it. A repeated call with the
            // same name reaches the next duplicate, if there is one.
            if(removeItem != null)
                param.clear();
        }else if(item.equals("polygon")){
            Map<String,Polygon> param = new HashMap<String,Polygon>();
            Polygon removeItem = null;
            for(int i=0;i<PolygonItemList.size();i++){
                param = PolygonItemList.get(i);
                if(param.containsKey(itemName)){
                    removeItem = param.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName +" removeItem : "+removeItem);
                    break;
                }
            }
            if(removeItem != null)
                param.clear();

        }else if(item.equals("polyline")){
            Map<String,Polyline> param = new HashMap<String,Polyline>();
            Polyline removeItem = null;
            for(int i=0;i<PolylineItemList.size();i++){
                param = PolylineItemList.get(i);
                if(param.containsKey(itemName)){
                    removeItem = param.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName +" removeItem : "+removeItem);
                    break;
                }
            }
            if(removeItem != null)
                param.clear();
        }else if(item.equals("circle")){
            Map<String,Circle> param = new HashMap<String,Circle>();
            Circle removeItem = null;
            for(int i=0;i<CircleItemList.size();i++){
                param = CircleItemList.get(i);
                if(param.containsKey(itemName)){
                    removeItem = param.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName +" removeItem : "+removeItem);
                    break;
                }
            }
            if(removeItem != null)
                param.clear();
        }
    }

    /*
     * addMarker
     */
    public void MakerHandler(final String itemName){
        MapPostDelayed mPostDelayed = new MapPostDelayed(ADDMARKER_MODE,itemName);
        mPostDelayed.run();
    }
    
    /**
     * Pans the camera to the point and adds a marker from the shared options. The snippet is set
     * only when text is non-empty. The icon comes from the file at the resolved path when it
     * exists, is a regular file and has a supported format; otherwise a violet default pin is
     * used. The marker is then recorded under itemName.
     */
    private void addMaker(final String itemName,final double latitude,final double longitude,final String text,final boolean visible,final String imageurl,final boolean draggable){
        Log.i(LOG_TAG, "addMarker itemName :" + itemName 
                + " latitude : " + latitude 
                + " longitude : " + longitude 
                + " text : " + text 
                + " visible : " + visible
                + " imageurl : " + imageurl 
                + " draggable : " + draggable );

        LatLng latLng = new LatLng(latitude, longitude);
        markeroption.position(latLng);
        markeroption.draggable(draggable);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        marker = googleMap.addMarker(markeroption);
        
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        if(!text.isEmpty())
            marker.setSnippet(text);
        marker.setVisible(visible);

        BitmapDescriptor icon = null;
        if(!imageurl.isEmpty()) {
            String imageUrl = urlPath(imageurl);  
            // unknown path prefixes fall back to the default marker icon
            if(imageUrl != null) {
                File imageFile = new File(imageUrl);
                if( imageFile.exists() && imageFile.isFile() && isSupportedFormat(imageUrl) )
                    icon = BitmapDescriptorFactory.fromPath(imageUrl);
            }
        }

        if(icon==null)
            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
        marker.setIcon(icon);
        
        MarkerItem = new HashMap<String, Marker>();
        MarkerItem.put(itemName, marker);
        MarkerItemList.add(MarkerItem);
        // This replaces this object as the marker-click listener that onConnected registered.
        // Returning false keeps the map's default behaviour of centering on the marker and opening
        // its info window.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng latLng = marker.getPosition();
                latLng.toString(); 
                Log.i(LOG_TAG, "addMarker onMarkerClick latLng.toString() : " + latLng.toString());
                return false;
            }
            });
    }
    
    /*
     * addPolygon
     */
    public void PolygonHandler(final String itemName){
        MapPostDelayed mPostDelayed = new MapPostDelayed(ADDPOLYGON_MODE,itemName);
        mPostDelayed.run();
    }

    /**
     * The camera pans to the first vertex, not to the center.
     */
    private void addPolygon(final String itemName, final ArrayList<LatLng> points,final boolean visible,final int linecolor,final int linewidth, final int fillbrushcolor){
        // fresh options so points of earlier polygons are not carried over
        polygonoption = new PolygonOptions();
        polygonoption.addAll(points);
        polygon = googleMap.addPolygon(polygonoption);
        polygon.setVisible(visible);
        polygon.setStrokeColor(linecolor);
        polygon.setStrokeWidth(linewidth);
        // Stroke width is in screen pixels. Both colors are the ints produced by Color.parseColor
        // in the handler.
        polygon.setFillColor(fillbrushcolor);
        if(!points.isEmpty())
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
        
        PolygonItem= new HashMap<String, Polygon>();
        PolygonItem.put(itemName, polygon);
        PolygonItemList.add(PolygonItem);
    }
    
    /*
     * addPolyline
     */
    public void PolylineHandler(final String itemName){
        MapPostDelayed mPostDelayed = new MapPostDelayed(ADDPOLYLINE_MODE,itemName);
        mPostDelayed.run();
    }
    
    /**
     * The camera pans to the first point.
     */
    private void addPolyline(final String itemName, final ArrayList<LatLng> points,final boolean visible,final int linecolor,final int linewidth){
        // fresh options so points of earlier polylines are not carried over
        polylineoption = new PolylineOptions();
        polylineoption.addAll(points);
        polyline = googleMap.addPolyline(polylineoption);
        polyline.setVisible(visible);
        polyline.setWidth(linewidth);
        polyline.setColor(linecolor);
        if(!points.isEmpty())
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
        
        PolylineItem= new HashMap<String, Polyline>();
        PolylineItem.put(itemName, polyline);
        PolylineItemList.add(PolylineItem);

    }
    
    /*
     * addCircle
     */
    public void CircleHandler(final String itemName){
        MapPostDelayed mPostDelayed = new MapPostDelayed(ADDCIRCLE_MODE,itemName);
        mPostDelayed.run();
    }
    
    /**
     * Adds a circle from the shared options with the given center, sets its radius in metres and
     * its visibility, pans the camera to the center, and records it under itemName.
     */
    private void addCircle(final String itemName,final double latitude,final double longitude,final int radius,final boolean visible){
        Log.i(LOG_TAG, "addCircle itemName :" + itemName 
                + " latitude : " + latitude 
                + " longitude : " + longitude 
                + " radius : " + radius 
                + " visible : " + visible);
        
        LatLng latLng = new LatLng(latitude, longitude);
        circleoption.center(latLng);
        circle = googleMap.addCircle(circleoption);
        circle.setCenter(latLng);
        circle.setRadius(radius);
        circle.setVisible(visible);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        
        CircleItem= new HashMap<String, Circle>();
        CircleItem.put(itemName, circle);
        CircleItemList.add(CircleItem);
    }
    /*
     * imagepath
     */
    private String urlPath(final String imageurl) {
        String retVal = null;
        String userapp ="%USERAPP%";
        String sdcard ="%SD_CARD%";
        String localProjectPath = mainview.getApplication().getResourceManager().getLocalProjectPath();
        if(imageurl.startsWith(userapp)){
            retVal = TalrifenUtils.completePath(localProjectPath, imageurl.substring(userapp.length(),imageurl.length()));
        }
        else if(imageurl.startsWith(sdcard)) {
            retVal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TALRIFEN/" +  imageurl.substring(sdcard.length(),imageurl.length());
        }
        else {
            Log.d("TalrifenMapView", "imageurl :" +imageurl);
        }
        Log.d("TalrifenMapView", "realPath :" +retVal);
        return retVal;
          }
    
    /*
     * ConnectionCallbacks
     */
    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        Log.d(LOG_TAG, "onConnectionFailed : " +result.getErrorCode() + " " + result.toString());        
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        Log.e(LOG_TAG, "onConnected connectionHint " + connectionHint);
        LatLng latLng = new LatLng(mLatitude, mlongitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,GetZoomLevel()));
        
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraChangeListener(this);
       
        if(googleMap.getMapType()== GoogleMap.MAP_TYPE_SATELLITE 
                  || googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID){
            onMapLoaded();
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        Log.d(LOG_TAG, "onConnectionSuspended");
    }
    /*
     * MapEventInterface
     */
    @Override
    public void onMarkerDragStart(final Marker marker) {
        Log.i(LOG_TAG,"onMarkerDragStart() "+marker.getPosition().latitude+" "+marker.getPosition().longitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdragstart", marker.getPosition());
    }

    @Override
    public void onMarkerDrag(final Marker marker) {
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdrag", marker.getPosition());        
    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdragend", marker.getPosition());
    }

    @Override
    public void onMapLongClick(final LatLng point) {
        Log.i(LOG_TAG,"onMapLongClick()");
        
    }

    @Override
    public void onMapLoaded() {
        Log.i(LOG_TAG,"onMapLoaded() mLatitude : " + mLatitude +" mlongitude : " + mlongitude);
        try {
            mainview.updatePosition();
        } catch (TalrifenPluginException e) {
            e.printStackTrace();
        }
        LatLng latLng = new LatLng(mLatitude, mlongitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONLOAD_EVENT_TYPE, "onload", latLng);        
    }
    @Override
    public void onMapClick(final LatLng latLng) {
        Log.i(LOG_TAG,"onMapClick() "+latLng.latitude+" "+latLng.longitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONCLICIK_EVENT_TYPE, "onclick", latLng);
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        Log.i(LOG_TAG,"onMarkerClick()");

        return false;
    }
    
    @Override
    public void onCameraChange(final CameraPosition position) {  
        if(null != position){
            mLatitude  = position.target.latitude;
            mlongitude = position.target.longitude;
            LatLng location = position.target;
            Log.i(LOG_TAG, "onCameraChange mLatitude : " + mLatitude + " mlongitude : " + mlongitude + " zoom : " + position.zoom);
            this.SetZoomLevel(position.zoom);
            mapEventInstance.onsuccess(TalrifenMapEvent.ONCENTERCHANGE_EVENT_TYPE, "oncenterchanged", location);
        }
    }

    /*
     * destroy
     */
    public void destroy(){
        LocationManager mLocationManager = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : mLocationListeners) {
            mLocationManager.removeUpdates(listener);
        }
        mLocationListeners.clear();
        if(mApiclient.isConnected()){
            mApiclient.disconnect();
        }
        if(googleMap != null) {
            googleMap.clear();
        }
    }
    
    /*
     * Method for check supported imageType for bitmap
     */
    // svg images are not supported.
    private boolean isSupportedFormat(final String imageFileName) {

        String extension = FileUtils.getFileExtension(imageFileName);
        if (extension.equalsIgnoreCase("svg")) {
            return false;
        }
        return true;
    }

}
