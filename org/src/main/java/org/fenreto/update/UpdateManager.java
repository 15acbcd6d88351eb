package org.fenreto.update;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.fenreto.update.gui.UpdateGui;
import org.fenreto.update.locale.T;
import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.locator.Locator;

/**
 * Runs the updater: updates the updater's own repo (when the Setup names one), then the
 * application's repo, and shows each step in an UpdateGui. The window's button cancels while work
 * runs and closes the window afterwards. The last-chance fixes reach the two clients through the
 * fields client and selfUpdateClient.
 */
public class UpdateManager {

    /**
     * Gives the update window a locator; null lets the window remember its own position.
     */
    public static interface Handler {
        Locator getGuiLocator();
    }

    private UpdateClient         client;

    private UpdateClient         selfUpdateClient;

    private final Handler        handler  = new Handler() {
                                              public Locator getGuiLocator() {
                                                  return null;
                                              }
                                          };

    /**
     * Overall progress: one step per repo.
     */
    private final ModuleProgress progress = new ModuleProgress();

    private UpdateGui            gui;

    private Timer                timer;

    private Thread               worker;

    private volatile boolean     done;

    public UpdateManager(Setup setup) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        client = createClient(setup);
        String updaterID = setup.getUpdaterIdentifier();
        // Like the web installer: the updater repo only counts when it differs from the app repo.
        if (StringUtils.isNotEmpty(updaterID) && !updaterID.equals(setup.getApplicationIdentifier())) {
            selfUpdateClient = createClient(createUpdaterSetup(setup, updaterID));
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public LogInterface getLogger() {
        return client.getLogger();
    }

    private UpdateClient createClient(Setup setup) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        final UpdateClient updateClient = new UpdateClient(setup, new DefaultImplBuilder());
        // The client's own steps (download, extraction, installation, cleanup) together fill the
        // manager's step for this repo.
        updateClient.setModuleProgress(new ModuleProgress() {
            @Override
            public void setStepValue(double value) {
                super.setStepValue(value);
                progress.setStepValue(getValue());
            }

            @Override
            public void setIndeterminated(boolean indeterminated) {
                super.setIndeterminated(indeterminated);
                progress.setIndeterminated(indeterminated);
            }

            @Override
            public void setStepID(Object stepIdentifier) {
                super.setStepID(stepIdentifier);
                if (UpdateClient.Module.CLEANUP == getStepID()) {
                    gui.setText(T.T.updater_cleanup(updateClient.getSetup().getApplicationIdentifier()));
                }
            }
        });
        return updateClient;
    }

    /**
     * The updater's repo: the same Setup under the updater's identifier.
     */
    private static Setup createUpdaterSetup(final Setup setup, final String updaterID) {
        return (Setup) Proxy.newProxyInstance(Setup.class.getClassLoader(), new Class<?>[] { Setup.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("getApplicationIdentifier")) {
                    return updaterID;
                }
                try {
                    return method.invoke(setup, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    /**
     * Opens the window, updates both repos and leaves the window open with the result. Returns when
     * the work is done; the window's button then closes it.
     */
    public void run() {
        worker = Thread.currentThread();
        final BasicAction action = new BasicAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!done) {
                    worker.interrupt();
                } else {
                    gui.setVisible(false);
                    gui.dispose();
                }
            }
        };
        new EDTRunner() {
            protected void runInEDT() {
                gui = new UpdateGui(UpdateManager.this, action);
                gui.setCancelText(T.T.updater_button_cancel());
                gui.setIcon(new ImageIcon(UpdaterIcon.updatericon.image(32)));
                gui.setVisible(true);
                // The bar follows the progress twice a second; each new value starts the window's
                // one-second animation.
                timer = new Timer(500, new ActionListener() {
                    private double shown = 0;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        double value = progress.isIndeterminated() ? -1 : progress.getValue();
                        if (!done && value != shown) {
                            shown = value;
                            gui.setProgress(value);
                        }
                    }
                });
                timer.start();
            }
        };
        String text;
        String icon = "OptionPane.errorIcon";
        boolean success = false;
        try {
            boolean installed = false;
            if (selfUpdateClient != null) {
                installed = update(selfUpdateClient, 0.1);
            }
            installed |= update(client, 1);
            text = installed ? T.T.updater_installed() : T.T.updater_uptodate();
            icon = "OptionPane.informationIcon";
            success = true;
        } catch (InterruptedException e) {
            text = T.T.updater_cancelled();
            icon = "OptionPane.warningIcon";
        } catch (ServerLockedException e) {
            getLogger().log(e);
            text = T.T.updater_error_locked();
        } catch (NoConnectionException | UpdateServerOfflineException e) {
            getLogger().log(e);
            text = T.T.updater_error_offline();
        } catch (PackageCreateException e) {
            getLogger().log(e);
            text = T.T.updater_error_package();
        } catch (Exception e) {
            getLogger().log(e);
            text = T.T.updater_error(e.getMessage());
        }
        done = true;
        // A cancel that came too late must not disturb the last window update.
        Thread.interrupted();
        final String resultText = text;
        final String resultIcon = icon;
        final double resultProgress = success ? 1 : progress.getValue();
        new EDTRunner() {
            protected void runInEDT() {
                timer.stop();
                gui.setProgress(resultProgress);
                gui.setText(resultText);
                gui.setIcon(createIcon(resultIcon));
                gui.setCancelText(T.T.updater_button_close());
            }
        };
    }

    /**
     * Checks one repo and installs its update, if there is one. share is the part of the overall
     * progress this repo covers. Returns true when an update was installed.
     */
    private boolean update(UpdateClient updateClient, double share) throws Exception {
        String repo = updateClient.getSetup().getApplicationIdentifier();
        progress.setStepVolume(share);
        gui.setText(T.T.updater_checking(repo));
        while (true) {
            try {
                updateClient.runUpdateCheck();
                break;
            } catch (LastChanceException e) {
                // The server's fix has run; the check starts again.
                getLogger().log(e);
            }
        }
        if (updateClient.isUpdateAvailable()) {
            gui.setText(T.T.updater_preparing(repo));
            updateClient.createPackage();
            gui.setText(T.T.updater_downloading(repo));
            File packageFile = updateClient.runPackageDownload();
            gui.setText(T.T.updater_extracting(repo));
            File extracted = updateClient.runPackageExtraction(packageFile);
            gui.setText(T.T.updater_installing(repo));
            updateClient.runPackageInstallation(extracted, true);
            updateClient.writeRevisionFile();
        }
        progress.fillStep();
        return updateClient.isUpdateAvailable();
    }

    private static ImageIcon createIcon(String key) {
        Icon icon = UIManager.getIcon(key);
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image);
    }

}
