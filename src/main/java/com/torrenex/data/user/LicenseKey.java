package com.torrenex.data.user;

import java.io.Serializable;

/**
 * A licence key as a user enters it. The maker's key verification is not in the tree, so no key
 * passes it: {@link #isValid()} is false for every key.
 */
public class LicenseKey implements Serializable {

    private String keyText;

    public String getKeyText() {
        return keyText;
    }

    public void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    /**
     * The form in which the key is stored: the key text without white space (keys are often
     * pasted over several lines).
     */
    public String toStringForm() {
        return keyText == null ? "" : keyText.replaceAll("\\s+", "");
    }

    public boolean isValid() {
        return false;
    }

    /**
     * True for a valid evaluation key; no key is valid, so none is one.
     */
    public boolean isEvaluation() {
        return false;
    }
}
