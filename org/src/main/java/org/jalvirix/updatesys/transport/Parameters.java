package org.jalvirix.updatesys.transport;

/**
 * URL keys every request carries.
 */
public enum Parameters {
    rt,
    jn,
    pv,
    cv,
    ping,
    uid,
    pkh,
    app,
    os,
    arch,
    os64,
    jvm64,
    sv
}
