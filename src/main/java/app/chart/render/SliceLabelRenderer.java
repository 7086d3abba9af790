/*
 * Paints a dial-style chart: up to three coloured ring bands, optional leader ticks with outlined
 * labels, and, for each visible series, a name, a value text and a needle pointing at the series
 * value. paint first works out a dial rectangle from the plot bounds and the style's ratio. Bands,
 * leaders and needles then share one angle mapping: value v sits at -v*sweep + sweep/2 + 90
 * degrees, so values 0 and 1 fall the same distance either side of straight up. Settings come from
 * the style held by the context, and series come from context.items(). Text is drawn as filled
 * glyph outlines under a temporary translation that is undone after each label.
 */
package app.chart.render;

import app.chart.core.SeriesData;
import app.chart.core.style.SeriesStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

/**
 * Draws through the PlotContext handed to the constructor; the style reference is read once at
 * construction and reused on every paint call.
 */
public class SliceLabelRenderer<ST extends SeriesStyle, S extends SeriesData> extends BaseLabelRenderer<ST, S> {

    final private ST style;

    /**
     * Fallback format used when a series has no label and the style gives no pattern; in a typical
     * locale 0.25 formats as 25%. One instance is shared by all paint calls on this renderer.
     */
    final private NumberFormat percentFormat = DecimalFormat.getPercentInstance();

    SliceLabelRenderer(PlotContext<ST, S> context) {
        super(context);

        style = context.getStyle();
    }

