// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter.exceptions;

/** A printer could not be reached, or the bytes could not be sent to it. */
public class EscPosConnectionException extends Exception {

    public EscPosConnectionException(String message) {
        super(message);
    }
}
