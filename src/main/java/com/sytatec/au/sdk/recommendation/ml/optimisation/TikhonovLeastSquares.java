package com.sytatec.au.sdk.recommendation.ml.optimisation;

import Jama.Matrix;

import com.sytatec.au.foundation.tool.LogIncoming;

public class TikhonovLeastSquares extends Optimiser {

    @Override
    public final double[] solve(double[][] scaledPoints, double[] targets, double alpha, double[] scales) {
        // One extra column for the intercept: 3 features give 4 parameters, and column 0 holds all
        // ones. scaledPoints must be non-empty.
        int numberOfParams = scaledPoints[0].length + 1;
        Matrix A = new Matrix(scaledPoints.length, numberOfParams);
        Matrix b = new Matrix(targets, targets.length);

        // first column holds the intercept term
        for (int i = 0; i < scaledPoints.length; i++) {
            A.set(i, 0, 1d);
            for (int j = 1; j < numberOfParams; j++) {
                A.set(i, j, scaledPoints[i][j - 1]);
            }
        }

        double[] result = null;
        // Only an alpha of exactly 0 skips regularisation.
        if (alpha != 0d) {
            Matrix AtA = A.c().a(A);

            Matrix L = Matrix.b(numberOfParams, numberOfParams);
            for (int i = 0; i < numberOfParams; i++) {
                // scales needs numberOfParams entries, with index 0 pairing with the intercept
                // column.
                L.set(i, i, scales[i] * scales[i]);
            }

            Matrix LtL = new Matrix(L.m, L.n);
            double[][] lLData = LtL.A;
            for (int i = 0; i < L.m; i++) {
                for (int j = 0; j < L.n; j++) {
                    // Example: scale 2 and alpha 10 give 2 * 2 * 10 = 40 on the diagonal.
                    lLData[i][j] = alpha * L.A[i][j];
                }
            }

            // Any exception is logged and leaves result null, which Regressor.fit reports as
            // failure.
            try {
                if ((LtL.m != AtA.m) || (LtL.n != AtA.n)) {
                    throw new IllegalArgumentException("Matrix dimensions must agree.");
                }
                Matrix ALtALtL = new Matrix(AtA.m, AtA.n);
                double[][] aAlALlLData = ALtALtL.A;
                for (int i = 0; i < AtA.m; i++) {
                    for (int j = 0; j < AtA.n; j++) {
                        aAlALlLData[i][j] = AtA.A[i][j] + LtL.A[i][j];
                    }
                }

                result = ALtALtL.d().a(A.c()).a(b).b();
            } catch (Exception e) {
                LogIncoming.logError(TikhonovLeastSquares.class.getName(), "Unable to inverse AtALtL", e);
            }
        } else {
            try {
                result = A.d().a(b).b();
            } catch (Exception e) {
                LogIncoming.logError(TikhonovLeastSquares.class.getName(), "Unable to inverse A", e);
            }
        }
        return result;
    }

}
