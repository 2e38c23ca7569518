/*
 * Default command-processing hooks: ProcessCommand and BeforeLogoutCommand return true,
 * ProcessNFCReading returns false, and the settings, motion and date-time callbacks do nothing.
 * CoreAppInfo.ApplySettings casts the module named by APPLICATION_COMMAND_CLASS to this class, so
 * a custom processor has to extend it and override these hooks.
 */
package general;

import android.nfc.NdefMessage;

import nfc.NfcTag;

public class CoreCommandProcessor implements ICoreCommandProcessor {
    
    public CoreCommandProcessor(){
            
    }
    
    //Receives a command from the application and decide is the command can continue or not.
    public boolean ProcessCommand(beCommand Command){
        boolean ProcessCommand = true;
        
        try{
            
        }
        catch(Exception ex){
            
        }
        
        return ProcessCommand;
    }
	
    /**
     * Returning true lets the logout command go ahead.
     */
    public boolean BeforeLogoutCommand(beCommand Command){
        boolean ProcessCommand = true;
        
        try{
            
        }
        catch(Exception ex){
            
        }
        
        return ProcessCommand;
    }
    
    public void AfterDownload_Settings(int resultCode, boolean isLocal){
        try{
            
        }
        catch(Exception ex){
            
        }
    }
    
    public void AfterDownload_Settings(int resultCode, int updatedSettings, boolean isLocal){
        try{
            
        }
        catch(Exception ex){
            
        }
    }
    
    public boolean ProcessNFCReading(NfcTag NFC_Tag, NdefMessage[] messages){
        // Starts false, so by default a reading is reported as not processed.
        boolean ProcessResult = false;
        
        try{
            
        }
        catch(Exception ex){
            
        }
        
        return ProcessResult;
    }
    
    public void onVehicleMotionChanged(boolean _isMoving, boolean _isLogging){
        try{

        }
        catch(Exception ex){

        }
    }

    public void onDateTimeStatusChanged(boolean _isAutomatic)
    {
        try{

        }
        catch(Exception ex){

        }
    }
}
