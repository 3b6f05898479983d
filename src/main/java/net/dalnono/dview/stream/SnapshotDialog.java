/*
 * Builds a dialog with the image in the centre and the footer text and buttons below;
 * showDialogAndProcess sets modality and whether Save is offered, and actionPerformed either
 * disposes the dialog or runs the save, redrawing the image onto an opaque RGB copy before writing
 * it.
 */
package net.dalnono.dview.stream;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows a snapshot with its title and footer, and saves it to a file the user picks. The format
 * comes from the chosen name's extension, JPEG when there is no writer for it.
 */
class SnapshotDialog extends JDialog implements ActionListener
{
    private Logger oLogger;
    private BufferedImage oImage;
    private String sDefaultName;
    private JButton btnSave;

    public SnapshotDialog (String sTitle, BufferedImage oImage, String sFooter, String sDefaultName)
    {
        // No owner frame, so the dialog is a free-standing window.
        super((java.awt.Frame)null, sTitle);
        oLogger = Logger.getLogger(getClass().getName());
        this.oImage = oImage;
        this.sDefaultName = sDefaultName;

        JPanel hboxButton = new JPanel();
        btnSave = new JButton("Save ...");
        btnSave.addActionListener(this);
        hboxButton.add(btnSave);
        JButton btn = new JButton("Close");
        btn.addActionListener(this);
        hboxButton.add(btn);

        JPanel vboxFooter = new JPanel(new BorderLayout());
        vboxFooter.add(new JLabel(sFooter), BorderLayout.CENTER);
        vboxFooter.add(hboxButton, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(new JLabel(new ImageIcon(oImage)), BorderLayout.CENTER);
        add(vboxFooter, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Shows the dialog; fModal blocks until it is closed, fSave offers the Save button.
     */
    public void showDialogAndProcess (boolean fModal, boolean fSave)
    {
        // Set before pack so the layout is sized with or without the Save button.
        btnSave.setVisible(fSave);
        // Modality must be set before setVisible, which blocks until close when modal.
        setModal(fModal);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void actionPerformed (ActionEvent e)
    {
        // Any command other than Save, that is Close, disposes the dialog.
        if (!e.getActionCommand().equals("Save ..."))
        {
            dispose();
            return;
        }
        JFileChooser oChooser = new JFileChooser();
        if (!"".equals(sDefaultName))
            oChooser.setSelectedFile(new File(sDefaultName + ".jpg"));
        // Cancelling the chooser leaves the dialog open.
        if (oChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File oFile = oChooser.getSelectedFile();
        String sName = oFile.getName();
        // Takes the text after the last dot, lower-cased: "shot.PNG" gives "png", "a.b.tiff" gives
        // "tiff".
        String sFormat = sName.substring(sName.lastIndexOf('.') + 1).toLowerCase();
        // With no dot the whole name would be taken, so it falls back to jpg; a suffix no ImageIO
        // writer knows, such as "x", also gives jpg while the file keeps its chosen name.
        if (sName.indexOf('.') == -1 || !ImageIO.getImageWritersBySuffix(sFormat).hasNext())
            sFormat = "jpg";
        try
        {
            // JPEG holds no alpha, so the picture is drawn onto an RGB image first
            BufferedImage img = new BufferedImage(oImage.getWidth(), oImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(oImage, 0, 0, null);
            g.dispose();
            ImageIO.write(img, sFormat, oFile);
            // Disposed only after a successful write; on failure the dialog stays open for another
            // try.
            dispose();
        }
        catch (Exception ie)
        {
            oLogger.log(Level.WARNING, "Cannot save snapshot [" + oFile + "]", ie);
            JOptionPane.showMessageDialog(this, "Cannot save " + oFile, "Snapshot", JOptionPane.ERROR_MESSAGE);
        }
    }
}
