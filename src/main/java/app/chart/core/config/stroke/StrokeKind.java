package app.chart.core.config.stroke;

import java.awt.BasicStroke;

/**
 * Strokes with a meaning of their own.
 */
public class StrokeKind {

    /** A series drawn with this stroke draws no lines. */
    public static final BasicStroke NONE = new BasicStroke(0f);
}
