/*
 * A device controller module contract with a single callback invoked on user interaction.
 */
package general;

public interface ICoreDeviceController extends ICoreModule {

    void onUserInteraction();
}
