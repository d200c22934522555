/*
 * Checked exception that adds nothing to Exception except a constructor that passes a message
 * string to the superclass.
 */
package com.melbevan.cs.exceptions;

public class SDNErrorException extends Exception {
    public SDNErrorException(String msg) {
        super(msg);
    }
}
