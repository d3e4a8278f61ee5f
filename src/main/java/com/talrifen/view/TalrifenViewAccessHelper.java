/*
 * Turns accessibility data from a natively drawn surface into virtual accessibility nodes under
 * the host view. parseAndExecute takes an event type and JSON; updateVirtualView parses it into
 * the single working virtualView, which finds or assigns a stable id for the element's handle in
 * virtualViewIdMap, and a clone of it is stored by id in virtualViewByIdMap. A debounced
 * SEND_NOTIFY message then reports that id on the handler's thread, and the framework callbacks
 * (populateNodeForVirtualViewId and the rest) read the stored clones. Hover goes through
 * getVirtualViewIdAt, and mRestoreEditFocus hides text and descriptions until the next performed
 * action clears it.
 */
package com.talrifen.view;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.accessibility.ExploreByTouchHelper;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView.TalrifenSurfaceView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TalrifenViewAccessHelper extends ExploreByTouchHelper {
	/**
	 * Data for one native element. The helper keeps one working instance that each update
	 * overwrites and then clones into the id map, so each stored snapshot keeps its own values and
	 * bounds.
	 */
	public class VirtualView implements Cloneable {
		public String	    mTextId = "";
		public String		mName = "";
		public String		mLabel = "";
		public String		mValue = "";
		public String		mRole = "";
		public String		mStatus = "";
		public String		mInputText = "";
		public String		mDescription = "";
		
		public long			mHandle;
	    public Rect		    mRect;
	    public int			mId;
	    public int			mListMax;
	    public int			mListIndex;
	    public int			mIsReadOnly;
	    public int			mIsPassword;
	    public int			mEventType;
	    
		public void updateValue(String textId, String name, String label, String value, String role, String status, String inputText,
								String description, Rect rect, long handle, int listMax, int listIndex, int isReadOnly, int isPassword,
								int eventType){
			this.mTextId = textId;
			this.mName = name;
			this.mLabel = label;
			this.mValue = value;
			this.mRole = role;
			this.mStatus = status;
			this.mInputText = inputText;
			this.mDescription = description;
			
			this.mRect = rect;
			this.mHandle = handle;
			this.mListMax = listMax;
			this.mListIndex = listIndex;
			this.mIsReadOnly = isReadOnly;
			this.mIsPassword = isPassword;
			this.mEventType = eventType;
			
			// An empty label, or one of two or three spaces, counts as blank and takes the
			// description instead, unless the description is exactly two spaces; for example,
			// label "  " with description "OK" becomes "OK".
			if((this.mLabel.equals("  ") || this.mLabel.equals("   ") || this.mLabel.isEmpty()) &&
			    !this.mDescription.equals("  ")) {
				this.mLabel = this.mDescription;
			} 

			// Ids are keyed by native handle: the first update for a handle assigns a new id, and
			// later updates reuse it, so an element keeps one virtual id until
			// deleteNodeFromVirtualViewMap drops its handle.
			if (virtualViewIdMap.get(this.mHandle) == null) {
				this.mId = getUniqueVirtualViewId();
				virtualViewIdMap.put(this.mHandle, this.mId); 
			} else {
				this.mId = virtualViewIdMap.get(this.mHandle);
			}
		}
		
		public void updateBoundRect(Rect rect){
			// Copies into the existing Rect; mRect must be non-null, and clones hold their own
			// copy of it.
			this.mRect.set(rect.left, rect.top, rect.right, rect.bottom);
		}
		
		@Override
		public VirtualView clone() {
			VirtualView virtualView = null;
			try {
				// Shallow copy: the strings are shared and immutable; mRect is copied so the clone
				// keeps its own bounds.
				virtualView = (VirtualView)super.clone();
				if (virtualView.mRect != null) {
					virtualView.mRect = new Rect(virtualView.mRect);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return virtualView;
		}
	}

	private static final String LOG_TAG = "TalrifenViewAccessHelper";
	/**
	 * Cast to TalrifenSurfaceView throughout, so the host must be that type.
	 */
	private final View mHost;

	/**
	 * Working node that holds the most recently parsed element; populateEventForVirtualViewId,
	 * performActionForVirtualViewId, resetScroll and the notify path read it rather than the
	 * per-id snapshots.
	 */
	private final VirtualView virtualView = new VirtualView(); 
	/**
	 * Native handle to virtual id; its values are the ids reported as visible.
	 */
	private final Map<Long, Integer> virtualViewIdMap = new HashMap<>(); 
	/**
	 * Virtual id to the latest cloned snapshot, read by node population and
	 * setTextForVirtualViewId.
	 */
	private final Map<Integer, VirtualView> virtualViewByIdMap = new HashMap<>();
	
	/**
	 * Last hit-tested handle; hover is forwarded to native code only when this changes.
	 */
	private long  mHoverHandle;
	/**
	 * Set through setRestoreEditFocus and cleared by any performed action; while true, event
	 * descriptions and node text are left unset.
	 */
	private boolean mRestoreEditFocus;
	
	private static final int  SEND_NOTIFY       = 0;
	private static final int  SEND_RESET_SCROLL = 1;
	
    /**
     * Being static, this one-time host focus event is sent once per process, not once per helper.
     */
    private static boolean firstAccessibilityEvent = true;  //=== the host sends one accessibility focus event before the first notification

	/**
	 * Handles the posted messages on the looper of the thread that built the helper, reaching the
	 * main view through mHost.
	 */
	private class NotifyEventHandler extends Handler {
		private final WeakReference<TalrifenViewAccessHelper> mActivity;

		public NotifyEventHandler(TalrifenViewAccessHelper activity) { 
			mActivity = new WeakReference<TalrifenViewAccessHelper>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
	        TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView)mHost).getMainView();
			TalrifenViewAccessHelper activity = mActivity.get(); 

	        if (msg.what == SEND_NOTIFY){ 
		        int virtualViewId = msg.arg1;

		        // Before the first virtual notification, the host view itself announces
		        // accessibility focus.
		        if (firstAccessibilityEvent){
		            firstAccessibilityEvent = false;
		            TalrifenSurfaceView surfaceview = (TalrifenSurfaceView)mHost;
		            surfaceview.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		        }
				// Uses the id captured when the message was queued, not the working node's current
				// id.
				activity.notifyAccessibilityEvent(virtualViewId);
	        } else if (msg.what == SEND_RESET_SCROLL) { 
	        	// The text id captured when resetScroll queued the message.
	        	String textId = (String)msg.obj;
				talrifenView.resetScroll(textId);
	        }
		}
	}; 
	
	private final NotifyEventHandler mHandler = new NotifyEventHandler(this);
	
	public TalrifenViewAccessHelper(View host) {
		super(host);

		mHost = host;
	}

	@Override
	protected String getResourceIdAtVirtualViewId(int virtualViewId) {
		String textId = "";
		if(virtualViewByIdMap.containsKey(virtualViewId)){
			VirtualView vv = virtualViewByIdMap.get(virtualViewId);
			textId = vv.mTextId;
		}
		return textId;
	}
	
	@Override
	protected int getVirtualViewIdAt(MotionEvent event, float x, float y) {
		// Integer.MIN_VALUE is returned when the element under the pointer is the same as last
		// time, so only a change of element yields an id.
		int virtualViewId = Integer.MIN_VALUE;

		TalrifenView talrifenView = ((TalrifenSurfaceView)mHost).getMainView();

		Point pt = new Point((int)x, (int)y);
		
		long hoverHandle = TalrifenElementUtils.hitTest(talrifenView.getHandle(), pt);
		
		// On a change, native code is told about the hover, and the returned id is the working
		// node's id as it stands after that call.
		if( hoverHandle != mHoverHandle ) {
			talrifenView.nativeAccessibilityHover(hoverHandle, pt);		 
			
			mHoverHandle = hoverHandle;
			virtualViewId = virtualView.mId;
		} 

		/**
		 * hover 종료.
		 */
		if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
			// The int literal widens to the long value -2147483648, so the next hover into any
			// element counts as a change.
			mHoverHandle = 0x80000000;
		}
		
		return virtualViewId;
	}

	@Override
	protected void getVisibleVirtualViewIds(List<Integer> virtualViewIds) {
        // Every id assigned and not yet deleted is reported as visible, in HashMap iteration
        // order.
        for (Map.Entry<Long, Integer> entry : virtualViewIdMap.entrySet()) {
        	virtualViewIds.add(entry.getValue());
        }
	}

	@Override
	protected void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event) {   
		// While restoring edit focus, the event carries no description.
		if (mRestoreEditFocus)
		{
			return;
		}
		
		// The string "(null)" is treated as no description; the working node is read, not the
		// snapshot for virtualViewId.
		if( virtualView.mDescription != null && !virtualView.mDescription.equals("(null)") ) {
			CharSequence desc = virtualView.mDescription;
			event.setContentDescription(desc);
		}
	}

	@Override
	protected void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node) {

		// An unknown id leaves the node unpopulated after logging.
		VirtualView child = virtualViewByIdMap.get(virtualViewId);

		if (child == null) {
			Log.d(LOG_TAG, "populateNodeForVirtualViewId null virtualView : " + virtualViewId);
			return;
		}

		TalrifenView talrifenView = ((TalrifenSurfaceView)mHost).getMainView();
		String contents = "";

		if (child.mRole == null) {
			return;
		}

		if (child.mLabel == null && child.mValue == null) {
			return;
		}
		
		//for EditText event sync
		if(child.mRole.equals("EDITTEXT") && !talrifenView.isVisibleSoftInputKeypad()) {
			return;
		}
		
		// Contents is the label followed by the name with no separator, skipping "(null)" parts;
		// for example, label "Name" and name "Field" give "NameField".
		if(child.mLabel != null && !child.mLabel.equals("(null)")) {
			contents = child.mLabel;
		}
		
		if(child.mName != null && !child.mName.equals("(null)")){
			contents += child.mName;
		}

		if (!mRestoreEditFocus)
		{	
			node.setContentDescription(contents);
			String resourceId = child.mTextId;
			// Resource name takes the form package:id/textId.
			node.setViewIdResourceName(mHost.getContext().getPackageName() + ":id/" + resourceId);
			node.setText(contents);
		}
		
		// These actions are what performActionForVirtualViewId turns into native gestures.
		node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
		node.addAction(AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT);
		node.addAction(AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT);
		
		// Maps the role to a widget class name; TEXT maps to EditText, and roles not listed keep
		// the node's existing class name.
		if(child.mRole.equals("PUSHBUTTON")){
			node.setClassName(Button.class.getName());
		} else if(child.mRole.equals("RADIOBUTTON")){
			node.setClassName(RadioButton.class.getName());
		} else if(child.mRole.equals("TEXT")){
			node.setClassName(EditText.class.getName());
		} else if(child.mRole.equals("COMBOBOX")){
			node.setClassName(Spinner.class.getName());
		} else if(child.mRole.equals("CHECKBUTTON")){
			node.setClassName(CheckBox.class.getName());
		} else if(child.mRole.equals("(null)")){
			node.setClassName(child.mTextId);
		}

		node.setClickable(true);
		
		// Only radio buttons and check boxes become checkable, with the checked state taken from
		// whether the status contains "CHECKED".
		if (node.getClassName().equals(RadioButton.class.getName()) || node.getClassName().equals(CheckBox.class.getName())){
			node.setEnabled(true);
			node.setCheckable(true);
			
			if(child.mStatus.contains("CHECKED")){
				node.setChecked(true);
			} else{
				node.setChecked(false);
			} 
		} else if(child.mRole.equals("LISTITEM")){
			// The selected or plain list item string resource is chosen by whether the status
			// contains "SELECTED".
			int id;
			if(child.mStatus.contains("SELECTED")) {
				id = mHost.getResources().getIdentifier("listitem_selected_description", "string", mHost.getContext().getPackageName());
			} else {
				id = mHost.getResources().getIdentifier("listitem_description", "string", mHost.getContext().getPackageName());
			}
			// The string resource gets list size, index and contents; these come from child.
			CharSequence description = mHost.getContext().getString(id, child.mListMax, child.mListIndex, contents);
			node.setContentDescription(description);
		} else if(child.mRole.equals("GRAPHIC")) {
			int id = mHost.getResources().getIdentifier("image_description", "string", mHost.getContext().getPackageName());
			CharSequence description = mHost.getContext().getString(id, contents);
			node.setContentDescription(description);
		} else if(child.mRole.equals("LIST")){
			// A list gets its wrapped description only while its status contains "FOCUSED".
			if(child.mStatus.contains("FOCUSED")) {
				int id = mHost.getResources().getIdentifier("list_description", "string", mHost.getContext().getPackageName());
				CharSequence description = mHost.getContext().getString(id, contents);
				node.setContentDescription(description);
			}
		} else if(child.mRole.equals("TEXT")) {
			// While restoring edit focus the class name is cleared and the description is a single
			// space; otherwise only a focused, writable field gets the editing description.
			if (mRestoreEditFocus)
			{
				node.setClassName("");
				node.setContentDescription(" ");
			}
			else
			{
				if(child.mStatus.contains("FOCUSED")){
					if(child.mIsReadOnly == 0){
						int id = mHost.getResources().getIdentifier("editing_description", "string", mHost.getContext().getPackageName());
						CharSequence description = mHost.getContext().getString(id, contents);
						node.setClassName("");
						node.setContentDescription(description);
					}
				}
			}
			
			// The password flag is applied whether or not focus is being restored.
			if(child.mIsPassword == 1) {
				node.setPassword(true);
			}
		} else if(child.mRole.equals("LINK")) {
			int id = mHost.getResources().getIdentifier("link_description", "string", mHost.getContext().getPackageName());
			CharSequence description = mHost.getContext().getString(id, contents);
			node.setContentDescription(description);
		} else if(child.mRole.equals("EDITTEXT")){
			int id;
			String contentValue;
			
			// Status exactly "DELETE" picks the delete string; any other status picks the insert
			// string, and either one is filled with the changed value.
			if(child.mStatus.equals("DELETE")) {
				id = mHost.getResources().getIdentifier("editing_delete_description", "string", mHost.getContext().getPackageName());
			} else {
				id = mHost.getResources().getIdentifier("editing_insert_description", "string", mHost.getContext().getPackageName());
			}
			
			//for EditText event sync
			if(child.mValue.equals(" ")) {
				int contentTemp =  mHost.getResources().getIdentifier("spacebar", "string", mHost.getContext().getPackageName());
				contentValue = mHost.getContext().getString(contentTemp);
			} else {
				contentValue = child.mValue;
			}
		
			CharSequence description = mHost.getContext().getString(id, contentValue);
			node.setClassName("");
			node.setContentDescription(description);			
			// Marks the working node's description as "(null)" so populateEventForVirtualViewId
			// skips it afterwards.
			virtualView.mDescription = "(null)";
		}  
		
		// UNAVAILABLE disables the node, overriding the setEnabled(true) from the checkable
		// branch.
		if(child.mStatus.contains("UNAVAILABLE")) {
			node.setEnabled(false);
		}
		
		// Bounds are fetched again from native code on every populate; when the result is null,
		// the node's bounds are not set here.
		child.mRect = TalrifenElementUtils.getRealBoundRect(child.mHandle);
		
		if (child.mRect != null) {
			// Copies the fetched bounds into the working node's existing Rect and uses them as the
			// node's bounds.
			virtualView.updateBoundRect(child.mRect);
			node.setBoundsInParent(child.mRect);
		}
	}

	@Override
	protected boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments){

		TalrifenView talrifenView = ((TalrifenSurfaceView)mHost).getMainView();
		
		// Previous sends native gesture 0 and next sends 1; each then asks the window manager to
		// focus the main view's handle.
		if(AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT == action) {
			Log.d(LOG_TAG, "ACTION_PREVIOUS_HTML_ELEMENT");
			talrifenView.nativeAccessibilityGesture(0);
			
			TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
		} else if (AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT == action) {
			Log.d(LOG_TAG, "ACTION_NEXT_HTML_ELEMENT");
			talrifenView.nativeAccessibilityGesture(1);
			
			TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
		} else if (0 == action) {
			// Browser(webview, youtube): move accessibility focus to the wrapper
			if (virtualView.mRole != null && virtualView.mRole.equals("BROWSER")) {
				long wrapperHandle = TalrifenElementUtils.nativeGetWrapperHandleFromControlNode(virtualView.mHandle);
				// A zero wrapper handle means none was found, so focus stays put.
				if (wrapperHandle != 0) {
					TalrifenWindowManager.getInstance().requestAccessibilityFocus(wrapperHandle);
				}
			}
		}
		
		mRestoreEditFocus = false;
		
		// Every action, handled or not, is reported as not performed.
		return false;
	}

	@Override
	protected boolean setTextForVirtualViewId(int virtualViewId, String text) {
		TalrifenApplication application = Talrifen.getInstance().getMainApplication();
		
		VirtualView vv = virtualViewByIdMap.get(virtualViewId);
		boolean handled = false;
		
		// Only TEXT role accepts text; an unknown id is not handled.
		if (vv != null && vv.mRole.equals("TEXT")) {
			if (vv.mIsReadOnly == 0){
				// The new text becomes the snapshot's label and is forwarded to the application as
				// "set_value" keyed by the handle in decimal.
				vv.mLabel = text;
				application.sendAutomationMethodEvent(Long.toString(vv.mHandle), "set_value", text);
				handled = true;
			} else {
				Log.e(LOG_TAG, "Call to 'sendKeys' Failed, ReadOnly Property");
				handled = false;
			}
		}
		
		return handled;
	}
	
	//=== sync virtualView BoundRect ===//
	private void syncVirtualViewBoundRect(){
		if (virtualView.mRect != null) {
			TalrifenApplication application = Talrifen.getInstance().getMainApplication();
			Rect rect =  TalrifenElementUtils.getRealBoundRect(virtualView.mHandle);
			if (rect != null) {
				virtualView.updateBoundRect(rect);
			}
		}
	}

	/**
	 * Dispatches on event type: most types parse into the working node and queue a notify; 65537
	 * adds a node, 65538 deletes one, scrolls send a scroll event instead, and unknown types do
	 * nothing.
	 */
	public void parseAndExecute(int eventType, String jsonAccessibilityInfo){
		boolean sendNotifyFlag = false;
		
		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED){
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED){
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED){
			// A click queues a notify only when the updated status contains "FOCUSED".
			updateVirtualView(jsonAccessibilityInfo, eventType);
			if (virtualView.mStatus != null && virtualView.mStatus.contains("FOCUSED")) {
				sendNotifyFlag = true;
			} 
		} else if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED){
			// A scroll queues no notify; it reports the new position, resyncs the bounds and
			// rebuilds the node tree.
			scrollPositionChanged(jsonAccessibilityInfo);
			syncVirtualViewBoundRect();
			invalidateRoot();
		} else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED){
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType == 0){
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED){
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType == 65537){
			sendNotifyFlag = true;
			addNewNodeToVirtualViewMap(jsonAccessibilityInfo, eventType);
		} else if (eventType == 65538){
			sendNotifyFlag = true;
			deleteNodeFromVirtualViewMap(jsonAccessibilityInfo);
		}
		
		// Debounced: a pending notify is replaced, so updates 5 ms apart deliver only the last id,
		// about 20 ms after the last one.
		if(sendNotifyFlag){
			Message msg = new Message(); 
			msg.what = SEND_NOTIFY;
			// For a delete this is the working node's id, which deleting a node does not change.
			msg.arg1 = virtualView.mId;
			if( mHandler.hasMessages(SEND_NOTIFY)) {
				mHandler.removeMessages(SEND_NOTIFY);
			}
			mHandler.sendMessageDelayed(msg, 20);
		}
	}
	
	public void requestAccessibilityFocus(){
		// Reports the working node's id on the UI thread, whatever thread called in.
		ThreadUtils.runOnUiThread(new Runnable(){
			public void run(){
				notifyAccessibilityEvent(virtualView.mId);
			}
		});
	}

	public void requestAccessibilityFocusOnly(){
		// clear the label so that only the focus moves
		virtualView.mLabel = "";
		
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				notifyAccessibilityEvent(virtualView.mId);
			}
		});
	}
	
	public void setRestoreEditFocus(boolean value) {
		mRestoreEditFocus = value;
	}
	
	public void resetScroll() {
		// mTextId starts as an empty string, so this returns only if an update stored null.
		if(virtualView.mTextId == null) 
			return;
		
		Message msg = new Message();
		msg.what = SEND_RESET_SCROLL;
		msg.obj = virtualView.mTextId;
		if( mHandler.hasMessages(SEND_RESET_SCROLL)) {
			mHandler.removeMessages(SEND_RESET_SCROLL);
		}
		// Debounced like notify, with a 200 ms delay; only the latest text id is acted on.
		mHandler.sendMessageDelayed(msg, 200);
	}
	
	/**
	 * Every key is required: a missing one throws before updateValue runs, so the working node and
	 * both maps stay unchanged.
	 */
	private void updateVirtualView(String jsonString , int eventType){
		TalrifenApplication application = Talrifen.getInstance().getMainApplication();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			long handle = jsonObj.getLong("handle");
			String textID = jsonObj.getString("elementId");
			String name = jsonObj.getString("name");
			String label = jsonObj.getString("label");
			String value = jsonObj.getString("value");
			String role = jsonObj.getString("role");
			String status = jsonObj.getString("status");
			String inputText = jsonObj.getString("inputText");
			String description = jsonObj.getString("description");
			// Native coordinates are divided by the window scale, with left and top rounded down
			// and right and bottom up so the rect covers the element; for scale 2.0, x1=5 gives 2
			// and x2=11 gives 6. The X scale is used for both axes.
			Rect rect = new Rect((int)Math.round(Math.floor(jsonObj.getInt("x1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX( application.getKey())))),
					 	 (int)Math.round(Math.floor(jsonObj.getInt("y1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX( application.getKey())))),
					 	 (int)Math.round(Math.ceil(jsonObj.getInt("x2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX( application.getKey())))),
					 	 (int)Math.round(Math.ceil(jsonObj.getInt("y2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX( application.getKey())))));
			int listMax = jsonObj.getInt("listMax");
			int listIndex = jsonObj.getInt("listIndex");
			int isReadOnly = jsonObj.getInt("isReadOnly");
			int isPassword = jsonObj.getInt("isPassword");
			
			virtualView.updateValue(textID, name, label, value, role, status, inputText, description, rect, handle, listMax, listIndex, isReadOnly, isPassword, eventType);

			
			// The stored snapshot for an id is replaced on every update.
			VirtualView tempVirtualView = virtualView.clone(); 
			virtualViewByIdMap.put(virtualView.mId, tempVirtualView);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
	}

	//=== for DA(Dynamic Adding) Node ===//
	private void addNewNodeToVirtualViewMap(String jsonString, int eventType){
		// A handle not seen before gets a new id inside updateValue, so adding a node works the
		// same as updating one.
		updateVirtualView(jsonString, eventType);
	}
	
	//=== for DD(Dynamic Deleting) Node ===//
	private void deleteNodeFromVirtualViewMap(String jsonString){
		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			long handle = jsonObj.getLong("handle");
			
			// Both mappings are removed only when the handle is known and its id has a snapshot;
			// otherwise nothing changes.
			if (virtualViewIdMap.containsKey(handle))
			{
				int virtualViewId = virtualViewIdMap.get(handle);
				if (virtualViewId != -1 && virtualViewByIdMap.containsKey(virtualViewId))
				{
					virtualViewByIdMap.remove(virtualViewId);
					virtualViewIdMap.remove(handle);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
	}
	
	//=== scrollposition change ===//
	private void scrollPositionChanged(String jsonString){
		TalrifenApplication application = Talrifen.getInstance().getMainApplication();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			
			// Scroll values are multiplied by the scale, the opposite of the bounds conversion;
			// for scale 2.0, x1=30 gives 60.
			int scrollPosX = (int) Math.round(jsonObj.getInt("x1") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));		
			int scrollPosY = (int) Math.round(jsonObj.getInt("y1") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
			int scrollMaxX = (int) Math.round(jsonObj.getInt("x2") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
			int scrollMaxY = (int) Math.round(jsonObj.getInt("y2") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
			
	        // The event is built on the calling thread and sent on the UI thread.
	        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);  
			event.setAction(AccessibilityEvent.TYPE_VIEW_SCROLLED);
			event.setScrollable(true);
			event.setMaxScrollX(scrollMaxX);
			event.setMaxScrollY(scrollMaxY);
			event.setScrollX(scrollPosX);
			event.setScrollY(scrollPosY);

			ThreadUtils.runOnUiThread(new Runnable(){
				public void run(){
					sendEventScrollChanged(event);
				}	
			});
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
	}
}
