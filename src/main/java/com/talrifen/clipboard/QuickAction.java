package com.talrifen.clipboard;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * Popup bar with one button per ActionItem, shown at a given position over an anchor view. It is
 * inflated from the clipboard_view layout of the application package, whose clipboard_items view
 * holds the buttons. Clicking a button reports the item and closes the bar.
 */
public class QuickAction
{
	public interface OnActionItemClickListener
	{
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener
	{
		void onDismiss();
	}

	private final Context mContext;
	private final View mRootView;
	private final ViewGroup mItemContainer;
	private final PopupWindow mWindow;

	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context)
	{
		mContext = context;

		Resources resources = context.getResources();
		int layoutId = resources.getIdentifier("clipboard_view", "layout", context.getPackageName());
		int containerId = resources.getIdentifier("clipboard_items", "id", context.getPackageName());

		mRootView = LayoutInflater.from(context).inflate(layoutId, null);
		mItemContainer = (ViewGroup) mRootView.findViewById(containerId);

		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touch outside the bar closes it.
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	/**
	 * Appends a button; its position is the number of items added before it.
	 */
	public void addActionItem(ActionItem action)
	{
		final int pos = mItemContainer.getChildCount();
		final int actionId = action.getActionId();

		Button button = new Button(mContext);
		button.setText(action.getTitle());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				dismiss();
			}
		});

		mItemContainer.addView(button);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		mDismissListener = listener;
	}

	/**
	 * Shows the bar with its top left corner at (x, y) in the anchor's window.
	 */
	public void show(View anchor, int x, int y)
	{
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Height of the bar with the items added so far, measured without limits, so it is known
	 * before show.
	 */
	public int getHeight()
	{
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return mRootView.getMeasuredHeight();
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}
}
