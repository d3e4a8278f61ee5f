/*
 * Owns the three selection handle images (a center caret marker and left and right selection ends)
 * that a TalrifenView overlays on its content, places them from caret or selection coordinates,
 * and turns drags on them back into positions for the view. The constructor builds them hidden,
 * and setupHandlesEvent must be called before any placement or touch, since both read linkedView.
 * updateMiddleMarker and updateSelectionHandle store the caret height and multiline flag, then
 * post margin updates to the UI thread that record scroll-adjusted positions. A drag starts from
 * those recorded positions, snaps vertical travel to whole caret heights on multiline input, and
 * reports the point through selectionHandleMovedPos.
 */
package com.talrifen.input;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;

public class SelectionHandles
{
	private static final String LOG_TAG = "SelectionHandles";
	private ImageView selectionHandleCenter, selectionHandleLeft, selectionHandleRight;
	FrameLayout.LayoutParams middleLayoutParam, leftLayoutParam, rightLayoutParam;
	private Context context;
	private TalrifenView linkedView;

	/**
	 * Margins last applied by the setPos methods, already minus the renderer's scroll; the Y
	 * values become the drag base on ACTION_DOWN.
	 */
	private int prevMiddleMarkerPosX, prevMiddleMarkerPosY;
	private int prevLeftHandlePosX, prevLeftHandlePosY;
	private int prevRightHandlePosX, prevRightHandlePosY;
	private int correctX, correctY;
	private int caretHeight;
	/**
	 * firstTouchedPosY is shared by all three listeners and baseSelectionPosY by the left and
	 * right ones; each ACTION_DOWN overwrites them, so they describe only the drag in progress.
	 */
	private int baseCenterPosY, firstTouchedPosY, baseSelectionPosY;
	/**
	 * Intrinsic size of the center drawable, also used to offset the left and right handles.
	 */
	private int selectionHandleWidth, selectionHandleHeight;
	private boolean isMultiline;
	private boolean isEnabledSelectionHandleCenter;
	private boolean isEnabledSelectionHandleLeftRight;
	/**
	 * True for app drawables or pre-API-24 system drawables; false selects the widened offset
	 * formula in the left and right placement methods.
	 */
	private boolean isCustomizeSelection;

