/*
 * Scrollable grid of checkboxes, one per POS, whose selection is read and written as a
 * comma-separated string of POS IDs. setPosList rebuilds the checkboxes and two parallel arrays
 * holding their selected flags and IDs. getPos does not read the boxes directly but builds its
 * string from the flags. itemStateChanged keeps the flags in step with every selection change,
 * including the programmatic ones made by setPos and reset.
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
import javax.swing.JScrollPane;

import net.dalnono.dview.backend.config.Pos;

public class PosCheckboxView extends JPanel implements ItemListener {

    /**
     * Parallel arrays indexed alike: rgbtn[i] is the checkbox, rgf[i] whether it is selected,
     * rgb[i] its POS ID.
     */
    JCheckBox[] rgbtn;
    JPanel tbl;
    JScrollPane scr;
    boolean[] rgf;
    int[] rgb;

    public PosCheckboxView() {
        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "POS"));
        this.setOpaque(false);

        this.tbl = new JPanel();
        this.tbl.setOpaque(false);
        this.tbl.setLayout(new GridBagLayout());
        this.scr = new JScrollPane(this.tbl);
        this.scr.setOpaque(false);
        this.scr.getViewport().setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 5, 2, 5);
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        this.add(this.scr, c);

        this.rgbtn = new JCheckBox[0];
        this.rgf = new boolean[0];
        this.rgb = new int[0];
    }

    /**
     * Replaces every checkbox, so selections from the previous list are lost and all new boxes
     * start unselected.
     */
    public void setPosList(Pos[] rgoPos) {
        // Remove the old checkbox
        if (this.rgbtn != null) {
            for (int ix = 0; ix < this.rgbtn.length; ix++) {
                this.tbl.remove(this.rgbtn[ix]);
            }
        }

        // Create the checkbox array
        this.rgbtn = new JCheckBox[rgoPos.length];
        this.rgf = new boolean[rgoPos.length];
        this.rgb = new int[rgoPos.length];

        // Add the POS to the table
        int bCol = 0, bRow = 0;
        for (int ix = 0; ix < this.rgbtn.length; ix++) {
            JCheckBox btn = new JCheckBox(rgoPos[ix].getName());
            btn.setOpaque(false);
            btn.addItemListener(this);
            this.rgbtn[ix] = btn;
            this.rgf[ix] = false;
            this.rgb[ix] = rgoPos[ix].getID();
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = bCol;
            c.gridy = bRow;
            c.anchor = GridBagConstraints.WEST;
            this.tbl.add(btn, c);

            // Increase the column
            if (++bCol >= 4) {
                bCol = 0;
                bRow++;
            }
        }
        // Validate and repaint so the rebuilt grid shows without waiting for another layout pass.
        this.tbl.validate();
        this.tbl.repaint();
        this.scr.validate();
    }

    public void setPos(String sPos) {
        // First reset the checkbox
        this.reset();

        // Set the selected POS
        if (sPos.equals("")) {
            return;
        }
        String[] rgs = sPos.split(",");
        for (int ixList = 0; ixList < rgs.length; ixList++) {
            // Each entry must be an integer or parseInt throws NumberFormatException. IDs with no
            // matching checkbox are skipped, and only the first box with a matching ID is
            // selected.
            int bPos = Integer.parseInt(rgs[ixList]);
            for (int ixPos = 0; ixPos < this.rgb.length; ixPos++) {
                if (this.rgb[ixPos] == bPos) {
                   // setSelected fires itemStateChanged, which records the flag in rgf.
                   this.rgbtn[ixPos].setSelected(true);
                   break;
                }
            }
        }
    }

    public String getPos() {
        // With IDs 3, 5 and 8 and the first and last selected, the result is "3,8", in list order.
        // Nothing selected gives the empty string, which setPos accepts back.
        String sPos = "";
        for (int ix = 0; ix < this.rgf.length; ix++) {
            if (this.rgf[ix]) {
                if (!sPos.equals("")) {
                    sPos += ",";
                }
                sPos += String.valueOf(this.rgb[ix]);
            }
        }
        return sPos;
    }

    public void setEnabled(boolean fEnable) {
        super.setEnabled(fEnable);
        for (int ix = 0; ix < this.rgbtn.length; ix++) {
            this.rgbtn[ix].setEnabled(fEnable);
        }
    }

    public void reset() {
        // Re-enables every box before clearing selections. Each cleared box fires an item event
        // that sets its flag back to false.
        this.setEnabled(true);
        for (int ix = 0; ix < this.rgbtn.length; ix++) {
            this.rgbtn[ix].setSelected(false);
        }
    }

    // *******************************************************
    /** Implementation of the ItemListener interface methods
     *  *******************************************************/

      public void itemStateChanged(ItemEvent evt) {
        JCheckBox btn = (JCheckBox) evt.getSource();

        // Matches by reference to find the box's index in the parallel arrays.
        for (int ix = 0; ix < this.rgbtn.length; ix++) {
            if (btn == this.rgbtn[ix]) {
                this.rgf[ix] = (evt.getStateChange() == ItemEvent.SELECTED);
                break;
            }
        }
    }


}
