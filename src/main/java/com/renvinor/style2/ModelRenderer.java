package com.renvinor.style2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL part of the renderer that draws an NML model: the OpenGL renderer is absent
 * here, so this keeps the model's meshes and the texture mip chains it is given, and draws nothing.
 */
public class ModelRenderer {
    private Document model;
    private final Map<String, List<Texture>> mipChains = new HashMap<String, List<Texture>>();

    public void load(GL10 gl, Document model) {
        this.model = model;
    }

    public void setMipChain(GL10 gl, String textureName, List<Texture> textures) {
        mipChains.put(textureName, textures);
    }

    public void draw(GL10 gl, boolean withMaterials) {
    }

    public void release(GL10 gl) {
        model = null;
        mipChains.clear();
    }
}
