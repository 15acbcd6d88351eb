/*
 * Pairs a TrackDataType tag with tracking data held as a JSON string, so that different payload
 * kinds can be stored or sent in one shape.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * Wraps tracking data as JSON together with its type.
 */
public class TrackDataWrapper implements Storable {

    public TrackDataWrapper() {

    }

    private String            json;
    public static final TypeRef<TrackDataWrapper> TYPEREF = new TypeRef<TrackDataWrapper>(TrackDataWrapper.class) {
    };

    /**
     * The data is turned into JSON here, once, so later changes to the data object do not reach
     * this wrapper.
     */
    public TrackDataWrapper(final Storable data, final TrackDataType type) {
        this.type = type;
        this.json = JSonStorage.serializeToJson(data);

    }

    public TrackDataWrapper(final String json, final TrackDataType type) {
        this.type = type;
        this.json = json;
    }

    public String getJson() {
        return this.json;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    private TrackDataType type;

    public TrackDataType getType() {
        return this.type;
    }

    public void setType(final TrackDataType type) {
        this.type = type;
    }
}
