/*
 * Drives the engine through the calls the system makes: create, surface created and sized 480 x
 * 800, visible, a drag, a tap, three seconds of running, then teardown. It asserts nothing and
 * only prints the shared state, so it fails only on an exception.
 */
package com.prirovik.heartart_xbox;

import android.app.WallpaperManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as the Android system does, with Robolectric as the host:
 * mvn -B test -Dtest=WallpaperHost
 */
@RunWith( RobolectricTestRunner.class )
public class WallpaperHost {

    @Test
    public void run() throws Exception {
        final MyWallpaperService service = Robolectric.setupService( MyWallpaperService.class );
        final WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate( null );
        engine.onSurfaceCreated( null );
        engine.onSurfaceChanged( null, 0, 480, 800 );
        engine.onVisibilityChanged( true );
        final long t = SystemClock.uptimeMillis();
        engine.onTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, 400, 0 ) );
        // The move covers 100 px to the right and 20 px down in 50 ms, which sets both spin speeds
        // if the screen height is known by then.
        engine.onTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_MOVE, 200, 420, 0 ) );
        engine.onTouchEvent( MotionEvent.obtain( t, t + 60, MotionEvent.ACTION_UP, 200, 420, 0 ) );
        // x 240 lies outside the settings icon whatever screenWidth holds, so this tap asks for
        // the next image.
        engine.onCommand( WallpaperManager.COMMAND_TAP, 240, 400, 0, null, false );
        Thread.sleep( 3000 );
        engine.onSurfaceDestroyed( null );

        System.out.println( "screen " + service.screenWidth + " x " + service.screenHeight
                + ", view " + service.viewWidth + " x " + service.viewHeight );
        System.out.println( "images " + Arrays.toString( service.imageNames ) + ", index " + service.imageIndex
                + ", render state " + service.renderState + ", next requested " + service.nextRequested );
        final RotationState r = service.rotation;
        System.out.println( "rotation axes " + r.axisX + ", " + r.axisY + ", speeds " + r.speedX + ", " + r.speedY
                + ", lights at " + service.angleX + ", " + service.angleY + " degrees" );
    }
}
