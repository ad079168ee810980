/*
 * Stand-in for Chilkat's com.chilkatsoft.CkGlobal (Chilkat is not served here).
 * UnlockBundle is Chilkat's licence unlock: this stand-in always refuses it.
 */
package com.chilkatsoft;

public class CkGlobal {

    private String lastError = "";

    public boolean UnlockBundle(String unlockCode) {
        lastError = "UnlockBundle refused: this is a stand-in for Chilkat, which cannot be licensed here.";
        return false;
    }

    public String lastErrorText() {
        return lastError;
    }
}
