/*
 * Runs the wallpaper service: it builds the cube's sides and spin state, copies the shared
 * preferences into Settings and its own fields, and creates engines that each hand this service to
 * a WallpaperRenderer. The package-private fields are the state that the engine and renderer
 * share; touch and tap handling write touching, nextRequested and the spin speeds for the renderer
 * to read. Preference changes arrive through the listener registered in onCreate.
 */
package com.prirovik.heartart_xbox;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The live wallpaper: holds the state that WallpaperRenderer draws from and turns the user's
 * touches and settings into it.
 */
public class MyWallpaperService extends GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {
    long fadeStart, lastChangeTime, iconShownTime, lastFrameTime;
    int renderState, imageIndex, screenWidth, screenHeight;
    boolean textureReady, nextRequested, touching;
    float angleX, angleXStep = 1, angleY, angleYStep = 1, panX, panY, viewWidth, viewHeight;
    String[] imageNames;
    CubeSide[] cubeSides;
    RotationState rotation;
    ParticleEffect particles;
    FloatBuffer light0Ambient, light0Diffuse, light0Position, light1Ambient, light1Diffuse, light1Position;
    private boolean settingsIcon = true;

    @Override
    public void onCreate() {
        super.onCreate();
        cubeSides = new CubeSide[6];
        for ( int i = 0; i < cubeSides.length; i++ ) cubeSides[i] = new CubeSide( i );
        // rotation must exist before the call to onSharedPreferenceChanged below, which writes its
        // lighting and blend flags.
        rotation = new RotationState();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        prefs.registerOnSharedPreferenceChangeListener( this );
        // The listener ignores the key, so a null key still rereads every option and fills
        // Settings before any engine is created.
        onSharedPreferenceChanged( prefs, null );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
        Settings.load( prefs );
        // Each default is the current value, so an option that was never saved keeps the value it
        // has.
        rotation.lightingEnabled = prefs.getBoolean( "lighting", rotation.lightingEnabled );
        rotation.blendEnabled = prefs.getBoolean( "cross_fade", rotation.blendEnabled );
        settingsIcon = prefs.getBoolean( "settings_icon", settingsIcon );
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /** The file names in assets img/, in a random order. */
    void generateRandomImageNames() {
        try {
            final String[] names = getAssets().list( "img" );
            // Arrays.asList is a view over names, so shuffling it reorders the array itself; on an
            // IOException imageNames keeps whatever it held before.
            Collections.shuffle( Arrays.asList( names ) );
            imageNames = names;
        }
        catch ( IOException ignored ) {}
    }

    boolean showSettingsIcon() {
        return settingsIcon;
    }

    /** Opens this package's store page, where a licence can be bought. */
    void acquireLicense() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
        // than from an activity.
        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + getPackageName() ) )
                .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
    }

    class WallpaperEngine extends GLEngine {
        /**
         * Position and time of the previous touch event, so that each move is measured from the
         * event before it.
         */
        private float lastX, lastY;
        private long lastTime;

        WallpaperEngine() {
            setRenderer( new WallpaperRenderer( MyWallpaperService.this ) );
        }

        @Override
        public void onCreate( SurfaceHolder surfaceHolder ) {
            super.onCreate( surfaceHolder );
            setTouchEventsEnabled( true );
        }

        @Override
        public void onTouchEvent( MotionEvent event ) {
            switch ( event.getActionMasked() ) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Pixels per ms become degrees per ms at the cube's depth, so that the side
                    // facing the user follows the finger.
                    final long elapsed = event.getEventTime() - lastTime;
                    // Skips a move that has no elapsed time, or comes before the screen height is
                    // known, so the scale never divides by zero.
                    if ( elapsed > 0 && screenHeight > 0 ) {
                        // 57.29578 is degrees per radian. Example: a view 8.284 units high on 800
                        // px, with angle 1 and 10 ms elapsed, gives a scale of about 0.0593, so 10
                        // px of travel sets speedX near 0.593.
                        final float scale = viewHeight / screenHeight * 57.29578f / rotation.angle / elapsed;
                        rotation.speedX = ( event.getX() - lastX ) * scale;
                        rotation.speedY = ( event.getY() - lastY ) * scale;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
            }
            // These are stored for every action, so the first move after a down is measured from
            // the down point.
            lastX = event.getX();
            lastY = event.getY();
            lastTime = event.getEventTime();
        }

        @Override
        public Bundle onCommand( String action, int x, int y, int z, Bundle extras, boolean resultRequested ) {
            if ( WallpaperManager.COMMAND_TAP.equals( action ) ) {
                // The renderer draws the icon 64 x 64, 64 px from the right edge and 36 px below the top.
                if ( showSettingsIcon() && System.currentTimeMillis() - iconShownTime < 3000
                        && x >= screenWidth - 64 && x < screenWidth && y >= 36 && y < 100 ) {
                    // Only within 3000 ms of iconShownTime. On a 480 px screen the icon covers x
                    // 416 to 479, so a tap at x 450, y 50 opens the settings, and one at x 400
                    // falls through to the next image.
                    startActivity( new Intent( MyWallpaperService.this, SettingsActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                } else {
                    nextRequested = true;
                }
            }
            return super.onCommand( action, x, y, z, extras, resultRequested );
        }
    }
}
