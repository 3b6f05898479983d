/*
 * Shows one numbered check box per camera in a grid of eight columns, and the item listener keeps
 * a boolean per camera in step with the boxes. setNumcams must run first to build the boxes.
 * setCameras and getCameras then convert between the selection and a comma list of 1-based camera
 * numbers, such as "2,5". setEnabledCams supplies entries that setEnabled uses to decide which
 * boxes stay usable.
 */
package net.dalnono.dview.setup.report;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CameraView
extends JPanel
implements ItemListener
{
	/**
	 * The box for camera n sits at index n-1.
	 */
	JCheckBox[] rgbtn;
	JPanel tbl;
	/**
	 * Selection per camera, indexed like rgbtn; getCameras reads these flags rather than the
	 * boxes.
	 */
	boolean[] rgf;
	int bNumcams;
	/**
	 * Each entry is an Object[] holding a Boolean at index 0 and a 1-based camera number as an
	 * Integer at index 1.
	 */
	Object[] rgfEnable;
	
	public CameraView()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Cameras"));
		setOpaque(false);
		
		tbl = new JPanel();
		tbl.setOpaque(false);
		tbl.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		add(tbl, c);
		
		rgbtn = new JCheckBox[0];
		rgf = new boolean[0];
		bNumcams = 0;
		rgfEnable = new Object[0];
	}
	
	
	public void setNumcams(int bNumcams, String[] rgsName)
	{
		int bCol;
		int bRow;
		JCheckBox btn;
		GridBagConstraints c;
		
		// Check whether or not we have to change anything at all...
		if ( this.bNumcams == bNumcams ) {
			return;
		}
		// Save new information...
		this.bNumcams = bNumcams;
		
		// We have to reset the table that contains all the camera check buttons.
		if ( rgbtn != null ) {
			for (int ix=0; ix < rgbtn.length; ix++) { tbl.remove(rgbtn[ix]); }
		}
		rgbtn = new JCheckBox[bNumcams];
		rgf = new boolean[bNumcams];
		
		// This is where we rebuild the grid of check buttons, and fill the array
		// with the buttons.  After we add all the buttons to the grid, and
		// saved references to the buttons, we set the array of selected/cleared
		// cameras, and refresh the display...
		bCol = 0;
		bRow = 0;
		for (int ix=0; ix < rgbtn.length; ix++) {
			btn = new JCheckBox(String.valueOf(ix + 1));
			btn.setOpaque(false);
			btn.addItemListener(this);
			btn.setToolTipText(rgsName[ix]);
			rgbtn[ix] = btn;
			rgf[ix] = false;
			
			c = new GridBagConstraints();
			c.gridx = bCol;
			c.gridy = bRow;
			c.anchor = GridBagConstraints.WEST;
			tbl.add(btn, c);
			
			bCol++;
			// Wrap after eight boxes, so index 9 lands at row 1, column 1.
			if ( bCol >= 8 ) {
				bCol = 0;
				bRow++;
			}
		}
		
		validate();
		repaint();
	}
	
	
	public void setCameras(String sCamera)
	{
		String[] rgs;
		int ixCamera;
		
		reset();
		// Each entry must be a number from 1 to the camera count. Selecting a box fires
		// itemStateChanged, which sets the matching rgf flag.
		if ( sCamera.equals("") ) return;
		
		rgs = sCamera.split(",");
		for (int ixList=0; ixList < rgs.length; ixList++) {
			ixCamera = Integer.parseInt(rgs[ixList]);
			rgbtn[ixCamera - 1].setSelected(true);
		}
	}
	
	public String getCameras()
	{
		String sCameras;
		
		sCameras = "";
		for (int ix=0; ix < rgf.length; ix++) {
			if ( rgf[ix] ) {
				if ( !sCameras.equals("") ) sCameras += ",";
				sCameras += String.valueOf(ix+1);
			}
		}
		return(sCameras);
	}
	
	
	public void setEnabled(boolean fEnable)
	{
		Object[] o;
		int ix;
		
		super.setEnabled(fEnable);
		
		// With entries present, a camera is enabled only if some entry for its number holds true;
		// with three cameras and entries {true,2},{false,3}, only camera 2 stays enabled.
		if ( fEnable && rgfEnable.length != 0 ) {
			for (int ixCam=1; ixCam <= rgbtn.length; ixCam++) {
				fEnable = false;
				for (ix=0; ix < rgfEnable.length; ix++) {
					o = (Object[]) rgfEnable[ix];
					if ( ((Integer) o[1]).intValue() == ixCam ) {
						if ( (Boolean) o[0] ) {
							fEnable = true;
							break;
						}
					}
				}
				rgbtn[ixCam-1].setEnabled(fEnable);
				// A disabled box is also cleared, so its camera drops out of getCameras.
				if ( !fEnable ) rgbtn[ixCam-1].setSelected(fEnable);
			}
		}
		else {
			for (ix=0; ix < rgbtn.length; ix++) {
				rgbtn[ix].setEnabled(fEnable);
				if ( !fEnable ) rgbtn[ix].setSelected(fEnable);
			}
		}
	}
	
	public void setEnabledCams(Object[] rgf)
	{
		rgfEnable = rgf;
		// Reapplies the current enabled state so the new entries take effect at once.
		setEnabled(isEnabled());
	}
	
	
	public void reset()
	{
		setEnabled(true);
		for (int ix=0; ix < rgbtn.length; ix++) {
			rgbtn[ix].setSelected(false);
		}
	}
	
	
	public void itemStateChanged(ItemEvent evt)
	{
		JCheckBox btn;
		
		btn = (JCheckBox) evt.getSource();
		for (int ix=0; ix < rgbtn.length; ix++) {
			if ( btn == rgbtn[ix] ) {
				rgf[ix] = (evt.getStateChange() == ItemEvent.SELECTED);
				break;
			}
		}
	}
}
