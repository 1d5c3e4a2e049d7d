/*
 * Dense linear-algebra and conversion helpers over plain arrays. Nothing checks dimensions, so
 * mismatched shapes end in ArrayIndexOutOfBoundsException. Every method allocates its result,
 * except invert, which writes the inverse back into the rows of its argument.
 */
package matrix;

/**
 * Matrix and array helpers. Matrices are row-major double[rows][columns].
 */
public final class MatrixMath {
    private MatrixMath() { }

    public static double[][] transpose(double[][] m) {
        // Sizes come from row 0, so every row must be at least as long as the first; a 2×3 input
        // gives a 3×2 result.
        double[][] result = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }

    /**
     * a·b; a's column count must equal b's row count.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        double[][] result = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            // The i-k-j order walks rows of b and of the result in sequence, and each term a[i][k]
            // is spread across row i of the result.
            for (int k = 0; k < b.length; k++) {
                for (int j = 0; j < b[0].length; j++) {
                    result[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return result;
    }

    /**
     * m·v; v needs at least m's column count of entries.
     */
    public static double[] multiplyVector(double[][] m, double[] v) {
        double[] result = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            // Using m[i].length lets rows differ in length; entries of v beyond the longest row
            // are ignored.
            for (int j = 0; j < m[i].length; j++) {
                result[i] += m[i][j] * v[j];
            }
        }
        return result;
    }

    /**
     * Same as multiplyVector.
     */
    public static double[] multiply(double[][] m, double[] v) {
        return multiplyVector(m, v);
    }

    /**
     * Inverts a square matrix in place (Gauss-Jordan with partial pivoting) and returns it.
     *
     * @throws ArithmeticException when the matrix is singular
     */
    public static double[][] invert(double[][] m) {
        int n = m.length;
        // Builds the augmented block [m | I] with n×2n entries; after elimination the right half
        // holds the inverse.
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                // The entry with the largest absolute value in the column, from row col down,
                // becomes the pivot. If that entry is zero, the whole column below is zero and the
                // matrix is singular.
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
                    pivot = row;
            }
            if (a[pivot][col] == 0)
                throw new ArithmeticException("singular matrix");
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;

            double p = a[col][col];
            for (int j = 0; j < 2 * n; j++) {
                // Dividing the pivot row makes its pivot 1. p is read beforehand because
                // a[col][col] itself changes inside the loop.
                a[col][j] /= p;
            }
            for (int row = 0; row < n; row++) {
                double factor = a[row][col];
                // Subtracting factor times the pivot row clears column col in every other row;
                // rows whose factor is already zero are skipped.
                if (row == col || factor == 0)
                    continue;
                for (int j = 0; j < 2 * n; j++) {
                    a[row][j] -= factor * a[col][j];
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // The right half is copied into m's own rows, so the caller's matrix is overwritten;
            // for example, [[2,0],[0,4]] becomes [[0.5,0],[0,0.25]].
            System.arraycopy(a[i], n, m[i], 0, n);
        }
        return m;
    }

    /**
     * The top-left block of rows × columns, as a copy.
     */
    public static double[][] slice(double[][] m, int rows, int columns) {
        double[][] result = new double[rows][columns];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(m[i], 0, result[i], 0, columns);
        }
        return result;
    }

    /**
     * length values from offset, as a copy. For example, offset 24 and length 8 give indices 24 to
     * 31.
     */
    public static float[] slice(float[] values, int offset, int length) {
        float[] result = new float[length];
        System.arraycopy(values, offset, result, 0, length);
        return result;
    }

    /**
     * One value for the array: its mean, so a one-element array gives that element.
     */
    public static double toScalar(float[] values) {
        double sum = 0;
        for (float value : values) {
            sum += value;
        }
        // An empty array gives 0.0/0, which is NaN; {1, 2} gives 1.5.
        return sum / values.length;
    }

    public static double[] toDoubleArray(float[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static float[] toFloatArray(double[] values) {
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // The narrowing cast rounds to the nearest float, so precision beyond about seven
            // significant digits is lost.
            result[i] = (float) values[i];
        }
        return result;
    }
}
