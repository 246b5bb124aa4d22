/*
 * Logs each event of an intercepted method to TriggerLog.writer. On enter it logs the method,
 * receiver and arguments, plus an optional stack trace; on exit, the return value; on an
 * exception, the throwable.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.trigger.ActionDispatcher;
import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * 
 * trace action
 */
public class StackTraceAction extends TargetAction {

	public StackTraceAction(TriggerConfig tcf) {
		super(new StackTracePrinter(tcf.getBoolean("printStackTrace", false)));
	}

	private static class StackTracePrinter implements ActionDispatcher.Callback {

		private boolean printStackTrace;

		public StackTracePrinter(boolean printStackTrace) {
			this.printStackTrace = printStackTrace;
		}

		public void onEnter(Class owner, CallInfo eventSpec, Object thiz, Object args[]) {
			TriggerLog.writer.println("trigger method enter:");
			printMethod(eventSpec);
			TriggerLog.writer.println("  object " + thiz);
			// Null args print as [], the same as an empty array.
			TriggerLog.writer.println("  parameters " + (args != null ? Arrays.asList(args).toString() : "[]"));
			if (printStackTrace) {
				TriggerLog.writer.println("  stack trace: ");
				StringWriter sw = new StringWriter();
				(new Exception("Stack trace")).printStackTrace(new PrintWriter(sw, true));
				TriggerLog.writer.print(sw.toString());
			}
			// Only the enter record ends with a blank line.
			TriggerLog.writer.println();
		}

		public void onReturn(Class owner, CallInfo triggerSpec, Object returnValue) {
			TriggerLog.writer.println("trigger method exit:");
			printMethod(triggerSpec);
			TriggerLog.writer.println("  return value " + returnValue);
		}

		public void onThrow(Class owner, CallInfo triggerSpec, Throwable throwable) {
			TriggerLog.writer.println("trigger method exception exit:");
			printMethod(triggerSpec);
			TriggerLog.writer.println("  throwable " + throwable);
		}

		private void printMethod(CallInfo eventSpec) {
			// Slashes in the class name become dots, e.g. java/util/ArrayList prints as
			// java.util.ArrayList.
			TriggerLog.writer.println("  declaringClass " + eventSpec.getClassName().replace('/', '.'));
			TriggerLog.writer.println("  methodName " + eventSpec.getMethodName());
			TriggerLog.writer.println("  methodSignature " + eventSpec.getSignature());
		}
	}
}
