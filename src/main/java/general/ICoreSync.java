/*
 * A sync module contract called after a download for a group, or for one item in it, with an
 * override flag.
 */
package general;

public interface ICoreSync extends ICoreModule {

    void AfterDownload(int GroupID, boolean Override);

    void AfterDownload(int GroupID, int ID, boolean Override);
}
