/*
 * Embeds a Google map in a FrameLayout whose position, visibility and focus the host window system
 * drives through handle-based calls. The one-argument constructor prepares shared state: a static
 * context, the map event and geocoding singletons, a distinct view id used as the fragment
 * container, and registration with the permission manager. A load may first wait for location
 * permission, resuming in onPermissionGranted, and is skipped when sensor use is requested while
 * GPS is off. Geocoding requests bypass the map view and go to TalrifenMapService, whose results
 * return through TalrifenMapEvent.
 */
package com.talrifen.view.googlemap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a Google map as a plugin view. Script calls arrive as string names with JSON arguments
 * through callMethod and setProperty. Map work is delegated to TalrifenMapView, which exists only
 * after a successful "load".
 */
public class TalrifenMapManager extends FrameLayout implements TalrifenWindow, TalrifenPluginView, TalrifenPermissionListener
{
	private final static String LOG_TAG = "TalrifenMapManager";
	/**
	 * Static, so it holds the context of the most recently constructed instance; InitMapFragment
	 * casts it to FragmentActivity, so it must be one.
	 */
	private static Context mcontext = null;
	/**
	 * Set only by setHandle, together with parentHandle; setup leaves both untouched.
	 */
	private long handle;
	private long parentHandle;
	/**
	 * Visibility the script asked for through setVisible; hide() and bound-driven hiding leave it
	 * as is, so updatePosition can restore the view later.
	 */
	private boolean visible = true;
	private boolean enable = true;
	/**
	 * True while updatePosition has hidden the view because its bound was empty or missing.
	 */
	private boolean hiddenByBound = false;
	private TalrifenMapView talrifenMapView = null;
	private TalrifenApplication application;
	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	/**
	 * Shared by all instances and never reset, so fragment tags keep increasing across loads, e.g.
	 * MAP_COUNT1, then MAP_COUNT2.
	 */
	private static int indexMapFragment = 0;
	private ImageDescription imageInfo = new ImageDescription();
	/**
	 * Static and incremented after each use, so every instance built with the one-argument
	 * constructor gets a different view id; that id is the container the map fragment is added
	 * into.
	 */
	private static int CONTENT_VIEW_ID = 10101010;
	private TalrifenPermissionManager npm = null;
	
	public TalrifenMapManager(Context context) throws GooglePlayServicesNotAvailableException
	{		
		super(context);
		mcontext = context;
		// Initializes the Maps SDK before any map fragment is created here.
		MapsInitializer.initialize(mcontext);
		
		setId(CONTENT_VIEW_ID);
		CONTENT_VIEW_ID++;		
		
		// Starts unfocusable by touch; setFocus turns this on only when focus is granted.
		setFocusableInTouchMode(false);
		clearFocus();
		
		// Both singletons are created only if absent; the event must come first because the
		// service constructor reads its instance.
		TalrifenMapEvent.createInstance(mcontext);
		TalrifenMapService.createInstance(mcontext);
		
		// Registers this view and its class with the permission manager, so a deferred sensor load
		// can resume in onPermissionGranted.
		npm = TalrifenPermissionManager.getInstance();
		npm.setMapManager(this);
		npm.setClazz(getClass());
	}
	
	public TalrifenMapManager(Context context, AttributeSet attrs)
	{
		// Only initializes the FrameLayout: no view id, static context, singletons or permission
		// registration are set up by this constructor or the next.
		super(context, attrs);
	}
	
