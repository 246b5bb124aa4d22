/*
 * Generates, with ASM, a hook class for one instrumented class, plus a State subclass when some
 * method keeps per-call data, and defines both in the given loader. For each MethodSpec it can
 * emit enter, exit and exception methods, each named after the target plus the HookPhase display
 * name. Each method fetches the State through the inherited getState. It then either limits work
 * to the outermost call with a counter or saves entry values on a push stack, and calls static
 * handler methods inside a catch-all region. Values saved on enter sit in State fields, which the
 * exit and exception methods read back through the same StackSlotRef.
 */
package com.torrenex.agent.base.instrument.hook;

import com.torrenex.agent.base.api.payload.model.PayloadHolder;
import com.torrenex.agent.base.instrument.hook.HookContext;
import com.torrenex.agent.base.instrument.hook.HookRuntime;
import com.torrenex.agent.base.instrument.hook.spec.HookArgument;
import com.torrenex.agent.base.instrument.hook.spec.HookSpec;
import com.torrenex.agent.base.instrument.hook.spec.InstrumentedClass;
import com.torrenex.agent.base.instrument.hook.spec.MethodSpec;
import com.torrenex.agent.base.instrument.hook.spec.MethodSpec.PayloadKind;
import com.torrenex.agent.base.instrument.hook.stack.FrameComputer;
import com.torrenex.agent.base.instrument.hook.stack.StackHelper;
import com.torrenex.agent.base.instrument.hook.stack.StackLayout;
import com.torrenex.agent.base.instrument.hook.stack.StackType;
import com.torrenex.agent.base.instrument.support.ClassDefiner;
import com.torrenex.agent.base.instrument.InterceptedClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Writes the hook class and its state class for a weaved class.
 */
public class HookClassGenerator {
	private static final String stateType = Type.getInternalName(HookRuntime.State.class);
	private static final String contextType = Type.getDescriptor(HookContext.class);
	public static final Type classType = Type.getType(Class.class);
	public static final Type throwableType = Type.getType(Throwable.class);
	public static final Type objectType = Type.getType(Object.class);
	public static final Type stringType = Type.getType(String.class);
	private static final String getStateName = "getState";

	private static final String getStateDesc = "()L" + stateType + ";";
	private static final String contextGetterDesc = "(L" + stateType + ";)" + contextType;
	private static final String fillTimingDesc = "(" + contextType + ")V";
	private static final String popDesc = "()" + Type.getDescriptor(StackType.class);
	private static final String stackType = Type.getInternalName(StackHelper.class);
	private static final String stringDesc = Type.getDescriptor(String.class);
	private static final String payloadDesc = Type.getDescriptor(PayloadHolder.class);
	private static final String updatePayloadName = "updatePayload";
	private static final String exitSplitName = "exitSplit";
	private static final String objectToStringDesc = "(Ljava/lang/Object;)Ljava/lang/String;";
	private static final String countIncreasedName = "countIncreasedOther";

	private final InstrumentedClass config;
	private final ClassLoader loader;
	private final FrameComputer frameComputer;
	private final String className;
	/**
	 * Type that emitted code casts the State to: a generated subclass named after the hook class
	 * when needsState holds, otherwise the base State type.
	 */
	private final String stateName;

	public HookClassGenerator(InstrumentedClass config, ClassLoader loader, FrameComputer frameComputer, String className) {
		this.config = config;
		this.loader = loader;
		this.frameComputer = frameComputer;
		this.className = className;
		stateName = needsState() ? className + "State" : stateType;
	}

