/*
 * Panel with a titled border holding two labelled inputs: a free-text keep count and a delay
 * spinner. They sit in a two-row grid with each label right-aligned against its control. Callers
 * move values in and out as ints through the setter and getter pairs, and can restore defaults,
 * enable or disable both inputs, or hide the delay row.
 */
package net.dalnono.dview.setup.report;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.dalnono.dview.widgets.DTextField;

public class MiscView extends JPanel {

    DTextField entKeep = new DTextField(10, 32);
    /**
     * Spinner starts at 0 and allows whole values from 0 to 60 in steps of 1.
     */
    JSpinner spiDelay = new JSpinner(new SpinnerNumberModel(0, 0, 60, 1));

    /**
     * Kept as a field, unlike the keep label, so toggleDelay can hide it along with the spinner.
     */
    JLabel lblDelay;

    public MiscView() {
        JLabel lblKeep = new JLabel("Keep");
        lblDelay = new JLabel("Delay");

        // Do the layout
        setOpaque(false);
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Misc Settings"));

        // The keep
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        // Right inset of 5 leaves a gap between each label and its control.
        c.insets = new Insets(0, 0, 0, 5);
        add(lblKeep, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        add(entKeep, c);

        // The delay
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 0, 0, 5);
        add(lblDelay, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        add(spiDelay, c);
    }

    public void setKeep (int bKeep) {
        this.entKeep.setText(String.valueOf(bKeep));
    }

    public int getKeep () {
        // Parses whatever text is in the field, so empty or non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(this.entKeep.getText());
    }

    public void setDelay (int bDelay) {
        this.spiDelay.setValue(bDelay);
    }

    public int getDelay () {
        return (Integer) this.spiDelay.getValue();
    }

    public void reset () {
        // Defaults are a keep of 10000 and a delay of 0.
        this.entKeep.setText("10000");
        this.spiDelay.setValue(0);
    }

    public void setEnabled(boolean fEnable) {
        super.setEnabled(fEnable);
        this.entKeep.setEnabled(fEnable);
        this.spiDelay.setEnabled(fEnable);
    }

    /**
     * Hides or shows the delay label and spinner together and leaves the keep row as it is.
     */
    public void toggleDelay (boolean fVisible) {
        this.lblDelay.setVisible(fVisible);
        this.spiDelay.setVisible(fVisible);
    }
}
