/*
 * Holds the English texts of the update window, one method per message, some with the repo
 * identifier appended. Callers reach them through the shared instance in the field T, as in
 * T.T.updater_checking(repo), so all texts can live in this one class.
 */
package org.fenreto.update.locale;

/**
 * English texts of the updater window.
 */
public class T {

    /**
     * The field has the same name as its class, so T.T names this instance; the class keeps no
     * state, and one instance is enough.
     */
    public static final T T = new T();

    public String installframe_frametitle() {
        return "Updater";
    }

    public String updater_button_cancel() {
        return "Cancel";
    }

    public String updater_button_close() {
        return "Close";
    }

    /**
     * repo is appended as given; UpdateManager passes the application identifier from the client's
     * Setup.
     */
    public String updater_checking(String repo) {
        return "Checking for updates: " + repo;
    }

    public String updater_preparing(String repo) {
        return "The update server prepares the update: " + repo;
    }

    public String updater_downloading(String repo) {
        return "Downloading the update: " + repo;
    }

    public String updater_extracting(String repo) {
        return "Extracting the update: " + repo;
    }

    public String updater_installing(String repo) {
        return "Installing the update: " + repo;
    }

    public String updater_cleanup(String repo) {
        return "Cleaning up: " + repo;
    }

    public String updater_installed() {
        return "The update has been installed.";
    }

    public String updater_uptodate() {
        return "Your software is up to date.";
    }

    public String updater_cancelled() {
        return "The update was cancelled.";
    }

    public String updater_error_locked() {
        return "The update server is busy (repository locked). Try again later.";
    }

    public String updater_error_offline() {
        return "The update server could not be reached.";
    }

    public String updater_error_package() {
        return "The update server could not build the update package.";
    }

    /**
     * message goes in by string concatenation, so a null message becomes the text "null".
     */
    public String updater_error(String message) {
        return "The update failed: " + message;
    }

}
