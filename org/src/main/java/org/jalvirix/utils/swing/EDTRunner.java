package org.jalvirix.utils.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Constructing a runner runs runInEDT() on the event thread and waits for it. On the event thread
 * itself it runs at once.
 */
public abstract class EDTRunner {

    public EDTRunner() {
        if (SwingUtilities.isEventDispatchThread()) {
            runInEDT();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    runInEDT();
                }
            });
        } catch (InterruptedException e) {
            // The task is queued and still runs; the caller keeps its interrupt.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    protected abstract void runInEDT();

}
