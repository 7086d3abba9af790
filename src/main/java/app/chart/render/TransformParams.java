/*
 * Holds scale, offset and rotation values as protected fields for subclasses.
 */
package app.chart.render;

public class TransformParams
{
    protected double scaleX;
    protected double scaleY;
    protected double offsetX;
    protected double rotation;
    protected double offsetY;

}
