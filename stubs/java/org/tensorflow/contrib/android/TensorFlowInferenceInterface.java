// Stand-in for TensorFlow's Android inference interface (org.tensorflow:tensorflow-android), whose
// native library runs on Android only. It hands on to TF Java (org.tensorflow:tensorflow-core-api):
// a frozen GraphDef is imported into a Graph and run in a Session. Only the members SpectroModel calls.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<>();
    private final Map<String, Tensor> outputs = new HashMap<>();
    private Result result;

    /**
     * Loads the graph from the app's assets; a "file:///android_asset/" prefix is allowed.
     */
    public TensorFlowInferenceInterface(AssetManager assetManager, String modelFileName) {
        // Only the asset manager is tried, unlike TensorFlow's class, which falls back to opening
        // the name as a file path when it has no asset prefix and is not an asset.
        this(open(assetManager, modelFileName.replaceFirst("^file:///android_asset/", "")));
    }

    /**
     * Loads the graph from a stream holding a serialized GraphDef. The stream is read to its end
     * but not closed.
     */
    public TensorFlowInferenceInterface(InputStream modelStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            modelStream.transferTo(bytes);
            graph.importGraphDef(GraphDef.parseFrom(bytes.toByteArray()));
        } catch (IOException e) {
            graph.close();
            throw new UncheckedIOException("failed to load model", e);
        } catch (RuntimeException e) {
            graph.close();
            throw e;
        }
        session = new Session(graph);
    }

    private static InputStream open(AssetManager assetManager, String name) {
        try {
            return assetManager.open(name);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to open model " + name, e);
        }
    }

    /**
     * Feeds a float tensor of the given shape to the input node ("name" or "name:index").
     */
    public void feed(String inputName, float[] src, long... dims) {
        Tensor old = feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    /**
     * Runs the graph from the fed inputs to the given outputs, then drops the feeds.
     */
    public void run(String[] outputNames) {
        closeOutputs();
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
        }
        try {
            result = runner.run();
        } finally {
            closeFeeds();
        }
        for (int i = 0; i < outputNames.length; i++) {
            outputs.put(outputNames[i], result.get(i));
        }
    }

    /**
     * Copies the float output of the last run into dst, which must hold at least its values.
     */
    public void fetch(String outputName, float[] dst) {
        Tensor tensor = outputs.get(outputName);
        if (tensor == null) {
            // TensorFlow's class throws a plain RuntimeException here; IllegalArgumentException is
            // a subclass, so code catching RuntimeException behaves the same.
            throw new IllegalArgumentException("output " + outputName + " was not run");
        }
        ((TFloat32) tensor).copyTo(DataBuffers.of(dst, false, false));
    }

    public void close() {
        closeFeeds();
        closeOutputs();
        session.close();
        graph.close();
    }

    private void closeFeeds() {
        feeds.values().forEach(Tensor::close);
        feeds.clear();
    }

    private void closeOutputs() {
        outputs.clear();
        if (result != null) {
            result.close();
            result = null;
        }
    }
}
