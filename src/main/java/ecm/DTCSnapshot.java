package ecm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The trouble codes of one read, and when it was taken (UTC ms)
public class DTCSnapshot implements Serializable {

    private List<DTCCode> dtcCodes = new ArrayList<>();
    private long dtcSnapshotDate;

    public List<DTCCode> getDtcCodes() {
        return dtcCodes;
    }

    public void setDtcCodes(List<DTCCode> dtcCodes) {
        this.dtcCodes = dtcCodes;
    }

    public long getDtcSnapshotDate() {
        return dtcSnapshotDate;
    }

    public void setDtcSnapshotDate(long dtcSnapshotDate) {
        this.dtcSnapshotDate = dtcSnapshotDate;
    }
}
