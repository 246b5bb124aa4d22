package com.torrenex.agent.base;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.event.EventCollector;

/**
 * This class receives events and forwards them to the event collector.
 * Methods with a fixed number of parameters are provided for normal cases.
 */
public class EventForwarder {

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 */
	public static void fireEvent(int id, Class probeClass, Object source) {
		// Unused parameter slots are passed as null, so EventCollector.fire always gets five
		// parameters. Any Throwable goes to ProbeControl.handleThrowable and never reaches the
		// caller.
		try {
			EventCollector.fire(id, probeClass, source, null, null, null, null, null);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param param0 parameter 0
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object param0) {
		try {
			EventCollector.fire(id, probeClass, source, param0, null, null, null, null);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param param0 parameter 0
	 * @param param1 parameter 1
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object param0, Object param1) {
		try {
			EventCollector.fire(id, probeClass, source, param0, param1, null, null, null);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param param0 parameter 0
	 * @param param1 parameter 1
	 * @param param2 parameter 2
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object param0, Object param1, Object param2) {
		try {
			EventCollector.fire(id, probeClass, source, param0, param1, param2, null, null);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
			// This overload also prints the stack trace after handing the Throwable on.
			t.printStackTrace();
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param param0 parameter 0
	 * @param param1 parameter 1
	 * @param param2 parameter 2
	 * @param param3 parameter 3
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object param0, Object param1, Object param2, Object param3) {
		try {
			EventCollector.fire(id, probeClass, source, param0, param1, param2, param3, null);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param param0 parameter 0
	 * @param param1 parameter 1
	 * @param param2 parameter 2
	 * @param param3 parameter 3
	 * @param param4 parameter 4
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object param0, Object param1, Object param2, Object param3, Object param4) {
		try {
			EventCollector.fire(id, probeClass, source, param0, param1, param2, param3, param4);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Fire an event.
	 * 
	 * @param id the id
	 * @param probeClass the probe class
	 * @param parameters the event parameters
	 */
	public static void fireEvent(int id, Class probeClass, Object source, Object[] parameters) {
		try {
			// Arrays go to a separate EventCollector.fire overload, so events are not limited to
			// five parameters.
			EventCollector.fire(id, probeClass, source, parameters);
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	/**
	 * Flush the current batch of events.
	 */
	public static void flush() {
		try {
			EventCollector.flush();
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
			// As in the three-parameter overload, the stack trace is printed as well.
			t.printStackTrace();
		}
	}
}
