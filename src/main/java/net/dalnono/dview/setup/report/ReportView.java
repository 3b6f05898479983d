/*
 * Report setup page that stacks the report's section panels vertically in a two-column
 * GridBagLayout, with one add method per section type. Each method fixes its panel's row through
 * gridy, so the final order is set by these methods and not by the order they are called in. Rows
 * 0 to 9 span both columns and stretch horizontally, row 10 places the email and misc panels side
 * by side, and row 11 centres the save buttons.
 */
package net.dalnono.dview.setup.report;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import net.dalnono.dview.widgets.DImagePanel;

public class ReportView extends DImagePanel {
    public ReportView() {
        this.setOpaque(false);
        this.setLayout(new GridBagLayout());
    }

    /**
     * Row 0 spans both columns. Fill HORIZONTAL widens the panel to the grid width rather than its
     * preferred width.
     */
    public void addListView(ListView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        // Calling the same add method twice puts both panels in the same cell, on top of each
        // other.
        this.add(oView, c);
    }

    public void addTypeView(TypeView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    public void addTypeSummaryView(TypeSummaryView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    /**
     * Takes a TypeJWSAlertView and places it in row 3, between the type summary row and the type
     * POS alert row.
     */
    public void addTypePosView(TypeJWSAlertView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    public void addTypePosAlertView(TypePosAlertView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    public void addDigitalInputView(DigitalInputView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }


    public void addCameraView(CameraView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 6;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    /**
     * Row 7 spans both columns and puts the POS checkbox panel between the camera and schedule
     * rows.
     */
    public void addPosView(PosCheckboxView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 7;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    public void addScheduleView(ScheduleView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 8;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    public void addScheduleSummaryView(ScheduleSummaryView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 9;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        this.add(oView, c);
    }

    /**
     * Row 10, left column only. With weightx 0.5 here and in addMiscView, extra width is shared
     * equally between the email and misc panels.
     */
    public void addEmailView(EmailView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 10;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        this.add(oView, c);
    }

    /**
     * Right half of row 10, beside the email panel.
     */
    public void addMiscView(MiscView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 10;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        this.add(oView, c);
    }

    /**
     * Row 11 spans both columns but has no fill, so the buttons keep their preferred width and
     * stay centred.
     */
    public void addSaveButtonView(SaveButtonView oView) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 11;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 2;
        this.add(oView, c);
    }
}
