/*
 * Starts the main screen: runs superclass setup, then init, then loads launchUrl.
 */
package com.melbevan.mfm;

import android.os.Bundle;

import app.core.AppFacade;

public class CordovaApp extends AppFacade {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        loadUrl(launchUrl);
    }

}
