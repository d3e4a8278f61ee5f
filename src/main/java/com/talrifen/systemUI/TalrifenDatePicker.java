/*
 * Dialog fragment that opens a date picker on a "yyyyMMdd" string value, or on today's date when
 * no usable value is given. A chosen date is turned back into "yyyyMMdd" and sent to the main
 * application as a "_setValue" system UI event. The constructor parses the value into the year,
 * month and day fields, and onCreateDialog reads them later.
 */
package com.talrifen.systemUI;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;

import java.util.Calendar;

public class TalrifenDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener{
	private static final String LOG_TAG = "TalrifenDatePicker";

	/**
	 * The raw value handed in. It stays null with the no-argument constructor, so that dialog
	 * always opens on today.
	 */
	private String dateValue = null;
	private int year = 0;
	/**
	 * Holds the month as written in the string, from 1 to 12, not the 0-based Calendar month.
	 */
	private int month = 0;
	private int day = 0;

	public TalrifenDatePicker(String dateValue){
		this.dateValue = dateValue;
		Log.d(LOG_TAG, "TalrifenDatePicker dateValue : " + dateValue);
		// Parsing happens only for a usable value; otherwise year, month and day stay 0 and are
		// never read.
		if(isDefaultValue(dateValue)){
			setDate(dateValue);
		}

	}
	public TalrifenDatePicker(){}
	
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Calendar calendar = Calendar.getInstance();
		
		int mYear = 0;
		int mMonth = 0;
		int mDay = 0;
		// isDefaultValue is true only for a usable value, so the negation picks today's date for
		// null, "", "undefined" or "null".
		if(!isDefaultValue(dateValue)) {
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			mYear = year;
			mMonth = month;
			mDay = day;

			// Converts the parsed 1-based month to the 0-based month DatePickerDialog expects, so
			// a month of "03" becomes 2. A month left at 0 by a failed parse is passed on as 0.
			if(mMonth > 0)
				mMonth--;
		}
		Log.d(LOG_TAG, "onCreateDialog mYear : " + mYear + " mMonth : " + mMonth + " mDay : " + mDay);
		// If the dialog constructor rejects the values with IllegalArgumentException, the catch
		// below opens the dialog on today's date instead.
		try {
			return new DatePickerDialog(getActivity(),AlertDialog.THEME_HOLO_LIGHT,this,mYear,mMonth,mDay);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "DatePickerDialog error", e);
			// fallback : open the dialog on the current date
			
			return new DatePickerDialog(getActivity(),AlertDialog.THEME_HOLO_LIGHT,this,
					calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	/**
	 * Called with a 0-based month. setReverseDate adds one back, so the sent string uses the same
	 * layout that setDate parses.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		Log.d(LOG_TAG, "onDateSet year : " + year + " monthOfYear : " + monthOfYear + " dayOfMonth : " + dayOfMonth);
		String jsonValue = null;
		jsonValue = setReverseDate(year, monthOfYear,  dayOfMonth);
		TalrifenApplication application = Talrifen.getInstance().getMainApplication();
		application.sendSystemUIEvent("_setValue",jsonValue);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d(LOG_TAG, "onCancel");
		super.onCancel(dialog);
	}

	// parses a "yyyyMMdd" value
	private void setDate(String value) {
		try {
			final int YEARLEN = 4;
			final int MONTHLEN = 2;
			final int DAYLEN = 2;
			
			// Fixed offsets: characters 0 to 3 are the year, 4 and 5 the month, 6 and 7 the day. A
			// shorter string throws IndexOutOfBoundsException. Fields assigned before a failing
			// parse keep their values, and the rest stay 0.
			String strYear = value.substring(0, YEARLEN);
			String strMonth = value.substring(YEARLEN, YEARLEN + MONTHLEN);
			String strDay = value.substring(YEARLEN + MONTHLEN, YEARLEN + MONTHLEN + DAYLEN);
			
			this.year = Integer.parseInt(strYear);
			this.month = Integer.parseInt(strMonth);
			this.day = Integer.parseInt(strDay);
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Builds "yyyyMMdd" from a 0-based month. A month of 0 becomes "01" and a day of 7 becomes
	 * "07", both appended after the unpadded year.
	 */
	private String setReverseDate(int year, int monthOfYear, int dayOfMonth) {
		String mYear = String.valueOf(year);
		String mMonth  = null;
		int month = monthOfYear + 1;
		
		if(month < 10)
			mMonth = "0" + String.valueOf(month);
		else
			mMonth = String.valueOf(month);
		
		String mDay = null;
		int day = dayOfMonth;
		
		if(day < 10)
			mDay = "0" + String.valueOf(day);
		else 
			mDay = String.valueOf(day);
		
		final String params = mYear + mMonth + mDay;
		
		return params;
	}
	
	private boolean isDefaultValue(String value){
		// Checks the dateValue field rather than the value argument. It returns true only when the
		// field is non-null, non-empty, and neither "undefined" nor "null", ignoring case for
		// those two words.
		if(dateValue != null && 
			!dateValue.equalsIgnoreCase("undefined") && 
			!dateValue.equals("") && 
			!dateValue.equalsIgnoreCase("null"))
			return true;
		
		return false;
	}
}
