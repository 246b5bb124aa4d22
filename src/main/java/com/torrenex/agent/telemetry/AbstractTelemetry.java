/*
 * Base for a named metric whose value is computed each time it is written. Subclasses supply the
 * value, a type code and a log category. `write` emits a present flag, type code, name and value,
 * plus a format block when the context supports V2. A value that cannot be computed writes
 * nothing.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.AgentLog;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

abstract class AbstractTelemetry {
	private String name;

	public AbstractTelemetry(String prefix, String base) {
		// The name is fixed at construction and, with the type code, defines equality.
		this.name = FormatUtil.combine(prefix, base);
	}

	protected abstract long computeValue()
			throws Throwable;

	protected abstract int getTypeCode();

	protected abstract MetricCategory getCategory();

	public String getName() {
		return this.name;
	}

	public void write(ConfigContext context, DataOutput os)
			throws IOException {
		long value;
		try {
			value = computeValue();
		}
		catch (NotANumberException e) {
			return;
		}
		catch (Throwable e) {
			// Any other failure is logged, and the metric is omitted for this write.
			AgentLog.log(getCategory(), 0, true, e);
			return;
		}
		os.writeBoolean(true);
		os.writeInt(getTypeCode());
		os.writeUTF(this.name);
		os.writeLong(value);
    if (context.supports(ProtocolVersion.V2)) {
      writeFormat(os);
    }
  }

  /**
   * The default writes only a false flag, which the reader takes as no format.
   */
  protected void writeFormat(DataOutput o) throws IOException {
    o.writeBoolean(false);
  }

	/**
	 * Values are scaled by 100 to keep two decimal places. A Double of 1.237 becomes 123, a
	 * BigDecimal of 1.237 becomes 123, and an Integer of 5 becomes 500.
	 */
	protected long toLongValue(Object o)
			throws NotANumberException {
		if ((o instanceof Number)) {
			Number n = (Number)o;
			if (((n instanceof Double)) || ((n instanceof Float))) {
				return (long) (n.doubleValue() * 100.0D);
			}
			if ((n instanceof BigDecimal)) {
				BigDecimal value = (BigDecimal)n;
				return value.movePointRight(2).longValue();
			}
			return n.longValue() * 100L;
		}
		AgentLog.log(getCategory(), 1, true, "no number value for %s: %s\n", new Object[]{this, o == null ? "<null>" : o
				.getClass()});
		throw new NotANumberException();
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AbstractTelemetry)) {
			return false;
		}

		AbstractTelemetry that = (AbstractTelemetry)other;

		if (getTypeCode() != that.getTypeCode()) {
			return false;
		}
		if (this.name != null ? !this.name.equals(that.name) : that.name != null) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		int result = this.name != null ? this.name.hashCode() : 0;
		result = 31 * result + getTypeCode();
		return result;
	}

	protected static class NotANumberException
			extends Exception {
	}
}
