/*
 * Generates the bytecode that calls probe hook methods when an instrumented method is entered,
 * returns or throws; ProbeClassAdapter drives it through the ProbeHooks callbacks while rewriting
 * each method. onEnter emits calls in list order, while onExit and onException emit them in
 * reverse, so hooks nest like the probes. Direct instance probes call a static method on the
 * probe's own class with just the values they ask for; other instance probes call
 * TorrenexProbeCallee with the origin id and method identity. Type probes call static methods on a
 * class found through the ClassResolver. The has*Hooks methods tell ProbeClassAdapter whether to
 * add the catch-all handler and what its stack map frame holds.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.definitions.ClassResolver;
import com.torrenex.agent.definitions.ProbeDescriptors;
import com.torrenex.agent.definitions.TransactionNames;
import com.torrenex.agent.definitions.probes.InstanceProbe;
import com.torrenex.agent.definitions.probes.NamingProbe;
import com.torrenex.agent.definitions.probes.ProbeDefinition;
import com.torrenex.agent.definitions.probes.TypeProbe;
import com.torrenex.agent.definitions.model.pojo.TransactionOptions;
import com.torrenex.agent.util.ProbeFlags;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import java.util.List;

/**
 * Will inject bytecode on the method level.
 */
public class ProbeMethodAdapter extends ProbeClassAdapter.ProbeHooks {

	private static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
	private final String owner;
	private final Type ownerType;
	private final ClassResolver classResolver;
	private final int access;
	private final String methodName;
	private final String methodDesc;
	private final List<ProbeDefinition> probes;

	/**
	 * Internal name of the callee class, dots turned to slashes as visitMethodInsn expects.
	 */
	private static final String CALLEE_OWNER = TorrenexProbeCallee.class.getName().replace('.', '/');

	/**
	 * method enter signature (originId, ownerType, owner, methodName, desc, instance, args).
	 */
	private static final String ENTER_DESCRIPTOR = "(ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";

	/**
	 * method exit signature (retVal, originId, ownerType, owner, methodName, desc).
	 */
	private static final String EXIT_DESCRIPTOR = "(Ljava/lang/Object;ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	/**
	 * method exit with exception signature.
	 */
	private static final String EXCEPTION_DESCRIPTOR = "(Ljava/lang/Throwable;ILjava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	/**
	 * Constructor.
	 * @param access
	 *            method access
	 * @param methodName
	 *            the name
	 * @param methodDesc
	 *            the method descriptor
	 * @param probes
	 *            probes
	 */
	public ProbeMethodAdapter(int access, String methodName, String methodDesc, List<ProbeDefinition> probes,
			String owner, Type ownerType, ClassResolver classResolver) {
		this.access = access;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		// The order of this list sets hook order: enter hooks run first to last, exit and
		// exception hooks last to first.
		this.probes = probes;
		this.owner = owner;
		this.ownerType = ownerType;
		this.classResolver = classResolver;
	}

