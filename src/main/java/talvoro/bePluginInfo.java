/*
 * Plain record for one navigation app whose identity is its package name: equals and hashCode use
 * PackageName alone, so list contains and indexOf match by package, while toString gives the
 * display name.
 */
package talvoro;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class bePluginInfo 
{
	public String AppName = "";
	public String PackageName = "";
	public String VersionName = "";
    public ApplicationInfo AppInfo = null;
	public int VersionCode = 0;
	public Drawable Icon;

	@Override
	public boolean equals(Object o) 
	{
		return o instanceof bePluginInfo && ((bePluginInfo)o).PackageName.equals(PackageName);
	}

	@Override
	public int hashCode()
	{
		return PackageName.hashCode();
	}
	
	@Override
	public String toString()
	{
		return AppName;
	}
}
