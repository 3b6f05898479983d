/*
 * Installs a PlainDocument whose insertString checks the length cap before every insertion.
 */
package net.dalnono.dview.widgets;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes no more than bMaxLength characters. Input that would go past it is
 * refused whole.
 */
public class DTextField extends JTextField
{
	public DTextField(int bColumns, final int bMaxLength)
	{
		super(bColumns);
		setDocument(new PlainDocument() {
			public void insertString(int bOffset, String sText, AttributeSet oAttr) throws BadLocationException
			{
				// With a cap of 5 and 3 characters present, pasting "abc" makes 6, so nothing is
				// inserted.
				if ( sText == null || getLength() + sText.length() > bMaxLength ) return;
				super.insertString(bOffset, sText, oAttr);
			}
		});
	}
}
