package com.renvinor.geometry;

import android.opengl.Matrix;

import com.renvinor.style2.Geometry2;
import com.renvinor.style2.Document;
import com.renvinor.style2.Texture;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NML models to display on the map.
 */
public class NMLModel extends VectorElement {
	private ImmutableMapPos mapPos;
	private List<ImmutableMapPos> boundPoses;
	private ImmutableMapPos minBounds;
	private ImmutableMapPos maxBounds;
	private float[] worldTransform;
	
	private final Document baseModel;
	private volatile Map<String, MipChain> mipChainMap;

	/**
	 * Constructor.
	 * 
	 * @param mapPos
	 *            Position of the model.
	 * @param boundPoses
	 *            Bounds of NML model.
	 * @param label
	 *            Label for the model.
	 * @param mapStyleSet
	 *            Style of the model.
	 * @param nmlModel
	 *            NML model
	 * @param userData user data
	 */
	public NMLModel(final MapPos mapPos, final List<MapPos> boundPoses, final Label label,
			final StyleSet<ModelStyle> mapStyleSet, final Document nmlModel, final Object userData) {
		super(label, mapStyleSet, userData);
		
		// The given position is copied with its height. The bound positions are likewise copied
		// into a new list, so the caller's list is not modified later.
		this.mapPos = new ImmutableMapPos(mapPos.x, mapPos.y, mapPos.z);
		this.boundPoses = new ArrayList<ImmutableMapPos>();
		for (MapPos bound : boundPoses) {
		    this.boundPoses.add(new ImmutableMapPos(bound.x, bound.y));
		}
		
		// Without a style the bounds stay null. The getters then return null and
		// calculateInternalPos skips transforming them.
		if (nmlModel.hasStyle()) {
		    Geometry2 boundingBox = nmlModel.getStyle();
		    this.minBounds = new ImmutableMapPos(boundingBox.getMin().getX(), boundingBox.getMin().getY(), boundingBox.getMin().getZ());
		    this.maxBounds = new ImmutableMapPos(boundingBox.getMax().getX(), boundingBox.getMax().getY(), boundingBox.getMax().getZ());
		}
		
		// Zero-filled until calculateInternalPos replaces it with the projection's matrix.
		this.worldTransform = new float[16];
		this.baseModel = nmlModel;
		// Copy-on-write: updates build a new unmodifiable map and swap the volatile reference. A
		// reader holding a map never sees it change.
		this.mipChainMap = Collections.unmodifiableMap(new HashMap<String, MipChain>());
	}
	
	/**
	 * Returns the position of the model.
	 * 
	 * @return The position of the model.
	 */
	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	/**
	 * Returns the lower bound of the NML model.
	 * 
	 * @return The lower bound of the model.
	 */
	public ImmutableMapPos getMinBounds() {
		return minBounds;
	}

	/**
	 * Returns the upper bound of the NML model.
	 * 
	 * @return The upper bound of the model.
	 */
	public ImmutableMapPos getMaxBounds() {
		return maxBounds;
	}
	
	/**
	 * Returns the NML model world transform.
	 * 
	 * @return The NML model world transform.
	 */
	public float[] getWorldTransform() {
	    // Returned as a copy so callers cannot alter the stored matrix.
	    return worldTransform.clone();
	}
	
	/**
	 * Returns the base NML model document.
	 * 
	 * @return The base NML model document.
	 */
	public Document getBaseModel() {
		return baseModel;
	}

	/**
	 * Returns the NML model mip-chain map.
	 * 
	 * @return The NML model mip-chain map.
	 */
    public Map<String, MipChain> getMipChainMap() {
        return mipChainMap;
    }
    
	@Override
	public void calculateInternalPos(final Projection proj) {
		float minDimX = Const.UNIT_SIZE;
		float minDimY = Const.UNIT_SIZE;
		float maxDimX = -Const.UNIT_SIZE;
		float maxDimY = -Const.UNIT_SIZE;
		
		// Must run before mapPos is converted below, because the matrix is built from the
		// base-projection position and its z.
		worldTransform = proj.internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);
		
		if (minBounds != null) {
		    float[] projMinBounds = new float[4];
		    // w = 1 so the translation part of the matrix applies. Only components 0 to 2 of the
		    // result are kept.
		    Matrix.multiplyMV(projMinBounds, 0, worldTransform, 0, new float[]{ minBounds.x, minBounds.y, minBounds.z, 1 }, 0);
            minBounds = new ImmutableMapPos(projMinBounds[0], projMinBounds[1], projMinBounds[2]);
		}
		
		if (maxBounds != null) {
            float[] projMaxBounds = new float[4];
            Matrix.multiplyMV(projMaxBounds, 0, worldTransform, 0, new float[]{ maxBounds.x, maxBounds.y, maxBounds.z, 1 }, 0);
            maxBounds = new ImmutableMapPos(projMaxBounds[0], projMaxBounds[1], projMaxBounds[2]);
		}

