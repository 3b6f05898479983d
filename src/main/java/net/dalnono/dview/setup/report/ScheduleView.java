/*
 * Empty placeholder panel, transparent so the parent's background shows.
 */
package net.dalnono.dview.setup.report;

import javax.swing.JPanel;

public class ScheduleView extends JPanel {
    public ScheduleView() {
        this.setOpaque(false);
    }
}
