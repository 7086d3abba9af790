package app.chart.core;

public class ChartView<M> {
}
