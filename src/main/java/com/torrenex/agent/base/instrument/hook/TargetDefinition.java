/*
 * Reduces one hook target, given as an InterceptedClass or a MethodInfo, to the phases it uses,
 * whether this is passed on exit, the value kinds of its enter and exit arguments, and its return
 * kind. Both constructors apply the flag bits first, because the return kind those bits leave
 * decides whether one is looked up, and end with validateReturnType, after which a null return
 * kind means no return value. Equality and hashing ignore deferred and replacementIndex.
 */
package com.torrenex.agent.base.instrument.hook;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.instrument.support.MethodInfo;
import com.torrenex.agent.base.instrument.support.TypeKind;
import com.torrenex.agent.base.instrument.InterceptedClass;

import java.util.Arrays;

public class TargetDefinition {
	String name;
	boolean enterUsed;
	boolean exitUsed;
	boolean exceptionUsed;
	boolean passThisForExit;
	boolean deferred;
	TypeKind[] enterTypes;
	TypeKind[] exitTypes;
	TypeKind returnType;
	/**
	 * Position of the replacement parameter within the enter parameter list, or -1 when none is
	 * set.
	 */
	final int replacementIndex;

	public TargetDefinition(InterceptedClass intercepted) {
		this.name = intercepted.getName();
		applyFlags(intercepted.getFlags());
		enterTypes = parseTypes(intercepted.getEnterParameters(), intercepted.getDescriptor());
		exitTypes = parseTypes(intercepted.getExitParameters(), intercepted.getDescriptor());
		if (returnType == TypeKind.UNKNOWN && intercepted.getDescriptor() != null) {
			// The return type is taken from the descriptor only when the flags left it UNKNOWN;
			// without a descriptor it stays UNKNOWN and validateReturnType rejects it.
			returnType = toValueType(Type.getReturnType(intercepted.getDescriptor()));
		}
		deferred = intercepted.isDeferred();
		validateReturnType();
		replacementIndex = findReplacementIndex(intercepted);
	}

	/**
	 * Maps the replacement argument index to its position in the enter parameter list: with enter
	 * parameters {3, 1} and replacement 1, the result is 1; a replacement index missing from the
	 * list throws DefinitionException.
	 */
	private static int findReplacementIndex(InterceptedClass intercepted) {
		if (intercepted.getReplacementParameter() > -1) {
			for (int i = 0; i < intercepted.getEnterParameters().length; i++) {
				if (intercepted.getEnterParameters()[i] == intercepted.getReplacementParameter()) {
					return i;
				}
			}
			throw new DefinitionException("did not find replacement parameter in enter parameter list");
		}
		return -1;
	}

	/**
	 * A null index list stands for one OBJECT value and an empty list for none; otherwise each
	 * index selects an argument of the descriptor. For (I[J)V and indices {1, 0}, the result is
	 * OBJECT for the array, then the kind fromDescriptor gives for I.
	 */
	private TypeKind[] parseTypes(int[] argIndices, String methodDesc) {
		if (argIndices == null) {
			return new TypeKind[] { TypeKind.OBJECT };
		}
		if (argIndices.length == 0) {
			return new TypeKind[0];
		}
		if (methodDesc != null) {
			Type[] argTypes = Type.getArgumentTypes(methodDesc);
			TypeKind[] types = new TypeKind[argIndices.length];
			for (int i = 0; i < argIndices.length; i++) {
				types[i] = toValueType(argTypes[argIndices[i]]);
			}
			return types;
		}
		throw new DefinitionException("undefined types for " + name);
	}

	private TypeKind toValueType(Type type) {
		if (type.getSort() == 9 || type.getSort() == 10) {
			// arrays and objects are passed as plain objects:
			return TypeKind.OBJECT;
		} else {
			return TypeKind.fromDescriptor(type.getDescriptor());
		}
	}

