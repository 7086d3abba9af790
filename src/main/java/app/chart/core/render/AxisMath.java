/*
 * Centring helper: with space 480 and used 300 the margin is 90; used wider than space gives a
 * negative margin.
 */
package app.chart.core.render;

public class AxisMath {

    /**
     * The margin that centres what is used of a space: (space - used) / 2.
     */
    public static double center(int space, double used) {
        return (space - used) / 2;
    }
}
