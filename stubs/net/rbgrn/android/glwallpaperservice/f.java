/*
 * Stand-in for the renderer type of GLWallpaperService, an outside library that no registry
 * serves: only the three methods that WallpaperRenderer overrides.
 */
package net.rbgrn.android.glwallpaperservice;

import javax.microedition.khronos.opengles.GL10;

public interface f {

    /** Draws a frame. */
    void a( GL10 gl );

    /** The surface has a new width and height. */
    void a( GL10 gl, int width, int height );

    /** The surface has been created. */
    void b( GL10 gl );
}