    @Override
    public void paint(char keyHigh, int keyMid, Graphics2D graphics2D, short keyLow) {
        // Keys passed on to bounds() and SliceGeometry.createSlice()
        long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // The three parameters are packed into one 64-bit key: keyHigh fills the top 16 bits,
        // keyMid the next 32 and the low 16 bits of keyLow the bottom. The shift pairs strip the
        // sign extension of keyMid and keyLow. Each derived key is this value XORed with its own
        // constant.
        long sliceKey = key ^ 0x5b662516978cL;
        // sliceKey is split into its upper and lower 32-bit halves for createSlice.
        int sliceKeyHigh = (int) (sliceKey >>> 32);
        int sliceKeyLow = (int) (sliceKey << 32 >>> 32);
        long boundsKey = key ^ 0x1eb94eab2dfL;
        // boundsKey is split into 32, 16 and 16 bits to match the int, int, char parameters of
        // bounds.
        int boundsKeyHigh = (int) (boundsKey >>> 32);
        int boundsKeyMid = (int) (boundsKey << 32 >>> 48);
        int boundsKeyLow = (int) (boundsKey << 48 >>> 48);

        double ratio = style.ratio();
        // inset is the margin on each side as a fraction of the slice size; ratio 0.8 leaves 0.1
        // on each side.
        double inset = (1.0 - ratio) / 2.0D;

        double boundsWidth = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getWidth();
        double boundsHeight = bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getHeight();
        double size = Math.min(boundsWidth, boundsHeight);
        // When uniform, the dial is a square of the shorter side centred in the bounds; otherwise
        // it stretches to the bounds and becomes elliptical.
        double sliceWidth = style.isUniform()? size: boundsWidth;
        double sliceHeight = style.isUniform()? size: boundsHeight;

        // Example: bounds 200 wide and 100 high at x0, uniform, ratio 0.8. Size is 100 and inset
        // 0.1, so x = x0 + 100 - 50 + 10 = x0 + 60 and the width is 80, centred in the bounds.
        Rectangle2D dialBounds = new Rectangle2D.Double(
            bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getX() + boundsWidth / 2 - sliceWidth / 2 + inset * sliceWidth,
            bounds(boundsKeyHigh, boundsKeyMid, (char) boundsKeyLow).getY() + boundsHeight / 2 - sliceHeight / 2 + inset * sliceHeight,
            sliceWidth * ratio, sliceHeight * ratio
        );

        boolean showTickLabels = style.showTickLabels();

        double radiusX = dialBounds.getWidth()/2;
        double radiusY = dialBounds.getHeight()/2;

        double sweep = style.sweep();
        double innerRatio = style.innerRatio();
        int labelOffset = style.labelOffset();

        double[] values = style.values();

        final int drawnLabelNum = values.length;
        String[] labels = style.labels();

        // Three fixed band slots; each offset and size is a fraction of the sweep marking where
        // that band starts and ends.
        double[] offsets = new double[]{style.offsetA(), style.offsetB(), style.offsetC()};
        double[] sizes = new double[]{style.sizeA(), style.sizeB(), style.sizeC()};
        Color[] colors = new Color[]{style.colorA(), style.colorB(), style.colorC()};

        // DRAW PIE
        {
            // Angle in degrees of value 0, half the sweep to the left of straight up; sweep 270
            // gives 225.
            double directionOffset = sweep / 2 + 90;
            for (int sliceIndex = 0; sliceIndex < colors.length; sliceIndex++) {
                double offset = offsets[sliceIndex];

                double sliceSize = sizes[sliceIndex];

                // Empty or reversed bands and negative fractions are skipped, so no zero or
                // negative extent reaches createSlice.
                if (sliceSize <= offset || sliceSize < 0.0 || offset < 0.0)
                    continue;

                double extent = (sliceSize - offset) * sweep;

                // The band spans values offset to size. For sweep 270, offset 0.2 and size 0.5,
                // extent is 81 and the start angle is 225 - 54 - 81 = 90, so the band ends at 171,
                // the angle of value 0.2.
                Shape slice = SliceGeometry.createSlice(dialBounds, innerRatio, directionOffset - offset * sweep - extent, sliceKeyHigh, sliceKeyLow, extent);

                graphics2D.setColor(colors[sliceIndex]);
                graphics2D.fill(slice);
                graphics2D.draw(slice);

            }
        }

        // Centre of the dial, shared by the leaders, texts and needles below.
        double centerX = dialBounds.getX() + radiusX;
        double centerY = dialBounds.getY() + radiusY;



        //PIE LABELS
        if (drawnLabelNum > 0)
        {
            if (style.drawsLeaders()) {
                graphics2D.setColor(style.leaderColor());
                graphics2D.setStroke(style.leaderStroke());

                for (int j = 0; j < drawnLabelNum; j++) {
                    double valueRatio = values[j];

                    // Same value-to-angle mapping as the bands; y is subtracted below because
                    // screen y grows downward.
                    double angle = -valueRatio * sweep + sweep / 2 + 90;
                    double radAngle = Math.toRadians(angle);
                    double cos = Math.cos(radAngle);
                    double sin = Math.sin(radAngle);
                    double outerX = centerX + cos * radiusX;
                    double outerY = centerY - sin * radiusY;
                    // The leader runs from (1 - innerRatio) of the radius out to the dial edge.
                    double innerX = centerX + cos * radiusX * (1 - innerRatio);
                    double innerY = centerY - sin * radiusY * (1 - innerRatio);

                    Line2D.Double leaderLine = new Line2D.Double(
                            innerX, innerY,
                            outerX, outerY);

                    graphics2D.setColor(style.leaderColor());
                    graphics2D.setStroke(style.leaderStroke());
                    graphics2D.draw(leaderLine);

                    // Tick labels reuse the leader's angle, so they appear only when leaders are
                    // drawn.
                    if (!showTickLabels)
                        continue;

                    // labels is indexed like values, so it needs at least as many entries as
                    // values.
                    String label = labels[j];
                    TextLayout layout = new TextLayout(label, style.captionFont(), new FontRenderContext(null, true, false));
                    Shape shape = layout.getOutline(null);
                    Rectangle2D rect = shape.getBounds2D();
                    double strWidth = rect.getWidth();
                    double strHeight = rect.getHeight();

                    double offsetX = 0;
                    double offsetY = 0;

                    // Anchoring depends on the value. Below 0.49 the anchor is the label's left
                    // edge, and above 0.51 its right edge. From 0.49 to 0.51, which is straight up
                    // for value 0.5, the label is centred and shifted down by half its height.
                    if (!(values[j] < 0.49d)) {
                        if (values[j] > 0.51d) {
                            offsetX = -strWidth;
                        } else {
                            offsetX = -strWidth / 2;
                            offsetY = strHeight / 2;
                        }
                    }

                    // Labels sit labelOffset pixels inside the radius, scaled by (1 - innerRatio).
                    // The extra strHeight/2 lowers the outline's baseline so the text centres
                    // vertically on the anchor.
                    double labelX = centerX + cos * (radiusX - labelOffset) * (1 - innerRatio) + offsetX;
                    double labelY = centerY - sin * (radiusY - labelOffset) * (1 - innerRatio) + offsetY + strHeight / 2;

                    graphics2D.setColor(style.textColor());

                    graphics2D.setFont(style.valueFont());

                    // The outline lies at the origin, so the transform is translated to the anchor
                    // and then restored; without the restore, each label would shift all later
                    // drawing.
                    AffineTransform affineTransform = graphics2D.getTransform();

                    AffineTransform labelTransform = new AffineTransform();
                    labelTransform.translate(labelX, labelY);
                    graphics2D.transform(labelTransform);
                    graphics2D.fill(shape);

                    graphics2D.setTransform(affineTransform);
                }
            }

        }

        //Text Labels
        Map<String, S> seriesMap = context.items();

        // Hidden series are skipped entirely, with no name, value or needle.
        for (S dataSeries : seriesMap.values()) {
            if (!dataSeries.isVisible())
                continue;

            if (style.showNames()) {
                TextLayout layout = new TextLayout(dataSeries.text(),
                        style.captionFont(),
                        new FontRenderContext(null, true, false));
                Shape shape = layout.getOutline(null);
                Rectangle2D rect = shape.getBounds2D();
                double strWidth = rect.getWidth();
                double strHeight = rect.getHeight();
                // The name is centred horizontally, half the radius above the centre.
                double labelX = centerX - strWidth / 2.0;
                double labelY = centerY - radiusY / 2+strHeight/2;

                graphics2D.setColor(style.textColor());
                graphics2D.setFont(style.captionFont());
                AffineTransform affineTransform = graphics2D.getTransform();
                AffineTransform labelTransform = new AffineTransform();
                labelTransform.translate(labelX, labelY);
                graphics2D.transform(labelTransform);
                graphics2D.fill(shape);
                graphics2D.setTransform(affineTransform);
            }

            double value = dataSeries.value();

            if (style.showText()) {
                String text = dataSeries.label();

                // A series label takes precedence; otherwise the value is formatted with the style
                // pattern, or as a percent. An invalid pattern makes the DecimalFormat constructor
                // throw IllegalArgumentException.
                if (text == null) {
                    if (style.pattern()  != null) {
                        DecimalFormat decimalFormat = new DecimalFormat(style.pattern());
                        text =  decimalFormat.format(value);
                    } else text = percentFormat.format(value);
                }

                // Empty text is skipped because TextLayout rejects zero-length strings.
                if (!text.isEmpty()) {
                    TextLayout layout = new TextLayout(text, style.valueFont(), new FontRenderContext(null, true, false));
                    Shape shape = layout.getOutline(null);
                    Rectangle2D strRect = shape.getBounds2D();
                    double valueWidth = strRect.getWidth();
                    double valueHeight = strRect.getHeight();
                    double valueX = centerX - valueWidth / 2.0;
                    // The value text goes half the radius below the centre, raised by half its own
                    // height.
                    double valueY = centerY + radiusY / 2 - valueHeight / 2;

                    graphics2D.setColor(style.textColor());
                    graphics2D.setFont(style.captionFont());
                    AffineTransform affineTransform = graphics2D.getTransform();
                    AffineTransform labelTransform = new AffineTransform();
                    labelTransform.translate(valueX, valueY);
                    graphics2D.transform(labelTransform);
                    graphics2D.fill(shape);
                    graphics2D.setTransform(affineTransform);
                }
            }

            // The needle uses the same mapping, so value 0.5 points straight up (90 degrees) for
            // any sweep.
            double valueAngle = -value * sweep + sweep/2+ 90;
            double valueAngleRad = Math.toRadians(valueAngle);

            double outerScale = style.outerScale();
            double tickOuter = style.spread();
            double tickScale = style.tickScale();

            // Anchor for the label painter: outerScale of the radius along the needle direction.
            double labelPosX = centerX +  Math.cos(valueAngleRad) * (radiusX * outerScale);
            double labelPosY = centerY - Math.sin(valueAngleRad) * (radiusY * outerScale);

            Path2D triangle = new Path2D.Double();

            triangle.moveTo(centerX, centerY);

            // Each row holds an angle offset in degrees and a radius factor. The side points sit
            // tickOuter degrees either side at tickScale of the tip length, and the middle row is
            // the tip.
            double[][] lines = new double[][]{
                    new double[]{-tickOuter, tickScale},
                    new double[]{0, 1},
                    new double[]{tickOuter, tickScale}
            };

            // With the starting centre point this builds a closed four-point outline: centre, one
            // side, tip, other side.
            for (double[] line : lines) {
                valueAngleRad = Math.toRadians(valueAngle - line[0]);

                double pathScale = outerScale * line[1];

                double pointX = centerX + Math.cos(valueAngleRad) * (radiusX * pathScale);
                double pointY = centerY - Math.sin(valueAngleRad) * (radiusY * pathScale);

                triangle.lineTo(pointX, pointY);
            }

            triangle.closePath();

            if (style.isShowLabels()) {
                String labelText = dataSeries.label();

                if (labelText == null) {
                    if (style.pattern() != null) {
                        DecimalFormat decimalFormat = new DecimalFormat(style.pattern());
                        labelText = decimalFormat.format(value);
                    } else labelText = percentFormat.format(value);
                }

                // The label painter receives the needle outline and an anchor 10 pixels below the
                // tip-direction point.
                context.labelPainter.drawLabel(triangle, labelPosX, labelPosY + 10, 0.0, labelText);
            }
            // The needle is filled and outlined after its label has been painted.
            graphics2D.setColor(dataSeries.fillColor());
            graphics2D.fill(triangle);
            graphics2D.setColor(dataSeries.strokeColor());
            graphics2D.draw(triangle);

        }
    }
}
