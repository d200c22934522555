// Stand-in for Google Play services' com.google.android.gms.common.api.Result (not served here): what a
// PendingResult delivers, with its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
