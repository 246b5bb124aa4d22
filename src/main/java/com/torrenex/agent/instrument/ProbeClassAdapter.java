package com.torrenex.agent.instrument;

import com.torrenex.agent.a.ab;
import com.torrenex.agent.a.s;
import com.torrenex.agent.a.u;
import com.torrenex.agent.a.y;

/**
 * Will inject bytecode on the class level.
 */
public class ProbeClassAdapter extends com.torrenex.agent.a.g {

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
	public ProbeClassAdapter(com.torrenex.agent.a.g next, boolean computeFrames) {
		super(458752, next);
		this.computeFrames = computeFrames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void a(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;
		// class file version at least 49 (Java 5)
		super.a((version & 0xFFFF) < 49 ? 49 : version, access, name, signature, superName, interfaces);
	}

	/**
	 * Wraps the visitor of a method so that the hooks get injected. Native methods get a non-native
	 * wrapper when frames are computed and are left alone otherwise.
	 */
	protected u wrapMethod(int access, String name, String desc, String signature, String[] exceptions,
	        ProbeHooks hooks) {
		// 0x100 is ACC_NATIVE.
		if ((access & 0x100) > 0) {
			if (computeFrames) {
				// keep the native method under a prefixed name
				super.a(access, "__ejt_nmp_" + name, desc, signature, exceptions);
				// the original name becomes a non-native wrapper
				return new NativeWrapperAdapter(super.a(access ^ 0x100, name, desc, signature, exceptions),
			        access, className, name, desc, hooks);
			}
			// don't touch native methods if we can't compute frames.
			return super.a(access, name, desc, signature, exceptions);
		}
		return new ProbeAdviceAdapter(super.a(access, name, desc, signature, exceptions), access, className, name, desc,
			hooks);
	}

	/**
	 * Non-native wrapper that calls the prefixed native method between the hooks.
	 */
	private static class NativeWrapperAdapter extends com.torrenex.agent.a.a.g {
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
		private NativeWrapperAdapter(u next, int access,
		        String className, String methodName, String methodDesc, ProbeHooks hooks) {
			super(458752, next, access, methodName, methodDesc);
			this.access = access;
			this.className = className;
			this.methodName = methodName;
			this.methodDesc = methodDesc;
			this.hooks = hooks;
		}

		@Override
		public void c() {
			b.b();
			s _tryLabel = new s();
			// The try range starts before the enter hooks, so exceptions they throw also reach the
			// handler.
			if (hooks.hasEnterHooks()) {
				b.a(_tryLabel);
			}

			// enter probes
			hooks.onEnter(this);

			// invoke original method
			if ((access & 8) == 0) {
				b.b(25, 0);
			}
			j();
			// The prefixed native method is called with the same descriptor and an opcode chosen
			// from its access flags.
			b.a(invokeOpcode(access), className, "__ejt_nmp_" + methodName, methodDesc, false);
			// The return opcode matching the descriptor's return type; the same opcode goes to the
			// exit hooks and ends the wrapper.
			int _instr = ab.e(methodDesc).a(172);

			// exit event
			hooks.onExit(this, _instr);
			// finish
			b.a(_instr);

			if (hooks.hasEnterHooks()) {
				// output exception exit event
				Label:
				{
				}
				s _handlerLabel = new s();
				b.a(_handlerLabel);

				emitFrame(b, access, className, h(),
				        hooks.hasExitHooks(), hooks.hasExceptionHooks());

				// catch-all handler around the wrapper body
				b.a(_tryLabel, _handlerLabel, _handlerLabel, null);

				// exception event
				hooks.onException(this);

				// rethrow
				b.a(191);
			}

			b.d(0, 0);

			super.c();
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
	private static class ProbeAdviceAdapter extends com.torrenex.agent.a.a.a {

		private final ProbeHooks hooks;
		private final String className;

		private s startLabel = new s();
		private s handlerLabel = new s();

		/**
		 * Ctor.
		 * @param next
		 * @param className
		 * @param methodName
		 * @param methodDesc
		 * @param hooks
		 */
		public ProbeAdviceAdapter(u next, int access, String className, String methodName,
		        String methodDesc, ProbeHooks hooks) {
			// The wrapped emitter is an a.a.g, which is why b can be cast to that type when it is
			// passed to the hooks.
			super(458752, new com.torrenex.agent.a.a.g(next, access, methodName, methodDesc),
			      access, methodName, methodDesc);
			this.className = className;
			this.hooks = hooks;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void d(int maxStack, int maxLocals) {

			// The handler goes after the whole body, so its range runs from method entry to the
			// end.
			if (hooks.hasEnterHooks()) {
				b.a(handlerLabel);
				emitFrame(b, c, className, h(),
				        hooks.hasExitHooks(), hooks.hasExceptionHooks());

				b.a(startLabel, handlerLabel, handlerLabel, OBJECT_TYPE_THROWABLE);
				hooks.onException((com.torrenex.agent.a.a.g) b);
				b.a(191);
			}
			super.d(maxStack, maxLocals);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void d() {
			if (hooks.hasEnterHooks()) {
				// The start label precedes the enter hooks, so they are covered by the handler
				// too.
				b.a(startLabel);
			}
			hooks.onEnter((com.torrenex.agent.a.a.g) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void b(int opcode) {
			// An explicit throw already reaches the catch-all handler. Running exit hooks here as
			// well would report the same exit twice.
			if (opcode != 191) {
				hooks.onExit((com.torrenex.agent.a.a.g) b, opcode);
			} // athrow is covered by the catch-all handler, see d
		}
	};

	private static void emitFrame(
	        u ce, int _ma, String className, ab[] _mt, boolean _haveExit, boolean _haveEx) {
		Object[] _locals;
		int _localCount = 0;

		// Without exit or exception hooks the frame has no locals. Otherwise `this` comes first
		// for instance methods, then the argument types only when exception hooks exist.
		if (_haveExit || _haveEx) {
			_locals = new Object[_mt.length + 1];
			if ((_ma & 8) == 0) {
				_locals[_localCount++] = _haveExit ? className : y.cf;
			}
			if (_haveEx) {
				for (ab _type : _mt) {
					_locals[_localCount++] = frameTypeOf(_type);
				}
			}
		} else {
			_locals = null;
		}
		// -1 marks a full frame; the stack holds only the caught Throwable.
		ce.a(-1, _localCount, _locals, 1, new Object[] { OBJECT_TYPE_THROWABLE });
	}

	/**
	 * Maps an argument type to its entry in a stack map frame.
	 */
	private static Object frameTypeOf(ab _type) {
		// Values 1 to 5 share y.cg, 6, 7 and 8 each get their own constant, and the rest use e()
		// of the type.
		switch (_type.g()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return y.cg;
			case 6:
				return y.ch;
			case 7:
				return y.cj;
			case 8:
				return y.ci;
			default:
				return _type.e();
		}
	}

	public abstract static class ProbeHooks {

		protected void onEnter(com.torrenex.agent.a.a.g ce) {
		}

		protected void onExit(com.torrenex.agent.a.a.g ce, int opcode) {
		}

		protected void onException(com.torrenex.agent.a.a.g ce) {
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
