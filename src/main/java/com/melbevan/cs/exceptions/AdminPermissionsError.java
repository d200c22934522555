/*
 * Checked exception with no message or extra state, so callers can tell it apart only by its type.
 */
package com.melbevan.cs.exceptions;

public class AdminPermissionsError extends Exception {
}
