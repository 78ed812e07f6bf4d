// Stands in for the host platform: the id of a BOTP row (bill id and entry row id).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final long entryId;

    public BFRowId(long billId, long entryId) {
        this.entryId = entryId;
    }

    public long getEntryId() {
        return entryId;
    }
}
