/*
 * Carries StaticVariable state across activity recreation. onSaveInstanceState stores it under the
 * key "bundle", and onCreate restores it and rebuilds ConfigurationPreferences when a saved state
 * exists.
 */
package com.evverex.she.speedMania;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class BaseActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The saved state is null on a first launch, so restoring happens only when the activity
        // is recreated.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("bundle");
            StaticVariable.restoreState(bundle);
            new ConfigurationPreferences(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Bundle bundle = StaticVariable.saveState();
        outState.putBundle("bundle", bundle);
        // The bundle is added before super so it is part of the saved state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
