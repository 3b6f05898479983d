package net.dalnono.dview.setup.report;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.dalnono.dview.widgets.DImagePanel;

/**
 * Shows a device picker above two rows of per-input checkboxes. Row 0 is "Monitor?" and row 1 is
 * "Normally Closed?". The rows are kept in rgfInput and rgfClose and stored as a text map such as
 * "1O,3C".
 */
public class DigitalInputView
extends DImagePanel
implements ItemListener
{
	private JComboBox cbxDevice;
	private JCheckBox[] rgbtnInput;
	private JCheckBox[] rgbtnClose;
	private JPanel hboxInput;
	private boolean[] rgfInput;
	private boolean[] rgfClose;
	
	private Logger oLogger;
	
	
	public DigitalInputView()
	{
		oLogger = Logger.getLogger(getClass().getName());
		
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Digital Inputs"));
		setOpaque(false);
		
		cbxDevice = new JComboBox();
		cbxDevice.setActionCommand("change-device");
		
		hboxInput = new JPanel();
		hboxInput.setOpaque(false);
		hboxInput.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		add(cbxDevice, c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 5);
		add(hboxInput, c);
		
		rgbtnInput = new JCheckBox[0];
		rgbtnClose = new JCheckBox[0];
		rgfInput = new boolean[0];
		rgfClose = new boolean[0];
	}
	
	
	/**
	 * Only the device combo gets the listener, with the "change-device" action command.
	 */
	public void addActionListener(ActionListener oListener)
	{
		cbxDevice.addActionListener(oListener);
	}
	
	public void removeActionListener(ActionListener oListener)
	{
		cbxDevice.removeActionListener(oListener);
	}
	
	
	public void setDeviceList(String[] rgs)
	{
		// Errors are logged and not thrown, so callers never see a failure here.
		try {
			toggleUpdates(cbxDevice, true);
			cbxDevice.removeAllItems();
			for (int ix=0; ix < rgs.length; ix++) {
				cbxDevice.addItem(rgs[ix]);
			}
			toggleUpdates(cbxDevice, false);
		}
		catch (Exception e) {
			oLogger.log(Level.WARNING, "Update Device List [" + e.getMessage() + "]", e);
		}
	}
	
	
	/**
	 * If no item matches, the current selection is left unchanged.
	 */
	public void setDevice(String sDevice)
	{
		try {
			String sItem;
			
			for (int ix=0; ix < cbxDevice.getItemCount(); ix++) {
				sItem = (String) cbxDevice.getItemAt(ix);
				if ( sDevice.equals(sItem) ) {
					cbxDevice.setSelectedIndex(ix);
					break;
				}
			}
		}
		catch (Exception e) {
			oLogger.log(Level.WARNING, "Set Device [" + e.getMessage() + "]", e);
		}
	}
	
	public String getDevice()
	{
		try {
			int ix = cbxDevice.getSelectedIndex();
			// Nothing selected reads as an empty string.
			if ( ix == -1 ) return("");
			return((String) cbxDevice.getItemAt(ix));
		}
		catch (Exception e) {
			oLogger.log(Level.WARNING, "Get Device [" + e.getMessage() + "]", e);
		}
		return("");
	}
	
	
	/**
	 * Rebuilds the grid from scratch and resets every flag to false, so earlier selections are
	 * lost. New buttons take the panel's current enabled state.
	 */
	public void setNumInput(int bNumInput)
	{
		GridBagConstraints c;
		JCheckBox btnInput, btnClose;
		
		try {
			hboxInput.removeAll();
			rgbtnInput = new JCheckBox[bNumInput];
			rgbtnClose = new JCheckBox[bNumInput];
			rgfInput = new boolean[bNumInput];
			rgfClose = new boolean[bNumInput];
			
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 5, 2, 5);
			hboxInput.add(new JLabel("Monitor?"), c);
			c.gridy = 1;
			hboxInput.add(new JLabel("Normally Closed?"), c);
			
			for (int ix=1; ix <= bNumInput; ix++) {
				btnInput = new JCheckBox(String.valueOf(ix));
				btnInput.addItemListener(this);
				btnClose = new JCheckBox(String.valueOf(ix));
				btnClose.addItemListener(this);
				
				btnInput.setEnabled(isEnabled());
				btnClose.setEnabled(isEnabled());
				btnInput.setOpaque(false);
				btnClose.setOpaque(false);
				
				// Column 0 holds the row labels, so input ix sits in column ix. Three inputs fill
				// columns 1 to 3.
				c.gridx = ix;
				c.gridy = 0;
				hboxInput.add(btnInput, c);
				c.gridy = 1;
				hboxInput.add(btnClose, c);
				
				rgbtnInput[ix-1] = btnInput;
				rgbtnClose[ix-1] = btnClose;
				rgfInput[ix-1] = false;
				rgfClose[ix-1] = false;
				hboxInput.validate();
				hboxInput.repaint();
			}
			
			selectInputs();
		}
		catch (Exception e) {
			oLogger.log(Level.WARNING, "Create Device Inputs [" + e.getMessage() + "]", e);
		}
	}
	
	private void selectInputs()
	{
		selectInputs(rgbtnInput, rgfInput);
		selectInputs(rgbtnClose, rgfClose);
	}
	
	/**
	 * rgbtn and rgf must be the same length. setSelected fires itemStateChanged, which writes the
	 * same value back into rgf.
	 */
	private void selectInputs(JCheckBox[] rgbtn, boolean[] rgf)
	{
		for (int ix=0; ix < rgbtn.length; ix++) {
			if ( rgf[ix] ) rgbtn[ix].setSelected(true);
			else rgbtn[ix].setSelected(false);
		}
	}
	
	
	/**
	 * Parses the single mapping value, populating the given parameter arrays with
	 * the true/false values.  There is no real error handling.  
	 * @param sMap          The character list that defines the device input mapping.
	 * @param rgfInput      The selected/cleared inputs that we need to monitor.
	 * @param rgfClose      The flag for each input that defines whether that input is
	 *                      monitored as a normally closed input.
	 */
	private void thaw(String sMap, boolean[] rgfInput, boolean[] rgfClose)
	{
		String[] rgsMap;
		String sEntry;
		String sStatus;
		int bInput, ixInput;
		
		try {
			// Reset all inputs...
			for (int ix=0; ix < rgfInput.length; ix++) {
				rgfInput[ix] = false;
				rgfClose[ix] = false;
			}
			
			// Split the given string into an array for each input.  Then loop over
			// the array and pull out individual input information.
			rgsMap = sMap.split(",");
			// Empty entries are skipped, as in "" or "1O,,2C". A bad number or one outside
			// 1..length stops parsing at that entry and keeps the earlier ones.
			for (int ix=0; ix < rgsMap.length; ix++) {
				if ( rgsMap[ix].equals("") ) continue;
				
				// Each input is defined as the input number followed by a single
				// status character; "C" marks an input monitored as normally closed...
				sEntry = rgsMap[ix];
				// The last character is the status and the rest is the input number, so "12C"
				// gives input 12 with status "C". Any status other than "C" counts as normally
				// open.
				bInput = Integer.parseInt(sEntry.substring(0, sEntry.length()-1));
				sStatus = sEntry.substring(sEntry.length()-1);
				
				// Convert the value for the user interface display.
				ixInput = bInput-1;
				rgfInput[ixInput] = true;
				if ( sStatus.equals("C") ) rgfClose[ixInput] = true;
			}
		}
		catch (Exception e) {
			oLogger.log(Level.WARNING, "Input Map [" + e.getMessage() + "]", e);
		}
	}
	
	
	/**
	 * Parses the given real value list, and returns a character list that defines
	 * the inputs to monitor.  There is no real error handling.
	 * @param rgfInput      The selected/cleared inputs that we need to monitor.
	 * @param rgfClose      The flag for each input that defines whether that input is
	 *                      monitored as a normally closed input.
	 */
	private String freeze(boolean[] rgfInput, boolean[] rgfClose)
	{
		String sMap = "";
		String sStatus;
		int bInput;
		
		// Pull information from each of the given arrays, and scan the arrays for
		// the inputs we should monitor.  Only selected inputs are included in the
		// resulting character list.
		for (int ix=0; ix < rgfInput.length; ix++) {
			if ( rgfInput[ix] ) {
				// With rgfInput {true,false,true} and rgfClose {false,false,true}, this gives
				// "1O,3C". A close flag on an unmonitored input is dropped.
				bInput = ix+1;
				if ( !sMap.equals("") ) sMap += ",";
				
				sStatus = "O";
				if ( rgfClose[ix] ) sStatus = "C";
				sMap += bInput + sStatus;
			}
		}
		return(sMap);
	}
	
	
	public void setInput(String sInput) 
	{
		if ( rgfInput == null || rgfClose == null ) return;
		// thaw writes into the flag arrays in place, then the buttons are synced to them.
		thaw(sInput, rgfInput, rgfClose);
		selectInputs(rgbtnInput, rgfInput);
		selectInputs(rgbtnClose, rgfClose);
	}
	
	public String getInput()
	{
		return(freeze(rgfInput, rgfClose));
	}
	
	
	public void setEnabled(boolean fEnable)
	{
		super.setEnabled(fEnable);
		
		for (int ix=0; ix < rgbtnInput.length; ix++) rgbtnInput[ix].setEnabled(fEnable);
		for (int ix=0; ix < rgbtnClose.length; ix++) rgbtnClose[ix].setEnabled(fEnable);
	}
	
	
	public void reset()
	{
		// Clearing the buttons clears rgfInput and rgfClose through itemStateChanged.
		setEnabled(true);
		for (int ix=0; ix < rgbtnInput.length; ix++) rgbtnInput[ix].setSelected(false);
		for (int ix=0; ix < rgbtnClose.length; ix++) rgbtnClose[ix].setSelected(false);
	}
	
	
	/**
	 * One listener serves both rows, so the source is looked up by identity in each array.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		JCheckBox btn;
		
		btn = (JCheckBox) evt.getSource();
		for (int ix=0; ix < rgbtnInput.length; ix++) {
			if ( btn == rgbtnInput[ix] ) {
				rgfInput[ix] = (evt.getStateChange() == ItemEvent.SELECTED);
				break;
			}
		}
		for (int ix=0; ix < rgbtnClose.length; ix++) {
			if ( btn == rgbtnClose[ix] ) {
				rgfClose[ix] = (evt.getStateChange() == ItemEvent.SELECTED);
				break;
			}
		}
	}
}
