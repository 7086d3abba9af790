package app.chart.model;

import app.style.PaintStyle;

public class OverlayStyle extends PaintStyle {
}
