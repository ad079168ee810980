/*
 * Shows a modal dialog that asks whether all chosen source files go to the same selected mailboxes
 * or whether each file is mapped to its own mailboxes. The constructor builds the layout and then
 * wires the listeners. A caller shows the dialog and then reads getSelectedMode: COMMON_USERS or
 * FILE_MAPPING after Next, or null after Cancel, Escape or closing the window. Those three exits
 * also reset sign-in state kept in static MainFrame fields and switch MainFrame's client panel
 * back to its email sign-in card. The header and card wording follows MainFrame.sourceType.
 */
package code;

import activation.AllData;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class MappingModeDialog extends JDialog {

    /**
     * Result of the dialog. Next yields COMMON_USERS when rbCommon is selected and FILE_MAPPING in
     * every other case.
     */
    public enum Mode {
        COMMON_USERS,
        FILE_MAPPING
    }

    /**
     * Stays null until Next is pressed, and Cancel or window closing set it back to null, so a
     * null result means no mode was chosen.
     */
    private Mode selectedMode = null;

    /**
     * Both cards are created in initializeUI and are read by registerEvents and by each card's own
     * click handler, so they must exist before any listener can fire.
     */
    private OptionCard commonCard;
    private OptionCard mappingCard;

    private RoundedButton btnNext;
    private RoundedButton btnCancel;

    /**
     * Assigned exactly once in initializeUI by one of three branches, depending on the source
     * type.
     */
    JLabel lblDesc ;

    /**
     * Both radios belong to one ButtonGroup and carry no text of their own, because the card
     * labels show the wording; Next inspects only rbCommon.
     */
    private JRadioButton rbCommon;
    private JRadioButton rbMapping;

    /**
     * The third argument makes the dialog modal, so setVisible(true) blocks the caller until
     * dispose. initializeUI must run first, because registerEvents dereferences the cards and
     * buttons it creates.
     */
    public MappingModeDialog(JFrame parent) {
        super(parent, "Migration Mode", true);
        initializeUI();
        registerEvents();
    }

    public Mode getSelectedMode() {
        return selectedMode;
    }

    private void initializeUI() {

        // The size is set before setLocationRelativeTo so that centring over the parent uses the
        // final 650 by 400 dimensions.
        setSize(650, 400);
        setLocationRelativeTo(getParent());
        setResizable(false);
        // On a window close, the windowClosing listener runs first and the dialog is then
        // disposed, which ends the modal wait.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        getContentPane().setBackground(new Color(245, 247, 250));
        setLayout(new BorderLayout());

        /* HEADER */

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.WHITE);

        // A one-pixel grey line along the bottom edge only separates the header from the centre,
        // and inside it sits 18/22 pixels of padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                        0,
                        0,
                        1,
                        0,
                        new Color(225, 225, 225)
                ),
                BorderFactory.createEmptyBorder(18, 22, 18, 22)
        ));

        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(
                new BoxLayout(
                        textPanel,
                        BoxLayout.Y_AXIS
                )
        );

        JLabel lblTitle =
                new JLabel("Choose Migration Mode");

        lblTitle.setFont(
                new Font(
                        "Segoe UI",
                        Font.BOLD,
                        24
                )
        );

        lblTitle.setForeground(
                new Color(35, 80, 170)
        );
        // sourceType must be non-null here, since equals is called on it. "MBOX" and "PST or OST"
        // get their own wording, and any other value falls to the OLM text.
        if(MainFrame.sourceType.equals("MBOX"))
        {
	        lblDesc =
	                new JLabel(
	                        "Select how MBOX files should be assigned to target mailboxes."
	                );
        }
        else if(MainFrame.sourceType.equals("PST or OST"))
        {
	        lblDesc =
	                new JLabel(
	                        "Select how PST/OST files should be assigned to target mailboxes."
	                );
        }
        else
        {
        	lblDesc =
	                new JLabel(
	                        "Select how OLM files should be assigned to target mailboxes."
	                );
        }

        lblDesc.setFont(
                new Font(
                        "Segoe UI",
                        Font.PLAIN,
                        13
                )
        );

        lblDesc.setForeground(
                new Color(110, 110, 110)
        );

        textPanel.add(lblTitle);
        textPanel.add(
                Box.createVerticalStrut(5)
        );
        textPanel.add(lblDesc);

        // WEST keeps the title block left-aligned at its preferred width instead of stretching it
        // across the header.
        header.add(
                textPanel,
                BorderLayout.WEST
        );

        add(header, BorderLayout.NORTH);

        /* CENTER */

        JPanel center = new JPanel();

        center.setOpaque(false);

        center.setBorder(
                BorderFactory.createEmptyBorder(
                        20,
                        22,
                        20,
                        22
                )
        );

        center.setLayout(
                new BoxLayout(
                        center,
                        BoxLayout.Y_AXIS
                )
        );

        rbCommon = new JRadioButton();
        rbMapping = new JRadioButton();

        // The group makes the two radios exclusive, so selecting one clears the other without
        // extra code.
        ButtonGroup group =
                new ButtonGroup();

        group.add(rbCommon);
        group.add(rbMapping);

        rbCommon.setSelected(true);
        // Same three-way split on sourceType as the header text; only the file-type word in each
        // description differs between branches.
        if(MainFrame.sourceType.equals("MBOX"))
        {
	        mappingCard =
	                new OptionCard(
	                        rbMapping,
	                        "Map each file to specific mailbox(es)",
	                        "Assign different mailbox(es) to different MBOX files before migration."
	                );
	
	        commonCard =
	                new OptionCard(
	                        rbCommon,
	                        "Migrate all files to selected mailbox(es)",
	                        "Every selected MBOX file will be migrated to the same selected mailbox(es)."
	                );
        }
        else if(MainFrame.sourceType.equals("PST or OST"))
        {
            mappingCard =
	                new OptionCard(
	                        rbMapping,
	                        "Map each file to specific mailbox(es)",
	                        "Assign different mailbox(es) to different PST/OST files before migration."
	                );
	
	        commonCard =
	                new OptionCard(
	                        rbCommon,
	                        "Migrate all files to selected mailbox(es)",
	                        "Every selected PST/OST file will be migrated to the same selected mailbox(es)."
	                );
        }
        else
        {
        	mappingCard =
	                new OptionCard(
	                        rbMapping,
	                        "Map each file to specific mailbox(es)",
	                        "Assign different mailbox(es) to different OLM files before migration."
	                );
	
	        commonCard =
	                new OptionCard(
	                        rbCommon,
	                        "Migrate all files to selected mailbox(es)",
	                        "Every selected OLM file will be migrated to the same selected mailbox(es)."
	                );
        }

        // Sets the card's flag and its thick blue border. mappingCard keeps selected false and its
        // initial grey border.
        commonCard.setSelected(true);

        center.add(commonCard);

        center.add(
                Box.createVerticalStrut(18)
        );

        center.add(mappingCard);

        add(center, BorderLayout.CENTER);

        /* BOTTOM */

        JPanel bottom =
                new JPanel(
                        new BorderLayout()
                );

        bottom.setBackground(Color.WHITE);

        bottom.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(
                                1,
                                0,
                                0,
                                0,
                                new Color(225, 225, 225)
                        ),
                        BorderFactory.createEmptyBorder(
                                12,
                                18,
                                12,
                                18
                        )
                )
        );

        // Right-aligned with a 10 pixel gap between the buttons and no vertical gap, so Cancel
        // sits to the left of Next at the right edge.
        JPanel buttonPanel =
                new JPanel(
                        new FlowLayout(
                                FlowLayout.RIGHT,
                                10,
                                0
                        )
                );

        buttonPanel.setOpaque(false);

        btnCancel =
                new RoundedButton(
                        "Cancel",
                        new Color(235, 235, 235)
                );

        btnCancel.setForeground(Color.BLACK);

        btnCancel.setPreferredSize(
                new Dimension(110, 38)
        );

        // The label is used as given, and the fill colour comes from AllData.color1.
        btnNext =
                new RoundedButton(
                        "Next ",
                        AllData.color1
                );

        btnNext.setForeground(Color.WHITE);

        btnNext.setPreferredSize(
                new Dimension(130, 38)
        );

        buttonPanel.add(btnCancel);
        buttonPanel.add(btnNext);

        bottom.add(
                buttonPanel,
                BorderLayout.EAST
        );

        add(bottom, BorderLayout.SOUTH);
    }

    private void registerEvents() {

        // A click on the card panel itself runs this handler as well as the card's own click
        // handler. Both leave rbCommon selected, the common card highlighted and the mapping card
        // cleared.
        commonCard.addMouseListener(
                new MouseAdapter() {

                    @Override
                    public void mouseClicked(
                            MouseEvent e
                    ) {

                        rbCommon.setSelected(true);

                        commonCard.setSelected(true);

                        mappingCard.setSelected(false);
                    }
                }
        );

        // Mirror of the handler above for the mapping card. Both handlers end with rbMapping
        // selected and only the mapping card highlighted.
        mappingCard.addMouseListener(
                new MouseAdapter() {

                    @Override
                    public void mouseClicked(
                            MouseEvent e
                    ) {

                        rbMapping.setSelected(true);

                        mappingCard.setSelected(true);

                        commonCard.setSelected(false);
                    }
                }
        );

        // Cancel discards the choice and reverts MainFrame to its signed-out state. Every reset
        // step sits inside one try, so a failing step skips the steps after it, but dispose at the
        // end still runs.
        btnCancel.addActionListener(e -> {

            selectedMode = null;

            try {

            	MainFrame.comboBox_ForClients.setEnabled(true);
                // Clears the Graph client, user id and access token and turns off app-auth mode,
                // so a later sign-in starts from scratch.
                MainFrame.graphClient = null;
                MainFrame.USER_ID = null;
                MainFrame.ACCESS_TOKEN = null;
                MainFrame.isAppAuth = false;

                // updateEmailNotes is an optional callback and is run only when it has been set.
                if (MainFrame.updateEmailNotes != null) {
                	MainFrame.updateEmailNotes.run();
                }

                MainFrame.chckbxShowPassword_p3.setEnabled(true);
                MainFrame.File_clients.setEnabled(true);
                MainFrame.Email_clients.setEnabled(true);

                MainFrame.textField_username_p3.setEnabled(true);
                MainFrame.textField_domain_name_p3.setEnabled(true);
                MainFrame.tf_portNo_p3.setEnabled(true);
                MainFrame.passwordField_p3.setEnabled(true);
                MainFrame.btn_previous_p3.setEnabled(true);
                MainFrame.btn_Sign_p3.setVisible(true);
                MainFrame.btn_signout_p3.setVisible(false);
                // The converter button is disabled, the options panel is hidden and the sign-in
                // panel is shown again.
                MainFrame.btn_converter.setEnabled(false);
                MainFrame.panel_Options.setVisible(false);
                MainFrame.panel_SignIn.setVisible(true);

                // ClientPanel must use a CardLayout. Any other layout throws ClassCastException,
                // which the catch below prints.
                CardLayout card =
                        (CardLayout)
                                MainFrame.ClientPanel.getLayout();

                // The card name must match the name under which the panel was added to
                // ClientPanel, or CardLayout shows nothing new.
                card.show(
                        MainFrame.ClientPanel,
                        "Email_ClientPanel"
                );

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            dispose();
        });

        // Next takes the mode from the radio state, then dispose returns control to the code that
        // showed the dialog.
        btnNext.addActionListener(e -> {

            selectedMode =
                    rbCommon.isSelected()
                            ? Mode.COMMON_USERS
                            : Mode.FILE_MAPPING;

            dispose();
        });

        // Enter anywhere in the dialog presses Next.
        getRootPane()
                .setDefaultButton(btnNext);

        // Escape goes through btnCancel.doClick, so it runs exactly the Cancel handler, including
        // its reset and dispose.
        getRootPane()
                .registerKeyboardAction(
                        e -> btnCancel.doClick(),
                        KeyStroke.getKeyStroke(
                                KeyEvent.VK_ESCAPE,
                                0
                        ),
                        JComponent.WHEN_IN_FOCUSED_WINDOW
                );

        // Closing from the title bar repeats Cancel's reset without calling dispose, because
        // DISPOSE_ON_CLOSE closes the dialog once this listener returns.
        addWindowListener(
                new WindowAdapter() {

                    @Override
                    public void windowClosing(
                            WindowEvent e
                    ) {

                        selectedMode = null;

                        try {

                            // Same reset sequence, in the same order, as the Cancel handler above.
                            MainFrame.comboBox_ForClients.setEnabled(true);
                            MainFrame.graphClient = null;
                            MainFrame.USER_ID = null;
                            MainFrame.ACCESS_TOKEN = null;
                            MainFrame.isAppAuth = false;

                            if (MainFrame.updateEmailNotes != null) {
                            	MainFrame.updateEmailNotes.run();
                            }

                            MainFrame.chckbxShowPassword_p3.setEnabled(true);
                            MainFrame.File_clients.setEnabled(true);
                            MainFrame.Email_clients.setEnabled(true);

                            MainFrame.textField_username_p3.setEnabled(true);
                            MainFrame.textField_domain_name_p3.setEnabled(true);
                            MainFrame.tf_portNo_p3.setEnabled(true);
                            MainFrame.passwordField_p3.setEnabled(true);
                            MainFrame.btn_previous_p3.setEnabled(true);
                            MainFrame.btn_Sign_p3.setVisible(true);
                            MainFrame.btn_signout_p3.setVisible(false);
                            MainFrame.btn_converter.setEnabled(false);
                            MainFrame.panel_Options.setVisible(false);
                            MainFrame.panel_SignIn.setVisible(true);

                            CardLayout card =
                                    (CardLayout)
                                            MainFrame.ClientPanel.getLayout();

                            card.show(
                                    MainFrame.ClientPanel,
                                    "Email_ClientPanel"
                            );

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * A non-static inner class, so its click handler can reach the dialog's commonCard and
     * mappingCard fields to clear the other card.
     */
    private class OptionCard extends JPanel {

        private final JRadioButton radioButton;

        /**
         * selected wins over hovered when updateBorder picks a colour, so a selected card keeps
         * its blue border while the mouse is over it.
         */
        private boolean selected = false;
        private boolean hovered = false;

        private final Color NORMAL_BORDER =
                new Color(220, 220, 220);

        private final Color HOVER_BORDER =
                new Color(120, 170, 255);

        private final Color SELECT_BORDER =
                new Color(46, 123, 239);

        OptionCard(
                JRadioButton rb,
                String title,
                String description
        ) {

            radioButton = rb;

            setLayout(
                    new BorderLayout(15, 0)
            );

            setBackground(Color.WHITE);

            // The initial border is a 1 pixel rounded grey line plus 18 pixels of padding, 19
            // pixels per side.
            setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(
                                    NORMAL_BORDER,
                                    1,
                                    true
                            ),
                            BorderFactory.createEmptyBorder(
                                    18,
                                    18,
                                    18,
                                    18
                            )
                    )
            );

            JPanel left =
                    new JPanel(
                            new BorderLayout()
                    );

            left.setOpaque(false);

            // NORTH keeps the radio aligned with the title line instead of centring it vertically
            // beside both text lines.
            left.add(radioButton, BorderLayout.NORTH);

            JPanel right =
                    new JPanel();

            right.setOpaque(false);

            right.setLayout(
                    new BoxLayout(
                            right,
                            BoxLayout.Y_AXIS
                    )
            );

            JLabel lblTitle =
                    new JLabel(title);

            lblTitle.setFont(
                    new Font(
                            "Segoe UI",
                            Font.BOLD,
                            16
                    )
            );

            lblTitle.setForeground(
                    new Color(40, 40, 40)
            );

            // The HTML div caps the description at 430 pixels wide, so long text wraps onto
            // several lines instead of widening the card.
            JLabel lblDescription =
                    new JLabel(
                            "<html><div style='width:430px;'>"
                                    + description
                                    + "</div></html>"
                    );

            lblDescription.setFont(
                    new Font(
                            "Segoe UI",
                            Font.PLAIN,
                            13
                    )
            );

            lblDescription.setForeground(
                    new Color(110, 110, 110)
            );

            right.add(lblTitle);

            right.add(
                    Box.createVerticalStrut(6)
            );

            right.add(lblDescription);

            add(left, BorderLayout.WEST);
            add(right, BorderLayout.CENTER);

            // One adapter handles both hover and selection. It is attached to the card and to
            // every child, because a child with its own mouse listener receives events over its
            // area and the card would miss them there.
            MouseAdapter hover =
                    new MouseAdapter() {

                        @Override
                        public void mouseEntered(
                                MouseEvent e
                        ) {

                            // Moving from the card onto a child fires exit on the card and then
                            // enter on the child, so hovered is briefly false and then true again,
                            // and the highlight stays.
                            hovered = true;

                            updateBorder();
                        }

                        @Override
                        public void mouseExited(
                                MouseEvent e
                        ) {

                            hovered = false;

                            updateBorder();
                        }

                        @Override
                        public void mouseClicked(
                                MouseEvent e
                        ) {

                            // Clears both cards through the dialog's fields and then selects this
                            // one, so only one card is highlighted whichever card was clicked.
                            radioButton.setSelected(true);

                            commonCard.setSelected(false);
                            mappingCard.setSelected(false);

                            setSelected(true);
                        }
                    };

            addMouseListener(hover);
            left.addMouseListener(hover);
            right.addMouseListener(hover);
            lblTitle.addMouseListener(hover);
            lblDescription.addMouseListener(hover);
            // A click on the radio itself also selects it through the ButtonGroup, and this
            // handler then updates the card borders to match.
            radioButton.addMouseListener(hover);

            setCursor(
                    Cursor.getPredefinedCursor(
                            Cursor.HAND_CURSOR
                    )
            );
        }

        /**
         * Keeps the card flag and its radio in step and redraws the border. The click handlers
         * call it with false on both cards before calling it with true on one.
         */
        public void setSelected(
                boolean selected
        ) {

            this.selected = selected;

            radioButton.setSelected(selected);

            updateBorder();
        }

        /**
         * Chooses the colour by precedence: selected, then hovered, then normal. A selected card
         * gets a 2 pixel line plus 17 padding, 19 per side; otherwise it is 1 plus 17, 18 per
         * side.
         */
        private void updateBorder() {

            Color border;

            if (selected) {
                border = SELECT_BORDER;
            }
            else if (hovered) {
                border = HOVER_BORDER;
            }
            else {
                border = NORMAL_BORDER;
            }

            setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(
                                    border,
                                    selected ? 2 : 1,
                                    true
                            ),
                            BorderFactory.createEmptyBorder(
                                    17,
                                    17,
                                    17,
                                    17
                            )
                    )
            );

            // Requests a repaint so the new border shows at once after a hover or selection
            // change.
            repaint();
        }
    }
}
