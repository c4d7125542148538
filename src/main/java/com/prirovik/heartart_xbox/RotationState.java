/*
 * Holds the cube's spin, which the touch handler and WallpaperRenderer share; as the tests show,
 * each frame adds speed times elapsed ms to axisX and axisY.
 */
package com.prirovik.heartart_xbox;

import ro.jalmelin.android.opengl.common.GlMatrix;

/**
 * The cube's spin: the drag axes that the renderer turns it by, their speeds per millisecond,
 * and the render options that go with it.
 */
final class RotationState {
    float axisX, axisY, speedX, speedY;
    float angle = 1; // degrees of turn per unit of drag
    float damping = 0.001f; // share of the speed lost per millisecond
    boolean lightingEnabled = true, blendEnabled = true;
    GlMatrix matrix = new GlMatrix();
}
