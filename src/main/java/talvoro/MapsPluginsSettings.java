/*
 * Settings screen that lists the supported navigation plugins, shows which are installed and which
 * one is selected, and saves the user's choice. onCreate reads the current plugin from the
 * Registry and scans installed packages with GetMapsApps into the static appsInstaled list.
 * LoadControls then builds the adapter and starts a background thread running GetSettingsOptions,
 * which fills apps and posts returnRes to the UI thread to refresh the list. Tapping an installed
 * row saves its package name as the NAVIGATION_PLUGIN device setting; tapping a missing one offers
 * to open Google Play, and after that visit onResume rescans and rebuilds the rows.
 */
package talvoro;

import adapters.GenericAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;
import general.enumMapPlugin;

import java.util.ArrayList;
import java.util.List;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class MapsPluginsSettings extends ActivityBase 
{
	// Forms items 
	@SuppressWarnings("unused")
	private Context context;
	// Plugin currently chosen: read from the Registry in onCreate and replaced on each new
	// selection; rows whose package equals its package name are drawn checked.
	private enumMapPlugin savedNavPlugin;
	
	
	private ListView listView;
    private GenericAdapter adapter;
    // Rows in display order. GetSettingsOptions rebuilds it, and the click handler indexes it by
    // list position, so its order must match the adapter's contents.
    private ArrayList<bePluginInfo> apps;
    // Plugins found installed on the device. Being static, it is shared by every instance of this
    // screen, and each GetMapsApps scan replaces it.
    private static ArrayList<bePluginInfo> appsInstaled;
    
    // Position of the checked row, or -1 when none; it is set while rows are drawn and on
    // selection, so the previous check can be cleared.
    private int lastSelected=-1;
    public ProgressDialog mProgressDialog;
    private DownloadManager manager;
    private long downloadID = 0;
    private Runnable viewAppList;
    
    private ProgressDialog progressDialog = null;
    
    // Set when the user is sent to Google Play, so onResume knows to rescan the installed apps.
    private boolean fromPlayStore=false;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.settings_maps_plugins);
	        context = this;
	
    		SetTitle(getString(R.string.navigation_plugins),
    				R.mipmap.icon_back_option, false, true);
	        
	        savedNavPlugin = Registry.GetInstance().GetMapPlugin();
	        
	        // Scanned before LoadControls so that row drawing and the click handler can consult
	        // the installed list.
	        appsInstaled = GetMapsApps();
	        apps = new ArrayList<bePluginInfo>();
	        
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        LoadControls();
	
	
	        // Cleared on entry and set true only when a new plugin is saved, so the attribute
	        // reflects changes made during this visit.
	        Registry.GetInstance().SetAttribute("PreferenceChanged", false);
	        // When none of the known plugins is installed, the user is offered OsmAnd at once; the
	        // positive button in showMsg opens its store page.
	        if(appsInstaled.size()==0)
	        {
	        	final bePluginInfo appBase = new bePluginInfo();
	        	appBase.AppName="OsmAnd"; 
	    		appBase.PackageName = enumMapPlugin.OSMAND.GetPackageName();
	    		
	    		showMsg(getString(R.string.navigation_plugins), 
	    				getString(R.string.no_navigation_plugin_installed), 
	    				getString(R.string.positive_button_popup), "", 
	    				getString(R.string.negative_button_popup),appBase);
	        }
    	}
    	catch(Exception ex)
    	{
    		ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
    	}
    }
    
    // Wires the adapter and click handler, then fills the rows off the UI thread; the list starts
    // empty and is populated when returnRes runs.
    private void LoadControls()
    {
    	try
    	{
	    	adapter = new GenericAdapter(MapsPluginsSettings.this,
					R.layout.settings_maps_plugins_row, 
					new ArrayList<Object>(), 0) {
					@Override
					protected void LoadItemView(View pView, Object pItem, int pIndex) 
					{	
						try
						{
							bePluginInfo item = (bePluginInfo) pItem;
							if (item != null) 
							{
								boolean installed=false;
								// equals compares only PackageName, so this finds the installed
								// entry for the row and swaps in its real label and icon.
								if(appsInstaled.contains(item))
								{
									item = appsInstaled.get(appsInstaled.indexOf(item));
									installed=true;
								}
								
								// A second pass matches by substring. For example, a row for
								// "net.osmand" also matches an installed "net.osmand.plus",
								// because that name contains it; with several matches the last one
								// in appsInstaled wins.
								for(bePluginInfo app: appsInstaled)
			    				{
			    					if(app.PackageName.contains(item.PackageName))
			    					{
			    						item = app;
			    						installed=true;
			    					}
			    				}
	
								ImageView imgViewAppIcon = (ImageView) pView.findViewById(R.id.imgViewAppIcon);
								CheckedTextView tvAppName =(CheckedTextView) pView.findViewById(R.id.tvAppName);
								if(installed)
									tvAppName.setText(item.AppName);
								else
									tvAppName.setText(item.AppName+" - "+getString(R.string.navigation_plugin_not_installed));
								
								// Adding icon
								if(installed)
									imgViewAppIcon.setImageDrawable(item.Icon);
								
								// Only the row matching the saved plugin is checked and recorded
								// here; this method never unchecks other rows.
								if (savedNavPlugin.GetPackageName().equals(item.PackageName))
								{
									tvAppName.setChecked(true);
									lastSelected=pIndex;
								}
							}
						}
						catch(Exception ex)
						{
							ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate.adapterU.LoadItemView");
						}
					}
				};
				listView = (ListView) findViewById(R.id.lst);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View pView,int position, long id) 
					{
						try
						{
							// Position indexes apps directly, which relies on apps keeping the
							// order the adapter was filled with.
							bePluginInfo item = apps.get(position);
							
							// A plugin that is not installed is not selected; the user is instead
							// offered its store page.
							if(!appsInstaled.contains(item))
							{
								showMsg(getString(R.string.navigation_plugins), getString(R.string.navigation_plugin_install), getString(R.string.positive_button_popup), "", getString(R.string.negative_button_popup),item);
							}
							else
							{
								// Tapping the row that is already checked does nothing, so the
								// setting is not rewritten.
								if (lastSelected!= position)
		    					{
		    						if(lastSelected!=-1)
		    						{
				    					View parent = listView.getChildAt(lastSelected);
				    					CheckedTextView label = (CheckedTextView) parent.findViewById(R.id.tvAppName);
				    					label.setChecked(false);
									}
		    						lastSelected=position;
		    						// fromPackageName maps the row's package back to the enum used
		    						// when rows are redrawn to decide which one is checked.
		    						savedNavPlugin=enumMapPlugin.fromPackageName(item.PackageName);
		    						
		    						CheckedTextView label = (CheckedTextView) pView.findViewById(R.id.tvAppName);
		    						label.setChecked(true);
		    						
		    						// Saves the choice as the NAVIGATION_PLUGIN device setting and
		    						// marks the change in the Registry.
		    						beSetting s = new beSetting("NAVIGATION_PLUGIN", item.PackageName);
									daSettings dasettings = new daSettings();
									dasettings.SaveDeviceSetting(s);
									Registry.GetInstance().SetAttribute("PreferenceChanged", true);
		    					}
							}
						}
						catch(Exception ex)
						{
							ExceptionManager.Publish(ex, getClass().getSimpleName(), "onListItemClick");
						}
					}
				});
				
				viewAppList = new Runnable(){
	                public void run() {
	                	GetSettingsOptions();
	                }
				};
	        	// GetSettingsOptions runs on this separate thread and hands the view update back
	        	// through runOnUiThread(returnRes).
	        	Thread thread =  new Thread(null, viewAppList, "MagentoBackground");
	            thread.start();
				
	            listView.setItemsCanFocus(false);
	            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	            
	            // Reset here so that only a later Play Store visit triggers the rescan in
	            // onResume.
	            fromPlayStore = false;
    	}
    	catch(Exception ex)
    	{
    		ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);   
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	 // Only the action-bar home button is handled, and it closes the screen; true is returned
    	 // for every item, so all are reported as consumed.
    	 switch (item.getItemId()) 
         {
    		 case android.R.id.home:
                 this.finish();
                 break;
         }
    	 
         return true;
    }
    
    /*
     * Pops up an Alert Dialog with the given title and message. Each button is
     * added only when its text is not empty. The positive button opens Google Play
     * for the selected plugin when the message asks to install one.
     */
    
    private void showMsg(String title, final String msg, String btn1Txt, 
    		String btn2Txt, String btn3Txt,final bePluginInfo selected){
    	
    	try
    	{    		
        	final AlertDialog.Builder builder = new AlertDialog.Builder(MapsPluginsSettings.this);
    		builder.setTitle(title);
    		// Set dialog message
    		builder.setMessage(msg);
    		
    		// Adds positive button
    		if (!btn1Txt.equals(""))
    			builder.setPositiveButton(btn1Txt, new DialogInterface.OnClickListener() 
    			{	
    				@Override
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					try
                    	{
    						// The store opens only for the two install prompts, recognised by
    						// their message text; for any other message the positive button just
    						// closes the dialog.
    						if(msg.equals(getString(R.string.navigation_plugin_install))||
    							msg.equals(getString(R.string.no_navigation_plugin_installed)))
    						{
    							// Set before leaving, so onResume rescans the installed apps on
    							// return.
    							fromPlayStore=true;
    							InstallAppFromGP(selected.PackageName);
    						}
                    	}
                    	catch(Exception ex)
                    	{
                    		ExceptionManager.Publish(ex, getClass().getSimpleName(), "showMsg.PositiveButton");
                    	}
    				}
    			});
    		
    		// Adds neutral button
    		if (!btn2Txt.equals(""))
    			builder.setNeutralButton(btn2Txt, new DialogInterface.OnClickListener() 
    			{	
    				@Override
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					dialog.cancel();
    				}
    			});
    		
    		// Adds negative button
    		if (!btn3Txt.equals(""))
    			builder.setNegativeButton(btn3Txt, new DialogInterface.OnClickListener() 
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					try
                    	{
    						dialog.cancel();
                    	}
                    	catch(Exception ex)
                    	{
                    		ExceptionManager.Publish(ex, getClass().getSimpleName(), "showMsg.NegativeButton");
                    	}
    				}
    			});		
    		
    		builder.show();
    	}
		catch(Exception e)
		{
			ExceptionManager.Publish(e, getClass().getSimpleName(), "showMsg");
		}
    }
    
    /*--------------------------------------------------------------------
     * 								
     *     					   *** GetSettingsOptions ***
     * 
     * Builds the list of supported navigation plugins and refreshes
     * the list view on the UI thread.
     *--------------------------------------------------------------------*/
    
    private void GetSettingsOptions()
    {
    	try
    	{
    		apps = new ArrayList<bePluginInfo>();
		
			bePluginInfo appBase = new bePluginInfo();
			appBase.AppName="Sygic 2D";
			appBase.PackageName = enumMapPlugin.DRIVE_2D.GetPackageName();
			
			bePluginInfo appBaseOsmAnd = new bePluginInfo();
			appBaseOsmAnd.AppName="OsmAnd"; 
			appBaseOsmAnd.PackageName = enumMapPlugin.OSMAND.GetPackageName();
			
			bePluginInfo appBaseOsmAndPlus = new bePluginInfo();
			appBaseOsmAndPlus.AppName="OsmAnd plus"; 
			appBaseOsmAndPlus.PackageName = enumMapPlugin.OSMAND_PLUS.GetPackageName();

			// Fixed order of Sygic 2D, OsmAnd and OsmAnd plus; click positions 0, 1 and 2 map to
			// these entries.
			apps.add(appBase);
			apps.add(appBaseOsmAnd);
			apps.add(appBaseOsmAndPlus);	
    	}
    	catch(Exception e)
    	{
    		ExceptionManager.Publish(e, getClass().getSimpleName(), "GetSettingsOptions");
    	}
    	
    	// Posted even when building failed, so the adapter is refreshed with whatever apps holds
    	// at that point.
    	runOnUiThread(returnRes);
    }
    
    // Replaces the adapter contents with apps and then resizes the list view to fit its rows; it
    // runs on the UI thread because it touches views.
    private Runnable returnRes = new Runnable() 
    {

        public void run() 
        {
        	try
        	{
	            adapter.clear();
	            if (apps != null && apps.size() > 0) {
	                    adapter.addAll(apps);
	            }
	            adapter.notifyDataSetChanged();
	            setListViewHeightBasedOnChildren(listView);
        	}
        	catch(Exception ex)
        	{
        		ExceptionManager.Publish(ex, getClass().getSimpleName(), "returnRes.run");
        	}
        } 
    };
    
    // Dismisses mProgressDialog on the given context's UI thread if it is showing; a context that
    // is not an Activity fails the cast, and that error is published.
    private void dissmisDialog(Context context) 
    {
    	try	
    	{
    		((Activity)context).runOnUiThread(new Runnable() 
    		{
			    public void run() 
			    {
				    try	
				    {			    	 
				    	if (mProgressDialog != null && mProgressDialog.isShowing()) 
				    	{						
				    		mProgressDialog.dismiss();			
				    	}
			    	}
			    	catch (Exception ex)
					{
			    		ExceptionManager.Publish(ex, getClass().getSimpleName(), "dissmisDialog.runonui");
					}
			    } 
    		});
		}
	 	catch (Exception ex)
		{
 			ExceptionManager.Publish(ex, getClass().getSimpleName(), "dissmisDialog");
	 	}
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    try
	    {
	    	super.onActivityResult(requestCode, resultCode, data);
		    
		    // Request code 100 restarts this screen by finishing it and relaunching it with the
		    // same intent.
		    if (requestCode == 100)
		    {
		    	Intent i = getIntent();
		    	finish();
		    	startActivity(i);
		    }
	    }
	    catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult");
		}
	}

	// Receives a package name from showMsg. It opens the store page only if an activity from
	// com.android.vending or com.google.market can handle the market URI; otherwise it shows a
	// warning toast.
	public void InstallAppFromGP(String appName)
	{
		try
		{
			// Check if google play is installed
			
	        Registry registry = Registry.GetInstance();
	        Intent marketIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName));
	        List<ResolveInfo> lstPackages=registry.getPackageManager().queryIntentActivities(marketIntent,0);  
	        boolean found = false;
	        
	        for (ResolveInfo packageInfo : lstPackages) 
	        {            
	            if(packageInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")||
	            		packageInfo.activityInfo.applicationInfo.packageName.equals("com.google.market"))
	            {      
	                found = true;
	                Intent in=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName));
	                
	                // Starts the store from the Registry's CurrentContext attribute rather than
	                // from this activity.
	                Context context = (Context) Registry.GetInstance().GetAttribute("CurrentContext");
	                context.startActivity(in);  
	                break;      
	            }  
	        }
	        if (!found)
	        {
	        	ShowToast(registry.getString(R.string.google_play_app_missing), ToastType.Warning);
	        	return;
	        }
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "InstallAppFromGP");
		}
	}
    
	@Override
    protected void onResume() 
    {
        super.onResume();
        
        try
		{
        	// Rescans only after a Play Store visit, then rebuilds the rows directly on this
        	// thread; GetSettingsOptions still posts returnRes to refresh the view.
        	if(fromPlayStore)
        	{
	        	appsInstaled = GetMapsApps();
	        	GetSettingsOptions();
        	}
		}
		catch(Exception ex)
		{
        	ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
		}
    }
	
	// Besides finishing, it clears the keep-screen-on flag set in onCreate, posted to the UI
	// thread.
	@Override
	public void finish() 
	{
		try
		{
			super.finish();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Exception e) {
						ExceptionManager.Publish(e, getClass().getSimpleName(), "finish.runOnUiThread");
					}
			    }
			});
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "finish");
		}
	}
	
	// Returns the installed packages that match five known Sygic and OsmAnd package names, with
	// label, version, icon and application info. On error it returns whatever was collected so
	// far, never null.
	public ArrayList<bePluginInfo> GetMapsApps()
	{
		ArrayList<bePluginInfo> apps = new ArrayList<bePluginInfo>();
		
		try
		{
			List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

			for(int i=0; i < packs.size(); i++) 
			{
				PackageInfo p = packs.get(i);
		           
		           /*
		            *  Looking for versions installed of apps Sygic, OsmAnd and OsmAndPlus 
		            */
	    		
	    		if(p.versionName != null)
	            {
		    		// Exact package-name matches only, and only packages that report a non-null
		    		// versionName get this far.
		    		if(p.packageName.equals("net.osmand.plus") || 
		    				p.packageName.equals("net.osmand")||
		    				p.packageName.equals("com.sygic.drive")  ||
		    				p.packageName.equals("com.sygic.truck")  ||
		    				p.packageName.equals("com.sygic.fleet")  )
		    		{  	    			 	       
		    			bePluginInfo appBase = new bePluginInfo();
			        	
			    		appBase.AppName = p.applicationInfo.loadLabel(getPackageManager()).toString();
			    		appBase.PackageName = p.packageName;
			    		appBase.VersionName = p.versionName;
			    		appBase.VersionCode = p.versionCode;
			    		appBase.Icon = p.applicationInfo.loadIcon(getPackageManager());
			    		appBase.AppInfo = p.applicationInfo;
			    		
			    		apps.add(appBase);
								
		    		}
	            }
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetMapsApps");
		}
		
		return apps;
	}
}
