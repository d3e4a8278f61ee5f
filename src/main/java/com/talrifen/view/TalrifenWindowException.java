package com.talrifen.view;

/**
 * Checked exception for TalrifenWindow operations; only wraps a message and/or cause.
 */
public class TalrifenWindowException extends Exception {

    public TalrifenWindowException() {
        super();
    }

    public TalrifenWindowException(String message) {
        super(message);
    }

    public TalrifenWindowException(Throwable cause) {
        super(cause);
    }

    public TalrifenWindowException(String message, Throwable cause) {
        super(message, cause);
    }

}
