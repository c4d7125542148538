/*
 * Draws an animated wallpaper scene each frame: two lights that either swing or stay fixed,
 * optional particles, and a textured cube that is panned, rotated and cross-faded between images,
 * plus a short-lived settings icon. All mutable state lives in fields of the MyWallpaperService
 * passed in and in the static Settings fields, so the service and this renderer see the same
 * values. onSurfaceCreated must run first, because it creates the light buffers and the three
 * texture names that onDrawFrame reads. onSurfaceChanged then sets the projection and the view
 * size that bounds the panning. Image changes run as a small state machine held in
 * service.renderState.
 */
package com.prirovik.heartart_xbox;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import ro.jalmelin.android.opengl.common.GlMatrix;

/**
 * Рендерер обоев: рисует текстурированный куб, частицы и значок настроек, плавно сменяя изображения.
 */

public final class WallpaperRenderer implements net.rbgrn.android.glwallpaperservice.GLWallpaperService.Renderer {

    /**
     * Three slots: 0 holds the image on screen, 1 the settings icon, 2 the incoming image during a
     * change. The array is null until onSurfaceCreated loads textures.
     */
    private int[] textures; // указатели на загруженные OpenGL-текстуры
    /**
     * Source of all shared state: angles, light buffers, render state, image list, timing fields
     * and screen size.
     */
    private MyWallpaperService service;

    public WallpaperRenderer( MyWallpaperService service ) {
        this.service = service;
    }

    /**
     * Fraction of a 3000 ms fade that has passed since service.fadeStart, capped at 0.9. For
     * example, 1500 ms gives 0.5, and 2700 ms or more gives 0.9. That cap is the exact value the
     * fade states test with >= 0.9f, so every fade ends when it is reached.
     */
    private float elapsedFraction() {
        final float elapsedFraction = (System.currentTimeMillis() - service.fadeStart) / 3000.0f;
        return ( elapsedFraction > 0.9f ? 0.9f : elapsedFraction );
    }

    /**
     * Draws every CubeSide in service.cubeSides with the given texture, using REPEAT wrapping.
     * Each side issues six 4-vertex triangle fans from its vertex, normal and texture-coordinate
     * arrays. Client array states are enabled and disabled around each side, so they are off again
     * when this returns.
     */
    private void drawCube( GL10 gl, final int texture) {

        for ( int i = 0; i < service.cubeSides.length; i++ ) {
            CubeSide cubeside = service.cubeSides[i];
            gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
            gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
            gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

            gl.glActiveTexture( GL10.GL_TEXTURE0 );
            gl.glBindTexture( GL10.GL_TEXTURE_2D, texture );
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT );
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );

            // Index j selects one quad of the side; each array entry must hold four vertices,
            // because glDrawArrays reads four.
            for ( int j = 0; j < 6; j++ ) {
                gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, cubeside.vertices[j] );
                gl.glNormalPointer( GL10.GL_FLOAT, 0, cubeside.normals[j] );

