/*
 * Checked exception that adds nothing to Exception except a constructor that passes a message
 * string to the superclass.
 */
package com.melbevan.cs.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String msg) {
        super(msg);
    }
}
