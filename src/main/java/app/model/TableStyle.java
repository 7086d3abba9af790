/*
 * Adds nothing to CellStyle, so it carries CellStyle's defaults unchanged.
 */
package app.model;

import app.style.CellStyle;

public class TableStyle extends CellStyle {
}
