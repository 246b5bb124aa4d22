package com.torrenex.agent.config.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Holds a value and marks whether the value should be used or not.
 */
public class CheckedString implements Serializable {
    private boolean checked;
    /**
     * Never null: the constructor and setValue map null to "", and readUTF never yields null. This
     * is why equals and hashCode use value without a null check.
     */
    private String value = "";
    
    public CheckedString(boolean checked, String value) {
        this.checked = checked;
        setValue(value);
    }
    
    public CheckedString() {
    }

    /**
     * Getter for property 'checked'
     *
     * @return the 'checked'
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Setter for property 'checked'
     *
     * @param checked the 'checked' to set
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Getter for property 'value'
     *
     * @return the 'value'
     */
    public String getValue() {
        return value;
    }

    /**
     * Setter for property 'value'
     *
     * @param value the 'value' to set
     */
    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }
    
    /**
     * 
     * @return the value if checked, an empty string if not
     */
    public String getUsedValue() {
        // An unchecked value is kept but hidden, e.g. (false, "x") gives "".
        return checked ? value : "";
    }
    
    /**
     * Sets the value and the checked flag to true.
     *
     * @param value the 'value' to set
     */
    public void setUsedValue(String value) {
        // Unlike setValue, this also turns the checked flag on.
        setValue(value);
        checked = true;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CheckedString that = (CheckedString) o;

        // Both fields count, so (false, "x") and (true, "x") are not equal.
        if (checked != that.checked) return false;
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (checked ? 1 : 0);
        result = 31 * result + value.hashCode();
        return result;
    }
    
    public CheckedString copy() {
        return new CheckedString(checked, value);
    }
    
    /**
     * Must read in the same order write writes: the flag, then the UTF string.
     */
    public void read(DataInputStream in) throws IOException {
        checked = in.readBoolean();
        // Interned, so equal values read from a stream share one String instance.
        value = in.readUTF().intern();
    }
    
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(checked);
        // writeUTF throws UTFDataFormatException if the encoded value exceeds 65535 bytes.
        out.writeUTF(value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CheckedString");
        sb.append("{checked=").append(checked);
        sb.append(", value='").append(value).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