	/**
	 * Setting both 0x800 and 0x4000 is rejected. A set bit 0x400 turns enter off, 0x800 turns exit
	 * off, and 0x1000 or 0x4000 turns the exception phase off. The return kind starts as UNKNOWN
	 * only when exit is used and 0x100 is clear, otherwise null; 0x20000 forces OBJECT and is
	 * rejected when the return kind is null, for example together with 0x800.
	 */
	private void applyFlags(int flags) {
		if ((flags & 0x800) > 0 && (flags & 0x4000) > 0) {
			throw new DefinitionException("invalid flags for " + name);
		}
		enterUsed = (flags & 0x400) == 0;
		exitUsed = (flags & 0x800) == 0;
		exceptionUsed = (flags & 0x5000) == 0;
		returnType = (flags & 0x100) == 0 && exitUsed ? TypeKind.UNKNOWN : null;
		passThisForExit = (flags & 0x10000) > 0;
		if ((flags & 0x20000) > 0) {
			if (returnType == null) {
				throw new DefinitionException("invalid flags for " + name);
			}
			returnType = TypeKind.OBJECT;
		}
	}

	/**
	 * Takes the enter and exit kinds from the MethodInfo as they are, and its return kind only
	 * when the flags left UNKNOWN; replacementIndex is always -1 here.
	 */
	public TargetDefinition(MethodInfo info) {
		this.name = info.getName();
		applyFlags(info.getFlags());
		enterTypes = info.getEnterTypes();
		exitTypes = info.getExitTypes();
		if (returnType == TypeKind.UNKNOWN) {
			returnType = info.getReturnType();
		}
		replacementIndex = -1;
		validateReturnType();
	}

	/**
	 * UNKNOWN here means no source supplied a return kind, which fails; VOID becomes null, the
	 * same value the flags use for no return.
	 */
	private void validateReturnType() {
		if (returnType == TypeKind.UNKNOWN) {
			throw new DefinitionException("undefined return type for " + name);
		} else if (returnType == TypeKind.VOID) {
			returnType = null;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isEnterUsed() {
		return enterUsed;
	}

	public boolean isExitUsed() {
		return exitUsed;
	}

	public boolean isExceptionUsed() {
		return exceptionUsed;
	}

	public boolean isPassThisForExit() {
		return passThisForExit;
	}

	public TypeKind[] getEnterTypes() {
		return enterTypes;
	}

	public TypeKind[] getExitTypes() {
		return exitTypes;
	}

	public TypeKind getReturnType() {
		return returnType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TargetDefinition that = (TargetDefinition) o;

		if (enterUsed != that.enterUsed) return false;
		if (exceptionUsed != that.exceptionUsed) return false;
		if (exitUsed != that.exitUsed) return false;
		if (passThisForExit != that.passThisForExit) return false;
		if (!Arrays.equals(enterTypes, that.enterTypes)) return false;
		if (!Arrays.equals(exitTypes, that.exitTypes)) return false;
		if (!name.equals(that.name)) return false;
		if (returnType != that.returnType) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + (enterUsed ? 1 : 0);
		result = 31 * result + (exitUsed ? 1 : 0);
		result = 31 * result + (exceptionUsed ? 1 : 0);
		result = 31 * result + (passThisForExit ? 1 : 0);
		result = 31 * result + (enterTypes != null ? Arrays.hashCode(enterTypes) : 0);
		result = 31 * result + (exitTypes != null ? Arrays.hashCode(exitTypes) : 0);
		result = 31 * result + (returnType != null ? returnType.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "TargetDefinition{" +
				"name='" + name + '\'' +
				", enterUsed=" + enterUsed +
				", exitUsed=" + exitUsed +
				", exceptionUsed=" + exceptionUsed +
				", passThisForExit=" + passThisForExit +
				", enterTypes=" + Arrays.toString(enterTypes) +
				", exitTypes=" + Arrays.toString(exitTypes) +
				", returnType=" + returnType +
				'}';
	}
}
