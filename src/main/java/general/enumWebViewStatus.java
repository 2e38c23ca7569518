/*
 * Status codes for a web view, each carrying a fixed integer value.
 */
package general;

public enum enumWebViewStatus 
{
	UNDEFINED(0),	
	OK(1),
	SPLASH_WINDOW(2),
	CONNECTIVITY_ISSUES(3);
	
	public int value = 0;
	
	private enumWebViewStatus (int value)
	{
		this.value = value;
	}
}
