/*
 * Reads and writes the fixed header that comes before a snapshot chunk: a section type code, an
 * entry count, a child count and an annotated flag. A null node or section is written as the NONE
 * type with zero counts and false, so every header carries all four fields.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.control.types.SectionType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChunkHeader {
	private SectionType type;
	private int nodeCount;
	private int childCount;
	private boolean annotated;

	public static void writeHeader(ProbeReader node, DataOutput output) throws IOException {
		if (node == null) {
			output.writeInt(Section.typeToCode(SectionType.NONE));
			output.writeInt(0);
			output.writeInt(0);
			output.writeBoolean(false);
		} else {
			output.writeInt(Section.typeToCode(node.getSection().getType()));
			output.writeInt(node.getSection().getEntries().size());
			output.writeInt(node.getChildren().size());
			output.writeBoolean(node.isAnnotated());
		}
	}
	
	/**
	 * A bare section has no children and is not annotated, so those two fields are written as 0
	 * and false.
	 */
	public static void writeHeader(Section section, DataOutput output) throws IOException {
		if (section == null) {
			output.writeInt(Section.typeToCode(SectionType.NONE));
			output.writeInt(0);
			output.writeInt(0);
			output.writeBoolean(false);
		} else {
			output.writeInt(Section.typeToCode(section.getType()));
			output.writeInt(section.getEntries().size());
			output.writeInt(0);
			output.writeBoolean(false);
		}
	}
	
	public ChunkHeader(DataInput input, int version) throws IOException {
		type = Section.typeFromCode(input.readInt());
		nodeCount = input.readInt();
		childCount = input.readInt();
		// Streams below version 32 carry no annotated flag, so the flag stays false for them.
		if (version >= 32) {
			annotated = input.readBoolean();
		}
	}

	public boolean isAnnotated() {
		return annotated;
	}

	public SectionType getType() {
		return type;
	}
	
	public int getNodeCount() {
		return nodeCount;
	}
	
	public int getChildCount() {
		return childCount;
	}

}