	@Override
	public void onEnter(GeneratorAdapter ce) {
		// One try covers the whole loop, so when a class can't be resolved the error is logged and
		// the enter calls of all later probes are skipped for this method.
		try {
			for (ProbeDefinition _probe : probes) {
				if (!_probe.hooksEnter() || (isStatic() && !_probe.appliesToStatic())) {
					continue;
				}
				if (_probe instanceof InstanceProbe) {
					InstanceProbe _instanceProbe = (InstanceProbe) _probe;
					if (_instanceProbe.isDirect()) {
						// The descriptor starts with the owner Class and the instance, matching
						// the two values pushed next; appendArgTypes adds one entry per pushed
						// argument and closes with )V.
						StringBuilder _sb = new StringBuilder("(Ljava/lang/Class;Ljava/lang/Object;");
						ce.visitLdcInsn(ownerType);
						loadThis(ce, false);
						appendArgTypes(ce, _instanceProbe.enterArguments(), _sb);
						// An enter hook that replaces an argument returns the new value.
						int _replaced = _instanceProbe.replacedArgument();
						boolean _replaces = _replaced >= 0 && _replaced < ce.getArgumentTypes().length;
						if (_replaces) {
							// Dropping the final V and appending Object makes the hook return
							// Object, e.g. (Ljava/lang/Class;Ljava/lang/Object;I)V becomes
							// (Ljava/lang/Class;Ljava/lang/Object;I)Ljava/lang/Object;.
							_sb.setLength(_sb.length() - 1);
							_sb.append(OBJECT_DESCRIPTOR);
						}
						ce.visitMethodInsn(184, _instanceProbe.directClass(), "__ejt_i_enter_"
								+ _instanceProbe.directSuffix(), _sb.toString(), false);
						if (_replaces) {
							// The returned Object is cast to the argument's declared type and
							// stored back into that argument's local, so the method body sees the
							// new value.
							ce.checkCast(ce.getArgumentTypes()[_replaced]);
							ce.storeArg(_replaced);
						}
						continue;
					}
					// Operands follow ENTER_DESCRIPTOR order: originId, owner Class, owner name,
					// method name, descriptor, instance or null, then the argument array.
					ce.visitLdcInsn(Integer.valueOf(_instanceProbe.originId())); // originId
					loadProbeArgs(ce);
					loadThis(ce, false);
					// The argument array is passed only when the probe lists no enter arguments
					// and the method takes at least one; otherwise null fills the slot.
					if (_instanceProbe.enterArguments() == null && ce.getArgumentTypes().length > 0) {
						ce.loadArgArray(); // var args
					} else {
						ce.visitInsn(1); // null
					}
					ce.visitMethodInsn(184, CALLEE_OWNER, "__ejt_i_enter", ENTER_DESCRIPTOR, false);
				} else if (_probe instanceof TypeProbe) {
					TypeProbe _typeProbe = (TypeProbe) _probe;
					Class _callee = resolveClass(_typeProbe);
					String _prettyTypeName = owner.replace('/', '.');
					String _typeName = TransactionNames.forType(_prettyTypeName);
					String _methodName = TransactionNames.forMethod(_prettyTypeName, methodName, methodDesc);
					// Tracks the extra operand pushed after the naming values so the enter
					// descriptor can match it: -1 for the argument array, 1 for one boxed
					// argument, 0 for none.
					int _stackOffset = 0;
					if (_probe instanceof NamingProbe) {
						boolean _isInstance = pushInstanceFlag(ce);
						NamingProbe _namingProbe = (NamingProbe) _probe;
						NamingProbe.NamingResult _naming = _namingProbe.resolveNaming(_typeName, _methodName,
								_isInstance, ce.getArgumentTypes());
						ce.visitLdcInsn(_naming.name());
						if (_naming.rule() == null) {
							ce.visitInsn(1); // null
						} else {
							ce.visitLdcInsn(_naming.rule());
						}
						ce.visitLdcInsn(_namingProbe.namingKey());
						ce.visitLdcInsn(ProbeFlags.pack(_namingProbe.primaryFlag(), _namingProbe.secondaryFlag()));
						int _arg = _naming.argumentIndex();
						// An argument follows only when a rule exists and the index isn't -2; an
						// index at or past the argument count pushes nothing and leaves the offset
						// at 0. E.g. index 1 of (JI)V loads the int and passes it through
						// Boxing.box.
						if (_naming.rule() != null && _arg != -2) {
							if (_arg == -1) { // all arguments
								ce.loadArgArray();
								_stackOffset = -1;
							} else if (_arg < ce.getArgumentTypes().length) {
								ce.loadArg(_arg);
								Type _argType = ce.getArgumentTypes()[_arg];
								Boxing.box(ce, _argType);
								_stackOffset = 1;
							}
						}
					} else {
						String _group = _typeProbe.groupFor(_typeName);
						Handler _handler = _typeProbe.handler();
						// A positive naming identifier also pushes the transaction name the
						// handler computes statically; zero or below pushes null.
						int _nth = _handler.getNaming().namingIdentifier();
						ce.visitLdcInsn(Integer.valueOf(_nth));
						if (_nth > 0) {
							ce.visitLdcInsn(_handler.calculateStaticTransactionName(_group, _methodName));
						} else {
							ce.visitInsn(1); // null
						}
						ce.visitLdcInsn(_group);
						ce.visitLdcInsn(_methodName); // methodName
						pushInstanceFlag(ce);
						// With passArguments set, each argument is pushed on its own rather than
						// as an array.
						if (_typeProbe.options() instanceof TransactionOptions
								&& ((TransactionOptions) _typeProbe.options()).passArguments()) {
							ce.loadArgs();
						}
					}
					String _owner = _callee.getName().replace('.', '/');
					// The descriptor from ProbeDescriptors must agree with the operands pushed
					// above, which is why the stack offset is passed along.
					String _descriptor = ProbeDescriptors.enterDescriptor(_typeProbe, _stackOffset);
					ce.visitMethodInsn(184, _owner, "__ejt_t_enter", _descriptor, false);
				}
			}
		} catch (final ClassNotFoundException _ex) {
			AgentLog.error(_ex);
		}
	}

