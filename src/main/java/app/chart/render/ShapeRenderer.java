package app.chart.render;

import app.style.PaintStyle;
import app.chart.data.CellData;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ShapeRenderer<ST extends PaintStyle,S extends CellData>
        extends LabelRenderer<ST,S> {
    ShapeRenderer(PlotContext<ST,S> context) {
        super(context);
        painter = new GuidePainter<>(context);
    }

    @Override
    public void draw(short keyHigh, int keyMid, Graphics2D g2, char keyLow) {
        // the arguments are packed into one long and split again for the bounds call below
        long packed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        // Bounds arguments are split from a differently masked copy, not from keyHigh, keyMid and keyLow
        // directly.
        long boundsArgs = packed ^ 0x2fdcb26c1f7dL;
        int boundsInt1 = (int) (boundsArgs >>> 32);
        int boundsInt2 = (int) (boundsArgs << 32 >>> 48);
        int boundsChar = (int) (boundsArgs << 48 >>> 48);
        Rectangle2D rgn = context.getLayout().getPlotBounds();
        Rectangle2D col = context.getAxisRange().bounds(boundsInt1, boundsInt2, (char) boundsChar);
        // Full-height strip: column's x and width, plot area's y and height.
        double sx = col.getX();
        double sy = rgn.getY();
        double sw = col.getWidth();
        double sh = rgn.getHeight();
        bounds = new Rectangle2D.Double(sx, sy, sw, sh);

        // Bounds are assigned first so the strip is in place when the parent draws.
        super.draw(keyHigh, keyMid, g2, keyLow);
    }
}
