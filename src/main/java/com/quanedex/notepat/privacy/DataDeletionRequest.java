/*
 * Immutable pair of fid and aid sent to the deletion endpoint, plus the states the endpoint
 * reports.
 */
package com.quanedex.notepat.privacy;

public class DataDeletionRequest
{
    private final String fid;
    private final String aid;

    public DataDeletionRequest(String fid, String aid)
    {
        this.fid = fid;
        this.aid = aid;
    }

    public String getAid()
    {
        return aid;
    }

    public String getFid()
    {
        return fid;
    }

    public String toFormBody()
    {
        return String.format("fid=%s&aid=%s", this.fid, this.aid);
    }

    /**
     * Declaration order matters: DataDeletionResponse picks a constant by its ordinal.
     */
    public enum ProcessingState
    {
        NOT_SENT,
        PROCESSING,
        COMPLETE,
        PROCESSING_ERROR
    }
}
