package com.renvinor.vectorlayers;

import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.Projection;

/**
 * Vector layer of NML 3D models.
 */
public class NMLModelLayer extends VectorLayer<NMLModel> {

    public NMLModelLayer(Projection projection) {
        super(projection);
    }
}
