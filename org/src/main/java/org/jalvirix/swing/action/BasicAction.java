package org.jalvirix.swing.action;

import javax.swing.AbstractAction;

/**
 * Action for buttons. Subclasses implement actionPerformed, which may be called with a null event.
 */
public abstract class BasicAction extends AbstractAction {
}