	public TalrifenMapManager(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setup(long handle, long parentHandle) 
	{		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		// Reports every touch to the window manager for focus tracking before normal handling.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{	
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public long getHandle()
	{
		return handle;
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException 
	{
	}

	/**
	 * Results are delivered asynchronously through TalrifenMapEvent, not returned. Failures are
	 * only printed.
	 */
	private void getAddress(String params) 	
	{	
		// If the service singleton has not been created, the request is dropped without a log.
		if (null != TalrifenMapService.getInstance()) 
			try 
			{
				TalrifenMapService.getInstance().getAddress(params);
			} 
			catch (TalrifenMapException e)
			{
				e.printStackTrace();
			}
	}
	
	private void getCoordinates(String strAddress)
	{		
		if (null != TalrifenMapService.getInstance()) 
		try 
		{
			TalrifenMapService.getInstance().getCoordinates(strAddress);
		} 
		catch (TalrifenMapException e) 
		{			
			e.printStackTrace();
		}
	}
	
	private void removeItem(String params) 
	{
		if (null != talrifenMapView) 
		{
			try 
			{
				// Expects an object like {"item": ..., "itemname": ...}; a missing key throws
				// JSONException, which is printed, and nothing is removed.
				JSONObject jsonObj = new JSONObject(params);
				String item = jsonObj.getString("item");
				String itemName = jsonObj.getString("itemname");
				
				talrifenMapView.removeItem(item, itemName);
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}	
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}


	private void setCircle(String params) 
	{
		// The Marker, Polyline, Polygon and Circle handlers pass the raw JSON text through
		// unparsed; TalrifenMapView does the parsing.
		if (null != talrifenMapView) 
			talrifenMapView.CircleHandler(params);
		else
			Log.e(LOG_TAG, "talrifenMapView is null");
	}
	
	private void setPolygon(String params) 
	{
		if (null != talrifenMapView) 
			talrifenMapView.PolygonHandler(params);
		else
			Log.e(LOG_TAG, "talrifenMapView is null");
	}
	
	private void setPolyline(String params) 
	{
		if (null != talrifenMapView) 
			talrifenMapView.PolylineHandler(params);
		else
			Log.e(LOG_TAG, "talrifenMapView is null");
	}
	
	private void setMarker(String params) 
	{
		if (null != talrifenMapView) 
			talrifenMapView.MakerHandler(params);
		else
			Log.e(LOG_TAG, "talrifenMapView is null");
	}
	
	private void setLoad(String params)
	{
		// A missing or non-boolean bUseSensor, or unparseable text, leaves this false.
		boolean bUseSensor = false;
		JSONObject paramObject = null;
		try 
		{			
			paramObject = new JSONObject(params);
			bUseSensor = paramObject.getBoolean("bUseSensor");			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			// Unparseable text leaves paramObject null, and an empty object keeps the later calls
			// from receiving null; if parsing succeeded but the key was missing, the parsed object
			// is kept.
			if (null == paramObject)
				paramObject = new JSONObject();
		}
	    if (bUseSensor)
		{
		    // The parameters go to the permission manager before the permission check.
		    npm.execute(paramObject);
		    // Without permissions the load continues in onPermissionGranted
		    if(!npm.hasPermissions())
		    	npm.permissionrunUiThread();
		 	else
		 		executeLoad(paramObject);
		}
	    else
	    	executeLoad(paramObject);
	}
	
	/**
	 * A fresh map fragment is created on every load, replacing the reference to any earlier
	 * TalrifenMapView.
	 */
	private void executeLoad(JSONObject params) 
	{
		// When GPS is required but disabled nothing happens: no fragment is created and the
		// current map view stays as it was.
		if (!IsOnUseSensorGPS(params)) 
		{
			InitMapFragment();
			if (null != talrifenMapView) 
				talrifenMapView.LoadHandler(params.toString());
			else 
				Log.e(LOG_TAG, "talrifenMapView is null");	
		}
	}

	private boolean IsOnUseSensorGPS(JSONObject params) 
	{		
		boolean bUseSensor = false;
		try 
		{			
			// A missing key is printed and treated as false, so no GPS check is made.
			bUseSensor = params.getBoolean("bUseSensor");	
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
				
	  	LocationManager locationmanager = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);
	  	// Returns true only when bUseSensor is true and the GPS provider is disabled; e.g.
	  	// {"bUseSensor":true} with GPS off cancels the load, while {"bUseSensor":false} always
	  	// proceeds.
	  	if (bUseSensor)
	  		if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
	  		{
	  			try 
	  			{
					// The exception is caught at once, so the caller sees only the true return
					// value and code 1503 reaches no listener.
					throw new TalrifenMapException( new String("GPS OFF") , 1503 );
				} 
	  			catch (TalrifenMapException e) 
				{
					e.printStackTrace();
					return true;
				}
	  		}
		return false;	    
	}

	
	private void InitMapFragment() 
	{
		String MAP_FRAGMENT_TAG = null;
	    // Requires mcontext to be a FragmentActivity; the cast throws ClassCastException
	    // otherwise.
	    FragmentTransaction fragmentTransaction = ((FragmentActivity)mcontext).getSupportFragmentManager().beginTransaction();

	    indexMapFragment = indexMapFragment + 1;
		MAP_FRAGMENT_TAG = "MAP_COUNT" + Integer.toString(indexMapFragment);

	    SupportMapFragment mMapFragment = SupportMapFragment.newInstance();

	    // The new map view is created before the fragment is attached and replaces the event
	    // singleton's map view, so events follow the latest load.
	    talrifenMapView = new TalrifenMapView(mMapFragment, (FragmentActivity)mcontext, this);
	    TalrifenMapEvent.getInstance().setMapView(talrifenMapView);
	    
	    // Adds the fragment into this layout by its view id; commitAllowingStateLoss commits even
	    // after the activity saved its state, and the fragment is attached asynchronously.
	    fragmentTransaction.add(getId(), mMapFragment, MAP_FRAGMENT_TAG);
	    fragmentTransaction.show(mMapFragment);
	    fragmentTransaction.commitAllowingStateLoss();


  Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : " + MAP_FRAGMENT_TAG);
	}
	
	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) 
	{
		super.dispatchVisibilityChanged(changedView, visibility);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		super.onVisibilityChanged(changedView, visibility);
	}	
	
	@Override
	public void imeAction(int nMessage, int wParam, long lParam)
	{		
	}
	
	@Override
	public void clipboardAction(int wParam, long lParam)
	{		
	}	
	
	private native void sendWebviewEvent(int eventType);
	
	@Override
	public boolean isFocused()
	{
		return super.isFocused();
	}
	
	@Override
	public void setFocus(boolean focus, MotionEvent motion)
	{
		// Acts only on a change of focus: losing it disables touch focus and clears it; gaining it
		// enables touch focus and tells the parent window, looked up by parentHandle, that this
		// child took focus. Repeated calls with the same state do nothing.
		if(hasFocus() && !focus)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: " + getHandle());
			setFocusableInTouchMode(false);
	        clearFocus();
		}
		else if(!hasFocus() && focus)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: " + getHandle());						
			setFocusableInTouchMode(true);			
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());						
			if(null != parentWindow)
			{
				parentWindow.childToParentNotify(true, motion, getHandle());
			}
		}
	}
	
