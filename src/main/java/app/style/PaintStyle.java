package app.style;

public class PaintStyle extends CellStyle {
}
