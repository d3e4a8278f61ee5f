package host;

import android.os.Bundle;

import com.talrifen.TalrifenUpdatorActivity;

/**
 * An app's updater activity, as an app writes it: it sets its bootstrap URL (here from the system
 * property talrifen.bootstrap) and lets TalrifenUpdatorActivity do the rest.
 */
public class UpdatorApp extends TalrifenUpdatorActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setBootstrapURL(System.getProperty("talrifen.bootstrap", ""));
		super.onCreate(savedInstanceState);
	}
}
