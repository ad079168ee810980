/*
 * A mutable holder of a user's name, id and mailbox type, set by the constructor.
 */
package code;

public class UserInfo {

    public String name;
    public String userId;
    public String mailboxType;

    public UserInfo(String name, String userId, String mailboxType) {
        this.name = name;
        this.userId = userId;
        this.mailboxType = mailboxType;
    }
}
