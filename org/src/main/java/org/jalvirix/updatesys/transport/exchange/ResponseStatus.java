package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.remoteapi.annotations.ApiDoc;

/**
 * @description All server responses start with an ID from the list below. There
 *              are different responseIds for different actions and situations.
 */
public enum ResponseStatus {
    /**
     * getBytes writes name() as the first line, so renaming a constant changes what is sent.
     */
    @ApiDoc("Repo is on head revision. No update available")
    OK,
    @ApiDoc("A server error occured while building the package")
    ERROR,
    @ApiDoc("Revision update without any new data")
    EMPTY,
    @ApiDoc("The server is preparing a new update package")
    WAIT,
    @ApiDoc("A new version is available and is ready for download")
    URL,
    @ApiDoc("Lists all available extension ids")
    IDS,
    @ApiDoc("The client has to install and execute a last chance package")
    LASTCHANCE,
    @ApiDoc("The update client itself has to be updated first")
    SELFUPDATE,
    @ApiDoc("License information package available")
    LIC1,
}
