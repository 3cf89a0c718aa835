package com.renvinor.projections;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import com.renvinor.components.Bounds;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;

/**
 * Class that represents projection.
 * Includes projection system and internal coordinate system that is flat Cartesian.
 * Is using PROJ.4 library to do projection calculations.
 */
public class Projection {
    private final org.locationtech.proj4j.proj.Projection proj;
    private  float offsetX;
    private  float offsetY;
    private  float scaleX;
    private  float scaleY;

    /**
     * @param epsgString Projection system code (f.e.: EPSG:4326, EPSG:3857)
     * @param bounds extents of the projections basemap on projection (so -20037508, 20037508), used as base on internal coordinate system
     */
    public Projection(String epsgString, Bounds bounds) {
        // Internal coordinates put the bounds centre at the origin and map width and height to
        // 1000000 units each. Bounds need nonzero width and height, and top above bottom for a
        // positive scale.
        proj = new CRSFactory().createFromName(epsgString).getProjection();
        float boundsWidth = bounds.right - bounds.left;
        float boundsHeight = bounds.top - bounds.bottom;
        offsetX = -bounds.left - (boundsWidth) / 2;
        offsetY = -bounds.bottom - (boundsHeight) / 2;
        // For EPSG3857 the width is about 40075016.68, so scaleX is about 0.02495 and x =
        // 20037508.34 maps to 500000.
        scaleX = 1000000 / boundsWidth;
        scaleY = 1000000 / boundsHeight;
    }

    /**
     * @param projArgs Projection specification following PROJ.4 format, in an array
     * @param bounds extents of the projections basemap on projection (so -20037508, 20037508), needed as base on internal coordinate system
     */
    public Projection(String[] projArgs, Bounds bounds) {
        // Same internal mapping as the EPSG-string constructor.
        proj = new CRSFactory().createFromParameters(null, projArgs).getProjection();
        float boundsWidth = bounds.right - bounds.left;
        float boundsHeight = bounds.top - bounds.bottom;
        offsetX = -bounds.left - (boundsWidth) / 2;
        offsetY = -bounds.bottom - (boundsHeight) / 2;
        scaleX = 1000000 / boundsWidth;
        scaleY = 1000000 / boundsHeight;
    }

    /**
     * Transform coordinates from WGS84 lat and long to projection coordinates
     * @param lon Longitude
     * @param lat Latitude
     * @return MapPos with coordinates converted
     */
    public ImmutableMapPos fromWgs84(float lon, float lat) {
        ProjCoordinate srcCoord = new ProjCoordinate(lon, lat);
        ProjCoordinate dstCoord = new ProjCoordinate();
        // Input is lon, lat in degrees with longitude first.
        proj.project(srcCoord, dstCoord);
        return new ImmutableMapPos((float)dstCoord.x, (float)dstCoord.y);
    }
    
    /**
     * Transform coordinates from projected coordinates to WGS84 
     * @param x x coordinate in current projection
     * @param y y coordinate in current projection
     * @return MapPos with coordinated converted
     */
    public MapPos toWgs84(float x, float y) {
        ProjCoordinate srcCoord = new ProjCoordinate(x, y);
        ProjCoordinate dstCoord = new ProjCoordinate();
        proj.inverseProject(srcCoord, dstCoord);
        return new MapPos((float) dstCoord.x, (float) dstCoord.y);
    }
    

    /**
     * Transform internal coordinates to projection coordinates
     * @param x internal x coordinate
     * @param y internal y coordinate
     * @return MapPos with transformed coordinates
     */
    public MapPos fromInternal(float x, float y) {
        // Exact inverse of toInternal.
        return new MapPos(x / scaleX - offsetX, y / scaleY - offsetY);
    }

    /**
     * Transform projection coordinates to internal coordinates
     * @param x projection x coordinate
     * @param y projection y coordinate
     * @return MapPos with transformed coordinates
     */
    public ImmutableMapPos toInternal(float x, float y) {
        return new ImmutableMapPos((offsetX + x) * scaleX, (offsetY + y) * scaleY);
    }
    
    /**
     * Transformation matrix from local coordinates at the given projection point to internal coordinates
     * @param x x coordinate in projection
     * @param y y coordinate in projection
     * @param z z coordinate
     * @return transformation matrix
     */
    public float[] internalTransformationMatrix(float x, float y, float z) {
        ProjCoordinate srcCoord = new ProjCoordinate(x, y);
        ProjCoordinate dstCoord = new ProjCoordinate();
        proj.inverseProject(srcCoord, dstCoord);
        // 1/cos(lat) is the Mercator stretch at this latitude; at 60 degrees it is 2. It grows
        // without bound toward the poles.
        float m = (float)(1 / Math.cos(Math.toRadians(dstCoord.y)));
        // z uses the smaller axis scale so height stays proportional to horizontal units.
        float s = Math.min(scaleX, scaleY);
        
        // Column-major OpenGL layout: 0, 5 and 10 scale x, y and z; 12 to 14 hold the translation.
        float[] matrix = new float[16];
        matrix[0] = scaleX * m;
        matrix[5] = scaleY * m;
        matrix[10] = m * s;
        matrix[12] = (offsetX + x) * scaleX;
        matrix[13] = (offsetY + y) * scaleY;
        matrix[14] = s * z;
        matrix[15] = 1.0f;
        
        return matrix;
    }


}
