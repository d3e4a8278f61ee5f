/*
 * A DatePickerDialog that clears focus from its DatePicker before the base class handles a button
 * click, so an edit still in progress in the picker is finished before the date is read.
 */
package com.talrifen.systemUI;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

@TargetApi(11)
public class CustomDatePickerDialog extends DatePickerDialog {
	public CustomDatePickerDialog(Context context, int theme, OnDateSetListener listener, int years, 
			int monthOfYear, int dayOfMonth){
		super(context, theme, listener, years, monthOfYear, dayOfMonth);
	}
	
	public CustomDatePickerDialog(Context context, OnDateSetListener listener, int years, 
			int monthOfYear, int dayOfMonth){
		super(context,listener,years,monthOfYear,dayOfMonth);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		DatePicker dp = getDatePicker();
		if(dp != null){
			// Dropping focus first matters because super.onClick is where the base dialog reads
			// the picker's date and reports it to the listener.
			dp.clearFocus();
		}
		super.onClick(dialog, which);
	}
}
