/*
 * Holds a broadcast action name for ECM diagnostic malfunctions and two status flags.
 */
package ecm;

public class ECMMalfunctionDiagnosticsUtil {
	public static final String BROADCAST_ECM_DIAGNOSTIC_MALFUNCTION = "tso.ecm.diagnosticmalfunction";
	
	public boolean ecmWarmUp = false;
	public boolean ecmReceivedData = false;
}
