/*
 * Global settings bean with built-in defaults: day and month counts, a frequency unit, an
 * update-check flag, three numeric caps and a nested SMTP configuration. Plain getters and setters
 * hold the values. The setters for the update flag and the three caps also pass the old and new
 * value to the inherited firePropertyChange under the matching PROPERTY_ name. The remaining
 * setters only assign.
 */
package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

public class GlobalConfig extends AbstractXmlBean {

    /**
     * These names are the keys passed to firePropertyChange. In this class only checkForUpdates
     * and the three caps are fired, so listeners keyed on the other names get no event from these
     * setters.
     */
    public static final String PROPERTY_SAMPLE_DAYS = "sampleDays";
    public static final String PROPERTY_VIOLATION_DAYS = "violationDays";
    public static final String PROPERTY_ALERT_DAYS = "alertDays";
    public static final String PROPERTY_HEAP_MONTHS = "heapMonths";
    public static final String PROPERTY_FREQUENCY_UNIT = "frequencyUnit";
    public static final String PROPERTY_CHECK_FOR_UPDATES = "checkForUpdates";
    public static final String PROPERTY_PAYLOAD_CAP = "payloadCap";
    public static final String PROPERTY_TRANSACTION_CAP = "transactionCap";
    public static final String PROPERTY_CALL_SITE_CAP = "callSiteCap";
    /**
     * Created eagerly, so getSmtpConfig returns a non-null object until setSmtpConfig replaces it.
     * The setter accepts any value, including null, and stores the passed reference rather than a
     * copy.
     */
    private SmtpConfig smtpConfig = new SmtpConfig();
    /**
     * Defaults apply until a setter runs: 4 sample days, 31 violation days, 90 alert days and 3
     * heap months. No setter checks ranges, so zero or negative values are stored as given.
     */
    private int sampleDays = 4;
    private int violationDays = 31;
    private int alertDays = 90;
    private int heapMonths = 3;
    private int payloadCap = 2000;
    private int transactionCap = 1000;
    private int callSiteCap = 2000;
    private FrequencyUnit frequencyUnit = FrequencyUnit.PER_MINUTE;
    private boolean checkForUpdates = true;

    public SmtpConfig getSmtpConfig() {
        return smtpConfig;
    }

    public void setSmtpConfig(SmtpConfig pConfig) {
        smtpConfig = pConfig;
    }

    public int getHeapMonths() {
        return heapMonths;
    }

    @BeanAccessor
    public void setHeapMonths(int pHeapMonths) {
        heapMonths = pHeapMonths;
    }

    public int getViolationDays() {
        return violationDays;
    }

    @BeanAccessor
    public void setViolationDays(int pViolationDays) {
        violationDays = pViolationDays;
    }

    public int getAlertDays() {
        return alertDays;
    }

    @BeanAccessor
    public void setAlertDays(int pAlertDays) {
        alertDays = pAlertDays;
    }

    public int getSampleDays() {
        return sampleDays;
    }

    @BeanAccessor
    public void setSampleDays(int pSampleDays) {
        sampleDays = pSampleDays;
    }

    public FrequencyUnit getFrequencyUnit() {
        return frequencyUnit;
    }

    @BeanAccessor
    public void setFrequencyUnit(FrequencyUnit pFrequencyUnit) {
        frequencyUnit = pFrequencyUnit;
    }

    @BeanAccessor
    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    @BeanAccessor
    public void setCheckForUpdates(boolean pCheckForUpdates) {
        // The old value is read before assignment so the event carries both; the three cap setters
        // repeat this pattern.
        boolean oldCheckForUpdates = checkForUpdates;
        checkForUpdates = pCheckForUpdates;
        firePropertyChange(PROPERTY_CHECK_FOR_UPDATES, oldCheckForUpdates, pCheckForUpdates);
    }

    @BeanAccessor
    public int getPayloadCap() {
        return payloadCap;
    }

    @BeanAccessor
    public void setPayloadCap(int pPayloadCap) {
        int oldPayloadCap = payloadCap;
        payloadCap = pPayloadCap;
        firePropertyChange(PROPERTY_PAYLOAD_CAP, oldPayloadCap, pPayloadCap);
    }

    @BeanAccessor
    public int getTransactionCap() {
        return transactionCap;
    }

    @BeanAccessor
    public void setTransactionCap(int pTransactionCap) {
        int oldTransactionCap = transactionCap;
        transactionCap = pTransactionCap;
        firePropertyChange(PROPERTY_TRANSACTION_CAP, oldTransactionCap, pTransactionCap);
    }

    @BeanAccessor
    public int getCallSiteCap() {
        return callSiteCap;
    }

    @BeanAccessor
    public void setCallSiteCap(int pCallSiteCap) {
        int oldCallSiteCap = callSiteCap;
        callSiteCap = pCallSiteCap;
        firePropertyChange(PROPERTY_CALL_SITE_CAP, oldCallSiteCap, pCallSiteCap);
    }

}
