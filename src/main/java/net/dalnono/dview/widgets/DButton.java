/*
 * JButton subclass whose constructor only sets the button's text.
 */
package net.dalnono.dview.widgets;

import javax.swing.JButton;

/**
 * The program's push button.
 */
public class DButton extends JButton
{
	public DButton(String sText)
	{
		super(sText);
	}
}