	private boolean pushInstanceFlag(GeneratorAdapter ce) {
		boolean _isInstance = (access & 8) == 0 && !methodName.equals("<init>");
		if (_isInstance) {
			ce.loadThis();
		} else {
			ce.visitInsn(1); // null
		}
		return _isInstance;
	}

	private Class resolveClass(TypeProbe _probe) throws ClassNotFoundException {
		return classResolver.resolve(owner, _probe);
	}

	/**
	 * Pushes {@code this}, or null for static methods and, unless assumeInit is set, for constructors.
	 * 
	 * @param ce
	 *            the emitter
	 */
	private void loadThis(MethodVisitor ce, boolean assumeInit) {
		// assumeInit lets the normal exit path pass a constructor's this, while the enter and
		// exception paths pass null for it.
		if (isStatic() || !assumeInit && methodName.equals("<init>")) {
			ce.visitInsn(1); // null
		} else {
			ce.visitVarInsn(25, 0); // aload 0
		}
	}

	/**
	 * @return Returns the isStatic.
	 */
	private boolean isStatic() {
		return (access & 8) > 0;
	}

	/**
	 * Load owner type, owner name, method name and descriptor on the stack.
	 * 
	 * @param ce
	 */
	private void loadProbeArgs(MethodVisitor ce) {
		// Pushes the four values that follow originId in all three callee descriptors.
		ce.visitLdcInsn(ownerType); // owner
		ce.visitLdcInsn(owner); // owner
		ce.visitLdcInsn(methodName); // methodName
		ce.visitLdcInsn(methodDesc); // desc
	}

