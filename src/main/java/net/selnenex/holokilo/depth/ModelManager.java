/*
 * Creates and holds the depth model, set up with its input and output tensor names and a file path
 * in the app's OBB directory. The list holds a single model, so index 0 is the only index getModel
 * accepts.
 */
package net.selnenex.holokilo.depth;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModelManager {
    private List<InferenceModel> models;
    private final Context context;

    public ModelManager(Context context) {
        this.context = context;
        this.models = new ArrayList<>();
        models.add(createDepthModel());
    }

    private InferenceModel createDepthModel() {
        String modelPath = getModelPath(context);

        InferenceModel model = new InferenceModel(context, ModelType.DEPTH_ESTIMATION, "DepthEstimation", modelPath);
        model.addTensorName("image", "input1:0");
        model.setOutputName("resize_4/ResizeBilinear:0");
        return model;
    }

    public static boolean isModelMissing(Context context) {
        // Only checks that a file exists at the path built by getModelPath.
        return !new File(getModelPath(context)).exists();
    }

    public static String getModelPath(Context context) {
        return context.getObbDir() + "/main.21.net.selnenex.holokilo.obb";
    }

    public InferenceModel getModel(int index) {
        return models.get(index);
    }

    public enum ModelType {
        DEPTH_ESTIMATION,
    }
}
