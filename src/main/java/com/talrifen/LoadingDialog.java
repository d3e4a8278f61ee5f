/*
 * Builds and shows a borderless progress dialog for the update activity that cannot be cancelled
 * by the user. The constructor prepares the window and the default text. createWaitDialog then
 * hides the dialog, rebuilds its view tree for the chosen mode, places the window using the
 * resource manager's dialog position, and shows it again. setCount only works after
 * createWaitDialog has created the text view; it rewrites that view with the update text, a
 * percentage and a count.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.ResourceUtils;

public class LoadingDialog extends Dialog
{
	/**
	 * Chooses the layout in createWaitDialog: 0 builds an indeterminate spinner and 1 a horizontal
	 * bar. createWaitDialog overwrites it with its argument.
	 */
	protected int mMode = 0;
	private Context mContext;
	protected int maxCount = 0;
	protected int curCount = 1;
	/**
	 * Both views are rebuilt on every createWaitDialog call and stay null until the first one, so
	 * calling setCount earlier throws NullPointerException.
	 */
	protected TextView mTextView;
	protected ProgressBar mProgressBar;

	/**
	 * First line of setCount's text. The constructor sets it from the "BeingUpdated" resource;
	 * mode 0 replaces it with "checkforupdates", while mode 1 keeps whatever value is current.
	 */
	private String mUpdateTxt;
	private TalrifenUpdatorActivity mTalrifenActivity = null;

	public String getUpdateTxt() {
		return mUpdateTxt;
	}

	public void setUpdateTxt(String _updateTxt) {
		mUpdateTxt = _updateTxt;
	}
	
	public int getMode() {
		return mMode;
	}
	public void setMode(int _mode) {
		mMode = _mode;
	}

	public LoadingDialog(Context context)
	{
		super(context);
		// requestFeature has to run before any content view is set, so the window is configured
		// here rather than in createWaitDialog.
		mContext = context;
		// Title Remove
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);	

		// Dialog Background color
		this.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		
		// DIM False
		this.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		
		// The context must be a TalrifenUpdatorActivity; any other Context throws
		// ClassCastException here, so this dialog can only be built from that activity.
		mTalrifenActivity = (TalrifenUpdatorActivity) mContext;
		
		setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("BeingUpdated"));
		

		// With the empty onBackPressed below, neither an outside touch nor the back key closes the
		// dialog; only a dismiss() call from code does.
		setCanceledOnTouchOutside(false);
		
	}
	@Override
	public void onBackPressed() {
	}
	
	
	/**
	 * Only the status and counts change; the first line comes from mUpdateTxt. For example, with
	 * text "X", count 3 of 10 and status 45, the view reads "X", a line break, then "45%..(3/10)".
	 */
	public void setCount(int _curCount, int _maxCount, int _curStatus)
	{
		mTextView.setText(mUpdateTxt + "\r\n" + _curStatus + "%.." + "("+ _curCount + "/" + _maxCount + ")");
	}
	
	
	@SuppressLint("NewApi")
	public void createWaitDialog(int _mode)
	{
		this.mMode = _mode;
				// The dialog is hidden first, so the rebuilt content appears when show() runs at
				// the end.
				if(LoadingDialog.this != null)
					LoadingDialog.this.dismiss();
				
				switch(mMode)
				{
					// progress 불확정
					case 0:
					{
						LinearLayout mainLayout = new LinearLayout(mContext);
						mainLayout.setOrientation(LinearLayout.VERTICAL);
						mainLayout.setGravity(Gravity.CENTER);
					
						setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("checkforupdates"));
						mTextView = new TextView(mContext);
						mTextView.setText(getUpdateTxt());
						mTextView.setTextColor(Color.WHITE);
						mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
						LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
						mProgressBar = new ProgressBar(mContext);
						mProgressBar.setIndeterminate(true);
					
						mProgressBar.setBackgroundColor(Color.TRANSPARENT);
						LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext, 50), AndroidDisplayUtils.dipToPixel(mContext, 50));
						progressParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 17), 0, 0);
						
						LinearLayout subLayout = new LinearLayout(mContext);
						subLayout.setOrientation(LinearLayout.VERTICAL);
						subLayout.setGravity(Gravity.CENTER);

						// An empty resource string leaves the box transparent, so only the spinner
						// is visible; otherwise the box gets a filled background behind the text.
						if(mTextView.getText().toString().equalsIgnoreCase(""))
						{
							subLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));	
						}
						else
						{
							subLayout.setBackgroundColor(-2013265920);
						}
						
						// The box is fixed at 150 by 100 dp, converted to pixels for the screen
						// density.
						LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext, 150), AndroidDisplayUtils.dipToPixel(mContext, 100));
						subLayout.addView(mTextView, textParams);		// 텍스트 설정
						subLayout.addView(mProgressBar, progressParams);	// 프로그레스바 설정		
						mainLayout.addView(subLayout, subParams);		// 서브 레이아웃 설정
						setContentView(mainLayout);
					}
					break;
					case 1:
					{
						LinearLayout mainLayout = new LinearLayout(mContext);
						mainLayout.setOrientation(LinearLayout.VERTICAL);
					
						mTextView = new TextView(mContext);
						mTextView.setText(getUpdateTxt());
						mTextView.setTextColor(Color.WHITE);
						mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
						LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
						mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
						mProgressBar.setBackgroundColor(Color.TRANSPARENT);
						LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						progressParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0, 0);
					
						LinearLayout subLayout = new LinearLayout(mContext);
						subLayout.setOrientation(LinearLayout.VERTICAL);
						subLayout.setGravity(Gravity.CENTER);

						if(mTextView.getText().toString().equalsIgnoreCase(""))
						{
							subLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));	
						}
						else
						{
							subLayout.setBackgroundColor(-2013265920);
						}
						// Side padding keeps the full-width bar inside the box edges.
						subLayout.setPadding(AndroidDisplayUtils.dipToPixel(mContext, 20), 0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0);
						
				
					
					
						LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext, 150), AndroidDisplayUtils.dipToPixel(mContext, 100));
						subLayout.addView(mTextView, textParams);
						subLayout.addView(mProgressBar, progressParams);
						mainLayout.addView(subLayout, subParams);
						setContentView(mainLayout);
					}
					break;
				}
				
				// Without a resource manager the gravity is left unset. Position 0 moves the
				// window up by a third of the screen height and 2 moves it down by a quarter. For
				// example, on a 1920-pixel-high screen, y becomes -640 or 480; any other value
				// keeps it centred.
				TalrifenResourceManager rm = Talrifen.getInstance().getResourceManager();
				if(rm != null) {
					int position = rm.getConfig().getApplicationConfig().getDialogPosition();
					switch(position) {
					case 0: {
						this.getWindow().setGravity(Gravity.CENTER); // 위치설정
				        WindowManager.LayoutParams lpWin = this.getWindow().getAttributes(); 
				        lpWin.y = -(getContext().getResources().getDisplayMetrics().heightPixels/3); //달라질 높이 값 입력
				        break;
					}
					case 2: {
						this.getWindow().setGravity(Gravity.CENTER); // 위치설정
				        WindowManager.LayoutParams lpWin = this.getWindow().getAttributes(); 
				        lpWin.y = (getContext().getResources().getDisplayMetrics().heightPixels/4); //달라질 높이 값 입력
				        break;
					}
					default: {
						this.getWindow().setGravity(Gravity.CENTER); // 위치설정
				        break;
					}
					}
				}
				// The window attributes are changed before show(), so the window opens at that
				// position.
				this.show();
	}
	
	public Dialog getDialog()
	{
		return this;
	}

}
