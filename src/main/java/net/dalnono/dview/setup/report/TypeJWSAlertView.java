/*
 * Empty panel added to the report screen, drawn transparent.
 */
package net.dalnono.dview.setup.report;

import javax.swing.JPanel;

public class TypeJWSAlertView extends JPanel {
    public TypeJWSAlertView() {
        this.setOpaque(false);
    }
}
