/*
 * A metric whose value comes from reflectively invoking a static no-argument method and scaling
 * the result by 100. Its name combines the annotation's value and line. It always reports type
 * code 10 and, under V2, writes a format block unless the annotation declares no format.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.annotation.Metric;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;

class CustomTelemetry extends AbstractTelemetry {
	private Method method;
	private Metric telemetry;
	private boolean noFormat;

	CustomTelemetry(Method method, Metric metric) {
		super(metric.value(), metric.line());
		this.method = method;
		this.telemetry = metric;
    this.noFormat = FormatUtil.isNoFormat(metric.format(), FormatUtil.NO_FORMAT);
  }

	public String toString() {
		return "CustomTelemetry{name=" + getName() + ", method=" + this.method + ", telemetry=" + this.telemetry + '}';
	}

	protected long computeValue()
			throws Throwable {
		// The null target means the method must be static; a non-numeric result ends in
		// `NotANumberException`.
		return toLongValue(this.method.invoke(null, new Object[0]));
	}

	protected int getTypeCode() {
		return 10;
	}

	protected MetricCategory getCategory() {
		return MetricCategory.COMMON;
	}

	@Override
	protected void writeFormat(DataOutput os) throws IOException {
	  // Format layout: present flag, format code byte, scale int, then the stacked and
	  // group-average flags.
	  if (noFormat) {
      os.writeBoolean(false);
    }
    else {
      os.writeBoolean(true);
      os.writeByte(FormatUtil.formatCode(telemetry.format().value()));
      os.writeInt(telemetry.format().scale());
      os.writeBoolean(telemetry.format().stacked());
      os.writeBoolean(telemetry.format().groupAverage());
    }
	}
}
