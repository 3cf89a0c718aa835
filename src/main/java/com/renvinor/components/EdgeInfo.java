package com.renvinor.components;

import com.renvinor.utils.Const;

/**
 * Describes an edge from pointMapPos1 to pointMapPos2. With no second point, only pointMapPos is
 * set; lineMapPos is null and rotation and length are zero.
 */
public class EdgeInfo {
    public final ImmutableMapPos pointMapPos; // MapPos of point representing the edge
    public final ImmutableMapPos lineMapPos; // MapPos in the middle of edge
    public final float rotation; // degress for line symbol, -90 degree shift
    public final float length;

    public EdgeInfo(ImmutableMapPos pointMapPos1, ImmutableMapPos pointMapPos2) {
        pointMapPos = pointMapPos1;

        if (pointMapPos2 != null) {
            float xd = pointMapPos2.x - pointMapPos1.x;
            float yd = pointMapPos2.y - pointMapPos1.y;
            lineMapPos = new ImmutableMapPos(pointMapPos1.x + xd / 2, pointMapPos1.y + yd / 2);
            // Converts radians to degrees and shifts by -90. An edge pointing along +y gives 0,
            // and one pointing along +x gives -90.
            rotation = (float) Math.atan2(yd, xd) * Const.RAD_TO_DEG - 90; // rotation is
            // -90 degree
            // shifted
            length = (float) Math.sqrt(xd * xd + yd * yd);
        } else {
            lineMapPos = null;
            rotation = 0;
            length = 0;
        }
    }

}
