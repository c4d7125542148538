/*
 * Stand-in for GLWallpaperService, an outside library that no registry serves, on a machine
 * without a GPU. Its engine drives the renderer on one render thread with a gl that gives out
 * fresh texture names from glGenTextures and does nothing for every other call.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public abstract class GLWallpaperService extends WallpaperService {

    /** Only the three methods that WallpaperRenderer overrides. */
    public interface Renderer {

        void onDrawFrame( GL10 gl );

        void onSurfaceChanged( GL10 gl, int width, int height );

        void onSurfaceCreated( GL10 gl );
    }

    public class GLEngine extends Engine {
        private Renderer renderer;
        private Thread thread;
        private volatile boolean visible, sizeChanged;
        private volatile int width, height;

        public void setRenderer( Renderer renderer ) {
            this.renderer = renderer;
        }

        @Override
        public void onVisibilityChanged( boolean visible ) {
            this.visible = visible;
        }

        @Override
        public void onSurfaceCreated( SurfaceHolder holder ) {
            thread = new Thread( this::render, "GLThread" );
            thread.start();
        }

        @Override
        public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }

        @Override
        public void onSurfaceDestroyed( SurfaceHolder holder ) {
            thread.interrupt();
            try {
                thread.join();
            }
            catch ( InterruptedException ignored ) {}
        }

        private void render() {
            final int[] nextName = { 1 };
            // Unlike a real OpenGL ES context, this gl draws nothing and ignores every call except
            // glGenTextures. That call fills the requested slots with names counting up from 1,
            // and these names are never reused, even after glDeleteTextures.
            final GL10 gl = (GL10) Proxy.newProxyInstance( GL10.class.getClassLoader(),
                    new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, ( proxy, method, args ) -> {
                        if ( method.getName().equals( "glGenTextures" ) ) {
                            final int[] names = (int[]) args[1];
                            for ( int i = 0; i < (int) args[0]; i++ ) names[(int) args[2] + i] = nextName[0]++;
                        }
                        return null;
                    } );
            renderer.onSurfaceCreated( gl );
            try {
                while ( !Thread.interrupted() ) {
                    if ( sizeChanged ) {
                        sizeChanged = false;
                        renderer.onSurfaceChanged( gl, width, height );
                    }
                    if ( visible ) renderer.onDrawFrame( gl );
                    Thread.sleep( 16 );
                }
            }
            catch ( InterruptedException ignored ) {}
        }
    }
}
