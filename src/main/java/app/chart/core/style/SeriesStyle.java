/*
 * Holds every setting of a dial chart: its share of the plot and shape, the sweep in degrees,
 * three bands, ticks with labels, fonts and colours, and the needle's shape. Positions along the
 * dial are shares of the sweep, so one setting of sweep moves bands, ticks and needles together.
 * Bands and ticks are stored as parallel arrays, read through fixed accessors for bands A, B and
 * C.
 */
package app.chart.core.style;

import app.style.CellStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

/**
 * The style of a dial chart: the dial's size and sweep, its three coloured bands, its ticks and the needles.
 * Positions on the dial (band edges, ticks, values) are shares of the sweep, from 0 to 1.
 */
public class SeriesStyle extends CellStyle {

    /**
     * The dial fills 90% of the plot, leaving a small margin.
     */
    private double ratio = 0.9;
    private boolean uniform = true;
    /**
     * 270 degrees is three quarters of a circle, so a position of 0.5 lies 135 degrees along the
     * dial.
     */
    private double sweep = 270;
    /**
     * With a radius of 100 pixels the bands are 25 pixels thick.
     */
    private double innerRatio = 0.25;
    private int labelOffset = 16;
    /**
     * Parallel to labels: tick i sits at values[i] and shows labels[i]; setTicks replaces both
     * together to keep them aligned.
     */
    private double[] values = { 0, 0.25, 0.5, 0.75, 1 };
    private String[] labels = { "0%", "25%", "50%", "75%", "100%" };
    /**
     * Band i runs from offsets[i] to sizes[i], so by default A covers 0 to 0.6, B 0.6 to 0.85 and
     * C 0.85 to 1, meeting end to end over the whole sweep.
     */
    private double[] offsets = { 0, 0.6, 0.85 };
    private double[] sizes = { 0.6, 0.85, 1 };
    private Color[] colors = { new Color(0x4caf50), new Color(0xffc107), new Color(0xf44336) };
    private boolean drawsLeaders = true;
    private boolean showTickLabels = true;
    private Color leaderColor = Color.DARK_GRAY;
    private BasicStroke leaderStroke = new BasicStroke(2f);
    private Font captionFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private Font valueFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    private Color textColor = Color.BLACK;
    private boolean showNames = true;
    private boolean showText = true;
    /**
     * Null by default, so values show as percentages until a pattern is set.
     */
    private String pattern;
    private double outerScale = 0.85;
    /**
     * A half width of 8 degrees makes the needle 16 degrees across at its widest.
     */
    private double spread = 8;
    /**
     * With outerScale 0.85 and a radius of 100, the needle is 85 pixels long and widest 0.15 * 85
     * = 12.75 pixels from the centre.
     */
    private double tickScale = 0.15;

    /** The dial's share of the plot. */
    public double ratio() {
        return ratio;
    }

    /** Whether the dial is round, rather than stretched to the plot. */
    public boolean isUniform() {
        return uniform;
    }

    /** The dial's sweep in degrees. */
    public double sweep() {
        return sweep;
    }

    /** The thickness of the bands as a share of the radius. */
    public double innerRatio() {
        return innerRatio;
    }

    public int labelOffset() {
        return labelOffset;
    }

    /** The ticks' positions. */
    public double[] values() {
        return values;
    }

    public String[] labels() {
        return labels;
    }

    /**
     * Both arrays are stored as passed, without copying or checking that their lengths match.
     */
    public void setTicks(double[] values, String[] labels) {
        this.values = values;
        this.labels = labels;
    }

    public double offsetA() {
        // Indexes 0 to 2 are read without a bounds check, so setBands needs arrays of at least
        // three, else the accessors throw ArrayIndexOutOfBoundsException.
        return offsets[0];
    }

    public double offsetB() {
        return offsets[1];
    }

    public double offsetC() {
        return offsets[2];
    }

    public double sizeA() {
        return sizes[0];
    }

    public double sizeB() {
        return sizes[1];
    }

    public double sizeC() {
        return sizes[2];
    }

    public Color colorA() {
        return colors[0];
    }

    public Color colorB() {
        return colors[1];
    }

    public Color colorC() {
        return colors[2];
    }

    /** Sets the bands: each from its offset to its end, in its colour. */
    public void setBands(double[] offsets, double[] sizes, Color[] colors) {
        // The three arrays are stored as passed; band i uses offsets[i], sizes[i] and colors[i].
        this.offsets = offsets;
        this.sizes = sizes;
        this.colors = colors;
    }

    /** Whether the tick lines are drawn. */
    public boolean drawsLeaders() {
        return drawsLeaders;
    }

    /** Whether the ticks' labels are drawn. */
    public boolean showTickLabels() {
        return showTickLabels;
    }

    public Color leaderColor() {
        return leaderColor;
    }

    public BasicStroke leaderStroke() {
        return leaderStroke;
    }

    public Font captionFont() {
        return captionFont;
    }

    public Font valueFont() {
        return valueFont;
    }

    public Color textColor() {
        return textColor;
    }

    /** Whether each needle's series name is drawn. */
    public boolean showNames() {
        return showNames;
    }

    /** Whether each needle's value is drawn. */
    public boolean showText() {
        return showText;
    }

    /** The number pattern of the values; null shows them as percentages. */
    public String pattern() {
        return pattern;
    }

    /** The needle's length as a share of the radius. */
    public double outerScale() {
        return outerScale;
    }

    /** The needle's half width in degrees. */
    public double spread() {
        return spread;
    }

    /** Where the needle is widest, as a share of its length. */
    public double tickScale() {
        return tickScale;
    }
}