	@Override
	public void onException(GeneratorAdapter ce) {
		// Runs in the catch-all handler with the thrown Throwable on top of the stack; each hook
		// works on a copy or leaves it alone, so the Throwable is still there for the rethrow
		// ProbeClassAdapter emits afterwards.
		for (int _iIndex = probes.size() - 1; _iIndex >= 0; _iIndex--) {
			ProbeDefinition _probe = probes.get(_iIndex);
			if (!_probe.hooksException() || (isStatic() && !_probe.appliesToStatic())) {
				continue;
			}
			if (_probe instanceof InstanceProbe) {
				InstanceProbe _instanceProbe = (InstanceProbe) _probe;
				if (_instanceProbe.isDirect()) {
					// With exitOnException the failure goes through the exit hook; the opcode
					// comes from the return type, e.g. an int method gives 172, so
					// emitInstanceExit pushes iconst_0 where the result would be.
					if (_instanceProbe.exitOnException()) {
						// report the exception as an exit with a default return value
						emitInstanceExit(ce, ce.getReturnType().getOpcode(172), _instanceProbe, true);
					} else {
						// The descriptor begins with the Throwable copied by the dup and the owner
						// Class; the instance is added only when the probe uses it.
						StringBuilder _sb = new StringBuilder("(Ljava/lang/Throwable;Ljava/lang/Class;");
						ce.visitInsn(89); // dup
						ce.visitLdcInsn(ownerType);
						if (_instanceProbe.usesInstance()) {
							_sb.append(OBJECT_DESCRIPTOR);
							loadThis(ce, false);
						}
						appendArgTypes(ce, _instanceProbe.exitArguments(), _sb);
						ce.visitMethodInsn(184, _instanceProbe.directClass(), "__ejt_i_exception_"
								+ _instanceProbe.directSuffix(), _sb.toString(), false);
					}
				} else {
					ce.visitInsn(89); // dup
					ce.visitLdcInsn(Integer.valueOf(_instanceProbe.originId())); // originId
					loadProbeArgs(ce);
					ce.visitMethodInsn(184, CALLEE_OWNER, "__ejt_i_exception",
							EXCEPTION_DESCRIPTOR, false);
				}
			} else if (_probe instanceof TypeProbe) {
				try {
					// A ClassNotFoundException here skips only this probe; the loop goes on with
					// the others.
					Class _callee = resolveClass((TypeProbe) _probe);
					ce.visitInsn(89); // dup
					String _owner = _callee.getName().replace('.', '/');
					ce.visitMethodInsn(184, _owner, "__ejt_t_exception", "(Ljava/lang/Throwable;)V", false);
				} catch (final ClassNotFoundException _ex) {
					AgentLog.error(_ex);
				}
			}
		}
	}

