/*
 * Pairs a name with a value string, both set once in the constructor.
 */
package synchronization;

public class beRestParam {
	
	
	public String Name;
	public String Value;

	public beRestParam (String name, String value)
	{
		Name  = name;
		Value = value;
	}
	
}
