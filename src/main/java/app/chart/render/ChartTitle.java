/*
 * Draws the style's title centred across the top and reports the strip it takes, which PlotContext
 * subtracts from the room for the plot. draw and bounds build the same text layout, so what is
 * measured matches what is drawn; the keys are not used.
 */
package app.chart.render;

import app.style.CellStyle;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

/**
 * The chart's title: one line of text centred across the top of the chart.
 */
class ChartTitle implements ChartPart {

    private final PlotContext<?, ?> context;

    ChartTitle(PlotContext<?, ?> context) {
        this.context = context;
    }

    /**
     * Null for a null or empty title, which makes draw do nothing and bounds zero high.
     */
    private TextLayout layout() {
        CellStyle style = context.getStyle();
        String title = style.getTitle();
        return title == null || title.isEmpty() ? null
                : new TextLayout(title, style.getTitleFont(), new FontRenderContext(null, true, false));
    }

    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g, char keyLow) {
        TextLayout layout = layout();
        if (layout == null) {
            return;
        }
        CellStyle style = context.getStyle();
        g.setColor(style.getTitleColor());
        // Centred by halving the free width; the baseline sits one ascent below the padding, so
        // the glyphs' tops meet the padding.
        layout.draw(g, (context.width() - layout.getAdvance()) / 2,
                style.padding() + layout.getAscent());
    }

    /**
     * The title's strip across the chart: empty without a title.
     */
    @Override
    public Rectangle2D bounds(int keyHigh, int keyMid, char keyLow) {
        TextLayout layout = layout();
        double height = layout == null ? 0.0
                : context.getStyle().padding() + layout.getAscent() + layout.getDescent();
        return new Rectangle2D.Double(0, 0, context.width(), height);
    }
}
