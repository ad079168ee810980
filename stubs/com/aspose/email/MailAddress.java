/* Stand-in for Aspose.Email's com.aspose.email.MailAddress (Aspose is not served here): an address and its display name. */
package com.aspose.email;

public class MailAddress {

    private final String address;
    private final String displayName;

    public MailAddress(String address, String displayName) {
        this.address = address;
        this.displayName = displayName;
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public String toString() {
        return displayName == null || displayName.isEmpty() ? address : displayName + " <" + address + ">";
    }
}
