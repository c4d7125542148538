/*
 * Builds the buffers for one side of the cube, chosen by its index into SIDES. The side is six
 * strips, each a 4-vertex fan with its own vertex, normal and texture-coordinate buffer, and every
 * buffer is rewound so GL reads it from the start.
 */
package com.prirovik.heartart_xbox;

import java.nio.FloatBuffer;

/**
 * One side of the cube, 2 units on an edge and centred at the origin, cut into six equal strips
 * that are drawn as 4-vertex fans, wound counter-clockwise seen from outside.
 */
final class CubeSide {
    // Per side: the outward normal, then the directions of the texture's s and t axes.
    private static final float[][] SIDES = {
        { 0, 0, 1, 1, 0, 0, 0, 1, 0 },
        { 0, 0, -1, -1, 0, 0, 0, 1, 0 },
        { 1, 0, 0, 0, 0, -1, 0, 1, 0 },
        { -1, 0, 0, 0, 0, 1, 0, 1, 0 },
        { 0, 1, 0, 1, 0, 0, 0, 0, -1 },
        { 0, -1, 0, 1, 0, 0, 0, 0, 1 } };
    private static final float[] S = { -1, 1, 1, -1 };

    final FloatBuffer[] vertices = new FloatBuffer[6], normals = new FloatBuffer[6], texCoords = new FloatBuffer[6];

    CubeSide( int side ) {
        final float[] axes = SIDES[side];
        for ( int j = 0; j < 6; j++ ) {
            vertices[j] = Settings.createFloatBuffer( new float[12] );
            normals[j] = Settings.createFloatBuffer( new float[12] );
            texCoords[j] = Settings.createFloatBuffer( new float[8] );
            for ( int k = 0; k < 4; k++ ) {
                // k / 2 is integer division, so vertices 0 and 1 lie at t = -1 + j/3 and vertices
                // 2 and 3 a third higher; strip 0 starts at t = -1 and strip 5 ends at t = 1.
                final float t = -1 + ( j + k / 2 ) / 3f;
                for ( int c = 0; c < 3; c++ ) {
                    vertices[j].put( axes[c] + S[k] * axes[3 + c] + t * axes[6 + c] );
                    normals[j].put( axes[c] );
                }
                // The texture's t is (1 - t) / 2, so the top edge of the side (t = 1) takes
                // texture row 0 and the bottom edge (t = -1) takes row 1.
                texCoords[j].put( ( S[k] + 1 ) / 2 ).put( ( 1 - t ) / 2 );
            }
            vertices[j].rewind();
            normals[j].rewind();
            texCoords[j].rewind();
        }
    }
}
