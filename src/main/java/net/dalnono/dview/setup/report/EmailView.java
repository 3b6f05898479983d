/*
 * Holds three email address fields and a Minimal Text check box in a two-column grid, with labels
 * right-aligned in column 0 and inputs left-aligned in column 1. Getters and setters read and
 * write the controls directly, so the panel keeps no separate copy of the values, and reset clears
 * all four controls.
 */
package net.dalnono.dview.setup.report;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.dalnono.dview.widgets.DTextField;

public class EmailView
extends JPanel
{
	JLabel lblEmail1, lblEmail2, lblEmail3;
	DTextField entEmail1, entEmail2, entEmail3;
	JCheckBox btnMinimalText = new JCheckBox("Minimal Text");
	
	public EmailView()
	{
		GridBagConstraints c;
		
		/* Setup Data Forms */
		btnMinimalText.setOpaque(false);
		entEmail1 = new DTextField(20, 128);
		entEmail2 = new DTextField(20, 128);
		entEmail3 = new DTextField(20, 128);
		lblEmail1 = new JLabel("Email 1");
		lblEmail2 = new JLabel("Email 2");
		lblEmail3 = new JLabel("Email 3");
		
		/* Setup the Panel Itself */
		setOpaque(false);
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Email Settings"));
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0, 0, 0, 5);
		// Row 0 holds only the check box, placed in the input column and pushed to its right edge.
		add(btnMinimalText, c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0, 0, 0, 5);
		add(lblEmail1, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);
		add(entEmail1, c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.anchor = GridBagConstraints.EAST;
		// The top inset of 5 on rows 2 and 3 spaces them from the row above; row 1 has none.
		c.insets = new Insets(5, 0, 0, 5);
		add(lblEmail2, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 0, 0);
		add(entEmail2, c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 0, 0, 5);
		add(lblEmail3, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 0, 0);
		add(entEmail3, c);
	}
	
	public void setEmail1(String sEmail1)
	{
		entEmail1.setText(sEmail1);
	}
	
	public String getEmail1()
	{
		return(entEmail1.getText());
	}
	
	
	public void setEmail2(String sEmail2)
	{
		entEmail2.setText(sEmail2);
	}
	
	public String getEmail2()
	{
		return(entEmail2.getText());
	}
	
	
	public void setEmail3(String sEmail3)
	{
		entEmail3.setText(sEmail3);
	}
	
	public String getEmail3()
	{
		return(entEmail3.getText());
	}
	
	
	/**
	 * Reads the check box state live, so any change the user has made is included.
	 */
	public boolean checkIsMinimalText()
	{
		return(btnMinimalText.isSelected());
	}
	
	public void setMinimalText(boolean selected)
	{
		btnMinimalText.setSelected(selected);
	}
	
	
	public void reset()
	{
		// Only clears the values; the enabled state is left as it is.
		btnMinimalText.setSelected(false);
		entEmail1.setText("");
		entEmail2.setText("");
		entEmail3.setText("");
	}
	
	
	public void setEnabled(boolean fEnable)
	{
		// Disabling a Swing container does not disable its children, so each control, labels
		// included, is switched separately.
		super.setEnabled(fEnable);
		
		btnMinimalText.setEnabled(fEnable);
		entEmail1.setEnabled(fEnable);
		entEmail2.setEnabled(fEnable);
		entEmail3.setEnabled(fEnable);
		lblEmail1.setEnabled(fEnable);
		lblEmail2.setEnabled(fEnable);
		lblEmail3.setEnabled(fEnable);
	}
}
