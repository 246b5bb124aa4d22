/*
 * Keeps frame descriptors read from a snapshot in the order they are added; getFrames returns the
 * live list.
 */
package com.torrenex.agent.base.probe.snapshot;

import com.torrenex.agent.base.probe.frame.FrameFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames read back from a snapshot stream.
 */
public class RecordTree {
    private final List<FrameFactory> frames = new ArrayList<>();

    public void add(FrameFactory frame) {
        frames.add(frame);
    }

    public List<FrameFactory> getFrames() {
        return frames;
    }
}
