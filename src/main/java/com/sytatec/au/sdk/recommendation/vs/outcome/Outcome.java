/*
 * Turns one observed video map into a numeric training target.
 */
package com.sytatec.au.sdk.recommendation.vs.outcome;

import com.sytatec.au.sdk.recommendation.ds.VideoMap;

public abstract class Outcome {

    public abstract double evaluate(VideoMap map);
}
