/*
 * Chooses and loads mipmap levels for 3D model textures so that each texture's detail roughly
 * matches the model's projected size on screen, within a total footprint budget. run first
 * estimates each model's screen size through the renderer, trims chains that hold more levels than
 * that size needs and queues requests for missing levels. It then raises a size cap from 16 to
 * 1024 in doubling passes, loading extra levels from the database while the budget allows. Results
 * reach each model through updateTextures, so one model can receive several updates during a
 * single run.
 */
package com.renvinor.tasks2;

import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.render.MapRenderer;
import com.renvinor.tasks.Task;
import com.renvinor.style2.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task for fetching model textures from database
 */
public final class ModelTextureFetchTask implements Task {
    /**
     * Database
     */
    private SpatialLite db;
    /**
     * Models to process textures for
     */
    private Map<Integer, NMLModel> models;
    /**
     * Lowest mip-mapping level to retrieve
     */
    private int floorLevel;
    /**
     * Maximum total texture footprint
     */
    private int budget;
    /**
     * Renderer that projects the models' bounds to the screen
     */
    private MapRenderer mapRenderer;

    /**
     * Constructor
     *
     * @param db
     *            Database
     * @param components
     *            Related components
     * @param models
     * 			  Model to retrieve textures for                                                           
     * @param floorLevel
     *            Lowest mip-mapping level to retrieve
     * @param budget
     *            Maximum total texture footprint
     */
    public ModelTextureFetchTask(final SpatialLite db, final Components components, 
        final Map<Integer, NMLModel> models, final int floorLevel, final int budget) {

    	this.db = db;
        this.models = models;
        this.floorLevel = floorLevel;
        this.budget = budget;
        // The renderer is taken once here, so the size estimates in run use whichever renderer the
        // components held at construction time.
        this.mapRenderer = components.mapRenderers.getMapRenderer();
    }

