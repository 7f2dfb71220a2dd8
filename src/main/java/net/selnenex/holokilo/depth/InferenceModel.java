/*
 * Wraps one TensorFlowInterface graph loaded from modelPath, with a scaling step for input images
 * and a single inference call. runInference looks up its input tensor through tensorNames and its
 * output through outputName. So addTensorName("image", ...) and setOutputName must both run before
 * runInference, as ModelManager does.
 */
package net.selnenex.holokilo.depth;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public class InferenceModel {
    protected HashMap<String, float[]> inputs;

    protected final String modelPath;
    protected TensorFlowInterface tensorFlow;
    protected ModelManager.ModelType type;
    protected String outputName;
    protected String modelName;
    protected HashMap<String, String> tensorNames;

    public InferenceModel(Context context, ModelManager.ModelType type, String modelName, String modelPath) {
        this.type = type;
        this.modelName = modelName;
        this.outputName = null;
        this.tensorNames = new HashMap<>();
        this.modelPath = modelPath;
        inputs = new HashMap<>();
        tensorFlow = new TensorFlowInterface(context.getAssets(), modelPath);
    }

    public Bitmap resizeForModel(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // number must be multiple of 32
        // saving aspect ratio
        // resized size must be below 384x384
        float factor = Math.max(width, height) / 384f;
        width = (int) (Math.ceil(width / factor / 32f) * 32f);
        height = (int) (Math.ceil(height / factor / 32f) * 32f);

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public void addTensorName(String key, String value) {
        // The first value stored for a key wins, and later duplicates are ignored.
        if (!tensorNames.containsKey(key))
            tensorNames.put(key, value);
    }

    public float[] runInference(float[] array, int width, int height) {
        // Output holds one float per pixel. The input is fed as shape 1x3xheightxwidth, so array
        // must hold 3*width*height values.
        float[] output = new float[width * height];
        tensorFlow.feed(getTensorName("image"), array, 1L, 3L, height, width);
        tensorFlow.run(new String[]{outputName});
        tensorFlow.fetch(outputName, output);
        return output;
    }

    public String getTensorName(String name) {
        return tensorNames.get(name);
    }
}
