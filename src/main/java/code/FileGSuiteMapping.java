package code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One OLM file's row in MainFrame.gSuiteUsers and the Google Workspace users
 * (primary e-mail addresses) chosen to receive it.
 */
public class FileGSuiteMapping {

    private final File sourceFile;
    private final int tableRow;
    private List<String> selectedUsers = new ArrayList<>();

    public FileGSuiteMapping(File sourceFile, int tableRow) {
        this.sourceFile = sourceFile;
        this.tableRow = tableRow;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public int getTableRow() {
        return tableRow;
    }

    /**
     * Returns the live list, so callers see later replacements only by calling again.
     */
    public List<String> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<String> users) {
        // Stores a copy, so later changes to the caller's list do not reach this mapping. Null
        // clears the selection.
        this.selectedUsers = users != null ? new ArrayList<>(users) : new ArrayList<>();
    }
}
