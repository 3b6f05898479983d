package net.dalnono.dview.setup.report;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.dalnono.dview.widgets.DButton;
import net.dalnono.dview.widgets.DImagePanel;

/**
 * Report Setup User Interface
 */
public class ListView
extends DImagePanel
{
	private JComboBox cbxReport;  /* List of Reports */
	private DButton btnNew;       /* New Report */
	private DButton btnDelete;    /* Delete Report */
	private DButton btnRename;    /* Rename Report */
	
	/**
	 * Both dialogs are created once and reused. getNew and getRename read whatever was last
	 * entered in them.
	 */
	private NewDialog oNewDialog = new NewDialog();
	private RenameDialog oRenameDialog = new RenameDialog();
	
	
	/**
	 * Builds the layout of the user interface, this is where everything gets
	 * rendered on the screen.
	 *
	 */
	public ListView()
	{
		GridBagConstraints c;
		JLabel lblReport;
		JPanel hbox;
		
		lblReport = new JLabel("Report");
		cbxReport = new JComboBox();
		lblReport.setLabelFor(cbxReport);
		btnNew = new DButton("New");
		btnDelete = new DButton("Delete");
		btnRename = new DButton("Rename");
		
		// Listeners tell the controls apart by action command. The plain commands are the first
		// clicks, and the "do-" commands are sent only after the user confirms.
		cbxReport.setActionCommand("change-report");
		btnNew.setActionCommand("new");
		btnDelete.setActionCommand("delete");
		btnRename.setActionCommand("rename");
		
		// This panel lays out all the user interface elements to that they reside on
		// the same horizontal line.  This is because we use the outer layout to add
		// exension...
		hbox = new JPanel();
		hbox.setOpaque(false);
		hbox.setLayout(new BoxLayout(hbox, BoxLayout.X_AXIS));
		hbox.add(lblReport);
		hbox.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox.add(cbxReport);
		hbox.add(btnNew);
		hbox.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox.add(btnDelete);
		hbox.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox.add(btnRename);
		
		setOpaque(false);
		setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		c.fill = GridBagConstraints.BOTH;
		add(hbox, c);
		
		// Because the label is set as the combo's label, its O mnemonic moves focus to the report
		// list.
		lblReport.setDisplayedMnemonic('O');
		btnNew.setMnemonic('N');
		btnDelete.setMnemonic('T');
		btnRename.setMnemonic('M');
	}
	
	/**
	 * Toggles the entire panel enabled/disabled...
	 */
	public void setEnabled(boolean fEnable)
	{
		// btnNew is left alone, so New stays usable while the rest of the panel is disabled.
		super.setEnabled(fEnable);
		cbxReport.setEnabled(fEnable);
		btnDelete.setEnabled(fEnable);
		btnRename.setEnabled(fEnable);
	}
	
	
	/**
	 * Adds a new listener to the user interface, this allows the
	 * calling application to perform actions when an event occurs
	 * on this panel.
	 */
	public void addActionListener(ActionListener oListener)
	{
		// The same listener goes on all four controls, so it must switch on the action command.
		cbxReport.addActionListener(oListener);
		btnNew.addActionListener(oListener);
		btnDelete.addActionListener(oListener);
		btnRename.addActionListener(oListener);
	}
	
	/**
	 * Removes the action listener from the user interface.  The action
	 * listener must be a listener already assigned to the interface,
	 * or nothing will happen.
	 */
	public void removeActionListener(ActionListener oListener)
	{
		cbxReport.removeActionListener(oListener);
		btnNew.removeActionListener(oListener);
		btnDelete.removeActionListener(oListener);
		btnRename.removeActionListener(oListener);
	}
	
	
	/**
	 * Specifies the list of possible reports that are available
	 * for editing by the user.  This example uses a list of
	 * string names.
	 */
	public void setReportList(String[] rgsReport)
	{
	    toggleUpdates(cbxReport, true);
	    // The current name must be read before removeAllItems, which clears the selection. A name
	    // that is still listed is reselected, and otherwise the first entry is.
	    String sReport = getReport();
		cbxReport.removeAllItems();
		if ( rgsReport.length == 0 ) {
			// The placeholder keeps the combo non-empty, which setReport relies on. getReport
			// turns it into null.
			cbxReport.addItem("None");
		}
		else {
			for (int ix=0; ix < rgsReport.length; ix++) {
				cbxReport.addItem(rgsReport[ix]);
			}
		}
		setReport(sReport);
		toggleUpdates(cbxReport, false);
	}
	
	/**
	 * Sets the currently selected report, if the report is not
	 * found in the list of possible reports, this function will
	 * select the first entry in the list.
	 */
	public void setReport(String sReport)
	{
		int bCount;
		String sItem;
		
		bCount = cbxReport.getItemCount();
		for (int ix=0; ix < bCount; ix++) {
			sItem = (String) cbxReport.getItemAt(ix);
			if ( sItem.equals(sReport) ) {
				cbxReport.setSelectedIndex(ix);
				return;
			}
		}
		// Assumes at least one item, which setReportList guarantees. A null name never matches, so
		// it also lands here.
		cbxReport.setSelectedIndex(0);
	}
	
	/**
	 * Returns the report the user currently has selected
	 * for editing.  If the None report is selected, then
	 * this function will return null (not "None").
	 */
	public String getReport()
	{
		String sReport;
		
		sReport = (String) cbxReport.getSelectedItem();
		// Null when nothing is selected or when the placeholder is showing.
		if ( sReport == null || sReport.equals("None") ) return(null);
		return(sReport);
	}
	
	
	/**
	 * Opens up a new dialog to prompt the user for a
	 * report name, and submits the do-new command once
	 * the user clicks the OK button...
	 */
	public void promptNew()
	{
		// Show the dialog box to the user, and block until the
		// user finishes updating the information.
		oNewDialog.showDialog(this, true);
		// Any option other than OK counts as cancel, so nothing is sent.
		if (oNewDialog.getUserOption() != NewDialog.OK_OPTION) {
			return;
		}
		
		// Now, send the message off to the controller so we
		// can perform the task...
		btnNew.setActionCommand("do-new");
		btnNew.doClick();
		btnNew.setActionCommand("new");
	}
	
	
	/**
	 * Returns the report name that the user typed in,
	 * once prompted for a new report name.
	 */
	public String getNew()
	{
		return(oNewDialog.getName());
	}
	
	
	/**
	 * Opens up a popup message to ask if the user really wants
	 * to delete this report.  Once the user accepts the
	 * deletion, the deletion command is sent off.
	 */
	public void promptDelete()
	{
		int bResult;
		String sMsg;
		JFrame oParent;
		
		// Always ask for confirmation before we delete  item...
        sMsg = "Deleting this report will automatically remove any\n";
        sMsg += "information associated with this report.\n\n";
        sMsg += "Continue?";
        
        // Assumes the panel sits inside a JFrame. Any other top-level ancestor makes this cast
        // fail.
        oParent = (JFrame) getTopLevelAncestor();
        bResult = JOptionPane.showConfirmDialog(oParent, sMsg, "Delete", JOptionPane.YES_NO_OPTION);
		// Answering No or closing the dialog sends nothing.
		if ( bResult == JOptionPane.YES_OPTION ) {
			// Only delete the report once we know the user really
			// wants to actually perform the operation.
		    btnDelete.setActionCommand("do-delete");
	        btnDelete.doClick();
	        btnDelete.setActionCommand("delete");
		}
	}
	
	
	/**
	 * Prompts the user for a new name for the report...
	 */
	public void promptRename()
	{
		// Show the dialog box to the user, and block until the
		// user finishes updating the information.
		oRenameDialog.showDialog(this, true);
		if (oRenameDialog.getUserOption() != RenameDialog.OK_OPTION) {
			return;
		}
		// Same swap as in promptNew: listeners get "do-rename" once, and later clicks send
		// "rename" again.
		btnRename.setActionCommand("do-rename");
	    btnRename.doClick();
	    btnRename.setActionCommand("rename");
	}
	
	/**
	 * Returns what the user entered for the new report name.
	 * This function should be called only after the promptRename
	 * has been called, and the user clicked the OK button.
	 */
	public String getRename()
	{
		return(oRenameDialog.getName());
	}
}
