/*
 * Builds a small TensorFlow graph with the node names the app feeds and fetches, and writes it as
 * a serialized GraphDef. Tests can then put a model file in place without the real model.
 */
package net.selnenex.holokilo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.tensorflow.Graph;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

/**
 * Writes a small stand-in for the depth model, with its node names: input1, a 1x3x384x384 picture,
 * in; resize_4/ResizeBilinear, its brightness at 384x384, out.
 */
public final class TinyModel {
    private TinyModel() {
    }

    public static void write(File file) throws IOException {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Placeholder<TFloat32> input = tf.withName("input1").placeholder(TFloat32.class,
                    Placeholder.shape(Shape.of(1, 3, 384, 384)));
            // the mean of the three channels, as a 1x384x384x1 picture
            var brightness = tf.expandDims(tf.math.mean(input, tf.constant(1)), tf.constant(-1));
            // Resizing to the same 384x384 changes nothing; the op is there so that its node is
            // named resize_4/ResizeBilinear.
            tf.withSubScope("resize_4").withName("ResizeBilinear").image
                    .resizeBilinear(brightness, tf.constant(new int[]{384, 384}));
            // The model's directory may not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), graph.toGraphDef().toByteArray());
        }
    }
}
