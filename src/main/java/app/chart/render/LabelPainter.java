/*
 * Collects labels while the parts draw and paints them later in one pass, so they land on top of
 * everything before them. Parts call drawLabel during PlotContext.paint; paint, called after the
 * plot and renderers, draws the labels and clears the list. The point-label overloads pick their
 * text from the style's axis-label setting through LabelTypeMap.
 */
package app.chart.render;

import app.style.CellStyle;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the labels that the chart's parts hand over while they draw, and draws them on top of the plot.
 */
public class LabelPainter {

    /**
     * A collected label: its text at (x, y), turned by angle (radians), and the shape it belongs to.
     */
    static final class Label {
        final Shape hotSpot;
        final double x;
        final double y;
        final double angle;
        final String text;

        Label(Shape hotSpot, double x, double y, double angle, String text) {
            this.hotSpot = hotSpot;
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.text = text;
        }
    }

    private final CellStyle style;

    /**
     * Filled by drawLabel and emptied by paint; labels added after a paint wait for the next one.
     */
    final List<Label> labels = new ArrayList<>();

    LabelPainter(CellStyle style) {
        this.style = style;
    }

    public void drawLabel(Shape hotSpot, double x, double y, double angle, String text) {
        // the hot-spot is kept as it is now: the caller may go on changing its shape
        labels.add(new Label(hotSpot == null ? null : new Path2D.Double(hotSpot), x, y, angle, text));
    }

    /**
     * A label of an (x, y) point: the style's AxisLabels chooses which of the two texts it shows.
     */
    public void drawLabel(Shape hotSpot, double x, double y, double angle, String xText, String yText) {
        String text;
        // The style's setting maps to a case number through LabelTypeMap's table: case 2 shows
        // only the x text, case 3 only the y text, and any other case both joined, as "3, 4.5".
        switch (LabelTypeMap.ordinalMap[style.getAxisLabels().ordinal()]) {
            case 2:
                text = xText;
                break;
            case 3:
                text = yText;
                break;
            default:
                text = xText + ", " + yText;
        }
        drawLabel(hotSpot, x, y, angle, text);
    }

    public void drawLabel(double x, double y, String text) {
        drawLabel(null, x, y, 0.0, text);
    }

    public void drawLabel(double x, double y, String xText, String yText) {
        drawLabel(null, x, y, 0.0, xText, yText);
    }

    /**
     * Draws the collected labels, each centred above its point, and forgets them.
     */
    void paint(Graphics2D g) {
        g.setColor(style.getLabelColor());
        for (Label label : labels) {
            // An empty text is skipped, since TextLayout cannot be built from an empty string.
            if (label.text.isEmpty()) {
                continue;
            }
            TextLayout layout = new TextLayout(label.text, style.getLabelFont(), new FontRenderContext(null, true, false));
            // The transform is saved and restored around each label, so its translation and
            // rotation apply to that label alone.
            AffineTransform transform = g.getTransform();
            g.translate(label.x, label.y);
            g.rotate(label.angle);
            // Centred horizontally on the point, and lifted so the descent ends 2 pixels above it.
            layout.draw(g, -layout.getAdvance() / 2, -layout.getDescent() - 2);
            g.setTransform(transform);
        }
        labels.clear();
    }
}
