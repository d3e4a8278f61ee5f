package com.talrifen.view.googlemap;

import com.talrifen.util.Log;

/**
 * Each constructor taking an errorCode reports it through TalrifenMapEvent as a side effect of
 * construction, so merely creating one sends an onerror event and needs TalrifenMapEvent created
 * with a map view set.
 */
public class TalrifenMapException extends Exception {

    /**
     * The no-argument form only logs and raises no event.
     */
    public TalrifenMapException() {
        super();
        Log.d("TalrifenMapException", "()");
    }

    public TalrifenMapException(String detailMessage, int errorCode) {

        super(detailMessage);
        Log.d("TalrifenMapException", "detailMessage="+detailMessage);
        TalrifenMapEvent.getInstance().onerror(errorCode);
    }

    public TalrifenMapException(String detailMessage, Throwable throwable, int errorCode) {

        super(detailMessage, throwable);
        Log.d("TalrifenMapException", "detailMessage="+detailMessage+", throwable");
        TalrifenMapEvent.getInstance().onerror(errorCode);

    }

    public TalrifenMapException(Throwable throwable, int errorCode) {

        super(throwable);
        Log.d("TalrifenMapException", "throwable");
        TalrifenMapEvent.getInstance().onerror(errorCode);
    }
}
