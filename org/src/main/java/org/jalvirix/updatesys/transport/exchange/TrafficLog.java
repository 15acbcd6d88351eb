/*
 * Storable record of one download attempt: URL, status text, transferred, expected and response
 * byte counts, resume offset, duration and a timestamp. toString joins all of these except
 * clientRepo, and equals and hashCode are built on that text. Numeric fields start at -1 to mean
 * unset.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.StringUtils;

public class TrafficLog implements Storable {
    public static final TypeRef<TrafficLog> TYPEREF = new TypeRef<TrafficLog>(TrafficLog.class) {
    };

    public enum STATUS {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        DOWNLOADING,
        OK,
        INCOMPLETE,
        HASH,
        INTERRUPTED,
        MISSMATCH
    }

    private String url            = null;
    private String clientRepo;

    public TrafficLog() {
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public long getDuration() {
        return this.duration;
    }

    @Override
    public int hashCode() {

        return this.toString().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        // Two logs are equal when every field in toString matches, timestamp included. clientRepo
        // is not compared.
        if (obj instanceof TrafficLog) return StringUtils.equals(this.toString(), ((TrafficLog) obj).toString());
        return false;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public long getBytes() {
        return this.bytes;
    }

    public void setBytes(final long bytes) {
        this.bytes = bytes;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public TrafficLog status(String status) {
        this.status = status;
        return this;
    }

    public TrafficLog clientRepo(String repo) {
        this.clientRepo = repo;
        return this;
    }

    public String getClientRepo() {
        return clientRepo;
    }

    public void setClientRepo(String clientRepo) {
        this.clientRepo = clientRepo;
    }

    /**
     * -1 means not recorded. A real value is 0 or more.
     */
    private long   duration       = -1;
    private long   bytes          = -1;
    private long   expectedBytes  = -1;

    private long   responseBytes  = -1;

    private long   resumeFrom     = -1;

    public long getResumeFrom() {
        return this.resumeFrom;
    }

    public void setResumeFrom(long resumeFrom) {
        this.resumeFrom = resumeFrom;
    }

    public long getResponseBytes() {
        return this.responseBytes;
    }

    public void setResponseBytes(long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public long getExpectedBytes() {
        return this.expectedBytes;
    }

    public void setExpectedBytes(long expectedBytes) {
        this.expectedBytes = expectedBytes;
    }

    private String  status        = null;

    private boolean resume        = false;
    /**
     * Set when the object is created, so two logs made in the same millisecond with the same
     * fields are equal.
     */
    private long    timeStamp     = System.currentTimeMillis();

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isResume() {
        // Either the flag or a resume offset above zero counts. For example, resume false with
        // resumeFrom 500 gives true, while resumeFrom 0 gives false.
        return this.resume || getResumeFrom() > 0l;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public TrafficLog(final String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "TimeStamp:" + this.getTimeStamp() + "|Status:" + this.getStatus() + "|Url:" + this.getUrl() + "|Bytes:" + this.getBytes() + "|ResumeFrom:" + this.getResumeFrom() + "|ExpectedBytes:" + this.getExpectedBytes() + "|ResponseBytes:" + this.getResponseBytes() + "|Duration:" + this.getDuration() + "|Resume:" + this.isResume();

    }
}
