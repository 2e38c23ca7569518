/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package tracking.solutions.taxitracker;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "tracking.solutions.taxitracker.permission.C2D_MESSAGE";
  }
}
