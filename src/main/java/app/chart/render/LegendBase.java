/*
 * Lays out and places a legend box for the visible, enabled series, and leaves the symbols to
 * subclasses. bounds measures each item from its name's lines (layoutLabels) and its symbol width,
 * and stacks the items vertically or horizontally. PlotContext uses that size to shrink the plot,
 * and draw uses it again to set originX and originY before drawItems. The origin therefore holds
 * only after a draw, and bounds reports the last origin with the new size.
 */
package app.chart.render;

import app.chart.data.CellData;
import app.chart.table.style.Placement;
import app.style.CellStyle;
import app.style.Orientation;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A legend: one symbol and label per visible and enabled series, in a box placed beside the plot.
 *
 * <p>
 * Subclasses draw the items from ({@link #originX}, {@link #originY}) in {@link #drawItems} and give the width of
 * an item's symbol in {@link #symbolWidth}.
 */
public abstract class LegendBase<ST extends CellStyle, S extends CellData> implements ChartPart {

    final PlotContext<ST, S> context;

    /**
     * Top-left corner of the box, set on each draw; zero until the first draw.
     */
    double originX;
    double originY;

    LegendBase(PlotContext<ST, S> context) {
        this.context = context;
    }

    public abstract void drawItems(Graphics2D g, int keyHigh, char keyMid, char keyLow);

    public abstract double symbolWidth(int keyHigh, int keyMid, CellData cell, int keyLow);

    /**
     * Sets the origin from the chart's size, the legend's size and the style's placement, then draws the items.
     */
    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
        Rectangle2D size = bounds(keyMid, keyHigh, keyLow);
        // At OutsideS the box is centred along the chart's bottom edge; otherwise it sits against
        // the right edge, centred vertically.
        if (context.getStyle().placement() == Placement.OutsideS) {
            originX = (context.width() - size.getWidth()) / 2;
            originY = context.height() - size.getHeight();
        } else {
            originX = context.width() - size.getWidth();
            originY = (context.height() - size.getHeight()) / 2;
        }
        drawItems(g, keyMid, (char) keyHigh, keyLow);
    }

    /**
     * The legend's box: its items one below the other (vertical) or side by side, each inside the padding.
     */
    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
        int padding = context.getStyle().padding();
        boolean vertical = context.getStyle().orientation() == Orientation.Vertical;
        double width = 0;
        double height = 0;
        for (S cell : context.items().values()) {
            if (!cell.isVisible() || !cell.isEnabled()) {
                continue;
            }
            Map<String, Rectangle2D> labels = layoutLabels(keyHigh, keyLow, (short) keyMid, cell);
            // The symbol's width is truncated to whole pixels before it enters both measurements.
            int symbol = (int) symbolWidth(keyHigh, keyMid, cell, keyLow);
            double itemWidth = measureItemWidth(labels, keyHigh, symbol, keyLow);
            double itemHeight = measureItemHeight(keyHigh, (short) keyMid, keyLow, labels, symbol);
            // Vertical stacking takes the widest item's width and adds each item's height plus one
            // padding; horizontal does the converse.
            if (vertical) {
                width = Math.max(width, itemWidth);
                height += itemHeight + padding;
            } else {
                width += itemWidth + padding;
                height = Math.max(height, itemHeight);
            }
        }
        // With no visible, enabled item the width stays zero, so the legend takes no room and the
        // plot keeps the full width or height.
        if (width == 0) {
            return new Rectangle2D.Double(originX, originY, 0, 0);
        }
        // Example, vertical with padding 5 and two items of 40×12 and 60×12: width 60 and height
        // 34 give a box of 70 by 39.
        return vertical ? new Rectangle2D.Double(originX, originY, width + 2 * padding, height + padding)
                : new Rectangle2D.Double(originX, originY, width + padding, height + 2 * padding);
    }

    /**
     * The bounds of each line of the series' name, by text; a bounds' y is minus the line's ascent.
     */
    Map<String, Rectangle2D> layoutLabels(int keyHigh, char keyMid, short keyLow, S cell) {
        Map<String, Rectangle2D> lines = new LinkedHashMap<>();
        Font font = context.getStyle().getLabelFont();
        // Empty lines are dropped; lines are keyed by their text, so a repeated line keeps a
        // single entry and is drawn once.
        for (String line : cell.getName().split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            TextLayout layout = new TextLayout(line, font, new FontRenderContext(null, true, false));
            // y is minus the ascent, so subtracting y from a line's top edge gives its baseline.
            lines.put(line, new Rectangle2D.Double(0, -layout.getAscent(), layout.getAdvance(),
                    layout.getAscent() + layout.getDescent()));
        }
        return lines;
    }

    /**
     * An item's height: its symbol's size or its label's lines, whichever is higher.
     */
    float measureItemHeight(int keyHigh, short keyMid, char keyLow, Map<String, Rectangle2D> labels, int size) {
        double height = 0;
        for (Rectangle2D line : labels.values()) {
            height += line.getHeight();
        }
        // The symbol size is a lower bound, so a short name still reserves the symbol's height.
        return (float) Math.max(size, height);
    }

    /**
     * An item's width: its symbol, the padding and its widest label line.
     */
    float measureItemWidth(Map<String, Rectangle2D> labels, long key, int size, char keyLow) {
        double width = 0;
        for (Rectangle2D line : labels.values()) {
            width = Math.max(width, line.getWidth());
        }
        // The padding separates the symbol from the text.
        return (float) (size + context.getStyle().padding() + width);
    }

    /**
     * Draws the label's lines from (x, y), centred on a symbol of the given size.
     */
    void drawLabel(long key, Graphics2D g, Map<String, Rectangle2D> labels, int size, double x, short keyLow,
            double y) {
        // Measured with size 0 to get the text's own height.
        double height = measureItemHeight(0, keyLow, (char) 0, labels, 0);
        // Text lower than the symbol moves down by half the difference, and taller text starts at
        // y; a symbol of 20 and two lines of 7 give top = y + 3.
        double top = y + Math.max(0, (size - height) / 2);
        g.setColor(context.getStyle().getLabelColor());
        g.setFont(context.getStyle().getLabelFont());
        for (Map.Entry<String, Rectangle2D> line : labels.entrySet()) {
            // Baseline is top minus the bounds' y, that is top plus the ascent; each next line
            // starts where the previous one ends.
            g.drawString(line.getKey(), (float) x, (float) (top - line.getValue().getY()));
            top += line.getValue().getHeight();
        }
    }
}
