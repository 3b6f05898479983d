/*
 * Empty panel; setOpaque(false) lets the parent's background show through.
 */
package net.dalnono.dview.setup.report;

import javax.swing.JPanel;

public class TypeSummaryView extends JPanel {
    public TypeSummaryView() {
        this.setOpaque(false);
    }
}
