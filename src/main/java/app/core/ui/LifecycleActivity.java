/*
 * A base activity: each lifecycle override calls the superclass first and then only evaluates the
 * class's simple name, whose result is not used, so subclasses get standard AppCompatActivity
 * behavior.
 */
package app.core.ui;

import android.os.Bundle;

public abstract class LifecycleActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires lifecycle overrides to call super; skipping the call makes the
        // framework throw.
        super.onCreate(savedInstanceState);
        getClass().getSimpleName();
    }

    @Override
    public void onStop() {
        super.onStop();
        getClass().getSimpleName();
    }

    @Override
    public void onPause() {
        super.onPause();
        getClass().getSimpleName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getClass().getSimpleName();
    }

    @Override
    public void onStart() {
        super.onStart();
        getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        getClass().getSimpleName();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        getClass().getSimpleName();
    }
}
