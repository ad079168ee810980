/* Stand-in for Aspose.Email's com.aspose.email.MapiRecipient (Aspose is not served here). */
package com.aspose.email;

public class MapiRecipient {

    public static final int TO = 1;
    public static final int CC = 2;
    public static final int BCC = 3;

    private final String emailAddress;
    private final String displayName;
    private final int recipientType;

    public MapiRecipient(String emailAddress, String displayName, int recipientType) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.recipientType = recipientType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRecipientType() {
        return recipientType;
    }
}
