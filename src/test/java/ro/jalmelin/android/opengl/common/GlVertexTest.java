/*
 * Tests GlVertex through reflection: it reads the private FloatBuffer field vector from new
 * vertices, invokes GlVertex's static methods by name on those buffers, and compares the first
 * four floats after each step.
 */
package ro.jalmelin.android.opengl.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import org.junit.Test;

public class GlVertexTest {

    private static FloatBuffer vector( GlVertex vertex ) throws Exception {
        final Field field = GlVertex.class.getDeclaredField( "vector" );
        field.setAccessible( true );
        return (FloatBuffer) field.get( vertex );
    }

    private static float[] xyzw( FloatBuffer v ) {
        return new float[] { v.get( 0 ), v.get( 1 ), v.get( 2 ), v.get( 3 ) };
    }

    /**
     * Uses the first declared method with a matching name, so overloads are not told apart, and
     * invokes it with a null target, which only works for static methods.
     */
    private static Object call( String name, Object... args ) throws Exception {
        for ( Method m : GlVertex.class.getDeclaredMethods() ) {
            if ( m.getName().equals( name ) ) {
                m.setAccessible( true );
                return m.invoke( null, args );
            }
        }
        throw new NoSuchMethodException( name );
    }

    @Test
    public void newVertexIsTheOriginWithWOne() throws Exception {
        assertArrayEquals( new float[] { 0, 0, 0, 1 }, xyzw( vector( new GlVertex() ) ), 0 );
    }

    @Test
    public void nativesWorkOnXyzAndKeepW() throws Exception {
        final FloatBuffer a = vector( new GlVertex() ), b = vector( new GlVertex() );
        // With a = (3,4,0,2) and b = (1,2,3,5), the dot product over xyz is 3+8+0 = 11. Add gives
        // (4,6,3) and subtract restores (3,4,0). Scaling by 2 gives (6,8,0), whose length is 10,
        // so normalize yields (0.6,0.8,0). The w of a stays 2 until assign copies all of b.
        call( "set", a, 3f, 4f, 0f, 2f );
        call( "set", b, 1f, 2f, 3f, 5f );
        assertEquals( 11f, (Float) call( "dotProduct", a, b ), 0 );
        call( "add", a, b );
        assertArrayEquals( new float[] { 4, 6, 3, 2 }, xyzw( a ), 0 );
        call( "subtract", a, b );
        call( "scale", a, 2f );
        assertArrayEquals( new float[] { 6, 8, 0, 2 }, xyzw( a ), 0 );
        call( "normalize", a );
        assertArrayEquals( new float[] { 0.6f, 0.8f, 0, 2 }, xyzw( a ), 1e-6f );
        call( "assign", a, b );
        assertArrayEquals( new float[] { 1, 2, 3, 5 }, xyzw( a ), 0 );
    }
}
