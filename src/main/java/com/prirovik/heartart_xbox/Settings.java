/*
 * Keeps every option in static fields that the service, the renderer and the settings screen read
 * and write directly; load fills them from the shared preferences. It also builds direct float
 * buffers for GL and checks whether a permission is granted.
 */
package com.prirovik.heartart_xbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The wallpaper's options, shared by the service, the renderer and the settings screen.
 */
final class Settings {
    static boolean animateLights = true, particlesEnabled = true, lockVerticalRotation, rotationStopped, resetRequested;
    static long slideInterval = 10000; // ms; 0 changes the image on a tap, a negative value never
    static String currentImage = "";
    static float cameraDistance = 10, fieldOfView = 45;
    static float rotationSpeedX = 0.03f, rotationSpeedY = 0.03f, panSpeedX, panSpeedY;
    static float[] backgroundColor = { 0, 0, 0, 1 };
    static float[] light0Ambient = { 0.2f, 0.2f, 0.2f, 1 }, light1Ambient = { 0.2f, 0.2f, 0.2f, 1 };
    static float[] light0Diffuse = { 0.8f, 0.8f, 0.8f, 1 }, light1Diffuse = { 0.8f, 0.8f, 0.8f, 1 };
    /**
     * The fourth value of 1 makes these positional lights, placed at y = 2 and y = -2.
     */
    static float[] light0Position = { 0, 2, 0, 1 }, light1Position = { 0, -2, 0, 1 };

    /** Reads the options that the settings screen saves; one that was never saved keeps its value. */
    static void load( SharedPreferences prefs ) {
        // The list preferences store strings, so numbers are parsed here, with the current value
        // turned into a string as the default.
        slideInterval = Long.parseLong( prefs.getString( "slide_interval", "" + slideInterval ) );
        currentImage = prefs.getString( "current_image", currentImage );
        particlesEnabled = prefs.getBoolean( "particles", particlesEnabled );
        animateLights = prefs.getBoolean( "animate_lights", animateLights );
        lockVerticalRotation = prefs.getBoolean( "lock_vertical", lockVerticalRotation );
        rotationStopped = prefs.getBoolean( "stop_rotation", rotationStopped );
        // One "spin" value sets the idle speed on both axes, and one "drift" value sets both pan
        // speeds.
        rotationSpeedX = rotationSpeedY = Float.parseFloat( prefs.getString( "spin", "" + rotationSpeedX ) );
        panSpeedX = panSpeedY = Float.parseFloat( prefs.getString( "drift", "" + panSpeedX ) );
    }

    static FloatBuffer createFloatBuffer( float[] values ) {
        // Sets capacity only: 12 floats give 48 bytes, in native byte order as GL needs. The
        // values are not copied in; fillFloatBuffer does that.
        return ByteBuffer.allocateDirect( values.length * Float.SIZE / Byte.SIZE ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
    }

    static void fillFloatBuffer( FloatBuffer buffer, float[] values ) {
        buffer.put( values );
        // Rewinding leaves the position at 0, where GL starts reading.
        buffer.rewind();
    }

    static boolean hasPermission( Context context, String name ) {
        // The name is passed without its prefix, so "INTERNET" checks
        // "android.permission.INTERNET".
        return context.getPackageManager().checkPermission( "android.permission." + name, context.getPackageName() ) == PackageManager.PERMISSION_GRANTED;
    }
}
