/*
 * Accumulates per-slot running sums and counts from `currentValues` across repeated `addValues`
 * calls. `computeAverages` then turns them into weighted averages and resets the sums.
 * Long.MIN_VALUE marks a slot with no value, both as input and in the output.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.model.data.sampling.SampleKind;
import com.torrenex.agent.base.snapshot.SampleEntry;

import java.util.Arrays;
import java.util.List;

class AveragingData {
  long[] currentValues;
  long[] averageSums;
  int[] averageDivisors;
  long[] averages;
  int[] weights;

  public AveragingData(int size, List<SampleEntry> samples) {
    this.currentValues = new long[size];
    this.averageDivisors = new int[size];
    this.averageSums = new long[size];
    this.averages = new long[size];
    this.weights = new int[size];
    // Every slot weighs 1 unless a sample with non-zero flags and SCALED kind assigns 100 to the
    // next slot index, in sample order.
    Arrays.fill(this.weights, 1);
    if (samples == null) {
      return;
    }
    int ind = 0;
    for (int i = 0; i < samples.size(); i++) {
      SampleEntry sample = samples.get(i);
      if (sample.getFlags() != 0) {
        if (sample.getKind() == SampleKind.SCALED) {
          this.weights[(ind++)] = 100;
        }
      }
    }
  }

  public long[] computeAverages() {
    for (int i = 0; i < this.currentValues.length; i++) {
      if (this.averageDivisors[i] == 0) {
        this.averages[i] = Long.MIN_VALUE;
      }
      else {
        // Example: three values summing to 30 give 10 with weight 1, or 1000 with weight 100.
        this.averages[i] = (this.averageSums[i] * this.weights[i] / this.averageDivisors[i]);
      }
      // Resetting after each computation starts every averaging window empty.
      this.averageSums[i] = 0L;
      this.averageDivisors[i] = 0;
    }
    return this.averages;
  }

  public void addValues() {
    for (int i = 0; i < this.currentValues.length; i++) {
      // Long.MIN_VALUE means no current value, so the slot is skipped and its count stays
      // unchanged.
      if (this.currentValues[i] > -9223372036854775808L) {
        this.averageDivisors[i] += 1;
        this.averageSums[i] += this.currentValues[i];
      }
    }
  }

  public String toString() {
    return "Data{currentValues=" + Arrays.toString(this.currentValues) + ", averageSum=" + Arrays.toString(this.averageSums) + ", averageDivisor=" + Arrays.toString(this.averageDivisors) + ", average=" + Arrays.toString(this.averages) + '}';
  }
}
