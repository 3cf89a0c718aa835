package com.renvinor.tasks;

import com.renvinor.render.MapRenderer;
import com.renvinor.style2.Texture;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task that selects texture mipmap levels for the given {@link NMLModel}-s based on their approximate on-screen size.
 * Texture levels that are not needed are discarded, and missing levels are fetched from the database
 * as long as the total texture footprint stays within the given limit.
 */
public class DbNMLTextureFetchTask implements Task {
    private SpatialLite spatialDb;
    private Map<Integer, NMLModel> models;
    private int textureLevel;
    private int maxTextureSize;
    private MapRenderer mapRenderer;

    public DbNMLTextureFetchTask(SpatialLite spatialLite, Components components, Map<Integer, NMLModel> models, int textureLevel, int maxTotalTextureSize) {
        this.spatialDb = spatialLite;
        this.models = models;
        this.textureLevel = textureLevel;
        this.maxTextureSize = maxTotalTextureSize;
        // The renderer is captured once, when the task is created.
        this.mapRenderer = components.mapRenderers.getMapRenderer();
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void run() {
            Map<NMLModel, List<PendingTexture>> pendingTextures = new HashMap<NMLModel, List<PendingTexture>>();

            // Total texture footprint
            int totalFootprint = 0;

            // Work data structures
            Map<String, NMLModel.MipChain> texturesToUpdate = new HashMap<String, NMLModel.MipChain>();

            for (Integer modelId : models.keySet()) {
                NMLModel model = models.get(modelId);

                // Calculate approximate screen size based on bounding box
                int optimalSize = 1024;
                ImmutableMapPos min = model.getMinBounds();
                ImmutableMapPos max = model.getMaxBounds();
                if (min != null && max != null) {
                    // Transform bounding box into screen space
                    float x = (min.x + max.x) * 0.5f;
                    float y = (min.y + max.y) * 0.5f;
                    float z = (min.z + max.z) * 0.5f;
                    float sx = (max.x - min.x) * 0.5f;
                    float sy = (max.y - min.y) * 0.5f;
                    float sz = (max.z - min.z) * 0.5f;

                    // Calculate on-screen primary axis directions
                    MapPos origin = mapRenderer.worldToScreen(x, y, z);
                    MapPos localX = mapRenderer.worldToScreen(x + sx, y, z);
                    MapPos localY = mapRenderer.worldToScreen(x, y + sy, z);
                    MapPos localZ = mapRenderer.worldToScreen(x, y, z + sz);
                    localX.setCoords(localX.x - origin.x, localX.y - origin.y);
                    localY.setCoords(localY.x - origin.x, localY.y - origin.y);
                    localZ.setCoords(localZ.x - origin.x, localZ.y - origin.y);

                    // Select minimum texture size by longest screen length
                    double minRadius = Math.max(localX.getLength2D(), Math.max(localY.getLength2D(), localZ.getLength2D()));
                    // For example, if the longest of the three lengths is 150, optimalSize becomes
                    // 301.
                    optimalSize = (int) (minRadius * 2.0f) + 1;
                }

                // Go through all textures
                List<PendingTexture> pending = new ArrayList<PendingTexture>();
                Map<String, Integer> textureMaxLevels = null;
                texturesToUpdate.clear();
                for (Texture texture : model.getBaseModel().getLabelsList()) {
                    // Get mipmap chain
                    NMLModel.MipChain chain = model.getMipChainMap().get(texture.getName());
                    if (chain == null) {
                        if (textureMaxLevels == null) {
                            // Fetch texture level ranges on demand only
                            textureMaxLevels = spatialDb.qryModelMaxTextureLevels(model, modelId);
                        }
                        if (!textureMaxLevels.containsKey(texture.getName())) {
                            continue;
                        }
                        // A chain with no textures whose max level is one above the stored
                        // maximum. Textures with no stored levels were skipped above.
                        chain = model.new MipChain(textureMaxLevels.get(texture.getName()) + 1, new ArrayList<Texture>());
                    }

                    // Locate optimal level based on size
                    int level = chain.getMaxLevel() - 1;
                    while (level > textureLevel && chain.getLevelSize(level) < optimalSize) {
                        level--;
                    }

                    // A chosen level below the chain's min level means those levels are not loaded
                    // yet. Only a request is queued here.
                    if (level < chain.getMinLevel()) {
                        // Queue up request to fetch missing data (this does not update texture chain yet)
                        PendingTexture item = new PendingTexture();
                        item.modelId = modelId;
                        item.textureName = texture.getName();
                        item.level = level;
                        item.chain = chain;
                        pending.add(item);
                    }
                    // Keeps one level below the chosen one. For example, min level 2 and chosen
                    // level 5 give levelDiff 2: the first two textures are dropped and the new
                    // chain starts at level 4.
                    if (level > chain.getMinLevel() + 1) {
                        // Discard unused texture data
                        int levelDiff = level - chain.getMinLevel() - 1;
                        List<Texture> chainTextures = chain.getTextures().subList(levelDiff, chain.getTextures().size());
                        chain = model.new MipChain(chain.getMinLevel() + levelDiff, chainTextures);
                        texturesToUpdate.put(texture.getName(), chain);
                    }

                    // Remember current approximate texture memory usage
                    totalFootprint += chain.estimateChainFootprint(chain.getMinLevel());
                }

                // Update associated textures
                if (!texturesToUpdate.isEmpty()) {
                    model.updateTextures(texturesToUpdate);
                }

                if (!pending.isEmpty()) {
                    pendingTextures.put(model, pending);
                }
            }

            // Now fetch missing data, until we run out of texture memory budget
            for (int optimalSize = 16; optimalSize <= 1024; optimalSize = optimalSize << 1) {
                // Interruption is checked only between passes, so a pass already started runs to
                // completion.
                if (Thread.currentThread().isInterrupted()) {
                    Log.debug("DbNMLTextureFetchTask: Interrupted");
                    break;
                }

                // Go through all texture desc lists
                for (final NMLModel model : pendingTextures.keySet()) {
                    List<PendingTexture> pending = pendingTextures.get(model);

                    // Compute texture levels to be fetch from DB
                    texturesToUpdate.clear();
                    for (int i = 0; i < pending.size(); i++) {
                        PendingTexture item = pending.get(i);
                        NMLModel.MipChain newChain = item.chain;
                        // The chain's footprint at the start of this step. Growth is charged
                        // against the budget as the difference from this value.
                        int oldFootprint = newChain.estimateChainFootprint(newChain.getMinLevel());
                        int level;
                        // Moves down one level at a time while the level is above the requested
                        // one and smaller than optimalSize. The loop stops before a step whose
                        // added footprint would push the total past maxTextureSize.
                        for (level = newChain.getMinLevel(); level > item.level && optimalSize > newChain.getLevelSize(level); level--) {
                            // Stop when the next level would exceed the texture memory limit
                            if (totalFootprint + (newChain.estimateChainFootprint(level - 1) - oldFootprint) > maxTextureSize) {
                                break;
                            }
                        }
                        if (level < newChain.getMinLevel()) {
                            // Fetch missing textures from DB
                            Map<String, NMLModel.MipChain> mipChains = spatialDb.qryModelTextures(model, item.modelId, item.textureName, level, newChain.getMinLevel() - 1);
                            NMLModel.MipChain chain = mipChains.get(item.textureName);
                            // If nothing comes back, the footprint stays unchanged and the item is
                            // retried in the next pass.
                            if (chain != null) {
                                // The fetched lower levels go first and the existing textures
                                // follow, so the list stays ordered from min level upward.
                                List<Texture> chainTextures = new ArrayList<Texture>(chain.getTextures());
                                chainTextures.addAll(newChain.getTextures());
                                newChain = model.new MipChain(chain.getMinLevel(), chainTextures);
                                // Items are never removed from pending. Storing the grown chain
                                // lets the next, larger pass continue from its new min level.
                                item.chain = newChain;
                                texturesToUpdate.put(item.textureName, newChain);
                                totalFootprint += (newChain.estimateChainFootprint(newChain.getMinLevel()) - oldFootprint);
                            }
                        }
                    }

                    // Update textures
                    if (!texturesToUpdate.isEmpty()) {
                        model.updateTextures(texturesToUpdate);
                    }
                }
            }
            Log.debug("DbNMLTextureFetchTask: Total texture footprint " + totalFootprint);
    }

    /**
     * One texture whose chain needs lower levels than are loaded. It records the lowest level
     * wanted and the chain as it currently stands.
     */
    private final class PendingTexture {
        Integer modelId;
        String textureName;
        int level;
        NMLModel.MipChain chain;
    }
}
