/*
 * Plain mutable holder of boolean flags; nothing is validated and no flag depends on another here.
 * Four flags start true (application CPU data, full GC, retained sizes, soft references) and the
 * rest start false. So a fresh instance already describes a default command without any setter
 * calls. Two fields can each be written through two different setter names.
 */
package com.torrenex.agent.base.config.options;

/**
 * Options of an offline command: what a snapshot taken by it records (CPU data, allocations,
 * statistics) and how a heap dump is made.
 */
public class HeapDumpOptions {
    /**
     * True by default; it must be set false explicitly to leave application CPU data out.
     */
    private boolean recordCpuApp = true;
    private boolean recordCpuWaitApp;
    private boolean recordCpuWaitHotspots;
    private boolean recordCpuIo;
    private boolean recordCpuWaitIo;
    private boolean recordSparklines;
    private boolean recordAllocations;
    private boolean runtimeStatistics;
    /**
     * True by default, as are calculateRetainedSizes and retainSoftReferences below.
     */
    private boolean fullGc = true;
    /**
     * Read back through isSelectRecorded; both setOnlyRecordedObjects and setSelectRecorded write
     * this one field.
     */
    private boolean onlyRecordedObjects;
    /**
     * Read through isPrimitiveData and written by both setRecordPrimitiveData and
     * setPrimitiveData.
     */
    private boolean recordPrimitiveData;
    private boolean calculateRetainedSizes = true;
    /**
     * Soft references default to retained, while weak, phantom and finalizer references default to
     * false.
     */
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences;
    private boolean retainPhantomReferences;
    private boolean retainFinalizerReferences;

    public boolean isRecordCpuApp() { return recordCpuApp; }
    public void setRecordCpuApp(boolean v) { recordCpuApp = v; }
    public boolean isRecordCpuWaitApp() { return recordCpuWaitApp; }
    public void setRecordCpuWaitApp(boolean v) { recordCpuWaitApp = v; }
    public boolean isRecordCpuWaitHotspots() { return recordCpuWaitHotspots; }
    public void setRecordCpuWaitHotspots(boolean v) { recordCpuWaitHotspots = v; }
    public boolean isRecordCpuIo() { return recordCpuIo; }
    public void setRecordCpuIo(boolean v) { recordCpuIo = v; }
    public boolean isRecordCpuWaitIo() { return recordCpuWaitIo; }
    public void setRecordCpuWaitIo(boolean v) { recordCpuWaitIo = v; }
    public boolean isRecordSparklines() { return recordSparklines; }
    public void setRecordSparklines(boolean v) { recordSparklines = v; }
    public boolean isRecordAllocations() { return recordAllocations; }
    public void setRecordAllocations(boolean v) { recordAllocations = v; }
    public boolean isRuntimeStatistics() { return runtimeStatistics; }
    public void setRuntimeStatistics(boolean v) { runtimeStatistics = v; }
    public boolean isFullGc() { return fullGc; }
    public void setFullGc(boolean v) { fullGc = v; }
    /**
     * The getter name differs from the field, and the two setters that follow are aliases, so the
     * last call wins.
     */
    public boolean isSelectRecorded() { return onlyRecordedObjects; }
    public void setOnlyRecordedObjects(boolean v) { onlyRecordedObjects = v; }
    public void setSelectRecorded(boolean v) { onlyRecordedObjects = v; }
    /**
     * Same aliasing: isPrimitiveData reports whichever of its two setters ran last.
     */
    public boolean isPrimitiveData() { return recordPrimitiveData; }
    public void setRecordPrimitiveData(boolean v) { recordPrimitiveData = v; }
    public void setPrimitiveData(boolean v) { recordPrimitiveData = v; }
    public boolean isCalculateRetainedSizes() { return calculateRetainedSizes; }
    public void setCalculateRetainedSizes(boolean v) { calculateRetainedSizes = v; }
    public boolean isRetainSoftReferences() { return retainSoftReferences; }
    public void setRetainSoftReferences(boolean v) { retainSoftReferences = v; }
    public boolean isRetainWeakReferences() { return retainWeakReferences; }
    public void setRetainWeakReferences(boolean v) { retainWeakReferences = v; }
    public boolean isRetainPhantomReferences() { return retainPhantomReferences; }
    public void setRetainPhantomReferences(boolean v) { retainPhantomReferences = v; }
    public boolean isRetainFinalizerReferences() { return retainFinalizerReferences; }
    public void setRetainFinalizerReferences(boolean v) { retainFinalizerReferences = v; }
}
