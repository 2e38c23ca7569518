/*
 * Receives record-by-record sync progress and can close its display.
 */
package synchronization;

public interface SyncProgressCallback {
    public void dismiss();

    public void sendProgress(int recordNumber, int totalNumber);
}
