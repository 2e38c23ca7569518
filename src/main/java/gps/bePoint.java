/*
 * Plain holder for one coordinate pair with its provider name and accuracy.
 */
package gps;

public class bePoint 
{
	public double Latitude = 0;
	public double Longitude = 0;
	public String Provider = "";
	public float Accuracy = 0;
	
	public bePoint()
	{
	}
}