		mapPos = proj.toInternal(mapPos.x, mapPos.y);

		// Each bound position is replaced in place by its internal-projection version.
		for (int i = 0; i < boundPoses.size(); i++) {
		    ImmutableMapPos point = proj.toInternal(boundPoses.get(i).x, boundPoses.get(i).y);
			minDimX = Math.min(minDimX, point.x);
			minDimY = Math.min(minDimY, point.y);
			maxDimX = Math.max(maxDimX, point.x);
			maxDimY = Math.max(maxDimY, point.y);
			
			boundPoses.set(i, point);
		}
		// The envelope comes from the bound positions only, not from the model position or bounds.
		// With no bound positions the seeds are unchanged and JTS orders each pair, so the
		// envelope spans -500000 to 500000 on both axes.
		envelope = new Envelope(minDimX, maxDimX, minDimY, maxDimY);
	}
	
	/**
     * <p>
     * Updates texture mip-chain for a texture in the NML model.
     * </p>
     * 
     * @param textureId
     *            The identifier of the texture to update.
     * @param mipChain
     *            The mip-chain to use.
     */
    public void updateTexture(final String textureId, final MipChain mipChain) {
        // Copies the current snapshot, adds one entry and publishes a new unmodifiable map. An
        // existing entry for textureId is overwritten.
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(mipChainMap);
        newMipChainMap.put(textureId, mipChain);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
    }
    
    /**
     * <p>
     * Updates texture mip-chains for textures in the NML model.
     * </p>
     * 
     * @param mipChainMap
     *            A map with id-mip-chain entries for each texture to update.
     */
    public void updateTextures(final Map<String, MipChain> mipChainMap) {
        // Entries in the argument overwrite existing ones with the same id; other ids are kept.
        Map<String, MipChain> newMipChainMap = new HashMap<String, MipChain>(this.mipChainMap);
        newMipChainMap.putAll(mipChainMap);
        this.mipChainMap = Collections.unmodifiableMap(newMipChainMap);
    }
	
	/**
	 * <p>
	 * Represents a mip-chain for a texture in the NML model.
	 * </p>
	 * 
	 * <p>
	 * This class is immutable.
	 * </p>
	 */
	public final class MipChain {
	    private final int minLevel;
	    private final List<Texture> textures;
	    
	    /**
	     * Constructs a mip-chain from a list of pre-loaded textures.
	     * 
	     * @param minLevel
	     *            Minimum level for the stored mip-chain.
	     * @param textures
	     *            Sequence of texture objects with incrementally half the size of the previous entry.
	     */
	    public MipChain(final int minLevel, final List<Texture> textures) {
	        this.minLevel = minLevel;
	        // An unmodifiable view, so changes made through the caller's list still show through
	        // it.
	        this.textures = Collections.unmodifiableList(textures);
	    }
	    
	    /**
	     * Returns the minimum level for this mip-chain.
	     * 
	     * @return The minimum level for this mip-chain.
	     */
	    public final int getMinLevel() {
	        return minLevel;
	    }
	    
	    /**
	     * Returns the maximum level for this mip-chain.
	     * 
	     * @return The maximum level for this mip-chain.
	     */
	    public final int getMaxLevel() {
	        // With minLevel 2 and 4 textures, the max level is 5.
	        return (minLevel + textures.size() - 1);
	    }
	    
	    /**
	     * Returns the size of this mip-chain at a specific level.
	     * 
	     * @param level
	     *            The level of the mip-chain to query.
	     * @return The size of the mip-chain level (in pixels).
	     */
	    public final int getLevelSize(final int level) {
	        // Size halves per level up to 1 pixel at the max level. With max level 5, level 2
	        // gives 1 << 3 = 8.
	        return (1 << (getMaxLevel() - level));
	    }
	    
	    /**
	     * Estimates the memory usage of the mip-chain at a specific level.
	     * 
	     * @param level
	     *            The level of the mip-chain to query
	     * @return The estimated memory usage of the mip-chain for specified level (in bytes).
	     */
	    public final int estimateChainFootprint(final int level) {
	        // Textures always use 32-bits per pixel in physical memory and 4/3 * texSize2 for full mipmap chain
	        int texSize = getLevelSize(level);
	        // Integer arithmetic, evaluated left to right. For texSize 8: 64 * 4 = 256, * 4 = 1024,
	        // / 3 = 341.
	        return texSize * texSize * 4 * 4 / 3;
	    }
	    
	    /**
	     * Returns the textures in this mip-chain.
	     * 
	     * @return List of texture objects with decreasing size.
	     */
	    public final List<Texture> getTextures() {
	        return textures;
	    }
	}
}
