package com.torrenex.agent.base.util.collections;

import com.torrenex.agent.base.probe.snapshot.Sample;

import java.util.ArrayList;

/**
 * Samples in the order they were read.
 */
public class EntryList extends ArrayList<Sample> {
}
