/*
 * Holds the position and text of one sequence label that PingGraphView draws beneath a bar.
 */
package com.telnedor.prtgandroid.views.pinggraph;

public class SequencePoint {
    public float x;
    public float y;
    public String sequenceValue;

    public SequencePoint(float x, float y, String sequenceValue) {
        this.x = x;
        this.y = y;
        this.sequenceValue = sequenceValue;
    }
}
