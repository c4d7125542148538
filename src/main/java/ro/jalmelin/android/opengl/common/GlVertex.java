package ro.jalmelin.android.opengl.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An OpenGL vertex, held as four floats (x, y, z, w) in a direct buffer in
 * native byte order and operated on by the native "opengl-math" library.
 */
public class GlVertex {

	private FloatBuffer vector;

	public GlVertex() {
		final int bytesPerFloat = Float.SIZE / Byte.SIZE;
		final int vectorSize = 4;
		// 4 bytes × 4 floats = 16 bytes.
		final int capacity = bytesPerFloat * vectorSize;
		// Direct, so the native code can reach the buffer's memory.
		final ByteBuffer bb = ByteBuffer.allocateDirect(capacity);
		// Native order lets the library read the floats straight from memory; any other order
		// would garble them.
		bb.order(ByteOrder.nativeOrder());
		vector = bb.asFloatBuffer();
		set(vector, 0.0f, 0.0f, 0.0f, 1.0f);
	}

	static {
		System.loadLibrary("opengl-math");
	}

	private static native void scale(FloatBuffer self, float value);

	private static native void set(FloatBuffer buffer, float x, float y,
			float z, float w);

	private static native void subtract(FloatBuffer self, FloatBuffer other);

	private static native void add(FloatBuffer self, FloatBuffer other);

	private static native void assign(FloatBuffer self, FloatBuffer other);

	private static native void normalize(FloatBuffer self);

	private static native float dotProduct(FloatBuffer self, FloatBuffer other);
}
