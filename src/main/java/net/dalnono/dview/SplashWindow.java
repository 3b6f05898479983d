/*
 * Shows at most one splash at a time through a static field: splash does nothing while one is
 * open, and disposeSplash closes it and clears the field.
 */
package net.dalnono.dview;

import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shows an image in an undecorated window at the centre of the screen until disposeSplash.
 */
public class SplashWindow
{
	private static JWindow oWindow = null;

	public static void splash(URL oImageUrl)
	{
		if ( oImageUrl == null || oWindow != null ) return;
		oWindow = new JWindow();
		oWindow.getContentPane().add(new JLabel(new ImageIcon(oImageUrl)));
		oWindow.pack();
		oWindow.setLocationRelativeTo(null);
		oWindow.setVisible(true);
		// Flushes buffered drawing so the window appears at once.
		Toolkit.getDefaultToolkit().sync();
	}

	public static void disposeSplash()
	{
		if ( oWindow == null ) return;
		oWindow.dispose();
		oWindow = null;
	}
}
