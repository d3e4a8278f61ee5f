/*
 * Single-method callback that receives a TalrifenUpdateStateEvent, typed as an EventListener.
 */
package com.talrifen;

import java.util.EventListener;

public interface TalrifenUpdateStateListener extends EventListener
{
	void update(TalrifenUpdateStateEvent e);
}
