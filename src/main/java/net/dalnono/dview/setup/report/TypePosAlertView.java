/*
 * Empty panel added to the report screen, drawn transparent.
 */
package net.dalnono.dview.setup.report;

import javax.swing.JPanel;

public class TypePosAlertView extends JPanel {
    public TypePosAlertView() {
        this.setOpaque(false);
    }
}
