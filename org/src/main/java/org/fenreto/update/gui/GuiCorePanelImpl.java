package org.fenreto.update.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * The update window's content: an icon beside a text, and a progress bar below. Used on the event
 * thread.
 */
public class GuiCorePanelImpl extends JPanel {

    private static final int MAX = 1000;

    private JLabel           icon;

    private JLabel           text;

    private JProgressBar     bar;

    private double           progress;

    public GuiCorePanelImpl() {
        // Fixed cells for a 32 px icon, so the window packed before any content fits it later.
        super(new MigLayout("ins 0,wrap 2", "[32!]8[grow,fill]", "[32!][]"));
        add(icon = new JLabel(), "aligny top");
        add(text = new JLabel());
        add(bar = new JProgressBar(0, MAX), "span 2,growx");
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setIcon(ImageIcon icon) {
        this.icon.setIcon(icon);
    }

    /**
     * 0..1 fills the bar; a negative value makes it indeterminate and keeps the last value.
     */
    public void setProgress(double progress) {
        if (progress >= 0) {
            this.progress = Math.min(1, progress);
        }
        bar.setIndeterminate(progress < 0);
        bar.setValue((int) Math.round(this.progress * MAX));
    }

    /**
     * The last value set, 0..1.
     */
    public double getProgress() {
        return progress;
    }

}
