/*
 * Checked exception for plugin failures; every constructor except the no-argument one prints the
 * stack trace as soon as it is built.
 */
package com.talrifen.plugin;

public class TalrifenPluginException extends Exception{
	public TalrifenPluginException(){
		super();
	}
	public TalrifenPluginException(String detailMessage){
		super(detailMessage);
		printStackTrace();
	}
	public TalrifenPluginException(Throwable throwable){
		super(throwable);
		printStackTrace();
	}
	public TalrifenPluginException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
		printStackTrace();
	}
}