    @Override
    public final void run() {
        // Records one missing range for a texture: the target level and the chain it extends. The
        // chain field is replaced after each successful load, so later passes start from the new
        // lowest level.
        class TextureRequest {
            Integer modelKey;
            String textureName;
            int level;
            NMLModel.MipChain chain;
        }
        // Only models with at least one request get an entry, so the second phase visits no other
        // models.
        Map<NMLModel, List<TextureRequest>> requests = new HashMap<NMLModel, List<TextureRequest>>();
        // Scratch map reused for every model and cleared before each one, so updateTextures
        // receives only that model's changes.
        Map<String, NMLModel.MipChain> updatedTextures = new HashMap<String, NMLModel.MipChain>();
        // Running footprint of all chains kept or loaded, which the second phase compares against
        // budget.
        int totalTextureFootprint = 0;
        for (Integer modelKey : models.keySet()) {
            // Preliminarily estimate size (and resolution) of the model 
            NMLModel model = models.get(modelKey);
            int textureSize;
            ImmutableMapPos minBounds = model.getMinBounds();
            ImmutableMapPos maxBounds = model.getMaxBounds();
            if (minBounds != null && maxBounds != null) {
            	float modelCenterX = (minBounds.x + maxBounds.x) * 0.5f;
            	float modelCenterY = (minBounds.y + maxBounds.y) * 0.5f;
            	float modelCenterZ = (minBounds.z + maxBounds.z) * 0.5f;

            	float modelScaleX = (maxBounds.x - minBounds.x) * 0.5f;
            	float modelScaleY = (maxBounds.y - minBounds.y) * 0.5f;
            	float modelScaleZ = (maxBounds.z - minBounds.z) * 0.5f;
            	
            	MapPos centerPos = this.mapRenderer.worldToScreen(modelCenterX, modelCenterY, modelCenterZ);
            	MapPos xPos = this.mapRenderer.worldToScreen(+modelScaleX + modelCenterX, modelCenterY, modelCenterZ);
            	MapPos yPos = this.mapRenderer.worldToScreen(modelCenterX, +modelScaleY + modelCenterY, modelCenterZ);
            	MapPos zPos = this.mapRenderer.worldToScreen(modelCenterX, modelCenterY, +modelScaleZ + modelCenterZ);
            	// Offsets from the projected center give the on-screen length of each half-extent
            	// axis.
            	xPos.setCoords(xPos.x - centerPos.x, xPos.y - centerPos.y);
            	yPos.setCoords(yPos.x - centerPos.x, yPos.y - centerPos.y);
            	zPos.setCoords(zPos.x - centerPos.x, zPos.y - centerPos.y);
            	
            	// Twice the longest projected half-extent plus one approximates the on-screen
            	// diameter; e.g. offsets of length 100, 40 and 60 give 201.
            	textureSize = (int) (Math.max(xPos.getLength2D(), Math.max(yPos.getLength2D(), zPos.getLength2D())) * 2.0f) + 1;
            } else {
            	// Without bounds the size cannot be projected, so 1024 is assumed.
            	textureSize = 1024;
            }

            // Determine which textures need refresh
            List<TextureRequest> textureRequests = new ArrayList<TextureRequest>();
            // Level info is queried from the database lazily, at most once per model, and only
            // when some texture has no chain yet.
            Map<String, Integer> levelMap = null;
            updatedTextures.clear();
            for (Texture baseTexture : model.getBaseModel().getLabelsList()) {
                NMLModel.MipChain chain = model.getMipChainMap().get(baseTexture.getName());
                if (chain == null) {
                    if (levelMap == null) {
                        levelMap = db.qryModelMaxTextureLevels(model, modelKey);
                    }
                    // Textures with no stored levels are skipped entirely, adding neither a
                    // request nor any footprint.
                    if (!levelMap.containsKey(baseTexture.getName())) {
                        continue;
                    }
                    // A fresh chain gets one above the highest stored level, in the argument
                    // position other constructions use for the lowest loaded level, with no
                    // textures, so every stored level counts as missing.
                    chain = model.new MipChain(levelMap.get(baseTexture.getName()) + 1, new ArrayList<Texture>());
                }

                // Walks down from the top level until a level's size reaches textureSize, but
                // never below floorLevel; the result is the level this texture should reach.
                int neededLevel = chain.getMaxLevel() - 1;
                while (neededLevel > floorLevel && chain.getLevelSize(neededLevel) < textureSize) {
                    neededLevel--;
                }

                // A needed level below the lowest loaded one means the data must come from the
                // database in the second phase; nothing is loaded here.
                if (neededLevel < chain.getMinLevel()) {
                    // We are missing a requested mip-map level
                    TextureRequest request = new TextureRequest();
                    request.modelKey = modelKey;
                    request.textureName = baseTexture.getName();
                    request.level = neededLevel;
                    request.chain = chain;
                    textureRequests.add(request);
                }

                if (neededLevel > chain.getMinLevel() + 1) {
                    // We have too many mip-map levels retrieved
                    int newIdx = neededLevel - chain.getMinLevel() - 1;
                    List<Texture> reducedTextures = chain.getTextures().subList(newIdx, chain.getTextures().size());
                    chain = model.new MipChain(chain.getMinLevel() + newIdx, reducedTextures);
                    updatedTextures.put(baseTexture.getName(), chain);
                }
                // Counted after any trim, so dropped levels free budget for the second phase.
                totalTextureFootprint += chain.estimateChainFootprint(chain.getMinLevel());
            }

            // Update textures, if necessary
            if (!updatedTextures.isEmpty()) {
                model.updateTextures(updatedTextures);
            }

            // Add model to the request list
            if (!textureRequests.isEmpty()) {
                requests.put(model, textureRequests);
            }
        }

        // Raise the allowed texture size step by step, up to 1024
        for (int maxSize = 16; maxSize <= 1024; maxSize <<= 1) {
            // Checked once per pass; on interrupt, updates from earlier passes stay applied on the
            // models.
            if (Thread.currentThread().isInterrupted()) {
                Log.debug("DbNMLTextureFetchTask: Interrupted");
                break;
            }
            // Check if we can retrieve additional mip-maps from the database
            for (NMLModel model : requests.keySet()) {
                List<TextureRequest> textureRequests = requests.get(model);
                updatedTextures.clear();
                for (TextureRequest request : textureRequests) {
                    NMLModel.MipChain chain = request.chain;

                    // Footprint of what is loaded now, subtracted below so only the growth is
                    // charged against budget.
                    int currentFootprint = chain.estimateChainFootprint(chain.getMinLevel());
                    int neededLevel = chain.getMinLevel();
                    // Steps down one level at a time while the target is not reached, the current
                    // level is still smaller than maxSize, and swapping the current footprint for
                    // that of the next lower level keeps the total within budget.
                    while (neededLevel > request.level && maxSize > chain.getLevelSize(neededLevel)
                            && totalTextureFootprint + chain.estimateChainFootprint(neededLevel - 1) - currentFootprint <= budget) {
                        neededLevel--;
                    }

                    // Only the gap is fetched, from neededLevel up to one below the current lowest
                    // level.
                    if (neededLevel < chain.getMinLevel()) {
                        // The mip-mapping level is increased, retrieve new data from database
                        NMLModel.MipChain updateChain = db.qryModelTextures(model, request.modelKey, request.textureName, neededLevel, chain.getMinLevel() - 1).get(request.textureName);
                        // A null result leaves the request and footprint unchanged, so a later
                        // pass with a larger cap can query the same range again.
                        if (updateChain != null) {
                            // New levels go in front so the list stays ordered from the lowest
                            // level upward, matching the min level taken from the query result.
                            List<Texture> joinedTextures = new ArrayList<Texture>(updateChain.getTextures());
                            joinedTextures.addAll(chain.getTextures());

                            NMLModel.MipChain joinedChain = model.new MipChain(updateChain.getMinLevel(), joinedTextures);
                            request.chain = joinedChain;
                            updatedTextures.put(request.textureName, joinedChain);
                            // Only the difference is added, so the total follows the joined chain
                            // without counting existing levels twice.
                            totalTextureFootprint += joinedChain.estimateChainFootprint(joinedChain.getMinLevel()) - currentFootprint;
                        }
                    }
                }

                // Update textures, if necessary
                if (!updatedTextures.isEmpty()) {
                    model.updateTextures(updatedTextures);
                }
            }
        }
        // The logged total covers both phases, including passes cut short by an interrupt.
        Log.debug("DbNMLTextureFetchTask: Total texture footprint " + totalTextureFootprint);
    }
}
