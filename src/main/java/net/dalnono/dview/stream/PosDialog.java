/*
 * Keeps one read-only text area per terminal ID in a TreeMap and lays their scroll panes out in a
 * single column in ID order; addText creates, fills, appends to or removes a terminal's area, and
 * closing only hides the dialog so the text is kept.
 */
package net.dalnono.dview.stream;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "POS Log" window: one titled text area per POS terminal holding its latest receipt lines.
 */
class PosDialog extends JDialog
{
    private JPanel vboxPos;
    private TreeMap<Integer, JTextArea> rghText = new TreeMap<Integer, JTextArea>();

    public PosDialog (Frame oParent, boolean fModal)
    {
        super(oParent, "POS Log", fModal);
        vboxPos = new JPanel(new GridLayout(0, 1));
        add(new JScrollPane(vboxPos));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(400, 500);
    }

    /**
     * Sets the lines of terminal bPos, appending them when fReplace is false. An empty line list
     * clears that terminal.
     */
    public void addText (int bPos, String sName, ArrayList<String> rgs, boolean fReplace)
    {
        JTextArea txt = rghText.get(bPos);
        if (rgs.isEmpty())
        {
            // The removed component is the scroll pane: the text area's parent is the viewport,
            // whose parent is the pane added to vboxPos.
            if (txt != null)
                vboxPos.remove(rghText.remove(bPos).getParent().getParent());
        }
        else
        {
            if (txt == null)
            {
                txt = new JTextArea(8, 30);
                txt.setEditable(false);
                JScrollPane scr = new JScrollPane(txt);
                scr.setBorder(BorderFactory.createTitledBorder(sName));
                rghText.put(bPos, txt);
                // headMap counts the terminals with lower IDs, giving the insert index: with 2 and
                // 7 present, terminal 5 goes in at index 1.
                vboxPos.add(scr, rghText.headMap(bPos).size());
            }
            if (fReplace)
                txt.setText("");
            for (String s : rgs)
                txt.append(s + "\n");
        }
        vboxPos.revalidate();
        vboxPos.repaint();
    }

    public void showDialog ()
    {
        setVisible(true);
    }

    public void hideDialog ()
    {
        setVisible(false);
    }
}