	public SelectionHandles(Context context)
	{
		// getIdentifier returns 0 for a missing name, and the app's own drawables are kept only if
		// all three names resolve.
		int leftResId = context.getResources().getIdentifier("text_select_handle_left", "drawable", context.getPackageName());
		int rightResId = context.getResources().getIdentifier("text_select_handle_right", "drawable", context.getPackageName());
		int centerResId = context.getResources().getIdentifier("text_select_handle_middle", "drawable", context.getPackageName());

		isCustomizeSelection = true; 
		// If any one is missing, all three come from the system: the same names below API 24,
		// otherwise the _mtrl_alpha variants with isCustomizeSelection cleared.
		if (leftResId == 0 || rightResId == 0 || centerResId == 0)
		{
			if (Build.VERSION.SDK_INT < 24) 
			{
				leftResId = Resources.getSystem().getIdentifier("text_select_handle_left", "drawable", "android");
				rightResId = Resources.getSystem().getIdentifier("text_select_handle_right", "drawable", "android");
				centerResId = Resources.getSystem().getIdentifier("text_select_handle_middle", "drawable", "android");
			}
			else
			{
				isCustomizeSelection = false;
				leftResId = Resources.getSystem().getIdentifier("text_select_handle_left_mtrl_alpha", "drawable", "android");
				rightResId = Resources.getSystem().getIdentifier("text_select_handle_right_mtrl_alpha", "drawable", "android");
				centerResId = Resources.getSystem().getIdentifier("text_select_handle_middle_mtrl_alpha", "drawable", "android");
			}
		}

		this.context = context;

		// TOP|LEFT gravity makes leftMargin and topMargin act as absolute offsets from the
		// parent's top-left corner.
		middleLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		middleLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;

		leftLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		leftLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;

		rightLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rightLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;

		selectionHandleCenter = new ImageView(context);
		selectionHandleCenter.setImageResource(centerResId);
		selectionHandleCenter.setLayoutParams(middleLayoutParam);
		// MATRIX scaling with WRAP_CONTENT draws the drawable at its intrinsic size, so the sizes
		// read next match what is on screen.
		selectionHandleCenter.setScaleType(ImageView.ScaleType.MATRIX);
		// Only the center drawable is measured; its width and height stand for all three handles.
		selectionHandleWidth = selectionHandleCenter.getDrawable().getIntrinsicWidth();
		selectionHandleHeight = selectionHandleCenter.getDrawable().getIntrinsicHeight();
		Log.d(LOG_TAG, "selectionHandleHeight="+selectionHandleHeight);
		setVisibilitySelectionHandleCenter(false);

		selectionHandleLeft = new ImageView(context);
		selectionHandleLeft.setImageResource(leftResId);
		selectionHandleLeft.setLayoutParams(leftLayoutParam);
		selectionHandleLeft.setScaleType(ImageView.ScaleType.MATRIX);
		setVisibilitySelectionHandleLeft(false);

		selectionHandleRight = new ImageView(context);
		selectionHandleRight.setImageResource(rightResId);
		selectionHandleRight.setLayoutParams(rightLayoutParam);
		selectionHandleRight.setScaleType(ImageView.ScaleType.MATRIX);
		setVisibilitySelectionHandleRight(false);

		// From API 24 every handle is tinted blue, including drawables found in the app package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			selectionHandleLeft.setImageTintList(ColorStateList.valueOf(Color.BLUE));
			selectionHandleRight.setImageTintList(ColorStateList.valueOf(Color.BLUE));
			selectionHandleCenter.setImageTintList(ColorStateList.valueOf(Color.BLUE));
		}
	}

	/**
	 * Each listener returns true for every event, consuming the whole gesture so later MOVE and UP
	 * events still reach it.
	 */
	public void setupHandlesEvent(final TalrifenView view)
	{
		linkedView = view;

		selectionHandleCenter.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				TalrifenApplication application = view.getApplication();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN :
						// A press finishes any active keypad composition and tells the view a
						// center drag has begun, using the marker's last recorded top as the base.
						KeypadManager.getInstance().forceFinishIfComposing();
						linkedView.selectionHandleCenterDragging(true);
						baseCenterPosY = prevMiddleMarkerPosY;
						// Raw screen Y is scaled by the factor TalrifenElementUtils returns for
						// the application's key, the same scaling used for MOVE, so the two can be
						// subtracted.
						firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));
						break;
					case MotionEvent.ACTION_MOVE :
						int event_x = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(application.getKey()));
						int event_y = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));

						int offset = 0;
						// Vertical travel snaps to whole caret heights, and only once it exceeds
						// one: with caretHeight 40 and a press at Y 500, moving to 585 gives 85/40
						// = 2 and offset 80, while moving to exactly 540 leaves offset 0.
						// Single-line input never changes Y.
						if (isMultiline)
						{
							if ((event_y - firstTouchedPosY) > caretHeight)
								offset = caretHeight * (int) Math.floor((event_y - firstTouchedPosY) / caretHeight);
							else if ((firstTouchedPosY - event_y) > caretHeight)
								offset = -caretHeight * (int) Math.floor((firstTouchedPosY - event_y) / caretHeight);
						}

						correctX = event_x;
						// The reported Y sits half a caret height above base plus offset: base
						// 300, offset 80 and height 40 give 360. X follows the finger directly.
						correctY = baseCenterPosY + offset - (caretHeight / 2);

						linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_MIDDLE);
						break;
					// Any action other than DOWN and MOVE, including UP and CANCEL, ends the
					// center drag.
					default :
						linkedView.selectionHandleCenterDragging(false);
						break;
				}
				return true;
			}
		});

		selectionHandleLeft.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				TalrifenApplication application = view.getApplication();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN :
						// Unlike the center marker, pressing a selection end neither finishes
						// composition nor signals dragging.
						baseSelectionPosY = prevLeftHandlePosY;
						firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));
						break;
					case MotionEvent.ACTION_MOVE :
						int event_x = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(application.getKey()));
						int event_y = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));

						int offset = 0;
						if (isMultiline)
						{
							if ((event_y - firstTouchedPosY) > caretHeight)
								offset = caretHeight * (int) Math.floor((event_y - firstTouchedPosY) / caretHeight);
							else if ((firstTouchedPosY - event_y) > caretHeight)
								offset = -caretHeight * (int) Math.floor((firstTouchedPosY - event_y) / caretHeight);
						}

						// The left end reports a point a quarter handle width right of the finger
						// (width 44 adds 11); the right end subtracts the same amount.
						correctX = event_x + (selectionHandleWidth / 4);
						correctY = baseSelectionPosY + offset - (caretHeight / 2);

						linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_LEFT);
						break;
					case MotionEvent.ACTION_UP :
						// Releasing either end reopens the clipboard menu, passing the password
						// flag of the view's current context menu.
						linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
						break;
					default :
						break;
				}
				return true;
			}
		});

		selectionHandleRight.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				TalrifenApplication application = view.getApplication();
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN :
						baseSelectionPosY = prevRightHandlePosY;
						firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));
						break;
					case MotionEvent.ACTION_MOVE :
						int event_x = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(application.getKey()));
						int event_y = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(application.getKey()));

						int offset = 0;
						if (isMultiline)
						{
							if ((event_y - firstTouchedPosY) > caretHeight)
								offset = caretHeight * (int) Math.floor((event_y - firstTouchedPosY) / caretHeight);
							else if ((firstTouchedPosY - event_y) > caretHeight)
								offset = -caretHeight * (int) Math.floor((firstTouchedPosY - event_y) / caretHeight);
						}

						correctX = event_x - (selectionHandleWidth / 4);
						correctY = baseSelectionPosY + offset - (caretHeight / 2);

						linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_RIGHT);
						break;
					case MotionEvent.ACTION_UP :
						linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
						break;
					default :
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Receives the parent's touches: a press disables and hides the center marker, and a release
	 * only re-enables it, so it reappears at the next updateMiddleMarker call.
	 */
	public void parentEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN :
				isEnabledSelectionHandleCenter = false;
				setVisibilitySelectionHandleCenter(false);
				break;
			case MotionEvent.ACTION_UP :
				isEnabledSelectionHandleCenter = true;
				break;
			default :
				break;
		}
	}
	
	public ImageView getSelectionHandleCenter()
	{
		return selectionHandleCenter;
	}

	public ImageView getSelectionHandleLeft()
	{
		return selectionHandleLeft;
	}

	public ImageView getSelectionHandleRight()
	{
		return selectionHandleRight;
	}

	/**
	 * Centers the handle on the caret and subtracts the renderer's vertical scroll: caret (200,
	 * 900), width 44 and scroll 300 give margins (178, 600).
	 */
	private void setPosSelectionHandleCenter(final int caretPosX, final int caretPosY)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (middleLayoutParam == null)
				{
					middleLayoutParam = (FrameLayout.LayoutParams) selectionHandleCenter.getLayoutParams();
				}

				int scrollY = linkedView.getRenderer().getScrollY();
				middleLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 2);
				middleLayoutParam.topMargin = caretPosY - scrollY;

				selectionHandleCenter.setLayoutParams(middleLayoutParam);

				// These equal the margins just applied; they serve as the drag base and as what
				// isChangedMarkerPos compares against.
				prevMiddleMarkerPosX = caretPosX - (selectionHandleWidth / 2);
				prevMiddleMarkerPosY = caretPosY - scrollY;

				if (selectionHandleCenter.getVisibility() != View.VISIBLE)
				{
					selectionHandleCenter.setVisibility(View.VISIBLE);
				}
				selectionHandleCenter.bringToFront();
			}
		});
	}

	private void setPosSelectionHandleLeft(final int leftX, final int leftY)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (leftLayoutParam == null)
				{
					leftLayoutParam = (FrameLayout.LayoutParams) selectionHandleLeft.getLayoutParams();
				}

				int scrollY = linkedView.getRenderer().getScrollY();

				// Custom handles shift left by three quarters of their width, dividing first:
				// width 44 gives 44/4*3 = 33, width 22 gives 5*3 = 15.
				if (isCustomizeSelection)
				{
					leftLayoutParam.leftMargin = leftX - (selectionHandleWidth / 4 * 3);
					leftLayoutParam.topMargin = leftY - scrollY;

					selectionHandleLeft.setLayoutParams(leftLayoutParam);

					prevLeftHandlePosX = leftX - (selectionHandleWidth / 4 * 3);
				} else
				{
					// 시스템 기본 핸들은 정렬을 맞추기 위해 보정된 폭으로 위치를 계산한다.
					int temp_width = selectionHandleWidth * 2 + 7;
					// With the widened width, a handle width of 20 gives 47/4*3 = 33.
					leftLayoutParam.leftMargin = leftX - (temp_width / 4 * 3);	
					leftLayoutParam.topMargin = leftY - scrollY;

					selectionHandleLeft.setLayoutParams(leftLayoutParam);
					prevLeftHandlePosX = leftX - (temp_width / 4 * 3);	
				}

				
				// Recorded scroll-adjusted in both branches as the base for the next left drag.
				prevLeftHandlePosY = leftY - scrollY;

				if (selectionHandleLeft.getVisibility() != View.VISIBLE)
				{
					selectionHandleLeft.setVisibility(View.VISIBLE);
				}
				selectionHandleLeft.bringToFront();
			}
		});
	}

	private void setPosSelectionHandleRight(final int rightX, final int rightY)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (rightLayoutParam == null)
				{
					rightLayoutParam = (FrameLayout.LayoutParams) selectionHandleRight.getLayoutParams();
				}

				int scrollY = linkedView.getRenderer().getScrollY();
				if (isCustomizeSelection)
				{
					// The right end shifts left by only a quarter width, so its image spans three
					// quarters to the right of the point, mirroring the left end.
					rightLayoutParam.leftMargin = rightX - (selectionHandleWidth / 4);
					rightLayoutParam.topMargin = rightY - scrollY;
	
					selectionHandleRight.setLayoutParams(rightLayoutParam);
					prevRightHandlePosX = rightX - (selectionHandleWidth / 4);
				} else
				{
					// 시스템 기본 핸들은 정렬을 맞추기 위해 보정된 폭으로 위치를 계산한다.
					int temp_width = selectionHandleWidth * 2 + 7;
					// With the widened width, a handle width of 20 gives 47/4 = 11.
					rightLayoutParam.leftMargin = rightX - (temp_width / 4);
					rightLayoutParam.topMargin = rightY - scrollY;
	
					selectionHandleRight.setLayoutParams(rightLayoutParam);
					prevRightHandlePosX = rightX - (temp_width / 4);
				}

				
				prevRightHandlePosY = rightY - scrollY;

				if (selectionHandleRight.getVisibility() != View.VISIBLE)
				{
					selectionHandleRight.setVisibility(View.VISIBLE);
				}
				selectionHandleRight.bringToFront();
			}
		});
	}

	/**
	 * Posted to the UI thread; position and enable flags are left untouched, and hiding uses GONE.
	 */
	public void setVisibilitySelectionHandleCenter(final boolean visibility)
	{
		if(visibility)
        {
        	// Showing a handle reuses its last stored position, which is already scroll-adjusted.
        	// The handle is shown where its layout params already place it.
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleCenter.setVisibility(View.VISIBLE);
					selectionHandleCenter.bringToFront();
				}
			});
        }
		else
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleCenter.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * isSelectionMode reads this handle's visibility, so hiding it ends selection mode as this
	 * class reports it.
	 */
	public void setVisibilitySelectionHandleLeft(final boolean visibility)
	{
		if(visibility)
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleLeft.setVisibility(View.VISIBLE);
					selectionHandleLeft.bringToFront();
				}
			});
		}
		else
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleLeft.setVisibility(View.GONE);
				}
			});
		}
	}
	

	/**
	 * Showing or hiding the right end alone does not change isSelectionMode, which checks only the
	 * left handle.
	 */
	public void setVisibilitySelectionHandleRight(final boolean visibility)
	{
		if(visibility)
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleRight.setVisibility(View.VISIBLE);
					selectionHandleRight.bringToFront();
				}
			});
		}
		else
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					selectionHandleRight.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Returns false only when both arguments equal the values recorded by the last center
	 * placement, which are caret X minus half the handle width and caret Y minus scroll.
	 */
	public boolean isChangedMarkerPos(int caretPosX, int caretPosY)
	{
		if (prevMiddleMarkerPosX == caretPosX && prevMiddleMarkerPosY == caretPosY)
			return false;
		else
			return true;
	}

	/**
	 * While the center marker is disabled nothing is stored or placed, so caret height and the
	 * multiline flag keep their old values.
	 */
	public void updateMiddleMarker(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline)
	{
		if (isEnabledCenterHandle())
		{
			this.caretHeight = caretHeight;
			this.isMultiline = isMultiline;
			setPosSelectionHandleCenter(caretPosX, caretPosY);
		}
	}

	/**
	 * A visible center marker is hidden whether or not the ends are enabled; the ends are placed
	 * only when enabled.
	 */
	public void updateSelectionHandle(int leftX, int leftY, int rightX, int rightY, int caretHeight, boolean isMultiline)
	{
		if (getSelectionHandleCenter().getVisibility() == View.VISIBLE)
			setVisibilitySelectionHandleCenter(false);
		if (isEnabledSelectionHandle())
		{
			this.caretHeight = caretHeight;
			this.isMultiline = isMultiline;
			setPosSelectionHandleLeft(leftX, leftY);
			setPosSelectionHandleRight(rightX, rightY);
		}
	}

	public void setEnableSelectionHandleCenter(boolean enable)
	{
		isEnabledSelectionHandleCenter = enable;
	}
	
	public void setEnableSelectionHandleLeftRight(boolean enable)
	{
		isEnabledSelectionHandleLeftRight = enable;
	}

	/**
	 * Reports only the flag set by setEnableSelectionHandleLeftRight, not whether the handles are
	 * visible.
	 */
	public boolean isEnabledSelectionHandle()
	{
		return isEnabledSelectionHandleLeftRight;
	}

	public boolean isEnabledCenterHandle()
	{
		return isEnabledSelectionHandleCenter;
	}
	
	public boolean isSelectionMode()
	{
		if (selectionHandleLeft.getVisibility() == View.VISIBLE)
			return true;

		return false;
	}

	public boolean isMultilineSelected()
	{
		// getTop comes from the last layout pass, so just after a margin update it may still
		// reflect the previous positions; differing tops mean the ends lie on different rows.
		if (isSelectionMode() && (selectionHandleLeft.getTop() != selectionHandleRight.getTop()))
			return true;

		return false;
	}

	public int getCaretHeight()
	{
		return caretHeight;
	}
	
	/**
	 * Intrinsic height of the center drawable, read once in the constructor.
	 */
	public int getSelectionHandleHeight()
	{
		return selectionHandleHeight;
	}
}
