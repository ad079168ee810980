package code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a file-to-mailboxes upload relationship.
 * Tracks which mailboxes should receive the uploaded file.
 */
public class FileMailboxMapping {
    private File sourceFile;
    private boolean migrate;
    private List<UserInfo2> availableMailboxes;
    private List<UserInfo2> selectedMailboxes;
    
    /**
     * Creates a file mapping.
     * Default state: checked (will migrate) with empty available and selected mailbox lists
     */
    public FileMailboxMapping(File sourceFile) {
        // The file is stored as given; nothing here checks it.
        this.sourceFile = sourceFile;
        this.migrate = true; // Default to checked
        this.availableMailboxes = new ArrayList<>();
        this.selectedMailboxes = new ArrayList<>();
    }
    
    /**
     * Gets the source file for this mapping.
     */
    public File getSourceFile() {
        return sourceFile;
    }
    
    /**
     * Checks if this file should be migrated.
     */
    public boolean isMigrate() {
        return migrate;
    }
    
    /**
     * Sets whether this file should be migrated.
     */
    public void setMigrate(boolean migrate) {
        this.migrate = migrate;
    }
    
    /**
     * Gets all mailboxes available for this file (both licensed and unlicensed).
     */
    public List<UserInfo2> getAvailableMailboxes() {
        // This returns the live list, so a caller's edits change this mapping and every count
        // below.
        return availableMailboxes;
    }
    
    /**
     * Sets the available mailboxes for this file.
     */
    public void setAvailableMailboxes(List<UserInfo2> mailboxes) {
        // The argument is copied, so later changes to the caller's list do not carry over. Null
        // becomes an empty list, so the stream methods never meet a null list.
        this.availableMailboxes = mailboxes != null ? new ArrayList<>(mailboxes) : new ArrayList<>();
    }
    
    /**
     * Gets mailboxes selected to receive this file.
     */
    public List<UserInfo2> getSelectedMailboxes() {
        return selectedMailboxes;
    }
    
    /**
     * Sets the mailboxes that have been selected to receive this file.
     */
    public void setSelectedMailboxes(List<UserInfo2> mailboxes) {
        this.selectedMailboxes = mailboxes != null ? new ArrayList<>(mailboxes) : new ArrayList<>();
    }
    
    /**
     * Gets all licensed mailboxes from available mailboxes.
     */
    public List<UserInfo2> getLicensedMailboxes() {
        // Each call builds a new list in the order of the available list.
        return availableMailboxes.stream()
            .filter(UserInfo2::isLicensed)
            .collect(Collectors.toList());
    }
    
    /**
     * Gets all unlicensed mailboxes from available mailboxes.
     */
    public List<UserInfo2> getUnlicensedMailboxes() {
        return availableMailboxes.stream()
            .filter(u -> !u.isLicensed())
            .collect(Collectors.toList());
    }
    
    /**
     * Gets total mailbox count for this file (both licensed and unlicensed).
     */
    public int getTotalCount() {
        // Every mailbox passes exactly one of the two licence filters, so total = licensed +
        // unlicensed. For example, 5 available with 3 licensed gives 3 and 2.
        return availableMailboxes.size();
    }
    
    /**
     * Gets licensed mailbox count.
     */
    public int getLicensedCount() {
        // The long count cannot exceed the list size, so the int cast cannot overflow.
        return (int) availableMailboxes.stream().filter(UserInfo2::isLicensed).count();
    }
    
    /**
     * Gets unlicensed mailbox count.
     */
    public int getUnlicensedCount() {
        return (int) availableMailboxes.stream().filter(u -> !u.isLicensed()).count();
    }
}