	/**
	 * Defines the hook class that will be used when a target class is executed.
	 * Returns the class.
	 */
	public Class defineClass(final String interfaceName) {
		// Flag 1 makes ASM compute only max stack and locals, so each visitMaxs(0, 0) below is a
		// placeholder; class-file version 49 does not require stack map frames.
		ClassWriter cw = new ClassWriter(1);
		cw.visit(49, 49, className, null, HookSupport.baseClass,
				new String[] { interfaceName });
		addCreationInfoMethod(cw);

		List<StackSlotRef> slots = new ArrayList<HookClassGenerator.StackSlotRef>();
		for (int i = 0; i < config.getMethods().size(); i++) {
			final MethodSpec spec = config.getMethods().get(i);
			final InterceptedClass method = spec.getTarget();
			StackSlotRef slot = null;
			if (spec.hasEnterHook()) {
				// generate enter-hook:
				MethodVisitor ce = cw.visitMethod(1, method.getName() + HookPhase.ENTER, spec.getEnterDescriptor(), null,
						HookSupport.hookExceptions);
				ce.visitCode();
				Label skip = new Label();
				// Stores the State in its local; for counted methods, nested calls jump to skip,
				// so only the outermost call runs the rest of this method.
				slot = emitEntryCapture(ce, spec, i, skip);
				if (spec.isPayload() || spec.isPayloadSplit()) {
					// start payload and store the returned context:
					ce.visitVarInsn(25, 0);
					ce.visitVarInsn(25, spec.getStateIndex());
					String startName;
					if (spec.getPayloadKind() == PayloadKind.PAYLOAD) {
						startName = "startEventPayload";
					} else {
						startName = "startPayload";
					}
					ce.visitMethodInsn(182, className, startName, contextGetterDesc, false);
					// The context comes back on the stack and is kept right after the State, in
					// stateIndex + 1, where fillTiming reads it later.
					ce.visitVarInsn(58, spec.getStateIndex() + 1);
				}
				if (spec.getEnterHook() != null) {
					// The handler call runs with the flag from returnHookName raised, and a
					// throwable from it is handed to handleCustomThrowable.
					emitGuardedCall(ce, spec, spec.getStateIndex(), returnHookName(spec), new Runnable() {
						public void run() {
							emitEnterArguments(ce, spec, spec.getStateIndex());
						}
					});
				}
				if (spec.isPayload()) {
					ce.visitVarInsn(25, spec.getStateIndex());
					ce.visitVarInsn(25, spec.getStateIndex() + 1);
					ce.visitMethodInsn(182, stateName, "fillTiming", fillTimingDesc, false);
				}
				emitMethodReturn(ce, skip);
			}
			// Anonymous Runnables can capture only final locals, and slot is reassigned on every
			// iteration, so the exit and exception loaders use this copy.
			final StackSlotRef ref = slot;
			if (spec.hasExitHook()) {
				// generate exit-hook:
				MethodVisitor ce = cw.visitMethod(1, method.getName() + HookPhase.EXIT,
						HookSupport.getExitDescriptor(spec), null, HookSupport.hookExceptions);
				ce.visitCode();
				Label skip = new Label();
				boolean hasReturn = HookSupport.hasReturnValue(spec);
				// Exit-method locals: 0 is the hook, 1 the return value if there is one, then the
				// declaring class, then the target's this if it is passed, then the State and,
				// right after it, the entry holder. With both a return value and this, the State
				// lands in 4 and the entry in 5; with neither, in 2 and 3.
				final int exitIndex = 2 + (hasReturn ? 1 : 0) + (spec.hasThisArgument() ? 1 : 0);

				emitStackPop(ce, slot, exitIndex, skip);
				emitExitPayloadSplit(ce, spec, exitIndex);
				if (spec.getExitHook() != null) {
					emitGuardedCall(ce, spec, exitIndex, counterHookName(spec), new Runnable() {
						public void run() {
							emitExitArguments(ce, spec.getExitHook(), spec, ref, exitIndex, hasReturn ? 1 : -1, -1, hasReturn ? 2 : 1,
									spec.hasThisArgument() ? exitIndex - 1 : -1);
						}
					});
				}
				emitExitPayload(ce, spec, exitIndex);
				emitMethodReturn(ce, skip);
			}
			if (spec.hasExceptionHook()) {
				// generate exception-hook:
				MethodVisitor ce = cw.visitMethod(1, method.getName() + HookPhase.EXCEPTION,
						HookSupport.getExceptionDescriptor(spec), null, HookSupport.hookExceptions);
				ce.visitCode();
				Label skip = new Label();
				// Exception-method locals: 1 holds the throwable, 2 the declaring class, 3 the
				// target's this when it is passed, then the State and the entry holder; with this
				// passed, the State is in 4.
				final int exceptionIndex = 3 + (spec.hasThisArgument() ? 1 : 0);

				emitStackPop(ce, slot, exceptionIndex, skip);
				// A spec treated as an exit reuses the exit split and exit payload calls;
				// otherwise the exception-specific State methods are used.
				if (spec.isExceptionAsExit()) {
					emitExitPayloadSplit(ce, spec, exceptionIndex);
				} else if (spec.isSplit()) {
					String splitName;
					if (spec.isPayloadSplit()) {
						splitName = "exceptionPayloadSplit";
					} else {
						splitName = exitSplitName;
					}
					ce.visitVarInsn(25, exceptionIndex);
					ce.visitMethodInsn(182, stateType, splitName, "()V", false);
				}
				if (spec.getExceptionHook() != null) {
					emitGuardedCall(ce, spec, exceptionIndex, counterHookName(spec), new Runnable() {
						public void run() {
							emitExitArguments(ce, spec.getExceptionHook(), spec, ref, exceptionIndex, -1, 1, 2, spec.hasThisArgument() ? exceptionIndex - 1 : -1);
						}
					});
				}
				if (spec.isExceptionAsExit()) {
					emitExitPayload(ce, spec, exceptionIndex);
				} else if (spec.isPayload()) {
					ce.visitVarInsn(25, exceptionIndex);
					ce.visitMethodInsn(182, stateType, "exceptionPayload", "()V", false);
				}
				emitMethodReturn(ce, skip);
			}
			if (slot != null) {
				slots.add(slot);
			}
		}
		StackLayout.writeSupportMethods(cw, HookSupport.baseClass);
		// createState and the State class exist only when some slot was recorded, which matches
		// needsState, so stateName names a defined class exactly when it differs from the base
		// State type.
		if (!slots.isEmpty()) {
			String desc = "(L" + HookSupport.baseClass + ";)V";
			MethodVisitor ce = cw.visitMethod(1, "createState", "()L" + stateType + ";", null, null);
			ce.visitTypeInsn(187, stateName);
			ce.visitInsn(89);
			ce.visitVarInsn(25, 0);
			ce.visitMethodInsn(183, stateName, "<init>", desc, false);
			ce.visitInsn(176);
			ce.visitMaxs(0, 0);
			ce.visitEnd();

			// The State class is defined before the hook class, whose createState and casts refer
			// to it.
			defineStateClass(stateName, desc, slots);
		}
		cw.visitEnd();
		return ClassDefiner.defineClass(className.replace('/', '.'), cw.toByteArray(), loader);
	}