	@Override
	public void childToParentNotify(boolean isChildFocused, MotionEvent motion, long childWindowHandle)
	{
	}		
	
	@Override
	public void setAccessibilityFocus(boolean focus)
	{		
	}
	
	private void setMapViewMode(String params)
	{
		if (null != talrifenMapView)
		{
			int viewmode = 0;
			try 
			{
				JSONObject jsonObj = new JSONObject(params);
				viewmode = jsonObj.getInt("value");		
				talrifenMapView.SetViewMode(viewmode);
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}	
		}
		else 
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}	
	}

	private void setMapZoomLevel(String params)
	{
		if (null != talrifenMapView)
		{
			int zoomlevel = 0;
			try 
			{
				JSONObject jsonObj = new JSONObject(params);
				// Values arrive as {"value": n}; e.g. {"value":12} sets zoom level 12. A missing
				// or non-integer value is printed and the call does nothing; the viewmode setter
				// reads its value the same way.
				zoomlevel = jsonObj.getInt("value");
				talrifenMapView.SetZoomLevel(zoomlevel);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}	
		}
		else 
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowZoom(String params)
	{
		if (null != talrifenMapView)
		{
			boolean showzoom = true;
			try 
			{
				JSONObject jsonObj = new JSONObject(params);
				// Boolean properties read {"value": true|false}; on a parse error the initial true
				// is never applied, because the map view call sits inside the try.
				showzoom = jsonObj.getBoolean("value");		
				talrifenMapView.SetShowZoom(showzoom);
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}	
		}
		else 
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowNavigator(String params)
	{
		if (null != talrifenMapView)
		{
			boolean shownavi = true;
			try 
			{
				JSONObject jsonObj = new JSONObject(params);
				shownavi = jsonObj.getBoolean("value");			
				talrifenMapView.SetShowNavigator(shownavi);
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}	
		}
		else 
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowCompass(String params)
	{
		if (null != talrifenMapView)
		{
			boolean showcompass = true;
			try 
			{
				JSONObject jsonObj = new JSONObject(params);
				showcompass = jsonObj.getBoolean("value");			
				talrifenMapView.SetShowCompass(showcompass);
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}				
		}
		else 
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	@Override
	public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException
	{	
	}
	
	/**
	 * These getters assume a completed load. Before that, talrifenMapView is null.
	 */
	@Override
	public int getMapViewMode() throws TalrifenWindowException
	{		
		return talrifenMapView.GetViewMode();
	}
	
	@Override
	public int getMapZoomLevel() throws TalrifenWindowException
	{
		return talrifenMapView.GetZoomLevel();
	}
	
	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowZoom();
	}
	
	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowNavigator();
	}
	
	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowCompass();
	}
	
	@Override
	public int[] getCenterLocation() throws TalrifenWindowException
	{
		return talrifenMapView.GetCenterLocation();
	}
	
	@Override
	public void init()
	{
	}
	
	@Override
	public void release()
	{
		// Removes the map fragment's views and then destroys the map view; the talrifenMapView
		// reference stays set.
		removeAllViews();
		destroyDrawingCache();
		if(null != talrifenMapView)
			talrifenMapView.destroy();
	}

	@Override
	public String getPluginName() 
	{		
		return null;
	}

	@Override
	public String getObjectId() 
	{
		return null;
	}
	
	@Override
	public TalrifenApplication getApplication()
	{
		return application;
	}

	@Override
	public boolean isView() 
	{		
		return true;
	}

	@Override
	public void setPluginName(String pluginName) 
	{
	}

	@Override
	public void setObjectId(String objectId) 
	{
	}

	@Override
	public void setApplication(TalrifenApplication application) 
	{
		this.application = application;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		// The handles come only from here; setup ignores its arguments.
		this.handle = handle;
		this.parentHandle = parentHandle;

		Log.d(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
		// The event singleton keeps one handle, so with several instances the last setHandle wins.
		TalrifenMapEvent.getInstance().setHandle(handle);
	}

	@Override
	public long getParentHandle() 
	{		
		return parentHandle;
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException
	{		
		return visible;
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException
	{
		// Leaves the visible flag alone, so updatePosition can show the view again once its bound
		// is non-empty.
		setActivated(false);
		setFocusable(false);
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void show() throws TalrifenPluginException 
	{			
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException 
	{
		// Unlike hide and show, this records the requested state, which decides whether
		// updatePosition restores the view.
		this.visible = visible;	
    
		if(visible)
		{
			setVisibility(View.VISIBLE);
			onVisibilityChanged(this, View.VISIBLE);
		}
		else
		{
			setActivated(false);
			setFocusable(false);
			setVisibility(View.INVISIBLE);
			onVisibilityChanged(this, View.INVISIBLE);
		}		
	}
	
	@Override
	public void updatePosition() throws TalrifenPluginException
	{	
		Talrifen.getInstance().getMainApplication();		
				
		// A null bound is treated as an empty rect, which hides the view.
		Rect bound = TalrifenElementUtils.getRealBoundRect(getHandle());
		if (bound == null) {
			bound = new Rect();
		}

		if (bound.isEmpty()) {
			hiddenByBound = true;
			hide();
		} else {
			// Only a hide caused by an empty bound is undone here; a view hidden through
			// setVisible(false) stays hidden.
			if (hiddenByBound) {
				hiddenByBound = false;
				if (visible)
					show();
			}
			Rect current = new Rect(getLeft(), getTop(), getRight(), getBottom());
			// Equal rects are only logged; the layout is updated either way.
			if (current.equals(bound)) {
				Log.d(LOG_TAG, "rect equal!");
			}
		}
		
		// Moves the bound up by the renderer's vertical scroll, e.g. top 500 with scrollY 200
		// becomes top 300.
		int scrolly = 0;
		if(getParent() instanceof TalrifenView)
		{
			TalrifenView talrifenView = (TalrifenView)getParent();
			if(null != talrifenView.getRenderer())
			{
				scrolly = talrifenView.getRenderer().getScrollY();
			}
		}

		if(0 != scrolly)
			bound.offset(0, -scrolly); 
		
		// Width and height come from the bound, and with LEFT|TOP gravity the left and top margins
		// place the view; the parent must be a FrameLayout or the cast below throws.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bound.width(), bound.height());
		int mleft = bound.left;
		int mtop = bound.top;
		int mright = bound.right;
		int mbottom = bound.bottom;
		Log.i(LOG_TAG, "updatePosition run thread mleft : " + mleft + " mtop : " + mtop + " mright : " +
				mright + " mbottom : " + mbottom + " width : " + bound.width() + " height : " + bound.height());
		
		params.setMargins(mleft, mtop, mright, mbottom);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		((FrameLayout) getParent()).updateViewLayout(this, params);
	}

	@Override
	public String getProperty(String name) throws TalrifenPluginException 
	{			
		return null;
	}

	@Override
	public void setProperty(String name, String value) throws TalrifenPluginException
	{
		Log.i(LOG_TAG, "setProperty name : " + name + " value : " + value);
		// Names match exactly and case-sensitively; an unknown name is ignored without error.
		if (name.equals("viewmode"))
		{
			setMapViewMode(value);
		}
		else if (name.equals("zoomlevel"))
		{
			setMapZoomLevel(value);
		}
		else if (name.equals("showzoom"))
		{
			setMapShowZoom(value);
		}
		else if (name.equals("shownavigator"))
		{
			setMapShowNavigator(value);
		}
		else if (name.equals("showcompass"))
		{
			setMapShowCompass(value);
		}
	}

	@Override
	public String callMethod(String name, String args) throws TalrifenPluginException 
	{
		Log.i(LOG_TAG, "callMethod name : " + name + " args : " + args);
		// Dispatch is exact and case-sensitive; unknown names do nothing, and the call returns
		// null whatever the name.
		if (name.equals("load"))
		{
			setLoad(args);		
		}
		else if (name.equals("removeItem"))
		{
			removeItem(args);
		}
		else if (name.equals("getAddress"))
		{
			getAddress(args);
		}
		else if (name.equals("getCoordinates"))
		{
			getCoordinates(args);
		}
		else if (name.equals("Marker"))
		{
			setMarker(args);
		}
		else if (name.equals("Polyline"))
		{
			setPolyline(args);
		}
		else if (name.equals("Polygon"))
		{
			setPolygon(args);
		}
		else if (name.equals("Circle"))
		{
			setCircle(args);
		}
		
		return null;
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException 
	{	
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException 
	{		
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException 
	{		
		return null;
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException
	{
		// Gesture changes are applied only when a map view already exists.
		this.enable = enable;
		
		if (null != talrifenMapView)
		{
			talrifenMapView.SetScrollGesturesEnabled(enable);
			talrifenMapView.SetAllGesturesEnabled(enable);
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) 
	{
		// Runs the same load path as a load without sensor use, including the GPS check.
		executeLoad(paramObject);
	}	
}
