/*
 * Plain holder for one diagnostic trouble code's fields and protocol.
 */
package ecm;

public class DTCCode {
	public int mid;
	public int spn;
	public int fmi;
	public int cm;
	public int oc;
	public int pid;
	public String pidData;
	public String faultCode;
	public enumProtocol protocol;
}
