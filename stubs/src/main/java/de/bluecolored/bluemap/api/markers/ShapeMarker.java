// Stand-in for the BlueMap API: only the members GroupsAndClaims calls.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

/** Keeps what the stand-in map shows (label, shape, fill colour, detail); the rest is accepted and dropped. */
public final class ShapeMarker {
    private final String label;
    private final Shape shape;
    private Color fillColor;
    private String detail;

    public ShapeMarker(String label, Shape shape, float y) {
        this.label = label;
        this.shape = shape;
    }

    public String getLabel() { return label; }
    public Shape getShape() { return shape; }
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color color) { fillColor = color; }
    public void setLineColor(Color color) {}
    public String getDetail() { return detail; }
    public void setDetail(String html) { detail = html; }
    public void setDepthTestEnabled(boolean enabled) {}
}
