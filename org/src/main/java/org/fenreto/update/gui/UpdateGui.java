/*
 * Shows update progress in a non-resizable frame: a status panel with text, an icon and a progress
 * bar, and one button underneath bound to an action. The frame's position comes from a Locator.
 * The manager's handler supplies it when it can; otherwise a remembered absolute locator is used.
 * The position is recorded again whenever the frame is hidden or its close button is pressed.
 * Pressing the close button does not dispose the frame; it runs the button's action. Progress
 * changes are animated by a Swing Timer in 20 ticks of 50 ms.
 */
package org.fenreto.update.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.swing.ExtJFrame;
import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.locator.Locator;
import org.jalvirix.utils.swing.locator.RememberAbsoluteLocator;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.UpdaterIcon;
import org.fenreto.update.locale.T;

public class UpdateGui extends ExtJFrame implements WindowListener {

    /**
     * Places the frame on screen and is told on hide or close so it can record the position;
     * setVisible(true) replaces it when the handler offers a new one.
     */
    private Locator          locator;

    private JButton          button;

    private BasicAction      closeAction;

    private UpdateManager    manager;

    private UpdFrameSettings settings = JsonConfig.create(UpdFrameSettings.class);

    private GuiCorePanelImpl core;

    /**
     * The running progress animation, or null when none runs; setProgress stops and replaces it,
     * and the animation clears it once it reaches its target.
     */
    private Timer            timer;

    public UpdateGui(UpdateManager manager, BasicAction closeAction) {
        super(T.T.installframe_frametitle());
        this.addWindowListener(this);

        // The title bar close button only triggers windowClosing, which runs the button action
        // instead of letting Swing hide or dispose the frame.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.manager = manager;
        this.setMinimumSize(new Dimension(100, 60));
        // The handler's locator takes precedence; the fallback remembers positions under the key
        // "UpdaterFrame".
        locator = manager.getHandler().getGuiLocator();
        if (locator == null) {
            locator = createLocator();
        }

        manager.getLogger().info("Locator: " + locator);
        manager.getLogger().info(locator.getLocationOnScreen(this) + "");
        this.setLocation(locator.getLocationOnScreen(this));

        layoutContents(core = new GuiCorePanelImpl());
        this.closeAction = closeAction;

        List<Image> list = new ArrayList<Image>();

        list.add(UpdaterIcon.updatericon.image(64));
        list.add(UpdaterIcon.updatericon.image(48));
        list.add(UpdaterIcon.updatericon.image(32));
        list.add(UpdaterIcon.updatericon.image(16));
        // Several icon sizes are handed over only when the runtime version check passes; otherwise
        // only the 64 pixel image is set.
        if (Application.getJavaVersion() >= 16000000L) {
            this.setIconImages(list);

        } else {
            this.setIconImage(list.get(0));
        }

        // With a null action the button stays without action until setButtonAction is called, and
        // windowClosing then only records the position.
        if (closeAction != null) {
            setButtonAction(closeAction);

        }

        setResizable(false);
        pack();
    }

    public RememberAbsoluteLocator createLocator() {
        return new RememberAbsoluteLocator("UpdaterFrame");
    }

    private void layoutContents(GuiCorePanelImpl guiCorePanelImpl) {
        // One column fixed at 500 pixels; the panel row grows and fills, and the button row below
        // keeps a fixed 24 pixel height.
        setLayout(new MigLayout("ins 5,wrap 1", "[500!]", "[grow,fill][]"));
        this.add(guiCorePanelImpl, "growx,pushx");

        this.add(button = new JButton(), "alignx right,height 24!");

    }

    @Override
    public void windowActivated(WindowEvent e) {
    
    }

    @Override
    public void windowClosed(WindowEvent e) {

    }

    @Override
    public void windowClosing(WindowEvent e) {

        // Position is stored through the active locator and, when that is not a remembered
        // absolute one, also through a fresh remembered locator, so the "UpdaterFrame" entry is
        // updated either way.
        locator.onClose(this);

        if (!(locator instanceof RememberAbsoluteLocator)) {
            createLocator().onClose(this);
        }

        if (button.getAction() != null) {
            // Called with a null event, so the action must not rely on it.
            button.getAction().actionPerformed(null);
        }

    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {

    }

    @Override
    public void windowIconified(WindowEvent e) {

    }

    @Override
    public void windowOpened(WindowEvent e) {

    }

    public void dispose() {

        super.dispose();

    }

    public void setVisible(boolean b) {
        // Calls that do not change visibility return early, so the position is neither recomputed
        // nor saved twice.
        if (b == isVisible()) {
            return;
        }

        if (b) {
            // The handler is asked again on each showing, so a locator it provides later wins over
            // the one chosen in the constructor.
            Locator newLocator = manager.getHandler().getGuiLocator();
            if (newLocator != null) {
                locator = newLocator;
            }
            this.setLocation(locator.getLocationOnScreen(this));
            manager.getLogger().info("Locator: " + locator);
            manager.getLogger().info(locator.getLocationOnScreen(this) + "");
        }
        if (!b) {
            locator.onClose(this);
            if (!(locator instanceof RememberAbsoluteLocator)) {
                createLocator().onClose(this);
            }
        }

        super.setVisible(b);

    }

    public void setText(final String text) {
        new EDTRunner() {
            protected void runInEDT() {
                core.setText(text);
            }
        };
    }

    public void setProgress(final double progress) {

        // Any running animation is stopped first, so only one timer drives the bar and a new
        // target starts from the value already reached.
        if (timer != null) {
            timer.stop();
            timer = null;
        }

        if (progress < 0) {
            // Negative progress is applied as -1 at once, without animation.
            core.setProgress(-1);
        } else {
            timer = new Timer(50, new ActionListener() {
                private double steps;
                private int    count = 20;
                {
                    // Step size is fixed once at creation: the gap to the target divided into 20
                    // parts, e.g. from 20 to 60 each tick adds 2.0.
                    steps = (progress - core.getProgress()) / count;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    count--;
                    double newValue = core.getProgress() + steps;
                    // On the 20th tick the value is forced to the exact target, so rounding in the
                    // summed steps cannot leave the bar short or keep the timer running.
                    if (count <= 0) {
                        newValue = progress;
                    }
                    core.setProgress(newValue);
                    if (newValue == progress) {
                        if (timer != null) {
                            timer.stop();
                        }
                        timer = null;
                    }
                }

            });
            timer.setRepeats(true);
            timer.start();
        }

    }

    public void setIcon(final ImageIcon icon) {
        core.setIcon(icon);

    }

    public void setButtonAction(BasicAction basicAction) {
        button.setAction(basicAction);
    }

    public void setCancelText(final String text) {
        new EDTRunner() {
            protected void runInEDT() {
                // A null text hides the button; any other text shows it with that label.
                if (text == null) {
                    button.setVisible(false);

                } else {
                    button.setVisible(true);
                    button.setText(text);
                }
            }
        };
    }

}
