/*
 * Row of Default, Restore and Save buttons that share listeners, with a yes/no prompt that answers
 * by clicking Save or Restore. Each button carries its own action command, so one listener
 * registered through addActionListener tells the three apart by the event's command string.
 */
package net.dalnono.dview.setup.report;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.dalnono.dview.widgets.DButton;

public class SaveButtonView extends JPanel {

    DButton btnDefault = new DButton("Default");
    DButton btnRestore, btnSave;

    public SaveButtonView () {
        this.btnDefault.setActionCommand("command-default");

        this.btnRestore = new DButton("Restore");
        this.btnRestore.setActionCommand("command-restore");

        this.btnSave = new DButton("Save");
        this.btnSave.setActionCommand("command-save");

        // Do the layout
        this.setOpaque(false);
        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        this.add(this.btnDefault);
        this.add(Box.createRigidArea(new Dimension(10, 0)));
        this.add(this.btnRestore);
        this.add(Box.createRigidArea(new Dimension(10, 0)));
        this.add(this.btnSave);

        // Set the mnemonic
        this.btnDefault.setMnemonic('D');
        this.btnRestore.setMnemonic('R');
        this.btnSave.setMnemonic('V');
    }

    public void addActionListener (ActionListener oListener) {
        this.btnDefault.addActionListener(oListener);
        this.btnRestore.addActionListener(oListener);
        this.btnSave.addActionListener(oListener);
    }

    public void removeActionListener (ActionListener oListener) {
        this.btnDefault.removeActionListener(oListener);
        this.btnRestore.removeActionListener(oListener);
        this.btnSave.removeActionListener(oListener);
    }

    public void promptSave () {
        JFrame oParent = (JFrame) this.getTopLevelAncestor();
        // Any answer other than No, including closing the prompt, counts as saving.
        int bResult = JOptionPane.showConfirmDialog(oParent, "Save Changes?", "Save", JOptionPane.YES_NO_OPTION);
        if (bResult != JOptionPane.NO_OPTION) {
            // doClick fires the registered listeners with the "command-save" command, so the
            // saving itself happens in those listeners, not here.
            this.btnSave.doClick();
        }
        else {
            this.btnRestore.doClick();
        }
    }

    /**
     * While disabled, the buttons ignore doClick, so promptSave then triggers neither save nor
     * restore.
     */
    public void setEnabled(boolean fEnable) {
        super.setEnabled(fEnable);
        this.btnDefault.setEnabled(fEnable);
        this.btnRestore.setEnabled(fEnable);
        this.btnSave.setEnabled(fEnable);
    }

}
