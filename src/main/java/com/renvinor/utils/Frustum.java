package com.renvinor.utils;

import android.util.FloatMath;

/**
 * Holds six clipping planes as (A, B, C, D). After update each normal is unit length, so A*x + B*y
 * + C*z + D is the signed distance to the plane, positive inside.
 */
public class Frustum {
	public static final int MISS = 0;
	public static final int PARTIAL = 1;
	public static final int COMPLETE = 2;
	/**
	 * Scratch space for the combined matrix; static, so one array serves every instance.
	 */
	private static final float[] m = new float[16];
	/**
	 * Rows: 0 right, 1 left, 2 bottom, 3 top, 4 far, 5 near.
	 */
	private final float[][] frustum = new float[6][4];

	/**
	 * Copies the plane values, so later updates to f do not affect this copy.
	 */
	public Frustum(Frustum f) {
		for (int i = 0; i < frustum.length; i++) {
			for (int j = 0; j < frustum[i].length; j++) {
				frustum[i][j] = f.frustum[i][j];
			}
		}
	}

	public Frustum() {
	}

	/**
	 * ViewProjMatrix = ViewMatrix * ProjMatrix (note the order)
	 * FloatMath.sqrt is for Android only...
	 */
	public void update(float[] proj, float[] modl) {
		// Both arrays need 16 entries in OpenGL column-major order; a shorter array is caught
		// below and rethrown with the lengths. The indexing reads as modl x proj on row-major
		// arrays, which is proj x modl in column-major terms. Row r of the clip matrix is then
		// m[r], m[4 + r], m[8 + r], m[12 + r]. Each side is row 4 plus or minus row 1 for x, row 2
		// for y, or row 3 for z.
		try {
			/* Now that we have our modelview and projection matrix, if we combine these 2 matrices,
			 * it will give us our clipping planes. To combine 2 matrices, we multiply them.
			 */
			m[0] = modl[0] * proj[0] + modl[1] * proj[4] + modl[2] * proj[8] + modl[3] * proj[12];
			m[1] = modl[0] * proj[1] + modl[1] * proj[5] + modl[2] * proj[9] + modl[3] * proj[13];
			m[2] = modl[0] * proj[2] + modl[1] * proj[6] + modl[2] * proj[10] + modl[3] * proj[14];
			m[3] = modl[0] * proj[3] + modl[1] * proj[7] + modl[2] * proj[11] + modl[3] * proj[15];
			m[4] = modl[4] * proj[0] + modl[5] * proj[4] + modl[6] * proj[8] + modl[7] * proj[12];
			m[5] = modl[4] * proj[1] + modl[5] * proj[5] + modl[6] * proj[9] + modl[7] * proj[13];
			m[6] = modl[4] * proj[2] + modl[5] * proj[6] + modl[6] * proj[10] + modl[7] * proj[14];
			m[7] = modl[4] * proj[3] + modl[5] * proj[7] + modl[6] * proj[11] + modl[7] * proj[15];
			m[8] = modl[8] * proj[0] + modl[9] * proj[4] + modl[10] * proj[8] + modl[11] * proj[12];
			m[9] = modl[8] * proj[1] + modl[9] * proj[5] + modl[10] * proj[9] + modl[11] * proj[13];
			m[10] = modl[8] * proj[2] + modl[9] * proj[6] + modl[10] * proj[10] + modl[11] * proj[14];
			m[11] = modl[8] * proj[3] + modl[9] * proj[7] + modl[10] * proj[11] + modl[11] * proj[15];
			m[12] = modl[12] * proj[0] + modl[13] * proj[4] + modl[14] * proj[8] + modl[15] * proj[12];
			m[13] = modl[12] * proj[1] + modl[13] * proj[5] + modl[14] * proj[9] + modl[15] * proj[13];
			m[14] = modl[12] * proj[2] + modl[13] * proj[6] + modl[14] * proj[10] + modl[15] * proj[14];
			m[15] = modl[12] * proj[3] + modl[13] * proj[7] + modl[14] * proj[11] + modl[15] * proj[15];
			// Now we actually want to get the sides of the frustum. To do
			// this we take the clipping planes we received above and extract
			// the sides from them.
			// This will extract the RIGHT side of the frustum
			frustum[0][0] = (m[3] - m[0]);
			frustum[0][1] = (m[7] - m[4]);
			frustum[0][2] = (m[11] - m[8]);
			frustum[0][3] = (m[15] - m[12]);
			// Now that we have a normal (A,B,C) and a distance (D) to the plane,
			// we want to normalize that normal and distance.
			// Normalize the RIGHT side
			float t = 1 / FloatMath.sqrt(frustum[0][0] * frustum[0][0] + frustum[0][1] * frustum[0][1] + frustum[0][2]
					* frustum[0][2]);
			// If A, B and C are all zero, t becomes infinite and the plane NaN. Float division
			// throws nothing, so the catch does not see it.
			frustum[0][0] *= t;
			frustum[0][1] *= t;
			frustum[0][2] *= t;
			frustum[0][3] *= t;
			// This will extract the LEFT side of the frustum
			frustum[1][0] = (m[3] + m[0]);
			frustum[1][1] = (m[7] + m[4]);
			frustum[1][2] = (m[11] + m[8]);
			frustum[1][3] = (m[15] + m[12]);
			// Normalize the LEFT side
			t = 1 / FloatMath.sqrt(frustum[1][0] * frustum[1][0] + frustum[1][1] * frustum[1][1] + frustum[1][2]
					* frustum[1][2]);
			frustum[1][0] *= t;
			frustum[1][1] *= t;
			frustum[1][2] *= t;
			frustum[1][3] *= t;
			// This will extract the BOTTOM side of the frustum
			frustum[2][0] = (m[3] + m[1]);
			frustum[2][1] = (m[7] + m[5]);
			frustum[2][2] = (m[11] + m[9]);
			frustum[2][3] = (m[15] + m[13]);
			// Normalize the BOTTOM side
			t = 1 / FloatMath.sqrt(frustum[2][0] * frustum[2][0] + frustum[2][1] * frustum[2][1] + frustum[2][2]
					* frustum[2][2]);
			frustum[2][0] *= t;
			frustum[2][1] *= t;
			frustum[2][2] *= t;
			frustum[2][3] *= t;
			// This will extract the TOP side of the frustum
			frustum[3][0] = (m[3] - m[1]);
			frustum[3][1] = (m[7] - m[5]);
			frustum[3][2] = (m[11] - m[9]);
			frustum[3][3] = (m[15] - m[13]);
			// Normalize the TOP side
			t = 1 / FloatMath.sqrt(frustum[3][0] * frustum[3][0] + frustum[3][1] * frustum[3][1] + frustum[3][2]
					* frustum[3][2]);
			frustum[3][0] *= t;
			frustum[3][1] *= t;
			frustum[3][2] *= t;
			frustum[3][3] *= t;
			// This will extract the FAR side of the frustum
			frustum[4][0] = (m[3] - m[2]);
			frustum[4][1] = (m[7] - m[6]);
			frustum[4][2] = (m[11] - m[10]);
			frustum[4][3] = (m[15] - m[14]);
			// Normalize the FAR side
			t = 1 / FloatMath.sqrt(frustum[4][0] * frustum[4][0] + frustum[4][1] * frustum[4][1] + frustum[4][2]
					* frustum[4][2]);
			frustum[4][0] *= t;
			frustum[4][1] *= t;
			frustum[4][2] *= t;
			frustum[4][3] *= t;
			// This will extract the NEAR side of the frustum
			frustum[5][0] = (m[3] + m[2]);
			frustum[5][1] = (m[7] + m[6]);
			frustum[5][2] = (m[11] + m[10]);
			frustum[5][3] = (m[15] + m[14]);
			// Normalize the NEAR side
			t = 1 / FloatMath.sqrt(frustum[5][0] * frustum[5][0] + frustum[5][1] * frustum[5][1] + frustum[5][2]
					* frustum[5][2]);
			frustum[5][0] *= t;
			frustum[5][1] *= t;
			frustum[5][2] *= t;
			frustum[5][3] *= t;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("modl.length = ").append(modl.length);
			sb.append("\nproj.length = ").append(proj.length);
			sb.append("\nfrustum.length = ").append(frustum.length);
			for (int x = 0; x < frustum.length; x++) {
				try {
					sb.append("\n\tfrustum[ ").append(x).append(" ].length = ");
					if (frustum[x] != null)
						sb.append(frustum[x].length);
					else
						sb.append("null");
				} catch (Exception e2) {
					throw new RuntimeException("Sweet jesus what is going on here? Exception on index " + x, e2);
				}
			}
			throw new RuntimeException(sb.toString(), e);
		}
	}

