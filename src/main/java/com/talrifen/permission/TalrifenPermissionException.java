package com.talrifen.permission;

import android.content.Context;
import android.widget.Toast;

public class TalrifenPermissionException extends Exception {

	/**
	 * Default Constructor
	 */
	public TalrifenPermissionException(){
		super();
	}
	
	/**
	 * Exception with message and causing exception
	 * 
	 * @param detailMessage : Message describing Exception
	 * @param throwable : Exception which causes to occur
	 */
	public TalrifenPermissionException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	
	/**
	 * Constructing this exception shows a long Toast at once, so it must be created on a thread
	 * that can show UI, even if it is never thrown.
	 */
	public TalrifenPermissionException(Context context, String detailMessage){
		super(detailMessage);
		
		Toast t = Toast.makeText(context, detailMessage, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Exception with only causing exception
	 * 
	 * @param throwable : Exception which causes to occur
	 */
	public TalrifenPermissionException(Throwable throwable){
		super(throwable);
	}
}
