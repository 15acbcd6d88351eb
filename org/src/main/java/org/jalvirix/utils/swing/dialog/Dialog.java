package org.jalvirix.utils.swing.dialog;

import java.awt.GraphicsEnvironment;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Modal dialogs. In silent mode, or without a display, nothing is shown: a confirm dialog answers
 * OK and a proxy dialog answers null.
 */
public class Dialog {

    private static final Dialog INSTANCE = new Dialog();

    public static Dialog getInstance() {
        return INSTANCE;
    }

    private volatile boolean silentMode = false;

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public boolean isSilentMode() {
        return silentMode || GraphicsEnvironment.isHeadless();
    }

    /**
     * Returns when the user chose ok; flags are not used.
     *
     * @throws DialogNoAnswerException
     *             when the user chose cancel or closed the dialog
     */
    public void showConfirmDialog(int flags, String title, String message, Icon icon, String ok, String cancel) throws DialogNoAnswerException {
        if (isSilentMode()) { return; }
        final Object[] options = new Object[] { ok, cancel };
        if (JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, ok) != 0) { throw new DialogNoAnswerException(); }
    }

    /**
     * @return the proxy the user entered, or null when cancelled, closed or silent
     */
    public HTTPProxy showProxyDialog(ProxyDialog dialog) {
        if (isSilentMode()) { return null; }
        if (JOptionPane.showConfirmDialog(null, dialog, dialog.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) { return null; }
        return dialog.getProxy();
    }
}
