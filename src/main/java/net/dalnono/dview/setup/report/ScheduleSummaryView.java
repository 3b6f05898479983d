/*
 * Empty panel; setOpaque(false) lets the parent's background show through.
 */
package net.dalnono.dview.setup.report;

import javax.swing.JPanel;

public class ScheduleSummaryView extends JPanel {
    public ScheduleSummaryView() {
        this.setOpaque(false);
    }
}
