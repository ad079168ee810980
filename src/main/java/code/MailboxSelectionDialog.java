/*
 * Builds a panel for picking mailboxes from a user list, with a search field, a three-column table
 * with a checkbox column, license filter buttons, and Apply and Cancel buttons. The constructor
 * seeds the checked set from the mapping's saved mailboxes. From there filterUsers narrows
 * masterUsers by license into visibleUsers, applySearch narrows that by the search text, and
 * loadTable puts the result into displayedUsers and the table model. Before each reload,
 * saveCurrentSelections copies the table's check marks into selectedUsers, because loadTable
 * rebuilds every check mark from that list. Only licensed users can be checked, and Apply writes a
 * copy of selectedUsers back to the mapping before running the optional callback and hiding the
 * optional popup.
 */
package code;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A plain panel; the popup it closes and the callback it runs are supplied afterwards through the
 * setters, and both may stay null.
 */
public class MailboxSelectionDialog extends JPanel {

    private JTable table;
    private JPopupMenu popup;
    /**
     * Active license filter: 0 shows all users, 1 licensed only, 2 unlicensed only;
     * updateFilterButtonUI reads it to pick the highlighted button.
     */
    private int currentFilter = 0;
    /**
     * Every user passed to the constructor; it is never changed afterwards, so the counts on the
     * filter buttons stay fixed.
     */
    private List<UserInfo2> masterUsers = new ArrayList<>();
    /**
     * masterUsers narrowed by the license filter only; applySearch narrows it further without
     * changing it.
     */
    private List<UserInfo2> visibleUsers = new ArrayList<>();
    /**
     * Users that are checked, kept across filter and search changes; contains and remove use
     * UserInfo2 equality, and contains checks before each add keep out duplicates.
     */
    private List<UserInfo2> selectedUsers = new ArrayList<>();
    /**
     * Rows currently in the model, in the same order: model row i is displayedUsers.get(i). The
     * renderers, the editability check and both listeners index it by row, and no sorter is set,
     * so view rows match model rows.
     */
    private List<UserInfo2> displayedUsers = new ArrayList<>();
    private FileMailboxMapping mapping;
    final String placeholder = "Search users...";

    private DefaultTableModel model;
    private JTextField search;
    /**
     * Optional; both Apply and Cancel run it when it is set.
     */
    private Runnable applyCallback;

    private JButton btnAll;
    private JButton btnLicensed;
    private JButton btnUnlicensed;

    /**
     * Copies allUsers into both lists rather than keeping the caller's list; a null from
     * getSelectedMailboxes leaves nothing checked.
     */
    public MailboxSelectionDialog(FileMailboxMapping mapping, List<UserInfo2> allUsers) {

        this.mapping = mapping;

        masterUsers.addAll(allUsers);
        visibleUsers.addAll(allUsers);

        if (mapping.getSelectedMailboxes() != null) {
            selectedUsers.addAll(mapping.getSelectedMailboxes());
        }

        // initializeUI must run first, because filterUsers reads the search field and the filter
        // buttons that it creates.
        initializeUI();
        filterUsers(0);
        loadTable(visibleUsers);
    }

    public void setApplyCallback(Runnable applyCallback) {
        this.applyCallback = applyCallback;
    }

    public void setPopup(JPopupMenu popup) {
        this.popup = popup;
    }

    /**
     * Selections are saved before visibleUsers is rebuilt, since applySearch ends in loadTable,
     * which resets every check mark from selectedUsers. With three users of which two are
     * licensed, type 1 keeps those two, type 2 keeps the third, type 0 keeps all three, and any
     * other type keeps none.
     */
    private void filterUsers(int type) {

        currentFilter = type;

        saveCurrentSelections();

        updateFilterButtonUI();

        visibleUsers.clear();

        for (UserInfo2 u : masterUsers) {

            if (type == 0 ||
                    (type == 1 && u.isLicensed()) ||
                    (type == 2 && !u.isLicensed())) {

                visibleUsers.add(u);
            }
        }

        applySearch();
    }

