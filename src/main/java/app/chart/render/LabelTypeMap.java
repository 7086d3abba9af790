/*
 * Maps the ordinal of each AxisLabels constant to a small case number: xAndYLabels gives 1,
 * xLabels gives 2 and yLabels gives 3, while any other ordinal stays 0.
 */
package app.chart.render;

import app.chart.model.AxisLabels;

class LabelTypeMap {
    static final int[] ordinalMap;

    static {
        ordinalMap = new int[AxisLabels.values().length];
        // Each assignment has its own NoSuchFieldError guard, so a missing constant leaves only
        // its own entry at 0.
        try {
            LabelTypeMap.ordinalMap[AxisLabels.xAndYLabels.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            LabelTypeMap.ordinalMap[AxisLabels.xLabels.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            LabelTypeMap.ordinalMap[AxisLabels.yLabels.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
