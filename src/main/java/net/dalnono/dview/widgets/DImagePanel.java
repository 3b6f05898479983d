/*
 * Stores each muted combo's listeners in a map keyed by the combo until toggleUpdates restores
 * them.
 */
package net.dalnono.dview.widgets;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The program's panel. toggleUpdates(cbx, true) takes a combo's ActionListeners off and keeps
 * them, toggleUpdates(cbx, false) puts them back, so refilling the combo fires no command.
 */
public class DImagePanel extends JPanel
{
	private Map<JComboBox,ActionListener[]> rghListeners = new HashMap<JComboBox,ActionListener[]>();

	public void toggleUpdates(JComboBox cbx, boolean fOff)
	{
		if ( fOff ) {
			// A second mute is ignored, so the kept listeners are not replaced by the now empty
			// list.
			if ( rghListeners.containsKey(cbx) ) return;
			ActionListener[] rgo = cbx.getActionListeners();
			for (ActionListener o : rgo) cbx.removeActionListener(o);
			rghListeners.put(cbx, rgo);
		}
		else {
			ActionListener[] rgo = rghListeners.remove(cbx);
			// Unmuting a combo that was never muted does nothing.
			if ( rgo == null ) return;
			for (ActionListener o : rgo) cbx.addActionListener(o);
		}
	}
}