    /**
     * The query is trimmed, lower-cased and matched as a substring against the lower-cased user
     * ID, name and mailbox type, with null fields treated as empty. Typing " SHARED" gives
     * "shared", which matches a mailbox type of "SharedMailbox". An empty query keeps every
     * visible user, and only visibleUsers is searched, so the license filter and the search
     * combine.
     */
    private void applySearch() {

        String q = search.getText().trim().toLowerCase();

        List<UserInfo2> filtered = new ArrayList<>();

        for (UserInfo2 u : visibleUsers) {

            String name = u.getUserId() == null ? "" : u.getUserId().toLowerCase();
            String org = u.getName() == null ? "" : u.getName().toLowerCase();
            String type = u.getMailboxType() == null ? "" : u.getMailboxType().toLowerCase();

            if (q.isEmpty() || name.contains(q) || org.contains(q) || type.contains(q)) {
                filtered.add(u);
            }
        }

        loadTable(filtered);
    }

    /**
     * Builds every component and wires all listeners; the model, search field and filter buttons
     * it stores in fields must exist before filterUsers or loadTable runs.
     */
    private void initializeUI() {

        setPreferredSize(new Dimension(600, 400));
        setLayout(new BorderLayout());

        // -------- TOP PANEL --------
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Drawn by the paint override below whenever the field is empty; it is only painted, never
        // put in the document, so getText stays empty and searching is unaffected.
        String placeholder = "Search users...";

        // Paints the hint over an empty field on a copy of the Graphics; the copy is disposed so
        // its color, font and rendering hint do not carry over to later painting.
        search = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                if (getText().isEmpty()) {
                    Graphics2D g2 = (Graphics2D) g.create();

                    g2.setRenderingHint(
                            RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                    g2.setColor(new Color(150, 150, 150)); // placeholder color

                    g2.setFont(getFont());

                    Insets insets = getInsets();

                    FontMetrics fm = g2.getFontMetrics();
                    int x = insets.left;
                    // Centers the line vertically: for a 32-pixel field with font height 17 and
                    // ascent 13, y = (32 - 17) / 2 + 13 = 7 + 13 = 20, using integer division.
                    int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();

                    g2.drawString(placeholder, x, y);

                    g2.dispose();
                }
            }
        };
        search.setPreferredSize(new Dimension(300, 32)); // height
        search.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(205, 205, 205), 1, true), // rounded border
                        BorderFactory.createEmptyBorder(7, 12, 7, 12) // padding
                ));
        search.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        search.setBackground(Color.WHITE);
        search.setForeground(Color.BLACK);
        topPanel.add(search, BorderLayout.CENTER);

        add(topPanel, BorderLayout.NORTH);

        // -------- TABLE --------
        model = new DefaultTableModel(new Object[] { "Select", "UPN", "Mailbox Type" }, 0) {

            @Override
            public Class<?> getColumnClass(int column) {

                if (column == 0) {
                    return Boolean.class;
                }
                return String.class;
            }

            // Only column 0 is editable, and only on licensed rows; the row is looked up in
            // displayedUsers, which loadTable keeps in step with the model.
            @Override
            public boolean isCellEditable(int row, int column) {
                if (column != 0)
                    return false;

                UserInfo2 u = displayedUsers.get(row);
                return u.isLicensed(); // editable only licensed
            }
        };

        table = new JTable(model);
        table.getTableHeader().setBackground(new Color(245, 245, 245));
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
        // A fixed column order keeps view column 0 as the checkbox column, which the header click
        // handler and the per-column renderers assume.
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setRowHeight(32);

        table.setSelectionBackground(new Color(0, 120, 215));
        table.setSelectionForeground(Color.WHITE);

        table.setFillsViewportHeight(true);

        table.getTableHeader().setPreferredSize(new Dimension(0, 38));

        table.getTableHeader().setBackground(Color.WHITE);
        table.getTableHeader().setForeground(Color.DARK_GRAY);

        // The preferred widths act as starting proportions; with auto-resize on, the table fits
        // the columns to the viewport width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.getColumnModel().getColumn(0).setPreferredWidth(110);
        table.getColumnModel().getColumn(1).setPreferredWidth(400);
        table.getColumnModel().getColumn(2).setPreferredWidth(150);

        table.getTableHeader().setFont(
                new Font("Segoe UI", Font.BOLD, 13));

        // Registered for Object.class, this draws text columns that have no renderer of their own;
        // columns 0 and 2 get theirs below, so it draws column 1. Unselected rows are green-tinted
        // for licensed users and red-tinted otherwise, even rows lighter: a licensed user on row 0
        // gets 242,252,242, on row 1 234,248,234.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean selected,
                    boolean focus,
                    int row,
                    int column) {

                JLabel c = (JLabel) super.getTableCellRendererComponent(
                        table, value, selected, focus, row, column);

                UserInfo2 u = displayedUsers.get(row);

                c.setOpaque(true);
                c.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

                c.setFont(new Font("Segoe UI", Font.PLAIN, 13));

                if (selected) {
                    c.setBackground(new Color(0, 120, 215));
                    c.setForeground(Color.WHITE);
                } else {

                    Color bg;

                    if (u.isLicensed()) {
                        bg = (row % 2 == 0)
                                ? new Color(242, 252, 242)
                                : new Color(234, 248, 234);
                    } else {
                        bg = (row % 2 == 0)
                                ? new Color(255, 245, 245)
                                : new Color(252, 236, 236);
                    }

                    c.setBackground(bg);
                    c.setForeground(Color.BLACK);
                }

                return c;
            }
        });

        // Mailbox type column: centered bold text on the same row tints, with green text for
        // licensed users and red text for unlicensed ones.
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean selected,
                    boolean focus,
                    int row,
                    int column) {

                JLabel l = (JLabel) super.getTableCellRendererComponent(
                        table, value, selected, focus, row, column);

                UserInfo2 u = displayedUsers.get(row);

                l.setOpaque(true);
                l.setHorizontalAlignment(SwingConstants.CENTER);
                l.setFont(new Font("Segoe UI", Font.BOLD, 12));

                if (selected) {

                    l.setBackground(new Color(0, 120, 215));
                    l.setForeground(Color.WHITE);

                } else if (u.isLicensed()) {

                    l.setBackground(
                            row % 2 == 0 ? new Color(242, 252, 242) : new Color(234, 248, 234));

                    l.setForeground(new Color(0, 145, 80));

                } else {

                    l.setBackground(
                            row % 2 == 0 ? new Color(255, 245, 245) : new Color(252, 236, 236));

                    l.setForeground(new Color(190, 60, 60));
                }

                return l;
            }
        });

        // Header checkbox that toggles all licensed rows
        JCheckBox selectAll = new JCheckBox();
        // selectAll is never added to a container; it holds the header's checked state and is only
        // painted through the header renderer, so clicks on it reach the header mouse listener
        // instead.
        selectAll.setOpaque(false);

        // One checkBox instance serves every cell, since renderers are only painted; it is
        // disabled on unlicensed rows so they show greyed out, matching isCellEditable.
        table.getColumnModel().getColumn(0)
                .setCellRenderer(new TableCellRenderer() {

                    private final JCheckBox checkBox = new JCheckBox();

                    @Override
                    public Component getTableCellRendererComponent(
                            JTable table,
                            Object value,
                            boolean isSelected,
                            boolean hasFocus,
                            int row,
                            int column) {

                        UserInfo2 u = displayedUsers.get(row);

                        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
                        checkBox.setSelected(Boolean.TRUE.equals(value));

                        checkBox.setEnabled(u.isLicensed());

                        if (isSelected) {
                            checkBox.setBackground(table.getSelectionBackground());
                        } else {
                            checkBox.setBackground(table.getBackground());
                        }

                        return checkBox;
                    }
                });

        // Wraps the shared selectAll box in a new panel on each header paint; its checked state is
        // set by the model listener and the click handler.
        table.getColumnModel().getColumn(0)
                .setHeaderRenderer(new TableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(
                            JTable table,
                            Object value,
                            boolean isSelected,
                            boolean hasFocus,
                            int row,
                            int column) {

                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground(Color.WHITE);

                        JCheckBox cb = selectAll;
                        cb.setOpaque(false);

                        JLabel lbl = new JLabel("Select");
                        lbl.setFont(new Font("Segoe UI", Font.BOLD, 13));
                        lbl.setForeground(Color.DARK_GRAY);

                        JPanel inner = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
                        inner.setOpaque(false);

                        inner.add(cb);
                        inner.add(lbl);

                        panel.add(inner);

                        return panel;
                    }
                });

        // Shared by both text columns so their titles are centered like the Select header.
        DefaultTableCellRenderer centerHeader = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {

                JLabel lbl = (JLabel) super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);

                lbl.setHorizontalAlignment(SwingConstants.CENTER);
                lbl.setBackground(Color.WHITE);
                lbl.setForeground(Color.DARK_GRAY);
                lbl.setFont(new Font("Segoe UI", Font.BOLD, 13));
                lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

                return lbl;
            }
        };

        table.getColumnModel().getColumn(1)
                .setHeaderRenderer(centerHeader);

        table.getColumnModel().getColumn(2)
                .setHeaderRenderer(centerHeader);

        // Keeps the header box in step with the rows: it is checked only when every licensed row
        // on screen is checked. Row inserts and removals from loadTable also reach here, as their
        // events cover all columns. With no rows, or no licensed rows, the loop finds nothing
        // unchecked and the box shows checked.
        model.addTableModelListener(e -> {

            if (e.getColumn() != 0 && e.getColumn() != TableModelEvent.ALL_COLUMNS)
                return;

            boolean allSelected = true;

            for (int i = 0; i < model.getRowCount(); i++) {

                UserInfo2 u = displayedUsers.get(i);

                if (u.isLicensed() &&
                        !Boolean.TRUE.equals(model.getValueAt(i, 0))) {

                    allSelected = false;
                    break;
                }
            }

            selectAll.setSelected(allSelected);
            table.getTableHeader().repaint();
        });

        // Clicking the column 0 header flips selectAll and applies the new state to each licensed
        // row on screen, in both the model and selectedUsers; rows hidden by the filter or search
        // are left alone. columnAtPoint gives -1 outside any column, which the guard also rejects.
        table.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                JTableHeader header = table.getTableHeader();
                int viewColumn = header.columnAtPoint(e.getPoint());

                if (viewColumn != 0)
                    return;

                if (viewColumn == 0) {

                    boolean checked = !selectAll.isSelected();

                    selectAll.setSelected(checked);

                    for (int i = 0; i < model.getRowCount(); i++) {

                        UserInfo2 u = displayedUsers.get(i);

                        if (u.isLicensed()) {

                            // Each setValueAt fires a column 0 update, so the model listener
                            // recomputes the header box as the rows change.
                            model.setValueAt(checked, i, 0);

                            if (checked) {

                                if (!selectedUsers.contains(u)) {
                                    selectedUsers.add(u);
                                }

                            } else {

                                selectedUsers.remove(u);
                            }
                        }
                    }

                    table.getTableHeader().repaint();
                }
            }
        });

        add(new JScrollPane(table), BorderLayout.CENTER);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder()); // remove border
        add(scroll, BorderLayout.CENTER);

        // -------- BOTTOM PANEL --------
        JPanel bottom = new JPanel(new BorderLayout());
        // Filters panel
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // These start colors are replaced by updateFilterButtonUI on the first filterUsers call.
        btnAll = new RoundedButton("All", new Color(240, 240, 240));
        btnLicensed = new RoundedButton("Licensed", new Color(198, 239, 206));
        btnUnlicensed = new RoundedButton("Unlicensed", new Color(255, 199, 206));

        filterPanel.add(btnAll);
        filterPanel.add(btnLicensed);
        filterPanel.add(btnUnlicensed);

        // Action buttons panel
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton cancel = new RoundedButton("Cancel", new Color(242, 242, 242));
        cancel.setForeground(new Color(80, 80, 80));

        JButton apply = new RoundedButton("Apply", new Color(34, 166, 90));

        actionPanel.add(cancel);
        actionPanel.add(apply);

        // Add panels to bottom
        bottom.add(filterPanel, BorderLayout.WEST);
        bottom.add(actionPanel, BorderLayout.EAST);

        // Add bottom to dialog
        add(bottom, BorderLayout.SOUTH);

        // Sets the count labels and wires the three filter buttons to filterUsers; it is called
        // only here, once.
        updateCounts();

        // -------- APPLY --------
        apply.addActionListener(e -> {

            // Reconciles the rows on screen with selectedUsers: a checked licensed user is removed
            // and re-added, which moves it to the end without duplicating it, and an unchecked one
            // is removed. Unlicensed rows are skipped, and users not on screen keep the state
            // saved earlier.
            for (int i = 0; i < displayedUsers.size(); i++) {

                UserInfo2 u = displayedUsers.get(i);
                Boolean checked = (Boolean) model.getValueAt(i, 0);

                if (!u.isLicensed()) {
                    continue;
                }

                if (Boolean.TRUE.equals(checked)) {

                    selectedUsers.remove(u);
                    selectedUsers.add(u);

                } else {

                    selectedUsers.remove(u);
                }
            }

            // The mapping gets a copy, so later changes to selectedUsers in this panel do not
            // alter it.
            mapping.setSelectedMailboxes(new ArrayList<>(selectedUsers));

            if (applyCallback != null) {
                applyCallback.run();
            }

            if (popup != null) {
                popup.setVisible(false);
            }

        });

        // -------- CANCEL --------
        cancel.addActionListener(e -> {

            // Cancel writes nothing to the mapping; it only runs the callback and hides the popup,
            // as Apply does after saving.
            if (applyCallback != null) {
                applyCallback.run();
            }

            if (popup != null) {
                popup.setVisible(false);
            }
        });

        // -------- SEARCH --------
        search.getDocument().addDocumentListener(new DocumentListener() {

            // Each edit saves the current check marks first, because applySearch reloads the table
            // from selectedUsers; the repaint redraws the field so the hint shows or hides with
            // the text.
            private void searchUsers() {

                saveCurrentSelections();
                applySearch();
                search.repaint();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                searchUsers();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                searchUsers();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                searchUsers();
            }
        });
    }

    /**
     * Resets all three buttons to their pale colors, then gives the active filter a dark fill with
     * white text; any value other than 1 or 2 highlights All. The casts hold because initializeUI
     * creates all three as RoundedButton.
     */
    private void updateFilterButtonUI() {

        RoundedButton[] buttons = {
                (RoundedButton) btnAll,
                (RoundedButton) btnLicensed,
                (RoundedButton) btnUnlicensed
        };

        // Reset all buttons
        ((RoundedButton) btnAll).setButtonColor(new Color(235, 235, 235));
        btnAll.setForeground(new Color(70, 70, 70));

        ((RoundedButton) btnLicensed).setButtonColor(new Color(198, 239, 206));
        btnLicensed.setForeground(new Color(0, 97, 0));

        ((RoundedButton) btnUnlicensed).setButtonColor(new Color(255, 199, 206));
        btnUnlicensed.setForeground(new Color(156, 0, 6));

        // Highlight active button
        switch (currentFilter) {

            case 1:
                ((RoundedButton) btnLicensed).setButtonColor(new Color(0, 170, 80));
                btnLicensed.setForeground(Color.WHITE);
                break;

            case 2:
                ((RoundedButton) btnUnlicensed).setButtonColor(new Color(220, 53, 69));
                btnUnlicensed.setForeground(Color.WHITE);
                break;

            default:
                ((RoundedButton) btnAll).setButtonColor(new Color(108, 117, 125));
                btnAll.setForeground(Color.WHITE);
                break;
        }

        // Styling
        for (RoundedButton b : buttons) {

            // Size and hand cursor are set again on every call with the same values.
            b.setPreferredSize(new Dimension(130, 36));
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * Counts come from masterUsers, not the filtered list, so they do not change with the filter:
     * 10 users with 7 licensed give All (10), Licensed (7) and Unlicensed (3).
     */
    private void updateCounts() {

        long licensed = masterUsers.stream().filter(UserInfo2::isLicensed).count();
        long unlicensed = masterUsers.size() - licensed;

        btnAll.setText("All (" + masterUsers.size() + ")");
        btnLicensed.setText("Licensed (" + licensed + ")");
        btnUnlicensed.setText("Unlicensed (" + unlicensed + ")");

        btnAll.addActionListener(e -> filterUsers(0));
        btnLicensed.addActionListener(e -> filterUsers(1));
        btnUnlicensed.addActionListener(e -> filterUsers(2));
    }

    /**
     * displayedUsers is filled before any row is added, because each addRow fires the model
     * listener, which indexes displayedUsers by row. Check marks come from selectedUsers, so
     * unsaved checks in the old rows are dropped; filterUsers and the search listener save them
     * before reaching here.
     */
    private void loadTable(List<UserInfo2> users) {

        displayedUsers.clear();
        displayedUsers.addAll(users);

        model.setRowCount(0);

        for (UserInfo2 u : users) {

            model.addRow(new Object[] {
                    selectedUsers.contains(u),
                    u.getUserId(),
                    u.getMailboxType()
            });
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and their own changes affect
     * this panel.
     */
    public List<UserInfo2> getSelectedUsers() {
        return selectedUsers;
    }

    /**
     * Writes each shown row's check mark into selectedUsers: checked adds the user if absent,
     * unchecked removes it. Users not on screen are untouched, so checks made under one filter or
     * search survive switching to another.
     */
    private void saveCurrentSelections() {

        for (int i = 0; i < displayedUsers.size(); i++) {

            UserInfo2 u = displayedUsers.get(i);

            boolean checked = Boolean.TRUE.equals(model.getValueAt(i, 0));

            if (checked) {

                if (!selectedUsers.contains(u)) {
                    selectedUsers.add(u);
                }

            } else {

                selectedUsers.remove(u);
            }
        }
    }

}
