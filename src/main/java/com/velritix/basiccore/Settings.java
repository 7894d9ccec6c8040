package com.velritix.basiccore;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.basic.runtime.ResourceIds;
import util.text.WordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Settings screen that also fills the storage choice with detected external storage roots.
 */
public class Settings extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle state) 
    {
        super.onCreate(state);

        addPreferencesFromResource(ResourceIds.settings);

        // Build a list of root directories for storage. We will scan this list
        // to detect all available storage and register external SD cards

        ListPreference storage = (ListPreference) findPreference("storage");
        List<String> mountPoints = new ArrayList<String>(10);
        List<String> fsPoints = new ArrayList<String>(10);
        
        // Add default SD card
        mountPoints.add("/mnt/sdcard");
        // The default card is in both lists, so it survives the intersection below.
        fsPoints.add("/mnt/sdcard");
        
        try
        {
            // Parse the /proc/mounts file to obtain all possible mount points for SD cards in this phone
            File proc_mounts = new File("/proc/mounts");
        
            if (proc_mounts.exists())
            {
                Scanner scanner = new Scanner(proc_mounts);
                
                while (scanner.hasNext())
                {
                    String line = scanner.nextLine();
                    
                    if (line.startsWith("/dev/block/vold/"))
                    {
                        String[] lineElements = line.split(" ");
                        // Mount lines look like "device mountpoint fstype ..."; field 1 is the
                        // mount point.
                        String element = lineElements[1]; // the folder that is mounted
                        
                        // Add it to the list of mount points if it is not the default SD card
                        if (!element.equals("/mnt/sdcard")) mountPoints.add(element);
                    }
                }
                
                scanner.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        try
        {
            // Parse the /system/etc/vold.fstab file to obtain a list of storage defined by the system
            File vold_fstab = new File("/system/etc/vold.fstab");
        
            if (vold_fstab.exists())
            {
                Scanner scanner = new Scanner(vold_fstab);
                
                while (scanner.hasNext())
                {
                    String line = scanner.nextLine();
                    
                    if (line.startsWith("dev_mount"))
                    {
                        String[] lineElements = line.split("\\s+");
                        // dev_mount lines give the mount path as the third field; any ":" suffix
                        // is cut off. A line with fewer fields is skipped.
                        if (lineElements.length < 3) continue;
                        String element = lineElements[2];
                        
                        if (element.contains(":")) element = element.substring(0, element.indexOf(":"));
                        
                        // Add it to the list of file system points if it is not the default SD card
                        if (!element.equals("/mnt/sdcard")) fsPoints.add(element);
                    }
                }
                
                scanner.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        // Intersect the two lists, so we only get the entries that all Android
        // methods agree are external storage
        
        for (int i = 0; i < mountPoints.size(); i++)
        {
            if (!fsPoints.contains(mountPoints.get(i)))
            {
                // i is decremented after removal so the element shifted into index i is still
                // checked.
                mountPoints.remove(i);
                i--;
            }
        }
        
        fsPoints.clear();
        
        // Now we check for duplicate mount points using versioning. We may occasionally 
        // find some duplicates and we do not want them to be added twice
        
        List<String> uniqueMountPoints = new ArrayList<String>(10);
        List<String> uniqueVersions = new ArrayList<String>(10);
        
        for (String mountPointName: mountPoints)
        {
            File mountPoint = new File(mountPointName);
            // The signature lists each top-level entry's name hash and length, so two paths
            // showing the same folder produce the same string and only the first is kept.
            String mountPointVersion = "[";
            
            // Missing, non-directory or read-only paths are dropped entirely.
            if (mountPoint.exists() && mountPoint.isDirectory() && mountPoint.canWrite())
            {
                // Obtain the first level entries
                File[] subFiles = mountPoint.listFiles();
    
                // Generate a version composed by the name hashes and lengths of each entry
                if (subFiles != null)
                {
                    for (File f: subFiles)
                    {
                        mountPointVersion += f.getName().hashCode() + ":" + f.length() + ", ";
                    }
                }
                
                mountPointVersion += "]";
                
                // Add the mount point name to the list if the version was not seen yet
                if (!uniqueVersions.contains(mountPointVersion))
                {
                    uniqueVersions.add(mountPointVersion);
                    uniqueMountPoints.add(mountPoint.getAbsolutePath());
                }
            }
        }
        
        mountPoints.clear();
        
        // If no external storage has been found, add the default one even if empty
        if (uniqueMountPoints.size() == 0) uniqueMountPoints.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        
        String[] mountPointArray = new String[uniqueMountPoints.size()];
        uniqueMountPoints.toArray(mountPointArray);
        
        String[] nameArray = new String[mountPointArray.length];
        
        // Obtain shorter names for the mount points
        for (int i = 0; i < nameArray.length; i++)
        {
            // Short names are built from path segments; entries and values remain parallel arrays
            // with the same index.
            int startIdx = WordUtils.countWords(mountPointArray[i], '/') - 1;
            nameArray[i] = WordUtils.getWord(mountPointArray[i], startIdx, '/');
        }
        
        // Insert parallel arrays into the list preference
        storage.setEntries(nameArray);
        storage.setEntryValues(mountPointArray);
    }
    
    /**
     * Verifies if the variables must be automatically initialized or not
     */
    public static boolean isAutoInitVariables(Context context)
    {
        // Defaults to true when the preference was never set; the other flags below default to
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoinitvariables", true);
    }
    
    /**
     * Obtains the editor selected in preferences
     */
    public static String getEditorPreference(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("editor", "default");
    }
    
    /**
     * Verifies if the root data option is enabled
     */
    public static boolean isRootDataEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rootdata", false);
    }
    
    /**
     * Verifies if text to speech is enabled
     */
    public static boolean isTextToSpeechEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("texttospeech", false);
    }
}
