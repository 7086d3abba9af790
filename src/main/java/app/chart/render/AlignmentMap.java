/*
 * Maps Alignment ordinals to codes: Right 1, Centre 2, Left 3, any other constant 0. Each
 * assignment catches NoSuchFieldError, so a constant missing at run time leaves the rest mapped.
 */
package app.chart.render;

import app.model.Alignment;

class AlignmentMap {
    static final int[] ordinals = new int[Alignment.values().length];
    
    static {
    	try {
    		ordinals[Alignment.Right.ordinal()] = 1;
    	} catch (NoSuchFieldError e) {}
    	try {
    		ordinals[Alignment.Centre.ordinal()] = 2;
    	} catch (NoSuchFieldError e) {}
    	try {
    		ordinals[Alignment.Left.ordinal()] = 3;
    	} catch (NoSuchFieldError e) {}
    }
}
