/*
 * Describes one named data column by its data type and a nested flag. It is serialized as a UTF
 * name, an int type code and a boolean.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.api.probe.model.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DataDescriptor {
	
	/**
	 * Codes written to streams. Only the ones mapped in toCode and fromCode are accepted, and
	 * zero, one and five are not mapped.
	 */
	public static final int TYPE_ZERO = 0;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	public static final int TYPE_SIX = 6;
	public static final int TYPE_SEVEN = 7;
	public static final int TYPE_EIGHT = 8;
	public static final int TYPE_NINE = 9;
	
	private String name;
	private DataType dataType;
	private boolean nested;
	
	/**
	 * Used only by read, which fills in the fields directly.
	 */
	private DataDescriptor() {
		
	}
	
	public DataDescriptor(String name, DataType dataType, boolean nested) {
		this.name = name;
		this.dataType = dataType;
		this.nested = nested;
	}
	public String getName() {
		return name;
	}
	public DataType getDataType() {
		return dataType;
	}
	
	public boolean isNested() {
		return nested;
	}
	
	@Override
	public String toString() {
		return "AdditionalDataDescriptor{" +
				"name='" + name + '\'' +
				", dataType=" + dataType +
				", nested=" + nested +
				'}';
	}
	
	/**
	 * Each mapped type becomes the constant with the same number. Any other type throws
	 * RuntimeException, so write fails with the name already written to the output.
	 */
	public static int toCode(DataType type) {
		if (type == DataType.TWO) {
			return TYPE_TWO;
		} else if (type == DataType.THREE) {
			return TYPE_THREE;
		} else if (type == DataType.FOUR) {
			return TYPE_FOUR;
		} else if (type == DataType.SIX) {
			return TYPE_SIX;
		} else if (type == DataType.SEVEN) {
			return TYPE_SEVEN;
		} else if (type == DataType.EIGHT) {
			return TYPE_EIGHT;
		} else if (type == DataType.NINE) {
			return TYPE_NINE;
		}
		throw new RuntimeException("unknown type " + type);
	}
	
	/**
	 * The inverse of toCode. An unmapped code read from a stream throws RuntimeException.
	 */
	public static DataType fromCode(int code) {
		if (code == TYPE_TWO) {
			return DataType.TWO;
		} else if (code == TYPE_THREE) {
			return DataType.THREE;
		} else if (code == TYPE_FOUR) {
			return DataType.FOUR;
		} else if (code == TYPE_SIX) {
			return DataType.SIX;
		} else if (code == TYPE_SEVEN) {
			return DataType.SEVEN;
		} else if (code == TYPE_EIGHT) {
			return DataType.EIGHT;
		} else if (code == TYPE_NINE) {
			return DataType.NINE;
		}
		throw new RuntimeException("unknown type " + code);
	}
	

	public void write(DataOutput output) throws IOException {
		output.writeUTF(name);
		output.writeInt(toCode(dataType));
		output.writeBoolean(nested);
	}
	
	public static DataDescriptor read(DataInput input, int codeVersion) throws IOException {
		DataDescriptor result = new DataDescriptor();
		result.name = input.readUTF();
		result.dataType = fromCode(input.readInt());
		result.nested = input.readBoolean();
		return result;
	}
}
