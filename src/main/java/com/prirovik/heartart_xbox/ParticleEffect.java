/*
 * Loads a particle effect and its image into a GL texture, then keeps each particle's position,
 * velocity and age in parallel arrays indexed by particle. update moves every particle one frame
 * and respawns it when it grows old or leaves the area given by setViewSize. draw renders each
 * particle as a textured square that fades with age. The constructor, draw and release all need
 * the current GL context, and release frees the texture.
 */
package com.prirovik.heartart_xbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textured particles that drift in an area at the cube's depth, read from an effect file in the
 * assets: key=value lines giving count, image, size, speed and life (in frames).
 */
final class ParticleEffect {
    private final Random random = new Random();
    private final int[] texture = new int[1];
    private final float[] x, y, vx, vy;
    private final int[] age;
    private final float speed;
    private final int life;
    private final FloatBuffer square, squareTexCoords;
    private float width, height;

    ParticleEffect( Context context, GL10 gl, String effectFile ) {
        final Properties effect = new Properties();
        final Bitmap bitmap;
        // Both streams are closed before the catch. A missing file ends up as an
        // IllegalStateException, and a missing numeric key makes its parse below throw.
        try ( InputStream is = context.getAssets().open( effectFile ) ) {
            effect.load( is );
            try ( InputStream image = context.getAssets().open( effect.getProperty( "image" ) ) ) {
                bitmap = BitmapFactory.decodeStream( image );
            }
        }
        catch ( IOException e ) {
            throw new IllegalStateException( e );
        }
        final int count = Integer.parseInt( effect.getProperty( "count" ) );
        final float half = Float.parseFloat( effect.getProperty( "size" ) ) / 2;
        speed = Float.parseFloat( effect.getProperty( "speed" ) );
        life = Integer.parseInt( effect.getProperty( "life" ) );

        gl.glGenTextures( 1, texture, 0 );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, texture[0] );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
        // texImage2D has already handed the pixels to GL, so the bitmap can be freed at once.
        bitmap.recycle();

        final float[] corners = { -half, -half, 0, half, -half, 0, half, half, 0, -half, half, 0 };
        square = Settings.createFloatBuffer( corners );
        // createFloatBuffer only sizes the buffer; fillFloatBuffer puts the corners into it and
        // rewinds it.
        Settings.fillFloatBuffer( square, corners );
        final float[] texCoords = { 0, 1, 1, 1, 1, 0, 0, 0 };
        squareTexCoords = Settings.createFloatBuffer( texCoords );
        Settings.fillFloatBuffer( squareTexCoords, texCoords );

        x = new float[count];
        y = new float[count];
        vx = new float[count];
        vy = new float[count];
        age = new int[count];
        // Staggered ages, so that the particles are not all born again at once.
        for ( int i = 0; i < count; i++ ) {
            // width and height are still 0 at this point, so every particle starts at the centre
            // until setViewSize lets later spawns spread out.
            spawn( i );
            // random.nextInt needs life to be above 0, and it gives ages from 0 to life - 1.
            age[i] = random.nextInt( life );
        }
    }

    /** The width and height of the area, centred on the view's axis, where particles live. */
    void setViewSize( float width, float height ) {
        this.width = width;
        this.height = height;
    }

    private void spawn( int i ) {
        // Positions fall within ±width/2 and ±height/2, and velocities within ±speed per frame.
        x[i] = ( random.nextFloat() - 0.5f ) * width;
        y[i] = ( random.nextFloat() - 0.5f ) * height;
        vx[i] = ( random.nextFloat() * 2 - 1 ) * speed;
        vy[i] = ( random.nextFloat() * 2 - 1 ) * speed;
        age[i] = 0;
    }

    void update() {
        for ( int i = 0; i < x.length; i++ ) {
            x[i] += vx[i];
            y[i] += vy[i];
            // Example: with life 100, a particle at age 99 reaches 100 here and respawns; a
            // particle that crosses x = width/2 respawns as well.
            if ( ++age[i] >= life || Math.abs( x[i] ) > width / 2 || Math.abs( y[i] ) > height / 2 ) spawn( i );
        }
    }

    void draw( GL10 gl ) {
        gl.glEnable( GL10.GL_TEXTURE_2D );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, texture[0] );
        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, square );
        gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, squareTexCoords );
        for ( int i = 0; i < x.length; i++ ) {
            // Alpha falls from 1 at birth toward 0 at age life, and all four channels of the
            // colour take that value.
            final float alpha = 1 - (float) age[i] / life;
            gl.glColor4f( alpha, alpha, alpha, alpha );
            // Pushing and popping the matrix keeps each particle's translation from adding to the
            // next particle's.
            gl.glPushMatrix();
            gl.glTranslatef( x[i], y[i], -Settings.cameraDistance );
            gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );
            gl.glPopMatrix();
        }
        gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
    }

    void release( GL10 gl ) {
        // Must run while the GL context that created the texture is current.
        gl.glDeleteTextures( 1, texture, 0 );
    }
}