	/**
	 * This takes a 3D point and returns TRUE if it's inside of the frustum
	 */
	public boolean point(float x, float y, float z) {
		// If you remember the plane equation (A*x + B*y + C*z + D = 0) then rewrite it to (A*x + B*y + C*z + D > 0)
		// The (A,B,C) is the (x,y,z) normal to the plane (facing inside the frustum) The (x,y,z) is the position in
		// 3D space. D is the distance the plane
		// is from the origin.
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			// If the distance from the point to the plane is negative, it must be outside of (behind) the frustum
			if (frustum[i][0] * x + frustum[i][1] * y + frustum[i][2] * z + frustum[i][3] <= 0) {
				// The point was behind a side, so return false
				return false;
			}
		}
		// The point was inside of the frustum (In front of ALL the sides of the frustum)
		return true;
	}

	/**
	 * This checks if a circle in the z = 0 plane is inside of our frustum by its center and radius
	 */
	public boolean circleIntersects(float x, float y, float radius) {
		// This loops through all 6 sides of the frustum and tests if the circle is in front of them.
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			// If the center of the circle is farther away from the plane than the radius
			if (frustum[i][0] * x + frustum[i][1] * y + frustum[i][3] <= -radius) {
				// The circle lies in z = 0, so the C term is dropped; a centre at or beyond radius
				// behind any plane rejects it.
				return false;
			}
		}
		// The circle was inside of the frustum!
		return true;
	}

	/**
	 * It checks if a sphere is inside of our frustum by it's center and radius.
	 * Returns PARTIAL if an object is partially inside.
	 * @return PARTIAL, COMPLETE, MISS
	 */
	public int sphereIntersects(float x, float y, float z, float radius) {
		// npoints counts planes the sphere is wholly in front of. With radius 2: all distances
		// above 2 give COMPLETE, one at 1 gives PARTIAL, and one at -2 or below gives MISS.
		int npoints = 0;
		// This loops through all 6 sides of the frustum and tests if the sphere is in front of them.
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			float distance = frustum[i][0] * x + frustum[i][1] * y + frustum[i][2] * z + frustum[i][3];
			// If the center of the sphere is farther away from the plane than the radius
			if (distance <= -radius) {
				return MISS;
			} else if (distance > radius) {
				npoints++;
			}
		}
		// Completely inside only if the sphere is fully in front of all sides
		return npoints == 6 ? COMPLETE : PARTIAL;
	}

	/**
	 * Returns the distance to the last frustum side plus the radius if the sphere is not
	 * behind any side of our frustum, or zero if it is.
	 */
	public float sphereDistance(float x, float y, float z, float radius) {
		// The result is the distance to the near plane (last in the loop) plus the radius: 10 and
		// 2 give 12. Zero means the sphere is behind some side.
		float distance = 0;
		// This loops through all 6 sides of the frustum and tests if the sphere is in front of them.
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			distance = frustum[i][0] * x + frustum[i][1] * y + frustum[i][2] * z + frustum[i][3];
			// If the center of the sphere is farther away from the plane than the radius
			if (distance <= -radius) {
				distance = 0;
				return distance;
			}
		}
		distance += radius;
		return distance;
	}

	/**
	 * This checks if a 2D AABB is inside of our frustum by it's corners
	 */
	public boolean squareIntersects(float minx, float miny, float maxx, float maxy) {
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			// The box lies in z = 0. It is rejected only when every corner is on or behind a
			// single plane, so a box outside near a frustum edge can still return true.
			int sides = 0;
			if (frustum[i][0] * minx + frustum[i][1] * miny + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * miny + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * maxy + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * maxy + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * miny + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * miny + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * maxy + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * maxy + frustum[i][3] > 0) {
				sides++;
			}
			if (sides == 0) {
				return false;
			}
		}
		// The box was inside of the frustum!
		return true;
	}

	/**
	 * This checks if a 3D AABB (cube) is inside of our frustum by it's corners.
	 * 
	 * @param minx coordinates of left-bottom-near corner
	 * @param maxx coordinates of right-top-far corner
	 * @return MISS, PARTIAL or COMPLETE
	 */
	public int cuboidIntersects(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
		// ncompletes counts planes with all eight corners strictly in front; a corner exactly on a
		// plane keeps the result at PARTIAL.
		int ncompletes = 0;
		// Go through all the sides of the frustum
		for (int i = 0; i < 6; i++) {
			int sides = 0;
			if (frustum[i][0] * minx + frustum[i][1] * miny + frustum[i][2] * minz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * miny + frustum[i][2] * minz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * maxy + frustum[i][2] * minz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * maxy + frustum[i][2] * minz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * miny + frustum[i][2] * maxz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * miny + frustum[i][2] * maxz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * minx + frustum[i][1] * maxy + frustum[i][2] * maxz + frustum[i][3] > 0) {
				sides++;
			}
			if (frustum[i][0] * maxx + frustum[i][1] * maxy + frustum[i][2] * maxz + frustum[i][3] > 0) {
				sides++;
			}
			if (sides == 0) {
				return MISS;
			} else if (sides == 8) {
				ncompletes++;
			}
		}
		return ncompletes == 6 ? COMPLETE : PARTIAL;
	}
}
