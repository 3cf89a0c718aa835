package com.renvinor.utils;

import android.os.Build;

import com.renvinor.components.ImmutableMapPos;

/**
 * This class contains various global constants.
 * 
 */
public class Const {
	/**
	 * Radians to degrees conversion factor.
	 */
	public static final float RAD_TO_DEG = (float) (180f / Math.PI);
	/**
	 * Degrees to radians conversion factor.
	 */
	public static final float DEG_TO_RAD = (float) (Math.PI / 180f);
	/**
	 * Logarithm of 0.5, precalculated.
	 */
	public static final float LOG_E_05 = (float) Math.log(0.5f);
	/**
	 * The unit size of the world.
	 */
	public static final float UNIT_SIZE = 500000;
	/**
	 * Conversion factor from latitude and longitude to internal projection.
	 */
	public static final float LAT_LON_TO_INTERNAL = 2777.7778f;
	/**
	 * Conversion factor from internal projection to latitude and longitude.
	 */
	public static final float INTERNAL_TO_LAT_LON = 0.00036f;
	/**
	 * Maximum height.
	 */
	public static final float MAX_HEIGHT = 600.2401f;
	/**
	 * Panning speed.
	 */
	public static final float PANNING_SPEED = 0.45f;
	/**
	 * Half angle of field of view along Y axis in degrees.
	 */
	public static final int HALF_FOV_ANGLE_Y = 35;
	/**
	 * Full FOV in Y-direction in degrees.
	 */
	public static final int FOV_ANGLE_Y = HALF_FOV_ANGLE_Y * 2;
	/**
	 * Tangent of 1/2 FOV in Y-direction.
	 */
	public static final float HALF_FOV_TAN_Y = (float) Math.tan(HALF_FOV_ANGLE_Y * DEG_TO_RAD);
	/**
	 * Cosine of 1/2 FOV in Y-direction.
	 */
	public static final float HALF_FOV_COS_Y = (float) Math.cos(HALF_FOV_ANGLE_Y * DEG_TO_RAD);
	/**
	 * Minimum near Z plane position.
	 */
	public static final float MIN_NEAR = 0.5f;
	/**
	 * Ambient brightness factor.
	 */
	public static final float AMBIENT_FACTOR = 0.45f;
	/**
	 * Light source direction.
	 */
	public static final ImmutableMapPos LIGHT_DIR = new ImmutableMapPos(0.35f, 0.35f, -0.87f);
	/**
	 * The maximum supported zoom level.
	 */
	public static final int MAX_SUPPORTED_ZOOM_LEVEL = 24;
	/**
	 * Number of different texture coordinate levels.
	 */
	public static final int NR_OF_TEX_COORD_LEVELS = 5;
	/**
	 * Offset for the factor that is used for building a unique id for a tile.
	 */
	public static final long TILE_ID_OFFSET = ((long) Math.pow(4, MAX_SUPPORTED_ZOOM_LEVEL + 1) - 1) / 3;
	/**
	 * Does the current phone support OpenGL version 1.1
	 */
	public static final boolean OPENGL_11_SUPPORTED = Build.VERSION.RELEASE.equals("1.5") == false;
}
