/*
 * Fits linear weights, intercept first, by least squares with Jama matrices. The points are copied
 * into a design matrix with a leading column of ones. With a nonzero alpha it solves the normal
 * equations with a diagonal penalty of alpha times each scale squared; with a zero alpha it
 * inverts the design matrix directly. Any failure while solving is logged and yields null.
 */
package com.sytatec.au.sdk.recommendation.ml.optimisation;

import Jama.Matrix;

import com.sytatec.au.foundation.tool.LogIncoming;

public class TikhonovLeastSquares extends Optimiser {

    @Override
    public final double[] solve(double[][] scaledPoints, double[] targets, double alpha, double[] scales) {
        // For example, rows of 3 features give 4 parameters and design rows [1, x0, x1, x2]. Every
        // row must be at least as wide as the first row.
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
        if (alpha != 0d) {
            Matrix AtA = A.transpose().times(A);

            Matrix L = Matrix.identity(numberOfParams, numberOfParams);
            for (int i = 0; i < numberOfParams; i++) {
                // scales needs one entry per parameter, intercept included. Each diagonal entry
                // gets the square, so a scale of 2 puts 4 there.
                L.set(i, i, scales[i] * scales[i]);
            }

            Matrix LtL = new Matrix(L.getRowDimension(), L.getColumnDimension());
            double[][] lLData = LtL.getArray();
            for (int i = 0; i < L.getRowDimension(); i++) {
                for (int j = 0; j < L.getColumnDimension(); j++) {
                    // Multiplying by alpha turns that entry into the penalty: alpha 10 with scale
                    // 2 gives 40 on the diagonal.
                    lLData[i][j] = alpha * L.getArray()[i][j];
                }
            }

            try {
                if ((LtL.getRowDimension() != AtA.getRowDimension()) || (LtL.getColumnDimension() != AtA.getColumnDimension())) {
                    throw new IllegalArgumentException("Matrix dimensions must agree.");
                }
                Matrix ALtALtL = new Matrix(AtA.getRowDimension(), AtA.getColumnDimension());
                double[][] aAlALlLData = ALtALtL.getArray();
                for (int i = 0; i < AtA.getRowDimension(); i++) {
                    for (int j = 0; j < AtA.getColumnDimension(); j++) {
                        aAlALlLData[i][j] = AtA.getArray()[i][j] + LtL.getArray()[i][j];
                    }
                }

                // Solves (AᵀA + alpha·L) w = Aᵀb through an explicit inverse. The column-packed
                // copy flattens the n-by-1 result into the weight array.
                result = ALtALtL.inverse().times(A.transpose()).times(b).getColumnPackedCopy();
            } catch (Exception e) {
                LogIncoming.logError(TikhonovLeastSquares.class.getName(), "Unable to inverse AtALtL", e);
            }
        } else {
            try {
                // Jama's inverse also accepts a non-square A, solving by QR in the least-squares
                // sense. A singular or rank-deficient A throws, and the error is logged here.
                result = A.inverse().times(b).getColumnPackedCopy();
            } catch (Exception e) {
                LogIncoming.logError(TikhonovLeastSquares.class.getName(), "Unable to inverse A", e);
            }
        }
        // null means solving failed. Regressor.fit reports this as a failed fit.
        return result;
    }

}
