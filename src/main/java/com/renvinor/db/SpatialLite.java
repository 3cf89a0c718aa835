package com.renvinor.db;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.style2.Texture;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SpatiaLite database access: a SQLite connection with the mod_spatialite extension loaded.
 * Envelopes and geometries are in the table's own coordinates, which are those of the layer's
 * projection.
 * Model textures are kept in table textures (model_id = buildings.id, texture_id =
 * Texture.getName(), level, nmltexture = one Texture message per mip level, level 0 largest).
 */
public class SpatialLite {
    private Connection db;

    public SpatialLite(String dbPath) {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        try {
            db = config.createConnection("jdbc:sqlite:" + dbPath);
            Statement stmt = db.createStatement();
            stmt.execute("SELECT load_extension('mod_spatialite')");
            stmt.close();
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to open " + dbPath + ": " + e.getMessage());
        }
    }

    /**
     * Lists the geometry columns of the database, one entry per table and column.
     */
    public synchronized List<DBLayer> qrySpatialLayerMetadata() {
        List<DBLayer> layers = new ArrayList<DBLayer>();
        try {
            Statement stmt = db.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT f_table_name, f_geometry_column FROM geometry_columns");
            while (rs.next()) {
                layers.add(new DBLayer(rs.getString(1), rs.getString(2)));
            }
            stmt.close();
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read geometry_columns: " + e.getMessage());
        }
        return layers;
    }

    /**
     * Rows of the layer whose geometry meets the envelope, at most maxObjects of them. Each
     * geometry's user data is a Map of the given column expressions to their values as text.
     */
    public synchronized List<Geometry> qrySpatiaLiteGeom(Envelope envelope, int maxObjects, DBLayer layer, String[] userColumns) {
        List<Geometry> geoms = new ArrayList<Geometry>();
        StringBuilder sql = new StringBuilder("SELECT AsBinary(CastToXY(" + layer.geomColumn + "))");
        for (String column : userColumns) {
            sql.append(", ").append(column);
        }
        sql.append(" FROM ").append(layer.table).append(" WHERE MbrIntersects(").append(layer.geomColumn).append(", BuildMbr(?, ?, ?, ?)) LIMIT ?");
        WKBReader reader = new WKBReader();
        try {
            PreparedStatement stmt = db.prepareStatement(sql.toString());
            stmt.setDouble(1, envelope.getMinX());
            stmt.setDouble(2, envelope.getMinY());
            stmt.setDouble(3, envelope.getMaxX());
            stmt.setDouble(4, envelope.getMaxY());
            stmt.setInt(5, maxObjects);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                byte[] wkb = rs.getBytes(1);
                if (wkb == null) {
                    continue;
                }
                Geometry g = reader.read(wkb);
                Map<String, String> userData = new HashMap<String, String>();
                for (int i = 0; i < userColumns.length; i++) {
                    userData.put(userColumns[i], rs.getString(i + 2));
                }
                g.setUserData(userData);
                geoms.add(g);
            }
            stmt.close();
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to query " + layer.table + ": " + e.getMessage());
        } catch (ParseException e) {
            Log.error("SpatialLite: Failed to read geometry of " + layer.table + ": " + e.getMessage());
        }
        return geoms;
    }

    /**
     * Reads length bytes of a blob from offset on.
     */
    public synchronized byte[] readBlob(String table, String column, long rowid, int offset, int length) {
        try {
            PreparedStatement stmt = db.prepareStatement("SELECT substr(" + column + ", ?, ?) FROM " + table + " WHERE rowid = ?");
            stmt.setInt(1, offset + 1);
            stmt.setInt(2, length);
            stmt.setLong(3, rowid);
            ResultSet rs = stmt.executeQuery();
            byte[] data = rs.next() ? rs.getBytes(1) : null;
            stmt.close();
            return data;
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read blob " + table + "." + column + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The highest stored mip level of each texture of the model.
     */
    public synchronized Map<String, Integer> qryModelMaxTextureLevels(NMLModel model, int modelId) {
        Map<String, Integer> levels = new HashMap<String, Integer>();
        try {
            PreparedStatement stmt = db.prepareStatement("SELECT texture_id, MAX(level) FROM textures WHERE model_id = ? GROUP BY texture_id");
            stmt.setInt(1, modelId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                levels.put(rs.getString(1), rs.getInt(2));
            }
            stmt.close();
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read texture levels: " + e.getMessage());
        }
        return levels;
    }

    /**
     * The stored levels minLevel to maxLevel of a texture of the model, as a mip chain from its
     * lowest level up, under the texture's name; empty if none is stored.
     */
    public synchronized Map<String, NMLModel.MipChain> qryModelTextures(NMLModel model, int modelId, String textureName, int minLevel, int maxLevel) {
        Map<String, NMLModel.MipChain> chains = new HashMap<String, NMLModel.MipChain>();
        try {
            PreparedStatement stmt = db.prepareStatement("SELECT level, nmltexture FROM textures"
                    + " WHERE model_id = ? AND texture_id = ? AND level BETWEEN ? AND ? ORDER BY level");
            stmt.setInt(1, modelId);
            stmt.setString(2, textureName);
            stmt.setInt(3, minLevel);
            stmt.setInt(4, maxLevel);
            ResultSet rs = stmt.executeQuery();
            int firstLevel = -1;
            List<Texture> textures = new ArrayList<Texture>();
            while (rs.next()) {
                if (firstLevel < 0) {
                    firstLevel = rs.getInt(1);
                }
                textures.add(Texture.parseFrom(rs.getBytes(2)));
            }
            stmt.close();
            if (!textures.isEmpty()) {
                chains.put(textureName, model.new MipChain(firstLevel, textures));
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read textures: " + e.getMessage());
        } catch (InvalidProtocolBufferException e) {
            Log.error("SpatialLite: Failed to parse texture: " + e.getMessage());
        }
        return chains;
    }
}
