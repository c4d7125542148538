/*
 * Shows the preference screen from R.xml.settings and offers the asset images as the choices for
 * current_image. A click on reset becomes a flag that the renderer clears on its next surface
 * creation.
 */
package com.prirovik.heartart_xbox;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.io.IOException;

/**
 * The wallpaper's settings screen; MyWallpaperService hears each change through the shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.settings );
        final ListPreference images = (ListPreference) findPreference( "current_image" );
        // On an IOException the image list keeps whatever entries it already had.
        try {
            final String[] names = getAssets().list( "img" );
            images.setEntries( names );
            images.setEntryValues( names );
        }
        catch ( IOException ignored ) {}
        findPreference( "reset" ).setOnPreferenceClickListener( preference -> {
            // Returning true marks the click as handled; the flag stays set until the renderer
            // clears it.
            Settings.resetRequested = true;
            return true;
        } );
    }
}
