/*
 * An immutable record of a user's name, id, mailbox type and a licensed flag; all values are fixed
 * by the constructor and exposed only through getters.
 */
package code;

public class UserInfo2 {

    private final String name;
    private final String userId;
    private final String mailboxType;
    /**
     * The licensed flag is stored exactly as passed and is never derived from the other fields.
     */
    private final boolean licensed;

    public UserInfo2(String name, String userId, String mailboxType, boolean licensed) {
        this.name = name;
        this.userId = userId;
        this.mailboxType = mailboxType;
        this.licensed = licensed;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getMailboxType() {
        return mailboxType;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
