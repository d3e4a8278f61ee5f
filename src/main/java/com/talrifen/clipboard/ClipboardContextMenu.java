/*
 * Shows a clipboard menu for a TalrifenView in one of two forms: a QuickAction popup placed beside
 * the selection handles, or an AlertDialog list when the app has no clipboard_view layout. Both
 * forms build their entries from the password, selection and prevent-clipboard flags and from the
 * current clipboard contents. The chosen command goes back to the linked view through
 * clipboardAction. The isShow flag is shared: show sets it, and item clicks, dismissal, cancel and
 * the back key clear it, so a second show call is ignored until the menu goes away. getClipdata
 * and setClipdata read and write the system clipboard directly.
 */
package com.talrifen.clipboard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.common.SystemManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.util.Constant;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindowManager;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ClipboardContextMenu
{
	/**
	 * Static, so every instance shares the context last passed to a constructor; resource lookups,
	 * dialogs and clipboard access all use it.
	 */
	private static Context mContext;
	/**
	 * Cleared whenever a menu item is chosen or the menu closes; setClipdata stores the text it
	 * last put on the clipboard here.
	 */
	private String	mSelectedText			= "";
	private boolean isShow = false;
	private boolean isPassword = false;
	private boolean isSelected = false;
	private boolean isPreventClipboard = false;
	
	private final TalrifenView linkedView;

	/**
	 * Only the quick-action path stores its popup here, so close() has nothing to dismiss after
	 * the dialog path.
	 */
	private QuickAction mQuickAction;

	/**
	 * Action ids handed to ActionItem and matched in the popup's click listener; the dialog path
	 * matches label text instead.
	 */
	private static final int ID_COPY = 1;
	private static final int ID_CUT = 2;
	private static final int ID_PASTE = 3;
	private static final int ID_SELECTALL = 4;

	public ClipboardContextMenu(Context ctx, TalrifenView nv) 
	{
		mContext = ctx;
		linkedView = nv;
	}
	

	/**
	 * Variant that also records whether copy and cut should be withheld; that flag is read by both
	 * the quick-action path and the dialog list.
	 */
	public void show(boolean isSelected, boolean isPassword, boolean isPreventClipboard) 
	{
		if (isVisible()) {
			return;
		}
		
		// Set before delegating so both item builders see it; the two-argument show leaves it as
		// it was.
		this.isPreventClipboard = isPreventClipboard;
		
		this.show(isSelected, isPassword);
	}
	
	public void show(boolean isSelected, boolean isPassword) 
	{
		// Ignoring the call while shown keeps the flags of the open menu from being overwritten.
		if (isVisible()) {
			return;
		}
		
		this.isPassword = isPassword;
		this.isSelected = isSelected;
		
		// getIdentifier returns 0 when no layout named clipboard_view exists in this package,
		// which selects the dialog list instead of the popup.
		int resID = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
		if ( resID != 0 )
		{
			showQuickactionUI();
		}
		else
		{
			showContextMenuUI();
		}
	} 
	
	private void showQuickactionUI()
	{
		final QuickAction quickAction = new QuickAction(mContext);
		
		for (ActionItem actionItem : getClipboardActionItem()) {
			quickAction.addActionItem(actionItem);
		}
		

		// set listener for on item click
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Each id maps to one clipboardAction command; copy also cancels the native text
				// selection after copying.
				if (actionId == ID_CUT) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_CUT, 0L);
				} else if (actionId == ID_PASTE) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_PASTE, 0L);
				} else if (actionId == ID_SELECTALL) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_SELECTALL, 0L);
				} else if (actionId == ID_COPY) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_COPY, 0L);
					ClipboardContextMenu.this.linkedView.nativeCancelSelectionText();
				}
				// Cleared after any item, the same as in the dismiss listener, so show works again
				// next time.
				mSelectedText = "";
				isShow = false;
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				mSelectedText = "";
				isShow = false;
			}
		});

		if (isShow) {
			close();
		}

		// Positions are computed after the items are added, since the Y value depends on the
		// popup's height.
		final int clipboardPopupX = calcPositionX();
		final int clipboardPopupY = calcPositionY(quickAction);

		// The focused window is cast to View and used as the popup's anchor.
		quickAction.show((View) TalrifenWindowManager.getInstance().getFocusedWindow(), clipboardPopupX, clipboardPopupY);
		mQuickAction = quickAction;

		isShow = true;
	}
	
	private void showContextMenuUI()
	{
		// The dialog gets labels only, so its click listener must recognize an entry by its text.
		final String[] items = getClipboardStringItem().toArray(new String[getClipboardStringItem().size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            // Each label is compared case-insensitively against the same resource strings used
	            // to build the list, so an entry is dispatched only while it still equals its
	            // resource text.
	            if (items[which].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("copy")) ) {
	            	ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_COPY, 0L);
				} else if (items[which].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("paste")) ) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_PASTE, 0L);
				} else if (items[which].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("cut")) ) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_CUT, 0L);
				} else if (items[which].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("selectall")) ) {
					ClipboardContextMenu.this.linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_SELECTALL, 0L);
				}
	            
	            mSelectedText = "";
				isShow = false;
				
	        }
	    });
	    
	    builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
	    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
				// Only a completed, non-canceled back-key release closes the dialog; returning
				// true consumes that key event.
				if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() ) {
					isShow = false;
					dialog.dismiss();   
		            return true;
		        }   
				return false;
	        }
	    });
	    
	    // Cancel covers closing without a choice; isShow must be reset here or later show calls
	    // would return early.
	    builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	dialog.dismiss();
				isShow = false;
	        }
	    });
	    

	    builder.create();
	    builder.show();
	    
	    // Set after showing, so the early return in show blocks a second dialog.
	    isShow = true;
	}
	
	/**
	 * Labels for the dialog list. Copy and cut appear only for a non-password field with a
	 * selection when clipboard use is not prevented, paste only when the clipboard holds non-empty
	 * content, and select-all always, in that order.
	 */
	private ArrayList<String> getClipboardStringItem() {
		
		final ArrayList<String> items = new ArrayList<String>();
		final ResourceUtils resourceUtils = ResourceUtils.getInstance();
		
		// if password not show Cut, Copy button.
		if (!this.isPreventClipboard && !this.isPassword && this.isSelected ) {
			items.add(resourceUtils.getStringFromResourceName("copy"));
			items.add(resourceUtils.getStringFromResourceName("cut"));
		}
		
		//Paste
		final String clipText = getClipdata();
		if (clipText.length() > 0) {
			items.add(resourceUtils.getStringFromResourceName("paste"));
		}
		
		items.add(resourceUtils.getStringFromResourceName("selectall"));
		
		return items;
	}
	
	/**
	 * Same rules and order as getClipboardStringItem, with ids attached. Example: a password field
	 * with a selection and "abc" on the clipboard yields paste then select all; a non-password
	 * selection with an empty clipboard yields copy, cut, select all.
	 */
	private ArrayList<ActionItem> getClipboardActionItem() {
		
		final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		final ResourceUtils resourceUtils = ResourceUtils.getInstance();
		
		if (!this.isPreventClipboard) {
			if (!this.isPassword && this.isSelected ) {
				// Copy
				items.add(new ActionItem(ID_COPY, resourceUtils.getStringFromResourceName("copy")));
				// Cut
				items.add(new ActionItem(ID_CUT, resourceUtils.getStringFromResourceName("cut")));
			}
		}
		
		//Paste
		final String clipText = getClipdata();
		if (clipText.length() > 0) {
			items.add(new ActionItem(ID_PASTE, resourceUtils.getStringFromResourceName("paste")));
		}
		
		items.add(new ActionItem(ID_SELECTALL, resourceUtils.getStringFromResourceName("selectall")));
		
		return items;
	}

	@SuppressLint("NewApi")
	public String getClipdata()
	{
		// Returns an empty string rather than null when nothing can be read, so callers can call
		// length() directly.
		String str = "";
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		android.content.ClipData clip = clipboard.getPrimaryClip();

		if( clip != null )
		{
			// Only the first item of the clip is read.
			ClipData.Item ritem = clip.getItemAt(0);
			
			// Fallback order is text, then URI, then the intent's string form, then HTML text on
			// API 16 and above; the first non-null one wins.
			if( ritem.getText() != null )
				str = ritem.getText().toString();
			else if( ritem.getUri() != null)
				str = ritem.getUri().toString();
			else if( ritem.getIntent() != null)
				str = ritem.getIntent().toString();
			else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {		
				if (ritem.getHtmlText() != null) {
					str = ritem.getHtmlText();
				}
			}
		}
		return str;
	}
	
	@SuppressLint("NewApi")
	public void setClipdata(String selectedText) 
	{
		// Stored before writing so the field holds the same text as the new plain-text clip,
		// labeled "text".
		mSelectedText = selectedText;
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("text", mSelectedText);
		
		clipboard.setPrimaryClip(clipData);
	}
	
	public boolean isVisible() 
	{
		return isShow;
	}

	/**
	 * Dismisses only a quick-action popup; clearing the reference keeps a second call from
	 * dismissing it again. Does not change isShow itself.
	 */
	public void close() 
	{
		if (mQuickAction == null) {
			return;
		}
		mQuickAction.dismiss();
		mQuickAction = null;
	}

	private int calcPositionX() {
		int clipboardPopupX 		= 0;
		SelectionHandles selectionHandles = this.linkedView.getSelectionHandles();
		
		// In selection mode the popup lines up with the left handle's left edge; otherwise with
		// the center handle.
		if( selectionHandles.isSelectionMode() )
			clipboardPopupX         	= selectionHandles.getSelectionHandleLeft().getLeft();
		else {
			clipboardPopupX       	= selectionHandles.getSelectionHandleCenter().getLeft();
		}
		return clipboardPopupX;
	}

	private int calcPositionY(QuickAction quickaction) {
		int clipboardPopupY 		= 0;
		SelectionHandles selectionHandles = this.linkedView.getSelectionHandles();
		
		int quickActionHeight 		= quickaction.getHeight();
		int caretHeight 			= selectionHandles.getCaretHeight();
		int taskbar 				= SystemManager.getTaskBarSize();
		boolean _bottom			= false;
		
		// The first try places the popup above the anchor handle, by the caret height plus 1.3
		// times the popup height. Example: handle top 400, caret 40, popup height 100 gives 400 -
		// 40 - 130 = 230.
		if (selectionHandles.isSelectionMode()) {

			if (selectionHandles.isMultilineSelected()) {
				clipboardPopupY = selectionHandles.getSelectionHandleRight().getTop() - caretHeight
						- (int) (quickActionHeight * 1.3);
				// A multiline selection is always moved below the right handle, whatever the first
				// try gave.
				_bottom = true;
			} else {
				clipboardPopupY = selectionHandles.getSelectionHandleLeft().getTop() - caretHeight
						- (int) (quickActionHeight * 1.3);
			}
		} else {
			clipboardPopupY = selectionHandles.getSelectionHandleCenter().getTop() - caretHeight
					- (int) (quickActionHeight * 1.3);
		}

		// Moves the popup below the handle when the spot above is at or under the taskbar size.
		// Example: handle top 150, caret 40, popup 100 gives -20, which is at most a taskbar of
		// 48, so Y becomes the handle's bottom plus 130.
		if (clipboardPopupY <= taskbar || _bottom ) {
			if (selectionHandles.isSelectionMode()) {
				if (_bottom) {
					clipboardPopupY = selectionHandles.getSelectionHandleRight().getBottom()
							+ (int) (quickActionHeight * 1.3);
				} else {
					clipboardPopupY = selectionHandles.getSelectionHandleLeft().getBottom()
							+ (int) (quickActionHeight * 1.3);
				}
			} else {
				clipboardPopupY = selectionHandles.getSelectionHandleCenter().getBottom()
						+ (int) (quickActionHeight * 1.3);
			}
		}
		return clipboardPopupY;
	}
	
	public boolean isPassword() {
		return isPassword;
	}

	/**
	 * Changes which entries the next menu offers; it does not rebuild a menu already shown.
	 */
	public void setPassword(boolean isPassword) {
		this.isPassword = isPassword;
	}
}
