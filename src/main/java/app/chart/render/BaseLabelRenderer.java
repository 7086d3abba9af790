/*
 * Base for the parts that draw a plot's content. draw turns its key into the hook's key and calls
 * paint, which subclasses implement. paint usually asks plotBounds for the area, then maps data to
 * pixels with toX and toY through the context's axes. plotBounds re-keys once more and goes
 * through bounds to the context's plot, so the context must have its plot set before anything is
 * drawn.
 */
package app.chart.render;

import app.chart.data.CellData;
import app.style.CellStyle;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The content of a plot: draws into the plot's bounds through the hook {@link #paint}.
 */
public abstract class BaseLabelRenderer<ST extends CellStyle, S extends CellData> implements ChartPart {

    final PlotContext<ST, S> context;

    /** The stroke of error bars. */
    final BasicStroke defaultStroke = new BasicStroke(1f);

    BaseLabelRenderer(PlotContext<ST, S> context) {
        this.context = context;
    }

    /**
     * Draws the content; the key is handed on to the hook re-keyed, as the hook's bounds calls expect.
     */
    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
        // The three key parts are packed into one long: keyHigh in the top 16 bits, keyMid in bits
        // 16 to 47 and keyLow in the low 16 bits. The long is XORed with a fixed constant and then
        // split back in the same layout for paint.
        long packed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        long hookKey = packed ^ 0x2e372686ada2L;
        paint((char) (hookKey >>> 48), (int) (hookKey << 16 >>> 32), g, (short) (hookKey << 48 >>> 48));
    }

    public abstract void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow);

    /**
     * The plot's bounds.
     */
    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
        return context.getPlot().bounds(keyHigh, keyMid, keyLow);
    }

    /**
     * The plot's bounds, asked with the key of the hook's call.
     */
    Rectangle2D plotBounds(char keyHigh, int keyMid, short keyLow) {
        // Packed like draw's key and XORed with another constant, then split in a different
        // layout: the top 32 bits become bounds' int keyHigh, bits 16 to 31 its keyMid and the low
        // 16 bits its keyLow.
        long boundsKey = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x1eb94eab2dfL;
        return bounds((int) (boundsKey >>> 32), (int) (boundsKey << 32 >>> 48), (char) (boundsKey << 48 >>> 48));
    }

    /**
     * The pixel x of an X value in the plot.
     */
    double toX(Rectangle2D plot, double value) {
        // The axis range gives an offset within the plot's width; adding the plot's left edge
        // turns it into a pixel x.
        return plot.getX() + context.getAxisRange().position(value, plot.getWidth());
    }

    /**
     * The pixel y of a value on the Y axis of a group, in a plot of the given height above its bottom.
     */
    double toY(Rectangle2D plot, int axisId, double value, double height) {
        // Pixel y grows downwards, so the axis offset is taken from the plot's bottom; height may
        // be smaller than the plot's own when content is scaled.
        return plot.getMaxY() - context.getAxis(axisId).position(value, height);
    }

    /**
     * Closes an area's path down to the plot's bottom at lastX and fills it; a null path is nothing to fill.
     */
    void fillArea(Graphics2D g, Path2D.Double path, int keyHigh, double lastX, short keyMid, int keyLow,
            Rectangle2D plot, double yOffset) {
        if (path == null) {
            return;
        }
        // Drops from lastX to the bottom raised by yOffset, so the fill reaches down to the same
        // baseline the scaled content uses.
        path.lineTo(lastX, plot.getMaxY() - yOffset);
        path.closePath();
        g.fill(path);
    }
}
