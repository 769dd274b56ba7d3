package com.sytatec.au.sdk.recommendation.ml;

public class IncomingMath {

    /**
     * Compute the dot product of two vectors x and w which are stored as doubles. Operates directly on the input arrays. w's first element is the
     * intercept, so x's assumed size is one less than the size of w; the intercept is only added when leadingIntercept is true.
     * 
     * @param x
     *            A vector
     * @param w
     *            A vector whose first element is the intercept
     * @param leadingIntercept
     *            True if the intercept should be added
     * @return the linear combination of the vectors
     */
    public static double dotProduct(double[] x, double[] w, boolean leadingIntercept) {
        double result = leadingIntercept ? w[0] : 0.0d;
        // w needs x.length + 1 entries, since w[0] is never multiplied. Example: x {2,3}, w
        // {1,4,5} gives 1+8+15 = 24, or 23 without intercept.
        for (int i = 0; i < x.length; i++) {
            result += w[i + 1] * x[i];
        }
        return result;
    }

}
