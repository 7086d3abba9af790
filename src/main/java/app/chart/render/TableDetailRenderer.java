/*
 * Lays out the visible series as equal-width columns in a grid that fills the plot. Each column
 * has a header row, filled in the series colour and carrying its name, above one row per value.
 * Every cell is outlined, and its text is centred both ways in the style's label font and colour.
 */
package app.chart.render;

import app.TableData;
import app.model.TableStyle;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a table chart: a column per visible series, its name in a header cell of its colour above its
 * values, in a grid that fills the plot.
 */
public class TableDetailRenderer<ST extends TableStyle, S extends TableData> extends BaseLabelRenderer<ST, S> {

    TableDetailRenderer(PlotContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        // Visible series are collected first, so the column count, and from it the cell width, is
        // known before anything is drawn.
        List<S> columns = new ArrayList<>();
        int rows = 0;
        for (S series : context.items().values()) {
            if (series.isVisible()) {
                columns.add(series);
                // The row count is the longest value list. Shorter columns just stop early: the
                // rows they lack get no outline and no text.
                rows = Math.max(rows, series.getValues().size());
            }
        }
        // With no visible series there are no columns, and returning here also avoids dividing the
        // width by zero.
        if (columns.isEmpty()) {
            return;
        }
        double cellWidth = plot.getWidth() / columns.size();
        // One extra row is kept for the header. For a plot 300 high with 5 value rows, each cell
        // is 50 high.
        double cellHeight = plot.getHeight() / (rows + 1);
        ST style = context.getStyle();
        for (int column = 0; column < columns.size(); column++) {
            S series = columns.get(column);
            double x = plot.getX() + column * cellWidth;
            g.setColor(series.getColor());
            // The header background is filled before the outlines are drawn, so the outline stays
            // visible on top of the colour.
            g.fill(new Rectangle2D.Double(x, plot.getY(), cellWidth, cellHeight));
            List<String> cells = new ArrayList<>();
            cells.add(series.getName());
            cells.addAll(series.getValues());
            for (int row = 0; row < cells.size(); row++) {
                double y = plot.getY() + row * cellHeight;
                g.setColor(style.getOutlineColor());
                g.draw(new Rectangle2D.Double(x, y, cellWidth, cellHeight));
                // Empty cells keep their outline but get no text, because TextLayout rejects an
                // empty string.
                if (cells.get(row).isEmpty()) {
                    continue;
                }
                // The render context has an identity transform and antialiasing, so measured sizes
                // do not depend on the transform of the graphics being drawn on.
                TextLayout text = new TextLayout(cells.get(row), style.getLabelFont(),
                        new FontRenderContext(null, true, false));
                g.setColor(style.getLabelColor());
                // Centring works like this: x uses the advance, and the baseline sits at (height +
                // ascent - descent) / 2. With a 50 cell, ascent 12 and descent 4, the baseline is
                // 29 below the cell top.
                text.draw(g, (float) (x + (cellWidth - text.getAdvance()) / 2),
                        (float) (y + (cellHeight + text.getAscent() - text.getDescent()) / 2));
            }
        }
    }
}
