package com.torrenex.agent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stream form of lists and maps of protocol objects.
 * <ul>
 * <li>list: int count, then per element the class name (UTF) and the element's own form; the
 * reader creates the element with its no-arg constructor</li>
 * <li>enum map: int count, then per entry the key's name (UTF) and the value's own form; the
 * reader reads into the value the map already holds for that key</li>
 * </ul>
 */
public class StreamUtil {

	private StreamUtil() {
	}

	public static <T extends ProtocolSerializable> void writeList(ProtocolContext context, DataOutputStream dos, List<T> list) throws IOException {
		dos.writeInt(list.size());
		for (T element : list) {
			dos.writeUTF(element.getClass().getName());
			element.write(context, dos);
		}
	}

	/**
	 * Replaces the content of the given list with the elements on the stream.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ProtocolSerializable> void readList(ProtocolContext context, DataInputStream dis, List<T> list) throws IOException {
		list.clear();
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			T element = (T)newInstance(dis.readUTF());
			element.read(context, dis);
			list.add(element);
		}
	}

	public static <K extends Enum<K>, V extends ProtocolSerializable> void writeMap(ProtocolContext context, DataOutputStream dos, EnumMap<K, V> map) throws IOException {
		dos.writeInt(map.size());
		for (Map.Entry<K, V> entry : map.entrySet()) {
			dos.writeUTF(entry.getKey().name());
			entry.getValue().write(context, dos);
		}
	}

	public static <K extends Enum<K>, V extends ProtocolSerializable> void readMap(ProtocolContext context, DataInputStream dis, EnumMap<K, V> map) throws IOException {
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			String name = dis.readUTF();
			V value = null;
			for (Map.Entry<K, V> entry : map.entrySet()) {
				if (entry.getKey().name().equals(name)) {
					value = entry.getValue();
					break;
				}
			}
			if (value == null) {
				throw new IOException("unknown map key " + name);
			}
			value.read(context, dis);
		}
	}

	private static Object newInstance(String className) throws IOException {
		try {
			Class<?> type = Class.forName(className, false, StreamUtil.class.getClassLoader());
			if (!ProtocolSerializable.class.isAssignableFrom(type)) {
				throw new IOException("not a protocol type " + className);
			}
			return type.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IOException("cannot create " + className, e);
		}
	}
}
