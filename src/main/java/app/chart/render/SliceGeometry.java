/*
 * Paints a pie: each visible series gets a wedge whose angle is its share of the summed visible
 * values. The wedges run clockwise from twelve o'clock inside the largest square centred in the
 * plot, and each wedge can carry a percentage label. createSlice builds the wedge outline and also
 * supports ring segments.
 */
package app.chart.render;

import app.chart.ChartSeries;
import app.chart.model.ChartStyle;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

/**
 * The content of a pie chart: one slice per visible series, sized by its share of the total, in its colour.
 */
public class SliceGeometry<ST extends ChartStyle, S extends ChartSeries> extends BaseLabelRenderer<ST, S> {

    /**
     * One percent formatter per renderer, which turns a share such as 0.25 into a percentage text
     * in the default locale.
     */
    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    SliceGeometry(PlotContext<ST, S> context) {
        super(context);
    }

    /**
     * A slice of the ring inside the box: from startDeg over extentDeg (counter-clockwise, 0 at three o'clock),
     * thickness a share of the radius (1 gives a pie slice).
     */
    static Shape createSlice(Rectangle2D box, double thickness, double startDeg, int keyHigh, int keyLow,
            double extentDeg) {
        // The outline is the outer arc from startDeg, then the inner arc traced back the other
        // way, then a straight close, so the path encloses the band between the two arcs.
        Path2D.Double slice = new Path2D.Double();
        slice.append(new Arc2D.Double(box, startDeg, extentDeg, Arc2D.OPEN), false);
        // Thickness is capped at 1. A thickness of 0.3 on a 100-wide box gives an inner box 70
        // wide, a band 15 deep. A thickness of 1 shrinks the inner box to a point at the centre,
        // so the shape becomes a full wedge.
        double inset = Math.min(thickness, 1.0);
        Rectangle2D inner = new Rectangle2D.Double(box.getCenterX() - box.getWidth() * (1 - inset) / 2,
                box.getCenterY() - box.getHeight() * (1 - inset) / 2, box.getWidth() * (1 - inset),
                box.getHeight() * (1 - inset));
        // The inner arc starts where the outer arc ends and has the opposite extent. Appending it
        // with connect true joins the two arcs with a straight edge instead of starting a second
        // subpath.
        slice.append(new Arc2D.Double(inner, startDeg + extentDeg, -extentDeg, Arc2D.OPEN), true);
        slice.closePath();
        return slice;
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D g, short keyLow) {
        Rectangle2D plot = plotBounds(keyHigh, keyMid, keyLow);
        // The total counts only visible series, matching the ones that get a wedge below, so the
        // visible shares always add up to one.
        double total = 0;
        for (S series : context.items().values()) {
            if (series.isVisible()) {
                total += series.getValue();
            }
        }
        // With no positive total there is nothing to size the wedges by. Returning here also
        // prevents division by zero.
        if (total <= 0) {
            return;
        }
        // The side is the smaller of the plot's width and height, so the pie stays round and
        // centred in a non-square plot.
        double size = Math.min(plot.getWidth(), plot.getHeight());
        Rectangle2D box = new Rectangle2D.Double(plot.getCenterX() - size / 2, plot.getCenterY() - size / 2, size,
                size);
        // Ninety degrees is twelve o'clock, and negative extents run clockwise. With values 1 and
        // 3, the shares are 0.25 and 0.75, the extents are -90 and -270, and the first wedge spans
        // from 90 down to 0 degrees.
        double start = 90;
        for (S series : context.items().values()) {
            if (!series.isVisible()) {
                continue;
            }
            double share = series.getValue() / total;
            double extent = -share * 360;
            Shape slice = createSlice(box, 1.0, start, 0, 0, extent);
            g.setColor(series.getColor());
            g.fill(slice);
            if (context.getStyle().isShowLabels()) {
                // The label sits on the wedge's middle angle, one third of the box size from the
                // centre (two thirds of the radius). Sine is subtracted because screen y grows
                // downward.
                double middle = Math.toRadians(start + extent / 2);
                context.labelPainter.drawLabel(slice, box.getCenterX() + Math.cos(middle) * size / 3,
                        box.getCenterY() - Math.sin(middle) * size / 3, 0.0, percentFormat.format(share));
            }
            // The next wedge starts where this one ended, so the wedges touch without gaps.
            start += extent;
        }
    }
}
