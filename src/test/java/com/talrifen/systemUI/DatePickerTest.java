package com.talrifen.systemUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;
import com.talrifen.view.TalrifenView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import host.Start;
import libtalrifen.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The engine's showCalendar / dismissCalendar upcalls and the date they get back. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest
{
	private static DatePickerDialog shown(String value, TalrifenView view) throws Exception
	{
		DatePickerDialog before = (DatePickerDialog) ShadowDialog.getLatestDialog();
		view.showCalendar(value);
		TestSupport.idle(200);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void assertDate(int year, int month, int day, DatePickerDialog dialog)
	{
		DatePicker picker = dialog.getDatePicker();
		assertEquals(Arrays.asList(year, month, day), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
	}

	@Test
	public void pickerSendsTheChosenDate() throws Exception
	{
		TalrifenActivity activity = TestSupport.launch();
		TestSupport.idle(300);
		TalrifenView view = Start.layout(activity).getMainView();
		Engine.clear();

		// opens on the element's value (months count from 0 in the picker)
		DatePickerDialog dialog = shown("20240305", view);
		assertDate(2024, 2, 5, dialog);
		dialog.updateDate(2024, 11, 25);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		assertEquals(Arrays.asList("nativeSendSystemUIEvent(_setValue, 20241225)"), Engine.calls("nativeSendSystemUIEvent"));
		assertFalse(dialog.isShowing());

		// without a value it opens on today; the engine closes it
		Engine.clear();
		dialog = shown("undefined", view);
		Calendar today = Calendar.getInstance();
		assertDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), dialog);
		view.dismissCalendar();
		TestSupport.idle(100);
		assertFalse(dialog.isShowing());

		// cancelled by the user: nothing goes back
		dialog = shown("20240305", view);
		dialog.cancel();
		TestSupport.idle(100);
		assertFalse(dialog.isShowing());
		assertEquals(Collections.emptyList(), Engine.calls("nativeSendSystemUIEvent"));
	}
}
