package app.chart.core.config.stroke;

public class StrokeKind {
}
