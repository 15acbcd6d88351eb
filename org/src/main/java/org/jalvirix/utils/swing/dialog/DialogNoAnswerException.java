package org.jalvirix.utils.swing.dialog;

/**
 * The user cancelled or closed a dialog.
 */
public class DialogNoAnswerException extends Exception {
}
