/*
 * Allocates a 64-byte direct buffer for sixteen floats, writes the identity into it and rewinds
 * it, so a reader sees the identity starting at index 0.
 */
package ro.jalmelin.android.opengl.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An OpenGL 4 x 4 matrix, held as sixteen floats in column order in a direct buffer in native
 * byte order, as GlVertex holds its vector; it starts as the identity.
 */
public class GlMatrix {

	public FloatBuffer values;

	public GlMatrix() {
		final ByteBuffer bb = ByteBuffer.allocateDirect(16 * Float.SIZE / Byte.SIZE);
		bb.order(ByteOrder.nativeOrder());
		values = bb.asFloatBuffer();
		values.put(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		values.rewind();
	}
}