	@Override
	protected boolean hasExitHooks() {
		// True when any probe uses the instance; emitFrame then records local 0 of an instance
		// method as the owner class rather than TOP in the handler frame.
		for (ProbeDefinition _probe : probes) {
			if (_probe.usesInstance()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean hasExceptionHooks() {
		// True when any probe uses arguments; emitFrame then lists the argument types as locals.
		// When this and hasExitHooks are both false, the handler frame declares no locals.
		for (ProbeDefinition _probe : probes) {
			if (_probe.usesArguments()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean hasEnterHooks() {
		// True when any probe hooks exceptions; only then does ProbeClassAdapter mark a start
		// label and add the catch-all handler that calls onException and rethrows.
		for (ProbeDefinition _probe : probes) {
			if (_probe.hooksException()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onExit(GeneratorAdapter ce, int opcode) {
		// Called before each return with its opcode; any return value is on top of the stack, and
		// each hook takes a copy so the return still finds it.
		for (int _iIndex = probes.size() - 1; _iIndex >= 0; _iIndex--) {
			ProbeDefinition _probe = probes.get(_iIndex);
			if (!_probe.hooksExit() || (isStatic() && !_probe.appliesToStatic())) {
				continue;
			}
			if (_probe instanceof InstanceProbe) {
				InstanceProbe _instanceProbe = (InstanceProbe) _probe;
				if (_instanceProbe.isDirect()) {
					emitInstanceExit(ce, opcode, _instanceProbe, false);
				} else {

					// Non-direct exit hooks always get an Object first: null for void returns or
					// when the probe ignores the value, the reference itself for areturn, and a
					// copy passed through Boxing.box for primitives.
					if (opcode == 177 || _instanceProbe.ignoresReturnValue()) {
						ce.visitInsn(1); // return value
					} else if (opcode == 176) {
						ce.visitInsn(89); // dup
					} else {
						Type _returnType = Type.getReturnType(methodDesc);
						// long and double take two stack slots
						if (opcode == 173 || opcode == 175) {
							ce.visitInsn(92); // dup2
						} else {
							ce.visitInsn(89); // dup
						}
						Boxing.box(ce, _returnType);
					}
					// The remaining operands follow EXIT_DESCRIPTOR: originId, then owner Class,
					// owner name, method name and descriptor.
					ce.visitLdcInsn(Integer.valueOf(_instanceProbe.originId())); // originId
					loadProbeArgs(ce);
					ce.visitMethodInsn(184, CALLEE_OWNER, "__ejt_i_exit",
							EXIT_DESCRIPTOR, false);
				}
			} else if (_probe instanceof TypeProbe) {
				try {
					Class _callee = resolveClass((TypeProbe) _probe);
					String _calleeName = _callee.getName().replace('.', '/');
					ce.visitMethodInsn(184, _calleeName, "__ejt_t_exit", "()V", false);
				} catch (final ClassNotFoundException _ex) {
					AgentLog.error(_ex);
				}
			}
		}
	}

	/**
	 * Calls the direct exit hook of the probe; on exception a default return value is passed.
	 * 
	 * @param ce
	 * @param opcode
	 * @param _probe
	 * @param onException
	 */
	private void emitInstanceExit(GeneratorAdapter ce, int opcode, InstanceProbe _probe, boolean onException) {
		// Builds the descriptor in push order: return value, owner Class, optional instance,
		// arguments. E.g. an int method whose probe uses the instance and a long argument 0 gives
		// (ILjava/lang/Class;Ljava/lang/Object;J)V.
		StringBuilder _sb = new StringBuilder("(");
		if (!_probe.ignoresReturnValue()) {
			// Reference results are always declared as Object; on the exception path null stands
			// in for them.
			if (opcode == 176) {
				_sb.append(OBJECT_DESCRIPTOR);
				if (onException) {
					ce.visitInsn(1); // null
				} else {
					ce.visitInsn(89); // dup
				}
			} else if (opcode != 177) {
				_sb.append(Type.getReturnType(methodDesc).getDescriptor());
				// On exception there is no result, so a zero constant of matching width is pushed;
				// int-like returns such as boolean, byte, char and short get iconst_0.
				if (onException) {
					if (opcode == 173) {
						ce.visitInsn(9); // lconst_0
					} else if (opcode == 175) {
						ce.visitInsn(14); // dconst_0
					} else if (opcode == 174) {
						ce.visitInsn(11); // fconst_0
					} else {
						ce.visitInsn(3); // iconst_0
					}
				} else {
					// long and double take two stack slots
					if (opcode == 173 || opcode == 175) {
						ce.visitInsn(92); // dup2
					} else {
						ce.visitInsn(89); // dup
					}
				}
			}
		}
		_sb.append("Ljava/lang/Class;");
		ce.visitLdcInsn(ownerType);
		if (_probe.usesInstance()) {
			_sb.append(OBJECT_DESCRIPTOR);
			loadThis(ce, !onException);
		}
		appendArgTypes(ce, _probe.exitArguments(), _sb);
		ce.visitMethodInsn(184, _probe.directClass(), "__ejt_i_exit_" + _probe.directSuffix(),
				_sb.toString(), false);
	}

	/**
	 * Append the arg types for the given arg indices. A null arg indices maps to just one arg
	 * (var args).
	 * 
	 * @param ce
	 * @param _argIndices
	 * @param _sb
	 */
	private void appendArgTypes(GeneratorAdapter ce, int[] _argIndices, StringBuilder _sb) {
		// Null indices become a single Object parameter: the argument array from loadArgArray(), or null when
		// the method takes no arguments.
		if (_argIndices == null) {
			_sb.append(OBJECT_DESCRIPTOR);
			if (ce.getArgumentTypes().length > 0) {
				ce.loadArgArray();
			} else {
				ce.visitInsn(1); // null
			}
		} else {
			// Indices at or past the argument count add neither a descriptor entry nor an operand,
			// keeping the two in step.
			Type[] _args = ce.getArgumentTypes();
			for (int _argIndex : _argIndices) {
				if (_argIndex < _args.length) {
					Type _arg = _args[_argIndex];
					// Arguments whose sort is 9 or 10 are declared as Object in the hook
					// descriptor.
					if (_arg.getSort() == 9
							|| _arg.getSort() == 10) {
						_sb.append(OBJECT_DESCRIPTOR);
					} else {
						_sb.append(_arg.getDescriptor());
					}
					ce.loadArg(_argIndex);
				}
			}
		}
		// Every descriptor built here returns void; only the enter path later swaps the V for
		// Object.
		_sb.append(")V");
	}
}
