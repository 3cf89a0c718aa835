package com.renvinor.utils;

/**
 * Column-major 4x4 matrix helpers for the culling tasks.
 */
public class Matrix {

    public static void setLookAtM(float[] rm, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
            float centerZ, float upX, float upY, float upZ) {
        android.opengl.Matrix.setLookAtM(rm, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Like android.opengl.Matrix.frustumM, but writes only the entries a frustum sets apart from
     * m[11] = -1: m must already hold -1 at 11 and zeros at the other entries not written here.
     */
    public static void frustumReinitializeM(float[] m, float left, float right, float bottom, float top, float near,
            float far) {
        float rWidth = 1.0f / (right - left);
        float rHeight = 1.0f / (top - bottom);
        float rDepth = 1.0f / (near - far);
        m[0] = 2.0f * near * rWidth;
        m[5] = 2.0f * near * rHeight;
        m[8] = (right + left) * rWidth;
        m[9] = (top + bottom) * rHeight;
        m[10] = (far + near) * rDepth;
        m[14] = 2.0f * far * near * rDepth;
    }
}
