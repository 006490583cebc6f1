/*
 * Stores one window's display attributes: justification, print and scroll directions, word wrap,
 * display effect with its direction and speed, fill colour and opacity, and border type and
 * colour. It is a plain mutable holder with no validation and no change notification. Window
 * replaces its style by reference and, on replacement, compares print direction, scroll direction
 * and justification to decide whether to clear its text. Changing these values on an instance a
 * Window already holds therefore neither clears that window's text nor signals a change.
 */
package com.briberia.adapter.parser.dtvcc.model.window;

import com.briberia.adapter.parser.dtvcc.model.window.attribute.Direction;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.DisplayEffect;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.EdgeType;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Justification;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.Opacity;

import java.awt.Color;

public class WindowStyle {

    private Justification justify;
    private Direction printDirection;
    private Direction scrollDirection;
    private boolean wordWrap;

    private DisplayEffect displayEffect;
    private Direction effectDirection;
    private int effectSpeed;

    private Color fillColor;
    private Opacity fillOpacity;

    private EdgeType borderType;
    private Color borderColor;

    /**
     * Stores each argument as given. Any of the object arguments may be null, and effectSpeed is
     * not range-checked.
     */
    public WindowStyle(final Justification justify, final Direction printDirection, final Direction scrollDirection, final boolean wordWrap,
                       final DisplayEffect displayEffect, final Direction effectDirection, final int effectSpeed, final Color fillColor, final Opacity fillOpacity, final EdgeType borderType,
                       final Color borderColor) {
        super();
        this.justify = justify;
        this.printDirection = printDirection;
        this.scrollDirection = scrollDirection;
        this.wordWrap = wordWrap;
        this.displayEffect = displayEffect;
        this.effectDirection = effectDirection;
        this.effectSpeed = effectSpeed;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.borderType = borderType;
        this.borderColor = borderColor;
    }

    public Color getBorderColor() {
        return this.borderColor;
    }

    public void setBorderColor(final Color borderColor) {
        this.borderColor = borderColor;
    }

    public EdgeType getBorderType() {
        return this.borderType;
    }

    public void setBorderType(final EdgeType borderType) {
        this.borderType = borderType;
    }

    /**
     * Converts a numeric edge code through EdgeType.getEdgeType. The other int overloads below do
     * the same through their attribute type's lookup.
     */
    public void setBorderType(final int borderType) {
        this.borderType = EdgeType.getEdgeType(borderType);
    }

    public DisplayEffect getDisplayEffect() {
        return this.displayEffect;
    }

    public void setDisplayEffect(final DisplayEffect displayEffect) {
        this.displayEffect = displayEffect;
    }

    public Direction getEffectDirection() {
        return this.effectDirection;
    }

    public void setEffectDirection(final Direction effectDirection) {
        this.effectDirection = effectDirection;
    }

    /**
     * Uses the same Direction.getDirection lookup as the print and scroll direction overloads, so
     * all three accept the same codes.
     */
    public void setEffectDirection(final int effectDirection) {
        this.effectDirection = Direction.getDirection(effectDirection);
    }

    public int getEffectSpeed() {
        return this.effectSpeed;
    }

    public void setEffectSpeed(final int effectSpeed) {
        this.effectSpeed = effectSpeed;
    }

    public Color getFillColor() {
        return this.fillColor;
    }

    public void setFillColor(final Color fillColor) {
        this.fillColor = fillColor;
    }

    public Opacity getFillOpacity() {
        return this.fillOpacity;
    }

    public void setFillOpacity(final Opacity fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    /**
     * Converts the code through Opacity.getOpacity; the fill colour is kept in a separate field.
     */
    public void setFillOpacity(final int fillOpacity) {
        this.fillOpacity = Opacity.getOpacity(fillOpacity);
    }

    public Justification getJustify() {
        return this.justify;
    }

    public void setJustify(final Justification justify) {
        this.justify = justify;
    }

    /**
     * Converts the code through Justification.getJustification. A Window holding this instance is
     * not cleared by this change.
     */
    public void setJustify(final int justify) {
        this.justify = Justification.getJustification(justify);
    }

    public Direction getPrintDirection() {
        return this.printDirection;
    }

    public void setPrintDirection(final Direction printDirection) {
        this.printDirection = printDirection;
    }

    /**
     * Changing the print direction in place skips the text clearing that Window.setWindowStyle
     * applies when it is given a new style.
     */
    public void setPrintDirection(final int printDirection) {
        this.printDirection = Direction.getDirection(printDirection);
    }

    public Direction getScrollDirection() {
        return this.scrollDirection;
    }

    public void setScrollDirection(final Direction scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public void setScrollDirection(final int scrollDirection) {
        this.scrollDirection = Direction.getDirection(scrollDirection);
    }

    public boolean isWordWrap() {
        return this.wordWrap;
    }

    /**
     * Stored only. Nothing in this class or in Window acts on word wrap beyond passing the flag
     * through.
     */
    public void setWordWrap(final boolean wordWrap) {
        this.wordWrap = wordWrap;
    }
}
