/*
 * opengl-math: the natives of ro.jalmelin.android.opengl.common.GlVertex, each working on the
 * four floats (x, y, z, w) of a direct FloatBuffer.
 */
#include <jni.h>
#include <math.h>

#define NATIVE(name) JNICALL Java_ro_jalmelin_android_opengl_common_GlVertex_##name

static float *floats(JNIEnv *env, jobject buffer) {
	return (float *) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT void NATIVE(set)(JNIEnv *env, jclass cls, jobject buffer, jfloat x, jfloat y, jfloat z, jfloat w) {
	float *v = floats(env, buffer);
	v[0] = x;
	v[1] = y;
	v[2] = z;
	v[3] = w;
}

JNIEXPORT void NATIVE(assign)(JNIEnv *env, jclass cls, jobject self, jobject other) {
	float *v = floats(env, self), *o = floats(env, other);
	for (int i = 0; i < 4; i++) v[i] = o[i];
}

JNIEXPORT void NATIVE(add)(JNIEnv *env, jclass cls, jobject self, jobject other) {
	float *v = floats(env, self), *o = floats(env, other);
	for (int i = 0; i < 3; i++) v[i] += o[i];
}

JNIEXPORT void NATIVE(subtract)(JNIEnv *env, jclass cls, jobject self, jobject other) {
	float *v = floats(env, self), *o = floats(env, other);
	for (int i = 0; i < 3; i++) v[i] -= o[i];
}

JNIEXPORT void NATIVE(scale)(JNIEnv *env, jclass cls, jobject self, jfloat value) {
	float *v = floats(env, self);
	for (int i = 0; i < 3; i++) v[i] *= value;
}

JNIEXPORT void NATIVE(normalize)(JNIEnv *env, jclass cls, jobject self) {
	float *v = floats(env, self);
	float length = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	for (int i = 0; i < 3; i++) v[i] /= length;
}

JNIEXPORT jfloat NATIVE(dotProduct)(JNIEnv *env, jclass cls, jobject self, jobject other) {
	float *v = floats(env, self), *o = floats(env, other);
	return v[0] * o[0] + v[1] * o[1] + v[2] * o[2];
}
