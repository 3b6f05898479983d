package net.dalnono.dview.setup.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.dalnono.dview.widgets.DButton;

/**
 * Asks for a report name. The caller reads getUserOption and getName after the dialog has closed.
 */
public class NewDialog {
    // Private members - UI variables
    // -- These variables dont need to be stored
    private JDialog oDialog = null;
    private JPanel vboxMain = null;
    private JPanel hboxButton = null;
    private JTextField entName;

    // Public constants
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;
    public static final int UNDECIDED_OPTION = 2;

    // Private members
    // -- These variables need to be stored
    private int retValue = UNDECIDED_OPTION;

    // Public methods
    public NewDialog() {
        // Create the main UI
        this.vboxMain = this.createMain();

        // Create the button panel
        this.hboxButton = this.createButton();
    }

    /**
     * When fModal is true, setVisible blocks until OK or Cancel disposes the dialog, so the result
     * is set on return. When it is false, this returns at once with UNDECIDED_OPTION.
     */
    public void showDialog(JPanel oParent, boolean fModal) {
        // reset the variables
        this.entName.setText("");
        this.retValue = UNDECIDED_OPTION;

        // Get the parent frame
        JFrame fraParent = (JFrame) oParent.getTopLevelAncestor();

        // Create and show the dialog
        this.oDialog = new JDialog(fraParent, "New", fModal);
        this.oDialog.setAlwaysOnTop(true);
        this.oDialog.getContentPane().setBackground(new Color(0x909090));
        this.oDialog.setLayout(new BorderLayout());
        this.oDialog.add(this.vboxMain, BorderLayout.CENTER);
        this.oDialog.add(this.hboxButton, BorderLayout.SOUTH);
        this.oDialog.setResizable(false);
        // The window close button does nothing, so only OK or Cancel can end the dialog.
        this.oDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.oDialog.pack();
        this.oDialog.setLocationRelativeTo(fraParent);
        this.oDialog.setVisible(true);
    }

    // Private methods - main UI
    private JPanel createMain() {
    	// Create the controls
        JLabel lblName = new JLabel("Report Name");
        this.entName = new JTextField(10);

        // Create
        JPanel hbox = new JPanel();
        hbox.setOpaque(false);
        hbox.add(lblName);
        hbox.add(Box.createRigidArea(new Dimension(10, 0)));
        hbox.add(this.entName);
        hbox.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        return hbox;
    }

    private JPanel createButton() {
        // Define some constants
        final Dimension szButton = new Dimension(75, 23);

        // Create the cancel button
        DButton btnCancel = new DButton("Cancel");
        btnCancel.setMnemonic('C');
        btnCancel.setPreferredSize(szButton);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                retValue = CANCEL_OPTION;
                oDialog.dispose();
            }
        });

        // Create ok button
        DButton btnOk = new DButton("OK");
        btnOk.setMnemonic('O');
        btnOk.setPreferredSize(szButton);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                retValue = OK_OPTION;
                oDialog.dispose();
            }
        });

        // Create the holding panel
        JPanel hbox = new JPanel();
        hbox.setOpaque(false);
        hbox.add(btnOk);
        hbox.add(Box.createRigidArea(new Dimension(10, 10)));
        hbox.add(btnCancel);
        hbox.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        return hbox;
    }

    public int getUserOption() {
        return this.retValue;
    }

    /**
     * Returns null unless OK was pressed. OK with an empty field returns "".
     */
    public String getName() {
        String sValue = null;
        if (this.retValue == OK_OPTION) sValue = this.entName.getText();
        return sValue;
    }
}
