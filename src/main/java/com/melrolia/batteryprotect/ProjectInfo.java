/*
 * Sets the five battery temperature thresholds held as static fields on DetectBatteryService,
 * preferring an XML file on the system partition and otherwise using integer resources chosen by
 * the model string in /proc/devmodel. ProjectInfo(Context) is the entry point: it calls
 * ReadDefaultConfigFile, which parses the XML through GetCfgXmlFile and assigns the thresholds one
 * by one. Only when that returns false does it read the model name and pass it to SelectConfig,
 * which looks up resource ids through getConfigIngeger. The returned string reports which source
 * was used, and the thresholds hold these values only after this has run.
 */
package com.melrolia.batteryprotect;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectInfo {

	/**
	 * Tag for every log line here; each of those lines is written only while
	 * DetectBatteryService.showlog is true.
	 */
	private static final String TAG = "[BatteryProtectApp]";

	/**
	 * Loads the battery thresholds and returns the project name read from /proc/devmodel,
	 * "Common" when the customized xml file was used, or "" on read error.
	 * @param mContext
	 */
    public static String ProjectInfo(Context mContext )
    {
        // Stays "" when the model file cannot be opened or read, which the catch below also sets
        // explicitly.
        String project="";
    	String project_name;
        try {
        	// The XML is always tried first, and a false result covers a missing file, a missing
        	// or empty element, or a non-numeric value.
        	if( ReadDefaultConfigFile(mContext)== false){
        		//No customized xml file we load value from apk origin value 
	            if (DetectBatteryService.showlog) Log.d(TAG, "ProjectInfo: ReadDefaultConfigFile fail,so load apk default value ");
	        	// Only the first line is used as the model name; if the file is absent,
	        	// FileNotFoundException lands in the IOException catch and thresholds keep
	        	// whatever values they already had, including any partly read from the XML.
	        	BufferedReader in = new BufferedReader(new FileReader("/proc/devmodel"), 256);
	            try {
	               project_name = in.readLine();
	            } finally {
	            	 in.close();
	            }
	            // Replaces all five thresholds, so values a failed XML read had already assigned
	            // do not survive on this path.
	            SelectConfig(mContext,project_name);
	            project = project_name;
            }else{
            	// "Common" marks that every threshold came from the XML file.
            	project ="Common";
            }
        } catch (IOException e) {
            project = "";
        }
        return project;
    }

	private static boolean ReadDefaultConfigFile(Context mContext){
		// A value that reads as null does not stop the reading. Later values are still assigned, and
		// the flag only decides the return value.
		boolean mFailRead = false;
		// A null root means the file was absent or could not be parsed.
		Element root = GetCfgXmlFile();
        if (root!=null){
        	if (DetectBatteryService.showlog) Log.d(TAG, "ProjectInfo: ReadDefaultConfigFile() [root !=null] ");
        	 //READ Default config from xml
        	 try {
        	// item(0) is null when the tag is missing and getFirstChild is null for an empty
        	// element, so either case raises the NullPointerException caught below; trim lets " 55
        	// " parse as 55.
        	String mlow_mode = root.getElementsByTagName("bt_low_mode_threshold").item(0).getFirstChild().getNodeValue();
        	if(mlow_mode!=null){
				DetectBatteryService.BATT_LOW_TEMP= Integer.valueOf(mlow_mode.trim()).intValue() ;
            }else{
            	mFailRead=true;
            } 
            
            String malarm_mode = root.getElementsByTagName("bt_alarm_mode_threshold").item(0).getFirstChild().getNodeValue();
            if(malarm_mode!=null){
            	DetectBatteryService.BATT_ALARM_TEMP= Integer.valueOf(malarm_mode.trim()).intValue() ;
            }else{
            	mFailRead=true;
            }
            String mcoolmode = root.getElementsByTagName("bt_cooldown_mode_threshold").item(0).getFirstChild().getNodeValue();
            if(mcoolmode!=null){
            	DetectBatteryService.BATT_COOLDOWN_TEMP= Integer.valueOf(mcoolmode.trim()).intValue() ;
            }else{
            	mFailRead=true;
            }
            String mnormal_mode = root.getElementsByTagName("bt_normal_mode_threshold").item(0).getFirstChild().getNodeValue();
            if(mnormal_mode!=null){
            	DetectBatteryService.BATT_NORMAL_TEMP= Integer.valueOf(mnormal_mode.trim()).intValue() ;
            }else{
            	mFailRead=true;
            }
            String mmax_mode = root.getElementsByTagName("bt_maxtemp_mode_threshold").item(0).getFirstChild().getNodeValue();
            if(mmax_mode!=null){
            	DetectBatteryService.BATT_MAX_TEMP= Integer.valueOf(mmax_mode.trim()).intValue() ;
            }else{
            	mFailRead=true;
            }
        	 } catch (NullPointerException | NumberFormatException e) {
        		 // A missing or empty element, or a value that is no whole number, stops the
        		 // reading here and counts as a failed read.
        		 mFailRead=true;
        	 }
         }else{
        	 // No file means a failed read, so the caller falls back to the resource values.
        	 mFailRead=true;
        	 if (DetectBatteryService.showlog) Log.d(TAG, "ProjectInfo: ReadDefaultConfigFile() [root ==null] ");
         }
         
         // True only when all five values were found and parsed, with no null and no exception.
         if(!mFailRead){
        	 if (DetectBatteryService.showlog){
	        	 Log.d(TAG, "ProjectInfo:  ReadDefaultConfigFile(): BATT_LOW_TEMP = " + DetectBatteryService.BATT_LOW_TEMP);
	        	 Log.d(TAG, "ProjectInfo:  ReadDefaultConfigFile(): BATT_ALARM_TEMP = " + DetectBatteryService.BATT_ALARM_TEMP);
	        	 Log.d(TAG, "ProjectInfo:  ReadDefaultConfigFile(): BATT_COOLDOWN_TEMP = " + DetectBatteryService.BATT_COOLDOWN_TEMP);
	        	 Log.d(TAG, "ProjectInfo:  ReadDefaultConfigFile(): BATT_MAX_TEMP = " + DetectBatteryService.BATT_MAX_TEMP);
	        	 Log.d(TAG, "ProjectInfo:  ReadDefaultConfigFile(): BATT_NORMAL_TEMP = " + DetectBatteryService.BATT_NORMAL_TEMP);
	         }
        	 return true;
         }
         return false;
	}

     /**
      * Picks resource ids by exact, case-sensitive match on the model name, and the name must be
      * non-null. Every branch sets BATT_NORMAL_TEMP equal to BATT_ALARM_TEMP. For example, "S1U"
      * uses the config_alarm_mode_threshold_60 resource while "FCN" uses
      * config_alarm_mode_threshold_55.
      */
     private static void SelectConfig(Context mContext,String ProjectName)
     {
        if(ProjectName.equals("FCNJ") || ProjectName.equals("FCN"))
        {
    	   DetectBatteryService.BATT_LOW_TEMP= getConfigIngeger(mContext, R.integer.config_lowtemp_mode_threshold_0);
    	   DetectBatteryService.BATT_ALARM_TEMP= getConfigIngeger(mContext, R.integer.config_alarm_mode_threshold_55);
    	   DetectBatteryService.BATT_COOLDOWN_TEMP= getConfigIngeger(mContext, R.integer.config_cooldown_mode_threshold_68);
    	   DetectBatteryService.BATT_MAX_TEMP= getConfigIngeger(mContext, R.integer.config_maxtemp_mode_threshold_70);
    	   DetectBatteryService.BATT_NORMAL_TEMP= DetectBatteryService.BATT_ALARM_TEMP;

        }
        else if(ProjectName.equals("SAE") || ProjectName.equals("S1U") || ProjectName.equals("S1M") || ProjectName.equals("S2U") || ProjectName.equals("S2M"))
        {
    		DetectBatteryService.BATT_LOW_TEMP= getConfigIngeger(mContext, R.integer.config_lowtemp_mode_threshold_0);
			DetectBatteryService.BATT_ALARM_TEMP= getConfigIngeger(mContext, R.integer.config_alarm_mode_threshold_60);
			DetectBatteryService.BATT_COOLDOWN_TEMP= getConfigIngeger(mContext, R.integer.config_cooldown_mode_threshold_68);
			DetectBatteryService.BATT_MAX_TEMP= getConfigIngeger(mContext, R.integer.config_maxtemp_mode_threshold_70);
			DetectBatteryService.BATT_NORMAL_TEMP= DetectBatteryService.BATT_ALARM_TEMP;
		}
        else
        {
     	   DetectBatteryService.BATT_LOW_TEMP= getConfigIngeger(mContext, R.integer.config_lowtemp_mode_threshold_0);
     	   DetectBatteryService.BATT_ALARM_TEMP= getConfigIngeger(mContext, R.integer.config_alarm_mode_threshold_55);
     	   DetectBatteryService.BATT_COOLDOWN_TEMP= getConfigIngeger(mContext, R.integer.config_cooldown_mode_threshold_68);
     	   DetectBatteryService.BATT_MAX_TEMP= getConfigIngeger(mContext, R.integer.config_maxtemp_mode_threshold_70);
     	   DetectBatteryService.BATT_NORMAL_TEMP= DetectBatteryService.BATT_ALARM_TEMP;
         }

        
        if (DetectBatteryService.showlog){
            Log.d(TAG, "ProjectInfo:  SelectConfig(): ProjectName =" + ProjectName);
        	Log.d(TAG, "ProjectInfo:  SelectConfig(): BATT_LOW_TEMP = " + DetectBatteryService.BATT_LOW_TEMP);
        	Log.d(TAG, "ProjectInfo:  SelectConfig(): BATT_ALARM_TEMP = " + DetectBatteryService.BATT_ALARM_TEMP);
        	Log.d(TAG, "ProjectInfo:  SelectConfig(): BATT_COOLDOWN_TEMP = " + DetectBatteryService.BATT_COOLDOWN_TEMP);
        	Log.d(TAG, "ProjectInfo:  SelectConfig(): BATT_MAX_TEMP = " + DetectBatteryService.BATT_MAX_TEMP);
        	Log.d(TAG, "ProjectInfo:  SelectConfig(): BATT_NORMAL_TEMP = " + DetectBatteryService.BATT_NORMAL_TEMP);
        }
	        
     }
     
     private static int getConfigIngeger(Context mContext,int mKey) {
         // Values come from the app's integer resources, so they can differ per resource
         // configuration without code changes.
         return mContext.getResources().getInteger(mKey);
     }
     
     /**
      * Returns the root element of the parsed file, or null after any exception, so the caller
      * treats every problem the same way.
      */
     private static Element GetCfgXmlFile(){
    	 
      Document xmldoc = null;
      Element documentElement = null;
       try {
          DocumentBuilderFactory factory
          = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder                   
          = factory.newDocumentBuilder();
          
          // Fixed location on the system partition; the app ships no copy of this file.
          File xmlFlie = new File("/system/etc/BatteryProtectConfig.xml");
          InputStream inputStream = new FileInputStream( xmlFlie );
          // The finally block closes the stream even when parsing throws.
          try {
              xmldoc = builder.parse(inputStream);
          } finally {
              inputStream.close();
          }
          // Reached only after a successful parse, so xmldoc is non-null here.
          documentElement = xmldoc.getDocumentElement();
            
       } catch( Exception e ) {
          // The exception is only printed; the caller sees a null root and falls back to
          // resources.
          e.printStackTrace(); 
       }

       return documentElement;

    }//end GetCfgXmlFile

}
