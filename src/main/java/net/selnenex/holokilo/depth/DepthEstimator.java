/*
 * Turns a bitmap into a filtered grayscale depth map. The image is scaled by the model, centered
 * on a transparent 384x384 canvas, converted to floats, run through model 0 from ModelManager,
 * turned back into a bitmap and passed through MaxNeighborFilter. The constructor loads the model
 * and release drops it, so estimateDepth works only between the two.
 */
package net.selnenex.holokilo.depth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import net.selnenex.holokilo.image2.ImageUtils;
import net.selnenex.holokilo.log.Logger;

public class DepthEstimator {
    private static final Logger logger = new Logger();

    private ModelManager modelManager;

    private InferenceModel model = null;


    public DepthEstimator(Activity activity) {
        modelManager = new ModelManager(activity);
        model = modelManager.getModel(0);
    }

    public Bitmap estimateDepth(Bitmap image) {
        final int modelSize = 384;
        // pad the image to below or equal 384x384
        Bitmap maskedBitmap = Bitmap.createBitmap(modelSize, modelSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskedBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        // resize the image to fit the model
        Bitmap resizedImage = model.resizeForModel(image);
        int resizedWidth = resizedImage.getWidth();
        int resizedHeight = resizedImage.getHeight();
        // Centers the scaled image: a 768x512 input is scaled to 384x256, which gives leftMargin 0
        // and topMargin 64.
        float leftMargin = (modelSize - resizedWidth) / 2f;
        float topMargin = (modelSize - resizedHeight) / 2f;

        canvas.drawBitmap(resizedImage, leftMargin, topMargin, null);

        float[] input = ImageUtils.bitmapToChannels(maskedBitmap);
        // Timing starts after the channel conversion, and end is read after the filter and the
        // recycles, so the logged time covers more than inference alone.
        long start = SystemClock.uptimeMillis();
        float[] output = model.runInference(input, modelSize, modelSize);
        Bitmap depthMap = ImageUtils.floatsToGrayBitmap(output, modelSize, modelSize, resizedWidth, resizedHeight);

        Bitmap filteredBitmap = MaxNeighborFilter.filter(depthMap);

        depthMap.recycle();
        maskedBitmap.recycle();
        long end = SystemClock.uptimeMillis();

        logger.debug("Inference time: " + (end - start));
        return filteredBitmap;
    }

    public void release() {
        model = null;
        modelManager = null;
    }
}
