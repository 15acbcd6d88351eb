/*
 * Server answer with status OK that carries only a target revision. getFields, getPong and
 * getRevisionName return null, so the Revision built by _getRevision pairs the stored target
 * number with a null name.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;

public class Up2DateResponse extends ServerResponse implements Up2DateResponseInterface {

    private final int destRevision;

    public Up2DateResponse(final int destRevision) {
        super(ResponseStatus.OK);

        this.destRevision = destRevision;

    }

    @Override
    public Object[] getFields() {

        return null;
    }

    @Override
    public String getPong() {
        return null;
    }

    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    @Override
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }

    @Override
    public String getRevisionName() {
        return null;
    }

}
