/*
 * Small feed-forward network that Gson fills from a batch payload. There is one list of layers per
 * observer, and each layer is a dense matrix, an optional bias and a named activation. apply feeds
 * L, a and b through the chosen layers in order and reads the first three outputs.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.SerializedName;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;
import java.util.Objects;

/**
 * Lab to Lab correction network of a calibration batch, one per observer. Each layer computes
 * activation(weights · x + bias); the input is L, a, b and the last layer gives the corrected L,
 * a, b.
 */
final class CorrectionCurve {

    static final class Layer {
        double[][] weights;
        double[] bias;
        /** "tanh", "relu" or "sigmoid"; anything else is linear */
        String activation;

        double[] apply(double[] x) {
            // The output size is the number of weight rows. Each row needs at least as many
            // columns as the input has values.
            double[] y = new double[weights.length];
            for (int i = 0; i < y.length; i++) {
                // A missing bias counts as zero.
                double sum = bias == null ? 0. : bias[i];
                for (int j = 0; j < x.length; j++) {
                    sum += weights[i][j] * x[j];
                }
                // Example: a sum of -0.5 gives -0.5 with no activation or an unknown name, 0 with
                // relu, about 0.378 with sigmoid, and about -0.462 with tanh.
                y[i] = "tanh".equals(activation) ? Math.tanh(sum)
                        : "relu".equals(activation) ? Math.max(0., sum)
                        : "sigmoid".equals(activation) ? 1. / (1. + Math.exp(-sum)) : sum;
            }
            return y;
        }
    }

    /**
     * The JSON key is "two_degree".
     */
    @SerializedName("two_degree")
    List<Layer> twoDegree;
    /**
     * The JSON key is "ten_degree".
     */
    @SerializedName("ten_degree")
    List<Layer> tenDegree;

    /**
     * The result keeps the reading's illuminant and takes the given observer.
     */
    Lab apply(Lab lab, Observer observer) {
        // TEN_DEGREE selects tenDegree; every other observer selects twoDegree. A missing list
        // fails with a NullPointerException.
        List<Layer> layers = Objects.requireNonNull(observer == Observer.TEN_DEGREE ? tenDegree : twoDegree,
                "no correction curve for observer " + observer);
        double[] x = {lab.getL(), lab.getA(), lab.getB()};
        for (Layer layer : layers) {
            x = layer.apply(x);
        }
        // The last layer must produce at least three outputs.
        return new Lab(x[0], x[1], x[2], lab.getIlluminant(), observer);
    }
}
