/*
 * Adds no members to CellStyle; Example uses it to style its pie chart.
 */
package app.chart.model;

import app.style.CellStyle;

public class ChartStyle extends CellStyle {
}
