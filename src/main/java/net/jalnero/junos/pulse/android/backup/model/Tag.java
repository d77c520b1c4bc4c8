/*
 * Holds a tag's weight, label and color. The public constructor leaves weight at 0 and the strings
 * null. Label and color have setters, but publicly the weight can only be changed by reset, which
 * puts it back to 0.
 */
package net.jalnero.junos.pulse.android.backup.model;

public final class Tag {
    int weight;
    String label;
    String color;

    public Tag() {
    }

    @SuppressWarnings("unused")
    private Tag(int tagWeight, String tagLabel, String tagColor) {
        weight = tagWeight;
        label = tagLabel;
        color = tagColor;
    }

    public final int getWeight() {
        return weight;
    }

    public final void setLabel(String label2) {
        label = label2;
    }

    public final void reset() {
        weight = 0;
    }

    public final void setColor(String color2) {
        color = color2;
    }

    public final String getLabel() {
        return label;
    }

    public final String getColor() {
        return color;
    }
}
