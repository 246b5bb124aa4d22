package com.torrenex.agent.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Will inject bytecode on the class level.
 */
public class ProbeClassAdapter extends ClassVisitor {

	private static final String OBJECT_TYPE_THROWABLE = "java/lang/Throwable";

	protected boolean computeFrames;

	private String className;

	/**
	 * Constructor.
	 * @param next
	 *            the next visitor
	 * @param computeFrames
	 *            the computeFrames
	 */
	public ProbeClassAdapter(ClassVisitor next, boolean computeFrames) {
		super(589824, next);
		this.computeFrames = computeFrames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;
		// class file version at least 49 (Java 5)
		super.visit((version & 0xFFFF) < 49 ? 49 : version, access, name, signature, superName, interfaces);
	}

	/**
	 * Wraps the visitor of a method so that the hooks get injected. Native methods get a non-native
	 * wrapper when frames are computed and are left alone otherwise.
	 */
	protected MethodVisitor wrapMethod(int access, String name, String desc, String signature, String[] exceptions,
	        ProbeHooks hooks) {
		// 0x100 is ACC_NATIVE.
		if ((access & 0x100) > 0) {
			if (computeFrames) {
				// keep the native method under a prefixed name
				super.visitMethod(access, "__ejt_nmp_" + name, desc, signature, exceptions);
				// the original name becomes a non-native wrapper
				return new NativeWrapperAdapter(super.visitMethod(access ^ 0x100, name, desc, signature, exceptions),
			        access, className, name, desc, hooks);
			}
			// don't touch native methods if we can't compute frames.
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
		return new ProbeAdviceAdapter(super.visitMethod(access, name, desc, signature, exceptions), access, className, name, desc,
			hooks);
	}

	/**
	 * Non-native wrapper that calls the prefixed native method between the hooks.
	 */
	private static class NativeWrapperAdapter extends GeneratorAdapter {
		private final int access;
		private final String className;
		private final String methodName;
		private final String methodDesc;
		private final ProbeHooks hooks;

		/**
		 * Ctor.
		 * @param access
		 * @param className
		 * @param methodName
		 * @param methodDesc
		 * @param hooks
		 */
		private NativeWrapperAdapter(MethodVisitor next, int access,
		        String className, String methodName, String methodDesc, ProbeHooks hooks) {
			super(589824, next, access, methodName, methodDesc);
			this.access = access;
			this.className = className;
			this.methodName = methodName;
			this.methodDesc = methodDesc;
			this.hooks = hooks;
		}

		@Override
		public void visitEnd() {
			mv.visitCode();
			Label _tryLabel = new Label();
			// The try range starts before the enter hooks, so exceptions they throw also reach the
			// handler.
			if (hooks.hasEnterHooks()) {
				mv.visitLabel(_tryLabel);
			}

			// enter probes
			hooks.onEnter(this);

			// invoke original method
			if ((access & 8) == 0) {
				mv.visitVarInsn(25, 0);
			}
			loadArgs();
			// The prefixed native method is called with the same descriptor and an opcode chosen
			// from its access flags.
			mv.visitMethodInsn(invokeOpcode(access), className, "__ejt_nmp_" + methodName, methodDesc, false);
			// The return opcode matching the descriptor's return type; the same opcode goes to the
			// exit hooks and ends the wrapper.
			int _instr = Type.getReturnType(methodDesc).getOpcode(172);

			// exit event
			hooks.onExit(this, _instr);
			// finish
			mv.visitInsn(_instr);

			if (hooks.hasEnterHooks()) {
				// output exception exit event
				Label:
				{
				}
				Label _handlerLabel = new Label();
				mv.visitLabel(_handlerLabel);

				emitFrame(mv, access, className, getArgumentTypes(),
				        hooks.hasExitHooks(), hooks.hasExceptionHooks());

				// catch-all handler around the wrapper body
				mv.visitTryCatchBlock(_tryLabel, _handlerLabel, _handlerLabel, null);

				// exception event
				hooks.onException(this);

				// rethrow
				mv.visitInsn(191);
			}

			mv.visitMaxs(0, 0);

			super.visitEnd();
		}

		private int invokeOpcode(int _ma) {
			// Static uses invokestatic (184), private uses invokespecial (183), and anything else
			// uses invokevirtual (182).
			if ((_ma & 8) > 0) {
				return 184;
			} else if ((_ma & 2) > 0) {
				return 183;
			} else {
				return 182;
			}
		}
	}

	/**
	 * The method advisor.
	 */
	private static class ProbeAdviceAdapter extends AdviceAdapter {

		private final ProbeHooks hooks;
		private final String className;

		private Label startLabel = new Label();
		private Label handlerLabel = new Label();

		/**
		 * Ctor.
		 * @param next
		 * @param className
		 * @param methodName
		 * @param methodDesc
		 * @param hooks
		 */
		public ProbeAdviceAdapter(MethodVisitor next, int access, String className, String methodName,
		        String methodDesc, ProbeHooks hooks) {
			// The wrapped emitter is a GeneratorAdapter, which is why mv can be cast to that type when it is
			// passed to the hooks.
			super(589824, new GeneratorAdapter(next, access, methodName, methodDesc),
			      access, methodName, methodDesc);
			this.className = className;
			this.hooks = hooks;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {

			// The handler goes after the whole body, so its range runs from method entry to the
			// end.
			if (hooks.hasEnterHooks()) {
				mv.visitLabel(handlerLabel);
				emitFrame(mv, methodAccess, className, getArgumentTypes(),
				        hooks.hasExitHooks(), hooks.hasExceptionHooks());

				mv.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, OBJECT_TYPE_THROWABLE);
				hooks.onException((GeneratorAdapter) mv);
				mv.visitInsn(191);
			}
			super.visitMaxs(maxStack, maxLocals);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onMethodEnter() {
			if (hooks.hasEnterHooks()) {
				// The start label precedes the enter hooks, so they are covered by the handler
				// too.
				mv.visitLabel(startLabel);
			}
			hooks.onEnter((GeneratorAdapter) mv);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onMethodExit(int opcode) {
			// An explicit throw already reaches the catch-all handler. Running exit hooks here as
			// well would report the same exit twice.
			if (opcode != 191) {
				hooks.onExit((GeneratorAdapter) mv, opcode);
			} // athrow is covered by the catch-all handler, see d
		}
	};

	private static void emitFrame(
	        MethodVisitor ce, int _ma, String className, Type[] _mt, boolean _haveExit, boolean _haveEx) {
		Object[] _locals;
		int _localCount = 0;

		// Without exit or exception hooks the frame has no locals. Otherwise `this` comes first
		// for instance methods, then the argument types only when exception hooks exist.
		if (_haveExit || _haveEx) {
			_locals = new Object[_mt.length + 1];
			if ((_ma & 8) == 0) {
				_locals[_localCount++] = _haveExit ? className : Opcodes.TOP;
			}
			if (_haveEx) {
				for (Type _type : _mt) {
					_locals[_localCount++] = frameTypeOf(_type);
				}
			}
		} else {
			_locals = null;
		}
		// -1 marks a full frame; the stack holds only the caught Throwable.
		ce.visitFrame(-1, _localCount, _locals, 1, new Object[] { OBJECT_TYPE_THROWABLE });
	}

	/**
	 * Maps an argument type to its entry in a stack map frame.
	 */
	private static Object frameTypeOf(Type _type) {
		// Values 1 to 5 share INTEGER, 6, 7 and 8 each get their own constant, and the rest use the internal
		// name of the type.
		switch (_type.getSort()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return Opcodes.INTEGER;
			case 6:
				return Opcodes.FLOAT;
			case 7:
				return Opcodes.LONG;
			case 8:
				return Opcodes.DOUBLE;
			default:
				return _type.getInternalName();
		}
	}

	public abstract static class ProbeHooks {

		protected void onEnter(GeneratorAdapter ce) {
		}

		protected void onExit(GeneratorAdapter ce, int opcode) {
		}

		protected void onException(GeneratorAdapter ce) {
		}

		protected boolean hasEnterHooks() {
			return false;
		}

		protected boolean hasExitHooks() {
			return false;
		}

		protected boolean hasExceptionHooks() {
			return false;
		}
	}
}