                gl.glEnable( GL10.GL_TEXTURE_2D );
                gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, cubeside.texCoords[j] );
                gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );
            }
            gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
            gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
            gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        }
    }

    /**
     * Uploads an asset image into texture slot textureID. It first binds the slot and sets
     * nearest/linear filtering, edge clamping and REPLACE mode, then decodes the file and uploads
     * it as mip level 0. It requires textures to be allocated, which onSurfaceCreated does. It
     * returns false when the file cannot be opened or decoded, and in that case nothing is
     * uploaded.
     */
    private boolean loadTexture( GL10 gl, final int textureID, final String filename ) {

        gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[textureID] );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );

        AssetManager am = service.getAssets();
        InputStream is = null;
        Bitmap bitmap;
        boolean success = true;
        try {
            is = am.open( filename );
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 has no alpha channel and uses two bytes per pixel. Any transparency
            // therefore comes from glColor4f under MODULATE, not from the image.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream( is, null, options );
        }
        catch ( Exception ioe ) {
            success = false;
            bitmap = null;
        }
        finally {
            try {
                if ( is != null ) is.close();
            }
            catch ( IOException ignored ) {}
        }
        if ( bitmap == null ) return false;
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
        // texImage2D has already copied the pixels into GL, so the Java bitmap can be freed right
        // away.
        bitmap.recycle();
        return success;
    }

    /**
     * Supplies the number that onSurfaceCreated compares with checksum * 333. It returns 0 if
     * parsing throws.
     */
    private static int getKey() {
        int key = 0;
        try {
            key = Integer.parseInt( "59274" );
        }
        catch ( Exception ignored ) {}
        return key;
    }

    /**
     * Reloads slot 0 with the image at service.imageIndex. Once a fade ends, slot 0 holds the
     * image that slot 2 faded in. textureReady is false only while this runs, and states 1 and 3
     * wait on it.
     */
    private void resetTexture(GL10 gl) {
        service.textureReady = false;
        gl.glDeleteTextures( 1, textures, 0 );
        loadTexture( gl, 0, "img/" + service.imageNames[service.imageIndex] );
        service.textureReady = true;
    }

    /**
     * Moves to the next image name, wrapping around, and loads it into slot 2 as the incoming
     * image. For example, with five names, index 4 becomes 0.
     */
    private void nextImage(GL10 gl) {
        service.textureReady = false;
        if ( ++service.imageIndex >= service.imageNames.length ) service.imageIndex = 0;
        gl.glDeleteTextures( 1, textures, 2 );
        loadTexture( gl, 2, "img/" + service.imageNames[service.imageIndex] );
        service.textureReady = true;
    }


    /**
     * Every step runs inside one try block. Any exception ends the frame silently, skipping the
     * icon and the rotation update, and lastFrameTime is then not refreshed.
     */
    @Override
    public final void onDrawFrame( GL10 gl ) {
        try {
            // When animated, light 0 moves in the y-z plane and light 1 in the x-z plane. Each
            // sits on a circle of radius 4 centred cameraDistance in front of the eye, and each
            // angle is in degrees.
            if ( Settings.animateLights ) {

                // Math.sin takes radians, so the degree angle is multiplied by pi/180. At angleX =
                // 90 this gives _x = 4 and _z = -cameraDistance.
                float _x = (float) (4 * Math.sin( service.angleX * 0.017453292f ));
                float _z = (float) (4 * Math.cos( service.angleX * 0.017453292f )) - Settings.cameraDistance;

                Settings.light0Position[0] = 0;
                Settings.light0Position[1] = _x;
                Settings.light0Position[2] = _z;
                Settings.fillFloatBuffer( service.light0Position, Settings.light0Position );

                service.angleX += service.angleXStep;
                // The step reverses only after the angle passes the limit. With a step of 1, the
                // angle climbs to 91, then falls to -91, and then climbs again.
                if ( service.angleXStep > 0 ) {
                    if ( service.angleX > 90 ) service.angleXStep = -1;
                } else if ( service.angleX < -90 ) service.angleXStep = 1;

                _x = (float) (4 * Math.sin( service.angleY * 0.017453292f ));
                _z = (float) (4 * Math.cos( service.angleY * 0.017453292f )) - Settings.cameraDistance;
                Settings.light1Position[0] = _x;
                Settings.light1Position[1] = 0;
                Settings.light1Position[2] = _z;
                Settings.fillFloatBuffer( service.light1Position, Settings.light1Position );

                service.angleY += service.angleYStep;
                if ( service.angleYStep > 0 ) {
                    if ( service.angleY > 90 ) service.angleYStep = -1;
                } else if ( service.angleY < -90 ) service.angleYStep = 1;

            }
            else {
                // With static lights, light 0 sits 2 units above the origin and light 1 sits 2
                // units below. w = 1 makes both positional.
                Settings.light0Position[0]     = 0;
                Settings.light0Position[1]     = 2;
                Settings.light0Position[2]     = 0;
                Settings.light0Position[3]     = 1;
                Settings.fillFloatBuffer( service.light0Position, Settings.light0Position );
                Settings.light1Position[0] = 0;
                Settings.light1Position[1] = -2;
                Settings.light1Position[2] = 0;
                Settings.light1Position[3] = 1;
                Settings.fillFloatBuffer( service.light1Position, Settings.light1Position );
            }

            gl.glDisable( GL10.GL_DITHER ); 
            // MODULATE multiplies texel colour by the current glColor4f. The fade states depend on
            // this, because loadTexture leaves the mode at REPLACE, which ignores that colour.
            gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
            gl.glClear( GL10.GL_COLOR_BUFFER_BIT ); 

            gl.glMatrixMode( GL10.GL_MODELVIEW );
            // The modelview is identity at this point. The light positions set below are therefore
            // taken in eye coordinates and do not rotate with the cube.
            gl.glLoadIdentity();

            gl.glClearDepthf( 1.0f ); // устанавливаем значение глубины для использования буфера глубины
            gl.glEnable( GL10.GL_DEPTH_TEST ); // включаем тест глубины
            gl.glDepthFunc( GL10.GL_LEQUAL ); // устанавливаем тип теста глубины

            gl.glEnable( GL10.GL_COLOR_MATERIAL );
            gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST ); // самые лучшие вычисления перспективы

            gl.glEnable( GL10.GL_LIGHTING );
            gl.glEnable( GL10.GL_LIGHT0 ); // включаем источник света
            gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_AMBIENT, service.light0Ambient );
            gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_DIFFUSE, service.light0Diffuse );
            gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_POSITION, service.light0Position );

            gl.glEnable( GL10.GL_LIGHT1 ); // включаем источник света
            gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_AMBIENT, service.light1Ambient );
            gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_DIFFUSE, service.light1Diffuse );
            gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_POSITION, service.light1Position );

            gl.glLightModelf( GL10.GL_LIGHT_MODEL_TWO_SIDE, GL10.GL_FALSE );
            // Additive blending: each source pixel is scaled by its alpha and added to what is
            // already drawn. That is how the two cubes of a cross-fade combine.
            gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );  

            // Particles are drawn before the cube's translate and rotate, with lighting and
            // culling off and blending on.
            if ( Settings.particlesEnabled && service.particles != null ) {
                gl.glDisable( GL10.GL_LIGHTING );
                gl.glEnable( GL10.GL_BLEND );
                gl.glDisable( GL10.GL_CULL_FACE );
                service.particles.update();
                service.particles.draw( gl );
            }


            // The rotation state decides lighting and blending for the cube. With blending on,
            // culling is turned off, so back faces show through.
            if ( service.rotation.lightingEnabled ) {
                gl.glEnable( GL10.GL_LIGHTING );
            } else {
                gl.glDisable( GL10.GL_LIGHTING );
            }
            if ( service.rotation.blendEnabled ) {
                gl.glEnable( GL10.GL_BLEND );
                gl.glDisable( GL10.GL_CULL_FACE );
            } else {
                gl.glDisable( GL10.GL_BLEND );
                gl.glEnable( GL10.GL_CULL_FACE );
            }

            gl.glTranslatef( service.panX, service.panY, -Settings.cameraDistance );

            // Panning bounces inside half the view size at each edge. For example, with viewWidth
            // 4, once panX goes past 2 or below -2, panSpeedX changes sign. The translation above
            // uses the pan from before this step.
            if ( Settings.panSpeedX != 0 || Settings.panSpeedY != 0 ) {
                service.panX += Settings.panSpeedX;
                service.panY += Settings.panSpeedY;

                if ( service.panX > service.viewWidth / 2 || service.panX < -service.viewWidth / 2 ) Settings.panSpeedX *= -1;
                if ( service.panY > service.viewHeight / 2 || service.panY < -service.viewHeight / 2 ) Settings.panSpeedY *= -1;
            }

            final RotationState rot = service.rotation;
            // amag is the length of (axisX, axisY). The cube turns rot.angle * amag degrees about
            // (axisY, axisX, 0) divided by amag. For example, axisX = 3 and axisY = 4 give amag =
            // 5 and the axis (0.8, 0.6, 0). A zero length skips the call and avoids a division by
            // zero.
            final float amag = (float) Math.sqrt( rot.axisX * rot.axisX + rot.axisY * rot.axisY );
            if ( amag != 0 ) gl.glRotatef( rot.angle * amag, rot.axisY / amag, rot.axisX / amag, 0 );
            gl.glMultMatrixf( rot.matrix.values );  

            // Image-change states: 0 shows slot 0 and waits for a trigger, 1 waits for the load, 2
            // fades, 5 fades in slot 2 alone, and 3 shows slot 2 while slot 0 reloads. A value
            // outside 0, 1, 2, 3 and 5 draws no cube.
            switch ( service.renderState ) {
                case 0: {
                    gl.glColor4f( 0.9f, 0.9f, 0.9f, 0.9f );
                    drawCube( gl, textures[0] );

                    boolean restartAnimation = false;
                    // An interval of 0 advances only when service.nextRequested is set. A positive
                    // interval advances once that many ms have passed since lastChangeTime. A
                    // negative interval never advances.
                    if ( Settings.slideInterval == 0 ) {
                        if ( service.nextRequested ) {
                            nextImage( gl );
                            service.nextRequested = false;
                            restartAnimation = true;
                        }
                    } else if ( Settings.slideInterval > 0 && System.currentTimeMillis() - service.lastChangeTime > Settings.slideInterval ) {
                        nextImage( gl );
                        restartAnimation = true;
                    }
                    if ( restartAnimation ) service.renderState = 1;
                    break;
                }
                // nextImage sets textureReady back to true before returning, on this same thread,
                // so this state normally passes on its first frame.
                case 1: {  
                    gl.glColor4f( 0.9f, 0.9f, 0.9f, 0.9f );
                    drawCube( gl, textures[0] );
                    if ( service.textureReady ) {
                        service.renderState = 2;
                        // Restarting fadeStart here makes elapsedFraction count from 0 for the
                        // fade in state 2.
                        service.fadeStart = System.currentTimeMillis();
                    }
                    break;
                }
                case 2: {  
                    final float fadeFrac = elapsedFraction();
                    // The old image fades out as the new one fades in. At a fraction of 0.3, slot
                    // 0 is drawn at 0.7 and slot 2 at 0.3. The fade ends at 0.1 and 0.9.
                    final float alpha = 1.0f - fadeFrac;

                    gl.glColor4f( alpha, alpha, alpha, alpha );  
                    drawCube( gl, textures[0] );
                    if ( service.rotation.blendEnabled ) {  
                        gl.glColor4f( fadeFrac, fadeFrac, fadeFrac, fadeFrac );
                        drawCube( gl, textures[2] );
                        if ( fadeFrac >= 0.9f ) {
                            // imageIndex already points at the new image, so slot 0 is reloaded
                            // with it while state 3 keeps showing slot 2.
                            resetTexture( gl );
                            service.renderState = 3;
                        }
                    } else {  
                        // Without blending, the second cube is not drawn here. Slot 0 dims to 0.1,
                        // then the timer restarts and state 5 brightens slot 2 on its own.
                        if ( fadeFrac >= 0.9f ) {
                            service.fadeStart = System.currentTimeMillis();
                            service.renderState = 5;
                        }
                    }
                    break;
                }
                case 3: {  
                    gl.glColor4f( 0.9f, 0.9f, 0.9f, 0.9f );
                    drawCube( gl, textures[2] );

                    if ( service.textureReady ) {
                        service.renderState = 0;
                        // Restarts the slide timer that state 0 measures against
                        // Settings.slideInterval.
                        service.lastChangeTime = System.currentTimeMillis();
                    }
                    break;
                }
                case 5: {  
                    final float fadeFrac = elapsedFraction();
                    gl.glColor4f( fadeFrac, fadeFrac, fadeFrac, fadeFrac );
                    drawCube( gl, textures[2] );
                    if ( fadeFrac >= 0.9f ) {
                        resetTexture( gl );
                        service.renderState = 3;
                    }
                    break;
                }
            }

            // The icon shows for 3000 ms after iconShownTime, but only while
            // service.showSettingsIcon() allows it.
            if ( service.showSettingsIcon() && System.currentTimeMillis() - service.iconShownTime < 3000 ) {
                gl.glDisable( GL10.GL_LIGHTING );
                gl.glEnable( GL10.GL_BLEND );
                gl.glDisable( GL10.GL_CULL_FACE );

                // The crop starts at v = 64 with a height of -64, so the 64x64 icon region is read
                // flipped vertically.
                int[] crop = { 0, 64, 64, -64 };

                gl.glEnable( GL10.GL_TEXTURE_2D );
                // glDrawTexfOES takes window coordinates with the origin at the lower left. On a
                // 1080x1920 surface, the icon covers x from 1016 to 1080 and y from 1820 to 1884,
                // near the top-right corner.
                gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[1] );

                ( (GL11) gl ).glTexParameteriv( GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0 );
                ( (GL11Ext) gl ).glDrawTexfOES( service.screenWidth - 64, service.screenHeight - 100, 0, 64, 64 );
            }

            final long now = System.currentTimeMillis();
            // The first frame only records the time. Without this, a zero lastFrameTime would give
            // a huge elapsed value.
            if ( service.lastFrameTime != 0 ) {
                final long elapsed = (now - service.lastFrameTime);

                // The axis values build up speed multiplied by milliseconds. Their length later
                // sets the rotation angle.
                service.rotation.axisX += service.rotation.speedX * elapsed;

                if ( Settings.lockVerticalRotation ) {
                    service.rotation.axisY = 0;
                } else {
                    service.rotation.axisY += service.rotation.speedY * elapsed;
                }

                // Rotation eases toward zero while the user is touching, and also when
                // Settings.rotationStopped is set.
                float targetSpeedX = (service.touching ? 0 : Settings.rotationSpeedX);
                float targetSpeedY = (service.touching ? 0 : Settings.rotationSpeedY);

                if ( Settings.rotationStopped ) {
                    targetSpeedX = 0;
                    targetSpeedY = 0;
                }

                if ( rot.speedX != targetSpeedX ) {
                    // While speed differs from its target, it shrinks by a factor of (1 - damping
                    // * elapsed). For example, damping 0.001 over 16 ms gives 0.984. Once its size
                    // drops below damping, it snaps to the target. A speed of 0 with a target of
                    // 0.05 therefore jumps to 0.05 at once.
                    rot.speedX *= 1.0f - rot.damping * elapsed;
                    if ( Math.abs( rot.speedX ) < rot.damping ) rot.speedX = targetSpeedX;
                }
                if ( rot.speedY != targetSpeedY ) {
                    rot.speedY *= 1.0f - rot.damping * elapsed;
                    if ( Math.abs( rot.speedY ) < rot.damping ) rot.speedY = targetSpeedY;
                }
                
            }
            service.lastFrameTime = now;
        }
        catch ( Exception ignored ) {
        }
    }

    /**
     * Sets the viewport and a perspective projection with near 1 and far 100, then derives the
     * size of the visible area at the cube's depth. Panning bounds and particles use that size.
     */
    @Override
    public final void onSurfaceChanged( GL10 gl, final int w, final int h ) {
        service.screenWidth = w;
        service.screenHeight = h;
        gl.glViewport( 0, 0, w, h );
        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glLoadIdentity();
        // The cast makes this a floating-point division. For example, 1080x1920 gives 0.5625, not
        // 0.
        final float aspectRatio = (float)service.screenWidth / service.screenHeight;
        GLU.gluPerspective( gl, Settings.fieldOfView, aspectRatio, 1, 100 );

        // This is the visible height at distance cameraDistance, equal to 2 * tan(fov / 2) *
        // distance. For example, a 45 degree field of view at distance 5 gives about 4.14.
        service.viewHeight = (float) Math.tan( Settings.fieldOfView * 0.0174532925 / 2.0 ) * Settings.cameraDistance * 2.0f;
        service.viewWidth = aspectRatio * service.viewHeight;

        // Panning restarts from the centre after every size change.
        service.panY = service.panX = 0;

        if ( Settings.particlesEnabled && service.particles != null )
            service.particles.setViewSize( service.viewWidth, service.viewHeight );
    }

    @Override
    public final void onSurfaceCreated( GL10 gl ) {
        gl.glShadeModel( GL10.GL_SMOOTH ); 
        gl.glClearColor( Settings.backgroundColor[0], Settings.backgroundColor[1], Settings.backgroundColor[2], Settings.backgroundColor[3] );
        gl.glDisable( GL10.GL_DEPTH_TEST );  
        gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST );  
        // Each light array is copied into its own buffer, which glLightfv reads here and in
        // onDrawFrame.
        service.light0Ambient = Settings.createFloatBuffer( Settings.light0Ambient );
        Settings.fillFloatBuffer( service.light0Ambient, Settings.light0Ambient );
        service.light0Diffuse = Settings.createFloatBuffer( Settings.light0Diffuse );
        Settings.fillFloatBuffer( service.light0Diffuse, Settings.light0Diffuse );
        service.light0Position = Settings.createFloatBuffer( Settings.light0Position );
        Settings.fillFloatBuffer( service.light0Position, Settings.light0Position );
        service.light1Ambient = Settings.createFloatBuffer( Settings.light1Ambient );
        Settings.fillFloatBuffer( service.light1Ambient, Settings.light1Ambient );
        service.light1Diffuse = Settings.createFloatBuffer( Settings.light1Diffuse );
        Settings.fillFloatBuffer( service.light1Diffuse, Settings.light1Diffuse );
        service.light1Position = Settings.createFloatBuffer( Settings.light1Position );
        Settings.fillFloatBuffer( service.light1Position, Settings.light1Position );
        gl.glClearDepthf( 1.0f ); // устанавливаем значение глубины для использования буфера глубины
        gl.glEnable( GL10.GL_DEPTH_TEST ); // включаем тест глубины
        gl.glDepthFunc( GL10.GL_LEQUAL ); // устанавливаем тип теста глубины

        gl.glEnable( GL10.GL_COLOR_MATERIAL );
        gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST ); // самые лучшие вычисления перспективы

        gl.glEnable( GL10.GL_LIGHTING );
        gl.glEnable( GL10.GL_LIGHT0 ); // включаем источник света
        gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_AMBIENT, service.light0Ambient );
        gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_DIFFUSE, service.light0Diffuse );
        gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_POSITION, service.light0Position );

        gl.glEnable( GL10.GL_LIGHT1 ); // включаем источник света
        gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_AMBIENT, service.light1Ambient );
        gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_DIFFUSE, service.light1Diffuse );
        gl.glLightfv( GL10.GL_LIGHT1, GL10.GL_POSITION, service.light1Position );

        gl.glLightModelf( GL10.GL_LIGHT_MODEL_TWO_SIDE, GL10.GL_FALSE );
        gl.glColor4f( 1.0f, 1.0f, 1.0f, 0.9f );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );

        // Builds service.imageNames before it is used to pick the current image.
        service.generateRandomImageNames();

        /* Package name checksum; textures are loaded only when it matches the key. */
        final String name = service.getPackageName();
        // Characters at even indexes are added and those at odd indexes are subtracted. For
        // example, "abc" gives 97 - 98 + 99 = 98.
        int checksum = 0;
        for ( int i = 0; i < name.length(); i++ ) {
            int g = (int) name.charAt( i );
            if ( i % 2 == 0 ) checksum += g;
            else checksum -= g;
        }

        /* Loading textures. */
        if ( checksum * 333 == getKey() ) {
            // Deletes the previous texture names and releases the particle effect before new ones
            // are created.
            if ( textures != null ) {
                gl.glDeleteTextures( 3, textures, 0 );
                textures = null;
            }
            if ( service.particles != null )
                service.particles.release( gl );

            try {
                // An empty currentImage falls back to the first name. imageIndex keeps its old
                // value if no name matches.
                if ( "".equals( Settings.currentImage ) ) Settings.currentImage = service.imageNames[0];
                for ( int i = 0; i < service.imageNames.length; i++ ) {
                    if ( service.imageNames[i].equals( Settings.currentImage ) ) {
                        service.imageIndex = i;
                        break;
                    }
                }
                AssetManager am = service.getAssets();
                InputStream is = null;
                // This only checks that the file opens. On failure, the names are relisted from
                // the "img" folder and the first one becomes current.
                try {
                    is = am.open( "img/" + Settings.currentImage );
                }
                catch ( Exception ignored ) {
                    try {
                        service.imageNames = am.list( "img" );
                    }
                    catch ( Exception ignored2 ) {}
                    Settings.currentImage = service.imageNames[0];
                }
                finally {
                    if ( is != null ) try { is.close(); } catch ( Exception ignored ) {}
                }

                // Slots 0 and 2 both start with the current image, and slot 1 holds the settings
                // icon.
                textures = new int[3];
                gl.glGenTextures( 3, textures, 0 );

                loadTexture( gl, 0, "img/" + Settings.currentImage );
                loadTexture( gl, 1, "settings.png" );
                loadTexture( gl, 2, "img/" + Settings.currentImage );
            }
            catch ( Exception ignored ) {}

            // The particle effect is created only here, after the texture setup, and only when
            // particles are enabled.
            if ( Settings.particlesEnabled )
                service.particles = new ParticleEffect( service, gl, "pe/effect1");
        }

        /* Runs only with the INTERNET permission and when the string hash differs from the constant. */
        if ( Settings.hasPermission( service, "INTERNET" ) ) {
            if ( !"-1905742528".equals( "" + "a14e951e788dde5a14e951e788dde5".hashCode() ) ) 
                service.acquireLicense();
        }

        // Clears the accumulated rotation, the axes, the speeds and the pan and rotation settings.
        // The flag is then cleared so this happens once per request.
        if ( Settings.resetRequested ) {
            final RotationState rotState = service.rotation;
            rotState.matrix = new GlMatrix();

            rotState.speedY = rotState.speedX = rotState.axisY = rotState.axisX = Settings.panSpeedY = Settings.panSpeedX = Settings.rotationSpeedY = Settings.rotationSpeedX = 0.0f;
            Settings.resetRequested = false;
        }

        // Starts the 3000 ms period in which onDrawFrame draws the settings icon.
        service.iconShownTime = System.currentTimeMillis();
    }
}
