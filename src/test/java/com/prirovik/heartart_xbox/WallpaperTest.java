/*
 * Tests WallpaperRenderer and the service directly under Robolectric, using a GL proxy that
 * records every call as text so each test can check what a frame did. The setup resets the static
 * Settings, builds a renderer on a 480 x 800 surface, gives it textures 1 to 3 and clears the log.
 * frame backdates lastFrameTime so the renderer sees a known elapsed time, and each test then
 * checks service fields, Settings and the logged calls.
 */
package com.prirovik.heartart_xbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class WallpaperTest {
    /** Each gl call as its name and arguments, e.g. "glEnable[2896]". */
    private final List<String> calls = new ArrayList<>();
    /**
     * Fake texture names handed out by the proxy's glGenTextures, counting up from 1.
     */
    private int nextName = 1;
    /**
     * The proxy also implements GL11 and GL11Ext, so a cast to either one succeeds. Every call
     * returns null, so only methods without a primitive result can be called through it.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance( GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, ( proxy, method, args ) -> {
                if ( method.getName().equals( "glGenTextures" ) ) {
                    // Writes args[0] new names into args[1], starting at offset args[2], as the
                    // real call would.
                    for ( int i = 0; i < (int) args[0]; i++ ) ( (int[]) args[1] )[(int) args[2] + i] = nextName++;
                }
                final List<String> shown = new ArrayList<>();
                // int arrays are printed by content, so the log shows the texture names that were
                // generated.
                if ( args != null ) for ( Object arg : args ) shown.add( arg instanceof int[] ? Arrays.toString( (int[]) arg ) : "" + arg );
                calls.add( method.getName() + shown );
                return null;
            } );
    private MyWallpaperService service;
    private WallpaperRenderer renderer;

    @Before
    public void startBehindThePackageCheck() throws Exception {
        // Settings fields are static and outlive each test, so every test starts from the same
        // values; a slideInterval of -1 keeps the image fixed.
        Settings.slideInterval = -1;
        Settings.animateLights = true;
        Settings.particlesEnabled = Settings.lockVerticalRotation = Settings.rotationStopped = false;
        Settings.rotationSpeedX = Settings.rotationSpeedY = 0.03f;
        Settings.panSpeedX = Settings.panSpeedY = 0;
        service = Robolectric.setupService( MyWallpaperService.class );
        renderer = new WallpaperRenderer( service );
        renderer.onSurfaceCreated( gl );
        renderer.onSurfaceChanged( gl, 480, 800 );
        // The texture field is set by reflection; the later tests expect these names to be 1, 2
        // and 3.
        final int[] textures = new int[3];
        gl.glGenTextures( 3, textures, 0 );
        final Field field = WallpaperRenderer.class.getDeclaredField( "textures" );
        field.setAccessible( true );
        field.set( renderer, textures );
        // Clearing the log leaves each test with only its own calls.
        calls.clear();
    }

    private void frame( long sinceLastFrame ) {
        // Backdating lastFrameTime makes the next frame measure at least sinceLastFrame ms.
        service.lastFrameTime = System.currentTimeMillis() - sinceLastFrame;
        renderer.onDrawFrame( gl );
    }

    private boolean called( String prefix ) {
        // A prefix match lets a test check only the first arguments, as in "glLightfv[16385,
        // 4611".
        return calls.stream().anyMatch( c -> c.startsWith( prefix ) );
    }

    @Test
    public void startSetsUpGlAndAppliesAPendingResetButLoadsNoTextures() throws Exception {
        Settings.resetRequested = true;
        service.rotation.axisX = 7;
        service.rotation.speedX = 2;
        final long before = System.currentTimeMillis();
        renderer.onSurfaceCreated( gl );
        assertTrue( called( "glEnable[16384]" ) && called( "glEnable[16385]" ) && called( "glLightfv[16385, 4611" ) );
        final List<String> names = new ArrayList<>( Arrays.asList( service.imageNames ) );
        names.sort( null );
        // Sorting the shuffled names and comparing them with the asset listing checks that
        // imageNames holds each image exactly once.
        assertEquals( Arrays.asList( service.getAssets().list( "img" ) ), names );
        assertFalse( called( "glGenTextures" ) );
        assertFalse( Settings.resetRequested );
        // axisX, speedX and Settings.rotationSpeedX held 7, 2 and 0.03; a sum of 0 shows that the
        // reset zeroed them.
        assertEquals( 0, service.rotation.axisX + service.rotation.speedX + Settings.rotationSpeedX, 0 );
        assertTrue( service.iconShownTime >= before );
        assertNull( shadowOf( service ).getNextStartedActivity() );
    }

    @Test
    public void surfaceSizeSetsProjectionViewAndResetsPan() {
        service.panX = 1;
        renderer.onSurfaceChanged( gl, 400, 800 );
        assertTrue( called( "glViewport[0, 0, 400, 800]" ) && called( "glFrustumf" ) );
        // 8.284 is 2 × 10 × tan 22.5°, the height that a 45° field of view shows at the default
        // distance of 10. The width keeps the 400:800 aspect, giving 4.142.
        assertEquals( 8.284f, service.viewHeight, 0.001f );
        assertEquals( 4.142f, service.viewWidth, 0.001f );
        assertEquals( 0, service.panX, 0 );
    }

    @Test
    public void frameDrawsTheCubeAndIconAndDampsTheSpin() {
        service.rotation.blendEnabled = false;
        service.rotation.axisX = 3;
        service.rotation.axisY = 4;
        service.rotation.speedX = 1;
        service.rotation.speedY = 0.0005f;
        frame( 100 );
        assertTrue( called( "glEnable[2896]" ) && called( "glEnable[2884]" ) && called( "glDisable[3042]" ) );
        // The angle 5 is the length of (3, 4), and the axis (0.8, 0.6, 0) is (axisY, axisX, 0)
        // divided by that length, read before this frame advances the axes.
        assertTrue( called( "glRotatef[5.0, 0.8, 0.6, 0.0]" ) && called( "glBindTexture[3553, 1]" ) );
        // 416 = 480 - 64 and 700 = 800 - 36 - 64, since draw-texture coordinates count y up from
        // the bottom of the surface.
        assertTrue( called( "glDrawTexfOES[416.0, 700.0, 0.0, 64.0, 64.0]" ) );
        // The frame measures at least the 100 ms given, plus its own time.
        final float elapsed = service.rotation.axisX - 3;
        assertTrue( elapsed >= 100 && elapsed < 1000 );
        assertEquals( 1 - 0.001f * elapsed, service.rotation.speedX, 1e-4f );
        // A speed as small as 0.0005 is replaced by the idle speed, Settings.rotationSpeedY.
        assertEquals( 0.03f, service.rotation.speedY, 0 );
        // angleX starts at 0 and takes one step of angleXStep, which is 1.
        assertEquals( 1, service.angleX, 0 );

        calls.clear();
        // Once the icon is more than 3000 ms old, it is no longer drawn.
        service.iconShownTime -= 3000;
        frame( 16 );
        assertFalse( called( "glDrawTexfOES" ) );
    }

    @Test
    public void cubeSidesAreSixStripsWoundCounterClockwiseFromOutside() {
        for ( CubeSide side : service.cubeSides ) {
            for ( int j = 0; j < 6; j++ ) {
                final FloatBuffer v = side.vertices[j], n = side.normals[j];
                // onPlane is the last vertex's distance along the normal and must be 1. turn is
                // (v1 - v0) × (v2 - v0) · n, which is 2/3 for a 2 by 1/3 strip and positive only
                // when the winding is counter-clockwise seen from outside.
                float onPlane = 0, turn = 0;
                for ( int c = 0; c < 3; c++ ) {
                    final int c1 = ( c + 1 ) % 3, c2 = ( c + 2 ) % 3;
                    onPlane += v.get( 9 + c ) * n.get( c );
                    turn += ( ( v.get( 3 + c1 ) - v.get( c1 ) ) * ( v.get( 6 + c2 ) - v.get( c2 ) )
                            - ( v.get( 3 + c2 ) - v.get( c2 ) ) * ( v.get( 6 + c1 ) - v.get( c1 ) ) ) * n.get( c );
                }
                assertEquals( 1, onPlane, 1e-6f );
                assertEquals( 2 / 3f, turn, 1e-6f );
            }
            // The first strip's first vertex lies on the bottom edge (texture t of 1), and the
            // last strip's third vertex lies on the top edge (texture t of 0).
            assertEquals( 1, side.texCoords[0].get( 1 ), 0 );
            assertEquals( 0, side.texCoords[5].get( 5 ), 0 );
        }
    }

    @Test
    public void spinStopsWhileTouchedOrStoppedAndLockVerticalHoldsIt() {
        service.touching = true;
        // Without a touch, 0.0005 would become the idle speed, so the 0 below shows that touching
        // stopped the spin.
        service.rotation.speedX = 0.0005f;
        frame( 16 );
        assertEquals( 0, service.rotation.speedX, 0 );

        service.touching = false;
        // This second frame checks that stop_rotation holds speedX at 0 with no touch, and that
        // lock_vertical zeroes axisY even while speedY is 1.
        Settings.rotationStopped = Settings.lockVerticalRotation = true;
        service.rotation.speedX = 0.0005f;
        service.rotation.axisY = 5;
        service.rotation.speedY = 1;
        frame( 16 );
        assertEquals( 0, service.rotation.speedX, 0 );
        assertEquals( 0, service.rotation.axisY, 0 );
    }

    @Test
    public void panBouncesAtTheViewEdgeAndLightsSwingOrStayFixed() {
        Settings.panSpeedX = 0.1f;
        // Starting 0.05 from the right edge, a step of 0.1 crosses it, so the pan speed turns to
        // -0.1.
        service.panX = service.viewWidth / 2 - 0.05f;
        // Each light angle starts past ±90° and its step moves it further out, so both steps
        // reverse.
        service.angleX = 90.5f;
        service.angleY = -90.5f;
        service.angleYStep = -1;
        frame( 16 );
        assertEquals( -0.1f, Settings.panSpeedX, 0 );
        assertEquals( -1, service.angleXStep, 0 );
        assertEquals( 1, service.angleYStep, 0 );

        Settings.animateLights = false;
        frame( 16 );
        // With animation off, the lights stay at their Settings positions of y = 2 and y = -2.
        assertEquals( 2, service.light0Position.get( 1 ), 0 );
        assertEquals( -2, service.light1Position.get( 1 ), 0 );
    }

    @Test
    public void slideShowByTimerCrossFadesAndWrapsTheIndex() {
        final long now = System.currentTimeMillis();
        Settings.slideInterval = 10000;
        service.lastChangeTime = now;
        frame( 16 );
        assertEquals( 0, service.renderState );

        // 10001 ms ago is just past the 10000 ms interval; starting from the last index shows the
        // index wrapping to 0.
        service.lastChangeTime = now - 10001;
        service.imageIndex = service.imageNames.length - 1;
        frame( 16 );
        assertEquals( 1, service.renderState );
        assertEquals( 0, service.imageIndex );
        // The states step 1, 2, 3 and back to 0. State 2 moves on once fadeStart is 3000 ms back,
        // state 3 draws with texture 3 and blending on, and the return to 0 restarts the interval.
        frame( 16 );
        assertEquals( 2, service.renderState );
        service.fadeStart = now - 3000;
        calls.clear();
        frame( 16 );
        assertTrue( called( "glBindTexture[3553, 3]" ) && called( "glEnable[3042]" ) );
        assertEquals( 3, service.renderState );
        frame( 16 );
        assertEquals( 0, service.renderState );
        assertTrue( service.lastChangeTime >= now );
    }

    @Test
    public void slideShowOnTapOrNeverAndFadeInWithoutBlending() {
        final long now = System.currentTimeMillis();
        Settings.slideInterval = 0;
        frame( 16 );
        assertEquals( 0, service.renderState );
        // With an interval of 0 only a tap request starts a change, and the frame consumes that
        // request.
        service.nextRequested = true;
        frame( 16 );
        assertEquals( 1, service.renderState );
        assertFalse( service.nextRequested );

        Settings.slideInterval = -1;
        service.renderState = 0;
        // A lastChangeTime of 0 puts the interval long in the past, yet -1 still starts no change.
        service.lastChangeTime = 0;
        frame( 16 );
        assertEquals( 0, service.renderState );

        // Without blending, a finished fade in state 2 moves to 5 and restarts fadeStart; only a
        // second finished fade reaches 3.
        service.rotation.blendEnabled = false;
        service.renderState = 2;
        service.fadeStart = now - 3000;
        frame( 16 );
        assertEquals( 5, service.renderState );
        assertTrue( service.fadeStart >= now );
        service.fadeStart = now - 3000;
        frame( 16 );
        assertEquals( 3, service.renderState );
    }

    @Test
    public void texturesLoadFromAssets() throws Exception {
        final Method loadTexture = WallpaperRenderer.class.getDeclaredMethod( "loadTexture", GL10.class, int.class, String.class );
        loadTexture.setAccessible( true );
        // Index 1 of textures holds name 2, so loading into that slot binds 2.
        assertTrue( (Boolean) loadTexture.invoke( renderer, gl, 1, "settings.png" ) );
        assertTrue( called( "glBindTexture[3553, 2]" ) );

        // A tap request in tap mode loads the next image into name 3 and sets textureReady.
        Settings.slideInterval = 0;
        service.nextRequested = true;
        frame( 16 );
        assertTrue( service.textureReady );
        assertTrue( called( "glBindTexture[3553, 3]" ) );
    }

    @Test
    public void particlesLiveInTheViewArea() {
        Settings.particlesEnabled = true;
        // pe/effect1 is an asset, and its texture takes the last name the proxy handed out.
        service.particles = new ParticleEffect( service, gl, "pe/effect1" );
        assertTrue( called( "glGenTextures[1, [" + ( nextName - 1 ) ) );
        renderer.onSurfaceChanged( gl, 480, 800 );
        // 300 frames give the particles time to move and respawn; every one must stay within half
        // the view's width and height of the axis.
        for ( int i = 0; i < 300; i++ ) frame( 16 );
        calls.clear();
        frame( 16 );
        int drawn = 0;
        for ( String call : calls ) {
            if ( !call.startsWith( "glTranslatef" ) ) continue;
            // "glTranslatef[" is 13 characters long, so the substring leaves the three
            // comma-separated arguments.
            final String[] xyz = call.substring( 13, call.length() - 1 ).split( ", " );
            assertTrue( Math.abs( Float.parseFloat( xyz[0] ) ) <= service.viewWidth / 2 );
            assertTrue( Math.abs( Float.parseFloat( xyz[1] ) ) <= service.viewHeight / 2 );
            assertEquals( "-10.0", xyz[2] );
            drawn++;
        }
        // The count is expected to be 40 + 1: one translation more than 40.
        assertEquals( 40 + 1, drawn );
        service.particles.release( gl );
        assertTrue( called( "glDeleteTextures[1, [" + ( nextName - 1 ) ) );
    }

    @Test
    public void settingsScreenSavesEachOptionIntoSettingsAndTheService() throws Exception {
        final SettingsActivity screen = Robolectric.buildActivity( SettingsActivity.class ).create().get();
        final ListPreference images = (ListPreference) screen.findPreference( "current_image" );
        // The screen offers exactly the files in assets img/, as both labels and values.
        assertArrayEquals( service.getAssets().list( "img" ), images.getEntryValues() );
        // Each setValue or setChecked saves to the default shared preferences and fires the
        // service's listener, so the asserts below can read Settings and the service directly.
        images.setValue( "image2.png" );
        ( (ListPreference) screen.findPreference( "slide_interval" ) ).setValue( "0" );
        ( (ListPreference) screen.findPreference( "spin" ) ).setValue( "0.06" );
        ( (ListPreference) screen.findPreference( "drift" ) ).setValue( "0.01" );
        // Set to true first, so that unchecking "particles" has a change to show.
        Settings.particlesEnabled = true;
        for ( String key : new String[] { "particles", "animate_lights", "lighting", "cross_fade", "settings_icon" } )
            ( (CheckBoxPreference) screen.findPreference( key ) ).setChecked( false );
        for ( String key : new String[] { "lock_vertical", "stop_rotation" } )
            ( (CheckBoxPreference) screen.findPreference( key ) ).setChecked( true );

        assertEquals( "image2.png", Settings.currentImage );
        assertEquals( 0, Settings.slideInterval );
        assertEquals( 0.06f, Settings.rotationSpeedY, 0 );
        assertEquals( 0.01f, Settings.panSpeedX, 0 );
        assertFalse( Settings.particlesEnabled || Settings.animateLights || service.showSettingsIcon() );
        assertFalse( service.rotation.lightingEnabled || service.rotation.blendEnabled );
        assertTrue( Settings.lockVerticalRotation && Settings.rotationStopped );

        final Preference reset = screen.findPreference( "reset" );
        // The click only raises the flag; the renderer acts on it later.
        reset.getOnPreferenceClickListener().onPreferenceClick( reset );
        assertTrue( Settings.resetRequested );
    }

    @Test
    public void dragSpinsTheCubeAndTheFlingDiesAway() {
        final WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate( null );
        final long t = SystemClock.uptimeMillis();
        engine.onTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, 400, 0 ) );
        assertTrue( service.touching );
        engine.onTouchEvent( MotionEvent.obtain( t, t + 10, MotionEvent.ACTION_MOVE, 110, 400, 0 ) );
        // 1 px per ms over 800 px that show 8.28 units at the cube's depth.
        assertEquals( 0.593f, service.rotation.speedX, 0.001f );
        assertEquals( 0, service.rotation.speedY, 0 );
        engine.onTouchEvent( MotionEvent.obtain( t, t + 20, MotionEvent.ACTION_UP, 110, 400, 0 ) );
        assertFalse( service.touching );
        frame( 100 );
        // Damped by 0.001 for each ms that the frame measured, which axisX holds at the old speed.
        assertEquals( 0.593f - 0.001f * service.rotation.axisX, service.rotation.speedX, 0.001f );
    }

    @Test
    public void tapOnTheShownIconOpensSettingsAndAnyOtherAsksForTheNextImage() {
        final WallpaperService.Engine engine = service.onCreateEngine();
        // On the 480 px screen from setup, x 450, y 50 falls inside the icon (x 416 to 479, y 36
        // to 99), and iconShownTime is still recent, so the settings open instead of the next
        // image.
        engine.onCommand( WallpaperManager.COMMAND_TAP, 450, 50, 0, null, false );
        final Intent intent = shadowOf( service ).getNextStartedActivity();
        assertEquals( SettingsActivity.class.getName(), intent.getComponent().getClassName() );
        assertTrue( ( intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
        assertFalse( service.nextRequested );

        // x 400 is left of the icon, so this tap asks for the next image.
        engine.onCommand( WallpaperManager.COMMAND_TAP, 400, 50, 0, null, false );
        assertTrue( service.nextRequested );
        service.nextRequested = false;
        // Once the icon is 3000 ms old, a tap on it also asks for the next image and opens
        // nothing.
        service.iconShownTime -= 3000;
        engine.onCommand( WallpaperManager.COMMAND_TAP, 450, 50, 0, null, false );
        assertTrue( service.nextRequested );
        assertNull( shadowOf( service ).getNextStartedActivity() );
    }

    @Test
    public void acquireLicenseOpensThisPackagesStorePage() {
        service.acquireLicense();
        final Intent intent = shadowOf( service ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, intent.getAction() );
        assertEquals( "market://details?id=com.prirovik.heartart_xbox", intent.getDataString() );
    }
}
