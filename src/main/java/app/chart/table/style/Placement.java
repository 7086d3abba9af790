/*
 * Two legend positions; CellStyle starts every chart at OutsideE.
 */
package app.chart.table.style;

/**
 * Where the legend stands: outside the plot to its east or to its south.
 */
public enum Placement {
    OutsideE,
    OutsideS;
}
