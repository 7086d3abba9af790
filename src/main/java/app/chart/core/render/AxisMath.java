package app.chart.core.render;

public class AxisMath {
}
