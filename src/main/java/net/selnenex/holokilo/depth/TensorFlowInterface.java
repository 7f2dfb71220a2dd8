/*
 * Adds nothing to TensorFlowInferenceInterface: the constructor passes the AssetManager and model
 * path to the superclass unchanged.
 */
package net.selnenex.holokilo.depth;

import android.content.res.AssetManager;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * The depth model opened from its path, fed, run and fetched by InferenceModel.
 */
public class TensorFlowInterface extends TensorFlowInferenceInterface {
    public TensorFlowInterface(AssetManager assetManager, String modelPath) {
        super(assetManager, modelPath);
    }
}
