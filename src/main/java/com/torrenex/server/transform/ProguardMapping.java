/*
 * Maps class and method names listed after the arrow in a mapping file back to the names before
 * the arrow. load reads the file once and keeps a static map from each class line's after-arrow
 * name to its before-arrow name and the byte position just past that line; every caller shares
 * this map and the file path. Class lookups use the map alone. Method lookups reopen the file at
 * the stored position and scan that class's indented member lines. Until load runs, every lookup
 * returns its input unchanged.
 */
package com.torrenex.server.transform;

import com.welneria.framework.io.CountingInputStream;
import com.google.common.collect.Maps;
import org.objectweb.asm.Type;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProguardMapping {

	private static final Logger logger = LoggerFactory.getLogger("server");

	/**
	 * A concurrent map, so class lookups need no lock; load never clears it, so a second load adds
	 * to or overwrites earlier entries.
	 */
	private static Map<String, ProguardMapping.MappingEntry> classMappings = Maps.newConcurrentMap();

	private static File mappingFile;

	// class lines have the form "name -> mapped name:" and are keyed by the part after the arrow
	private static void parseMappingLine(StringBuilder lineBuilder, long offset) {
		// Lines starting with a space are member lines and are skipped. Example: 'com.a.Foo -> b:'
		// stores key b with value com.a.Foo, with the trailing colon dropped.
		if (lineBuilder.length() > 0 && lineBuilder.charAt(0) != ' ') {
			int obfuscatedDelim = lineBuilder.indexOf(" -> ");
			if (obfuscatedDelim > -1) {
				String obfuscatedName = lineBuilder.substring(0, obfuscatedDelim).intern();
				String unobfuscatedName = lineBuilder.substring(obfuscatedDelim + 4, lineBuilder.length() - 1).intern();
				classMappings.put(unobfuscatedName, new MappingEntry(obfuscatedName, offset));
			}
		}
	}

	public static synchronized void load(File mappingFile) {
		logger.info("using proguard file " + mappingFile.getAbsolutePath() + ", " + mappingFile.isFile());
		ProguardMapping.mappingFile = mappingFile;
		try {
			if (mappingFile.isFile()) {
				// Bytes are read one at a time and cast to char, so the stream position stays a
				// byte offset that the method lookup can seek to.
				CountingInputStream in = new CountingInputStream(new BufferedInputStream(new FileInputStream(mappingFile)));
				int b = in.read();
				StringBuilder line = new StringBuilder();
				while (b > -1) {
					if (b == '\n') {
						// After the newline has been read, the position is the start of the next
						// line, where this class's member lines begin.
						parseMappingLine(line, in.getPosition());
						line.setLength(0);
					}
					else if (b != '\r') {
						line.append((char) b);
					}
					b = in.read();
				}
				// A last line without a newline is still parsed; its offset is the end of the
				// file.
				if (line.length() > 0) {
					parseMappingLine(line, in.getPosition());
				}
				in.close();
			}
		}
		catch (Throwable ex) {
			// Any failure is logged and the entries read so far are kept.
			LoggerFactory.getLogger("server").error("could not read obfuscation file", ex);
			ex.printStackTrace();
		}
		logger.info("found " + classMappings.size() + " classes");
	}

	public static String deobfuscateClass(String classname) {
		MappingEntry mappingEntry = classMappings.get(classname);
		if (mappingEntry == null) {
			return classname;
		}
		else {
			return mappingEntry.className;
		}
	}

	private static String toJavaType(Type type) {
		int dimension = 0;
		// Sorts 9 and 10 are ASM's Type.ARRAY and Type.OBJECT. Example: [[Lb; has dimension 2 and,
		// with b mapped to com.a.Foo, becomes com.a.Foo[][].
		if (type.getSort() == 9) {
			dimension = type.getDimensions();
			type = type.getElementType();
		}
		if (type.getSort() == 10) {
			String className = deobfuscateClass(type.getClassName());
			for (int i = 0; i < dimension; i++) {
				className += "[]";
			}
			return className;
		}
		else {
			return type.getClassName();
		}
	}

	/**
	 * Synchronized because it opens and reads the mapping file; when no member matches, or the
	 * file is missing, the name comes back unchanged.
	 */
	static synchronized String deobfuscateMethod(String owner, String name, String desc) {
		MappingEntry entry = classMappings.get(owner);
		if (entry == null) {
			return name;
		}
		if (mappingFile != null && mappingFile.isFile()) {
			RandomAccessFile file = null;
			BufferedReader bufferedReader = null;
			try {
				MethodSignature signature = desc == null ? null : parseSignature(desc);
				file = new RandomAccessFile(mappingFile, "r");
				file.seek(entry.offset);
				// The stream is built on the RandomAccessFile's descriptor, so it starts reading
				// at the position set by seek.
				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file.getFD()), "UTF-8"));

				// member lines of the class follow its class line and are indented by four spaces
				String line = bufferedReader.readLine();
				// The first line not indented by four spaces begins the next class and ends the
				// scan.
				while (line != null && line.startsWith("    ")) {
					// Only member lines with a digit right after the indent are checked. Example:
					// '    12:15:void run(int) -> a' gives methodDef 'void run(int)' and name a.
					if (Character.isDigit(line.charAt(4))) {
						int colon1 = line.indexOf(':');
						if (colon1 > -1) {
							int colon2 = line.indexOf(':', colon1 + 1);
							if (colon2 > -1) {
								int arrowDelim = line.indexOf(" -> ");
								if (arrowDelim > -1) {
									String methodDef = line.substring(colon2 + 1, arrowDelim);
									String obfuscatedMethodName = line.substring(arrowDelim + 4, line.length());
									if (obfuscatedMethodName.equals(name)) {
										int paramsStart = methodDef.indexOf('(');
										if (paramsStart > -1) {
											String paramDef = methodDef.substring(paramsStart);
											// The last space before the parenthesis separates the
											// return type from the method name.
											int methodClassStart = methodDef.lastIndexOf(' ', paramsStart);
											if (methodClassStart > -1) {
												String methodClassName = methodDef.substring(0, methodClassStart);
												String unobfuscatedMethodName = methodDef.substring(methodClassStart + 1, paramsStart);
												// Both the return type and the parameter list must
												// match, so overloads that share a mapped name are
												// told apart; without a descriptor (a sampled
												// frame) the first method of that name is taken.
												if (signature == null || paramDef.equals(signature.argsSignature) && methodClassName.equals(signature.className)) {
													return unobfuscatedMethodName;
												}
											}
										}
									}
								}
							}
						}
					}
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				file.close();
			}
			catch (Throwable ex) {
				logger.error("could not read obfuscation file for method " + entry.className + "." + name, ex);
				ex.printStackTrace();
			}
			finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					}
					catch (Throwable ignore) {
					}
				}
				if (file != null) {
					try {
						file.close();
					}
					catch (Throwable ignore) {
					}
				}
			}
		}

		return name;
	}

	/**
	 * className is the name before the arrow, and offset is the byte position where this class's
	 * member lines begin.
	 */
	public static class MappingEntry {

		final String className;

		final long offset;

		public MappingEntry(String className, long offset) {
			this.className = className;
			this.offset = offset;
		}

		@Override
		public String toString() {
			return className + ':' + offset;
		}
	}

	private static class MethodSignature {

		/**
		 * Holds the return type in Java notation, which is compared with the text before the
		 * method name.
		 */
		private String className;

		/**
		 * The parameter list as '(T1,T2)' with no spaces, compared as text with the parenthesized
		 * part of a member line.
		 */
		private String argsSignature;

	}

	/**
	 * Example: (ILb;)V with b mapped to com.a.Foo gives return type void and parameters
	 * (int,com.a.Foo).
	 */
	public static MethodSignature parseSignature(String desc) {
		MethodSignature signature = new MethodSignature();
		signature.className = toJavaType(Type.getReturnType(desc));
		Type[] argTypes = Type.getArgumentTypes(desc);
		StringBuilder buffer = new StringBuilder("(");
		for (int i = 0; i < argTypes.length; i++) {
			buffer.append(toJavaType(argTypes[i]));
			if (i < argTypes.length - 1) {
				buffer.append(",");
			}
		}
		buffer.append(")");
		signature.argsSignature = buffer.toString();
		return signature;
	}

}
