package app.chart.core;

public enum SeriesType {
}
