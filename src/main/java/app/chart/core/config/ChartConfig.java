package app.chart.core.config;

import app.style.PaintStyle;

public class ChartConfig extends PaintStyle {
}
