/*
 * Stand-in for tensorflow-android's TensorFlowInferenceInterface, whose native library loads only
 * on Android. It holds only the members HoloKilo calls and runs the GraphDef with TensorFlow Java.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<>();
    private final Map<String, TFloat32> outputs = new HashMap<>();

    /**
     * Loads the GraphDef from a file path, else from the app's assets.
     */
    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try {
            File file = new File(model);
            byte[] bytes;
            // Unlike the Android class, which tries the asset first and falls back to a file only
            // for names without the asset prefix, this stub tries a file first.
            if (file.exists()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                String name = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
                try (InputStream in = assetManager.open(name)) {
                    bytes = in.readAllBytes();
                }
            }
            graph.importGraphDef(GraphDef.parseFrom(bytes));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public void feed(String inputName, float[] src, long... dims) {
        Tensor old = feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    public void run(String[] outputNames) {
        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> feed : feeds.entrySet()) {
            runner.feed(feed.getKey(), feed.getValue());
        }
        for (String name : outputNames) {
            runner.fetch(name);
        }
        closeOutputs();
        Result result = runner.run();
        for (int i = 0; i < outputNames.length; i++) {
            outputs.put(outputNames[i], (TFloat32) result.get(i));
        }
        for (Tensor feed : feeds.values()) {
            feed.close();
        }
        feeds.clear();
    }

    public void fetch(String outputName, float[] dst) {
        // A name the last run did not fetch gives a NullPointerException here, where the Android
        // class throws a RuntimeException naming the node.
        outputs.get(outputName).copyTo(DataBuffers.of(dst, false, false));
    }

    private void closeOutputs() {
        for (TFloat32 output : outputs.values()) {
            output.close();
        }
        outputs.clear();
    }
}
