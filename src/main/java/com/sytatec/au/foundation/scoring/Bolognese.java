/*
 * Algorithm subclass that only passes its id to the base constructor.
 */
package com.sytatec.au.foundation.scoring;

public class Bolognese extends Algorithm {

    public Bolognese(int algorithmId) {
        super(algorithmId);
    }

}