	/**
	 * Names the State flag raised around the enter handler: payloadReturn or splitPayloadReturn
	 * for the PAYLOAD kind, countIncreasedOther for other payload specs, else null, for which
	 * emitFlagSet emits nothing.
	 */
	@Nullable
	private String returnHookName(MethodSpec spec) {
		String returnHookName = null;
		if (spec.getPayloadKind() == PayloadKind.PAYLOAD) {
			if (spec.isSplit()) {
				returnHookName = "splitPayloadReturn";
			} else {
				returnHookName = "payloadReturn";
			}
		} else if (spec.isPayload() || spec.isPayloadSplit()) {
			returnHookName = countIncreasedName;
		}
		return returnHookName;
	}

	@Nullable
	private String counterHookName(MethodSpec spec) {
		String counterName = null;
		if (spec.isPayload()) {
			counterName = countIncreasedName;
		}
		return counterName;
	}

	/**
	 * True when some method with an enter hook gets a slot from emitEntryCapture, that is, when it
	 * has stack types or is not reentrant; a reentrant method without stack types needs no State
	 * fields.
	 */
	private boolean needsState() {
		for (MethodSpec spec : config.getMethods()) {
			if (!spec.hasEnterHook() || (spec.getStackTypes().isEmpty() && spec.isReentrant())) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Emits getUnrecordedCreationText(Object), which returns the handler's creation text for the
	 * object, or a fixed placeholder when the handler returns null or throws.
	 */
	private void addCreationInfoMethod(ClassWriter cw) {
		if (config.getCreationTextMethod() != null) {
			MethodVisitor ce = cw.visitMethod(1, "getUnrecordedCreationText", "(Ljava/lang/Object;)Ljava/lang/String;", null, null);
			ce.visitCode();
			Label startTry = new Label();
			Label noReason = new Label();
			Label endTry = new Label();
			ce.visitLabel(startTry);
			ce.visitVarInsn(25, 1);
			ce.visitMethodInsn(184, config.getHandlerClass(), config.getCreationTextMethod(), "(Ljava/lang/Object;)Ljava/lang/String;", false);
			ce.visitInsn(89);
			ce.visitVarInsn(58, 2);
			ce.visitJumpInsn(198, noReason);
			ce.visitVarInsn(25, 2);
			ce.visitInsn(176);
			ce.visitLabel(endTry);
			// The catch-all handler starts at endTry with the throwable on the stack, hands it to
			// handleCustomThrowable and then falls through to the placeholder, as the null case
			// does.
			ce.visitTryCatchBlock(startTry, endTry, endTry, null);
			ce.visitMethodInsn(184, HookSupport.baseClass, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
			ce.visitLabel(noReason);
			ce.visitLdcInsn("<no creation info available>");
			ce.visitInsn(176);
			ce.visitMaxs(0, 0);
			ce.visitEnd();
		}
	}

	private void emitExitPayload(MethodVisitor ce, MethodSpec spec, int exitIndex) {
		if (spec.isPayload()) {
			ce.visitVarInsn(25, exitIndex);
			ce.visitMethodInsn(182, stateType, "exitPayload", "()V", false);
		}
	}

	private void emitExitPayloadSplit(MethodVisitor ce, MethodSpec spec, int exitIndex) {
		if (spec.isSplit()) {
			String splitName;
			if (spec.isPayloadSplit()) {
				splitName = "exitPayloadSplit";
			} else {
				splitName = exitSplitName;
			}
			ce.visitVarInsn(25, exitIndex);
			ce.visitMethodInsn(182, stateType, splitName, "()V", false);
		}
	}

	private void emitMethodReturn(MethodVisitor ce, Label end) {
		ce.visitLabel(end);
		ce.visitInsn(177);
		ce.visitMaxs(0, 0);
		ce.visitEnd();
	}

	/**
	 * Emits the enter-side bookkeeping and returns the slot that describes it, or null when the
	 * method is reentrant and saves no values; the State is duplicated on the stack only when a
	 * field access follows.
	 */
	private StackSlotRef emitEntryCapture(MethodVisitor ce, MethodSpec spec, int methodIndex, Label end) {
		emitGetState(ce, !spec.getStackTypes().isEmpty() || !spec.isReentrant(), spec.getStateIndex());
		if (!spec.getStackTypes().isEmpty()) {
			StackLayout layout = frameComputer.getLayout(spec.getStackTypes(), spec.isReentrant());
			// Reentrant methods push each call's values onto a per-method stack object, so nested
			// calls keep their own entries; the exit side pops them.
			if (spec.isReentrant()) {
				String stackField = "stack" + methodIndex;
				StackSlotRef ref = new StackSlotRef(layout, stackField, null, null);
				ce.visitFieldInsn(180, stateName, stackField, ref.pushDesc);
				// Enter-method local 2 holds the target's this and the parameters follow it; when
				// this is not a stack type, loading starts at 3, and getSize steps over two locals
				// for long and double.
				int varIndex = spec.isThisInStack() ? 2 : 3;
				for (Type type : spec.getStackTypes()) {
					ce.visitVarInsn(type.getOpcode(21), varIndex);
					varIndex += type.getSize();
				}
				ce.visitMethodInsn(182, ref.pushClass, "push", layout.getPushDescriptor(), false);
				return ref;
			}
			// Non-reentrant methods store their values into one reused entry holder; the counter
			// guard lets only the outermost call write it, so nested calls cannot overwrite it.
			String entryField = "entry" + methodIndex;
			String counterField = "counter" + methodIndex;
			StackSlotRef ref = new StackSlotRef(layout, null, entryField, counterField);
			emitCounterIncrement(ce, counterField, end);
			ce.visitVarInsn(25, spec.getStateIndex());
			ce.visitFieldInsn(180, stateName, entryField, ref.holderDesc);
			int varIndex = spec.isThisInStack() ? 2 : 3;
			for (int i = 0; i < spec.getStackTypes().size(); i++) {
				// Each PUTFIELD consumes the holder, so every value but the last needs a fresh
				// copy: with two values this gives DUP, load, PUTFIELD d0, load, PUTFIELD d1.
				if (i < spec.getStackTypes().size() - 1) {
					// duplicate holder:
					ce.visitInsn(89);
				}
				Type type = spec.getStackTypes().get(i);
				ce.visitVarInsn(type.getOpcode(21), varIndex);
				varIndex += type.getSize();
				ce.visitFieldInsn(181, ref.holderClass, "d" + i, type.getDescriptor());
			}
			return ref;
		}
		if (!spec.isReentrant()) {
			String counterField = "counter" + methodIndex;
			StackSlotRef ref = new StackSlotRef(null, null, null, counterField);
			emitCounterIncrement(ce, counterField, end);
			return ref;
		}
		return null;
	}

	/**
	 * Expects the State on the stack and consumes it. DUP, GETFIELD, DUP_X1, ICONST_1, IADD,
	 * PUTFIELD store the incremented counter and leave the old value for IFNE: from 0 it stores 1
	 * and falls through; from 1 it stores 2 and jumps to end.
	 */
	private void emitCounterIncrement(MethodVisitor ce, String counterField, Label end) {
		// increment the counter and skip unless it was zero before:
		ce.visitInsn(89);
		ce.visitFieldInsn(180, stateName, counterField, "I");
		ce.visitInsn(90);
		ce.visitInsn(4);
		ce.visitInsn(96);
		ce.visitFieldInsn(181, stateName, counterField, "I");
		ce.visitJumpInsn(154, end);
	}

	/**
	 * Loads the enter handler's arguments in order: this from local 2, the declaring class from
	 * local 1, parameters from their own locals and the State for CONTEXT; RETURN and EXCEPTION
	 * fail generation, as enter methods have neither.
	 */
	private void emitEnterArguments(MethodVisitor ce, MethodSpec spec, int stateLocal) {
		HookSpec hs = spec.getEnterHook();
		if (hs != null) {
			for (HookArgument arg : hs.getArguments()) {
				Type type = null;
				switch (arg.getKind()) {
				case THIS:
					ce.visitVarInsn(25, 2);
					type = objectType;
					break;
				case DECLARING_CLASS:
					ce.visitVarInsn(25, 1);
					type = classType;
					break;
				case PARAMETER:
					ce.visitVarInsn(arg.getType().getOpcode(21), spec.getLocalIndex(arg.getIndex()));
					type = MethodSpec.toStoredType(arg.getType());
					break;
				case EXCEPTION:
					throw new RuntimeException("exception value not available");
				case RETURN:
					throw new RuntimeException("return value not available");
				case CONTEXT:
					ce.visitVarInsn(25, stateLocal);
					break;
				default:
					break;
				}
				emitCastIfNeeded(ce, arg, type);
			}
			emitHookCall(ce, hs, stateLocal, enterHookName(spec));
		}
	}

	/**
	 * Names the State method that receives a String or PayloadHolder returned by an enter handler;
	 * non-split specs use updatePayload.
	 */
	private static String enterHookName(MethodSpec spec) {
		String name;
		if (spec.isSplit()) {
			if (spec.isPayloadSplit()) {
				name = "enterSplitPayload";
			} else {
				name = "enterSplit";
			}
		} else {
			name = updatePayloadName;
		}
		return name;
	}

	/**
	 * Calls the static handler method. A String or PayloadHolder result is passed to the State
	 * method hookName, with SWAP putting the State below it as the receiver; any other non-void
	 * result is dropped, with POP2 for long and double.
	 */
	private void emitHookCall(MethodVisitor ce, HookSpec hs, int stateLocal, String hookName) {
		// hook method signature:
		String hookDesc = hs.getMethod().getDescriptor();
		ce.visitMethodInsn(184, config.getHandlerClass(), hs.getMethod().getName(), hookDesc, false);
		if (hookDesc.endsWith(stringDesc)) {
			ce.visitVarInsn(25, stateLocal);
			ce.visitInsn(95);
			ce.visitMethodInsn(182, stateType, hookName, "(" + stringDesc + ")V", false);
		} else if (hookDesc.endsWith(payloadDesc)) {
			ce.visitVarInsn(25, stateLocal);
			ce.visitInsn(95);
			ce.visitMethodInsn(182, stateType, hookName, "(" + payloadDesc + ")V", false);
		} else if (!hookDesc.endsWith("V")) {
			Type type = Type.getReturnType(hookDesc);
			ce.visitInsn(type.getSize() == 2 ? 88 : 87);
		}
	}

	/**
	 * @param hs
	 *            hook whose arguments are loaded
	 * @param spec
	 *            spec of the method whose exit/exception-hook we are generating
	 * @param ref
	 *            slot holding the entry object
	 * @param stateLocal
	 *            var-index of state, the entry object follows it
	 * @param returnVar
	 *            var-index of the return value, -1 if not available
	 * @param exceptionVar
	 *            var-index of the exception, -1 if not available
	 * @param clazzVar
	 *            var-index of the declaring class
	 * @param thisVar
	 *            var-index of the this value, -1 if it is read from the entry object
	 */
	private void emitExitArguments(MethodVisitor ce, HookSpec hs, MethodSpec spec, StackSlotRef ref, int stateLocal,
			int returnVar, int exceptionVar, int clazzVar, int thisVar) {
		// Works like emitEnterArguments, except that parameters, and this when it is not in a
		// local, are read from fields d0, d1, ... of the entry holder at stateLocal + 1, which
		// emitStackPop filled; so PARAMETER and that THIS case need a slot with a holder.
		if (hs != null) {
			for (HookArgument arg : hs.getArguments()) {
				Type type = null;
				switch (arg.getKind()) {
				case THIS:
					if (thisVar > -1) {
						ce.visitVarInsn(25, thisVar);
						type = objectType;
					} else if (spec.isThisInStack()) {
						ce.visitVarInsn(25, stateLocal + 1);
						ce.visitFieldInsn(180, ref.holderClass, "d0", "Ljava/lang/Object;");
						type = objectType;
					} else {
						throw new RuntimeException("this value is not in stack");
					}
					break;
				case DECLARING_CLASS:
					ce.visitVarInsn(25, clazzVar);
					type = classType;
					break;
				case EXCEPTION:
					if (exceptionVar == -1) {
						ce.visitInsn(1);
					} else {
						ce.visitVarInsn(25, exceptionVar);
					}
					type = throwableType;
					break;
				case RETURN:
					if (returnVar == -1) {
						ce.visitInsn(1);
					} else {
						ce.visitVarInsn(25, returnVar);
					}
					type = objectType;
					break;
				case PARAMETER:
					ce.visitVarInsn(25, stateLocal + 1);
					type = MethodSpec.toStoredType(arg.getType());
					// Holder fields are numbered like the stack types; when this is stored first
					// as d0, parameter k lives in d(k + 1).
					ce.visitFieldInsn(180, ref.holderClass, "d" + (arg.getIndex() + (spec.isThisInStack() ? 1 : 0)), type.getDescriptor());
					break;
				case CONTEXT:
					ce.visitVarInsn(25, stateLocal);
					break;
				default:
					break;
				}
				emitCastIfNeeded(ce, arg, type);
			}
			emitHookCall(ce, hs, stateLocal, updatePayloadName);
		}
	}

	/**
	 * Adds a CHECKCAST when the declared argument type differs from the type of the loaded value;
	 * CONTEXT leaves type null and gets no cast.
	 */
	private static void emitCastIfNeeded(MethodVisitor ce, HookArgument arg, Type type) {
		if (type != null && arg.getType() != null && !type.equals(arg.getType())) {
			// need to cast:
			ce.visitTypeInsn(192, arg.getType().getInternalName());
		}
	}

	/**
	 * Guards the handler call emitted by parametersLoader. If the spec has a recording field on
	 * the hook instance and it is false, the call is skipped; otherwise a throwable from the call
	 * is caught and handed to handleCustomThrowable. The State flag flagName is set before and
	 * cleared after on all three paths.
	 */
	private void emitGuardedCall(MethodVisitor ce, final MethodSpec spec, final int stateLocal, String flagName,
			Runnable parametersLoader) {
		Label start = new Label();
		Label end = new Label();
		Label handler = new Label();
		String recordingFlag = recordingHookName(spec);
		if (recordingFlag.length() > 0) {
			ce.visitVarInsn(25, 0);
			ce.visitFieldInsn(180, className, recordingFlag, "Z");
			ce.visitJumpInsn(153, end);
		}
		emitFlagSet(ce, stateLocal, flagName, true);
		ce.visitLabel(start);
		parametersLoader.run();
		ce.visitJumpInsn(167, end);
		ce.visitLabel(handler);

		// The protected range ends at the handler label, so it covers argument loading, the call
		// and the GOTO, but not the flag writes.
		ce.visitTryCatchBlock(start, handler, handler, null);
		ce.visitMethodInsn(184, HookSupport.baseClass, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
		ce.visitLabel(end);
		emitFlagSet(ce, stateLocal, flagName, false);
	}

	private void emitFlagSet(MethodVisitor ce, int stateLocal, String name, boolean set) {
		if (name != null) {
			ce.visitVarInsn(25, stateLocal);
			ce.visitLdcInsn(Boolean.valueOf(set));
			ce.visitFieldInsn(181, stateName, name, "Z");
		}
	}

	/**
	 * Names the boolean field on the hook instance that gates handler calls, checking payload,
	 * then payload split, then split; an empty string means no gate.
	 */
	private String recordingHookName(MethodSpec spec) {
		if (spec.isPayload()) {
			return "payloadRecording";
		} else if (spec.isPayloadSplit()) {
			return "payloadSplitRecording";
		} else if (spec.isSplit()) {
			return "splitRecording";
		}
		return "";
	}

	/**
	 * Stores the State in entryIndex and, when there is a slot, the entry holder in entryIndex +
	 * 1. A stack slot pops the holder pushed on enter; a counter slot skips to end unless this is
	 * the outermost exit.
	 */
	private void emitStackPop(MethodVisitor ce, StackSlotRef slot, int entryIndex, Label end) {
		emitGetState(ce, slot != null, entryIndex);
		if (slot != null) {
			if (slot.stackField != null) {
				ce.visitFieldInsn(180, stateName, slot.stackField, slot.pushDesc);
				ce.visitMethodInsn(182, stackType, "pop", popDesc, false);
				ce.visitTypeInsn(192, slot.holderClass);
				ce.visitVarInsn(58, entryIndex + 1);
			} else {
				ce.visitFieldInsn(180, stateName, slot.counterField, "I");
				// IFLE skips when the counter is zero or below, that is, an exit with no counted
				// enter, and leaves the counter untouched.
				ce.visitJumpInsn(158, end);
				// decrement call stack:
				ce.visitVarInsn(25, entryIndex);
				ce.visitInsn(89);
				ce.visitFieldInsn(180, stateName, slot.counterField, "I");
				ce.visitInsn(4);
				ce.visitInsn(100);
				// DUP_X1 keeps the decremented value for IFNE: 1 becomes 0 and the hook proceeds,
				// while 2 becomes 1 and it jumps to end.
				ce.visitInsn(90);
				ce.visitFieldInsn(181, stateName, slot.counterField, "I");
				ce.visitJumpInsn(154, end);
				if (slot.entryField != null) {
					// load entry:
					ce.visitVarInsn(25, entryIndex);
					ce.visitFieldInsn(180, stateName, slot.entryField, slot.holderDesc);
					ce.visitVarInsn(58, entryIndex + 1);
				}
			}
		}
	}

	/**
	 * Calls the base class getState non-virtually through INVOKESPECIAL, casts the result to the
	 * generated State class when there is one and stores it in index, leaving one more copy on the
	 * stack when duplicate is set.
	 */
	private void emitGetState(MethodVisitor mv, boolean duplicate, int index) {
		mv.visitVarInsn(25, 0);
		mv.visitMethodInsn(183, HookSupport.baseClass, getStateName, getStateDesc, false);
		if (!stateName.equals(stateType)) {
			mv.visitTypeInsn(192, stateName);
		}
		if (duplicate) {
			mv.visitInsn(89);
		}
		mv.visitVarInsn(58, index);
	}

	/**
	 * The State subclass gets one final field per stack or entry holder, each created in the
	 * constructor, plus a public int counter per counted method, which starts at the JVM default
	 * of 0.
	 */
	private void defineStateClass(String className, String stateConstructorDesc, List<StackSlotRef> stackSlots) {
		ClassWriter cw = new ClassWriter(1);
		cw.visit(49, 49, className, null, stateType, null);

		// define fields:
		for (StackSlotRef ref : stackSlots) {
			if (ref.stackField != null) {
				cw.visitField(17, ref.stackField, ref.pushDesc, (String) null, (Object) null);
			} else {
				if (ref.entryField != null) {
					cw.visitField(17, ref.entryField, ref.holderDesc, (String) null, (Object) null);
				}
				cw.visitField(1, ref.counterField, "I", (String) null, (Object) null);
			}
		}

		// define constructor:
		MethodVisitor ce = cw.visitMethod(1, "<init>", stateConstructorDesc, null, null);
		ce.visitCode();
		ce.visitVarInsn(25, 0);
		ce.visitVarInsn(25, 1);
		ce.visitMethodInsn(183, stateType, "<init>", stateConstructorDesc, false);
		for (StackSlotRef ref : stackSlots) {
			// default value initialization:
			ce.visitVarInsn(25, 0);
			if (ref.stackField != null) {
				ce.visitTypeInsn(187, ref.pushClass);
				ce.visitInsn(89);
				ce.visitMethodInsn(183, ref.pushClass, "<init>", "()V", false);
				ce.visitFieldInsn(181, className, ref.stackField, ref.pushDesc);
			} else if (ref.holderClass != null) {
				ce.visitTypeInsn(187, ref.holderClass);
				ce.visitInsn(89);
				ce.visitMethodInsn(183, ref.holderClass, "<init>", "()V", false);
				ce.visitFieldInsn(181, className, ref.entryField, ref.holderDesc);
			}
		}
		ce.visitInsn(177);
		ce.visitMaxs(0, 0);
		ce.visitEnd();

		ClassDefiner.defineClass(className.replace('/', '.'), cw.toByteArray(), loader);
	}

	/**
	 * Describes the State fields one enter method uses: stackField for reentrant methods with
	 * stack types, entryField and counterField for non-reentrant ones with stack types, and only
	 * counterField for non-reentrant ones without; with no layout, the class and descriptor fields
	 * stay null.
	 */
	private static class StackSlotRef {
		final String stackField;
		final String entryField;
		final String counterField;
		final String pushClass;
		final String pushDesc;
		final String holderClass;
		final String holderDesc;

		public StackSlotRef(StackLayout layout, String stackField, String entryField, String counterField) {
			this.stackField = stackField;
			this.entryField = entryField;
			this.counterField = counterField;
			if (layout == null) {
				holderClass = holderDesc = null;
				pushClass = pushDesc = null;
			} else {
				pushClass = layout.getStackClass();
				pushDesc = "L" + pushClass + ";";
				holderClass = layout.getEntryClass();
				holderDesc = "L" + holderClass + ";";
			}
		}

	}
}
