/*
 * Wraps one plot context so that overlays can attach to a chart through it.
 */
package app.chart.core;

import app.chart.render.PlotContext;

/**
 * The view of a chart, to which overlays attach.
 */
public class ChartView<M> {

    private final PlotContext<?, ?> plotContext;

    public ChartView(PlotContext<?, ?> plotContext) {
        this.plotContext = plotContext;
    }

    /**
     * Returned as a raw type so callers can use it without wildcard captures; the warning is
     * suppressed here.
     */
    @SuppressWarnings("rawtypes")
    public PlotContext getPlotContext() {
        return plotContext;
    }
}
