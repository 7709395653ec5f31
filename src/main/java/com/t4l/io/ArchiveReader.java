package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Allows access to files extracted from an archive.  Also
 * keeps properties and a feedback monitor for the current thread.
 */
public class ArchiveReader {
   
   public static boolean debugging = false;
   /**
    * Maps each Thread to its own table of extracted files, properties and feedback monitor. A
    * thread's table stays here until clear is called on that same thread.
    */
   private static Hashtable tables = new Hashtable();
   /**
    * Private sentinel objects share the per-thread table with the String file keys, so no file key
    * can overwrite the monitor or the properties.
    */
   private static Object monitorKey = new Object();
   private static Object propertyKey = new Object();
   
   /** Stores a property for the current thread.
    */
   public static void setProperty(String propertyName, String propertyValue){
      if (debugging){
         System.out.println("Setting \""+propertyName+"\" to \""+ propertyValue +"\" for thread: "+Thread.currentThread());
      }
      Hashtable t = getMyHashtable();
      Properties p = (Properties)t.get(propertyKey);
      if (p == null){
         p = new Properties();
         t.put(propertyKey, p);
      }
      p.setProperty(propertyName, propertyValue);
   }
   
   /** Retrieves a property stored for the current thread.
    */
   public static String getProperty(String propertyName){
      
      if (debugging){
         System.out.println("Getting \""+propertyName+"\" for thread: "+Thread.currentThread());
      }
      
      Hashtable t = getMyHashtable();
      Properties p = (Properties)t.get(propertyKey);
      if (p == null){
         // A missing property throws here instead of returning null.
         throw new RuntimeException("Illegal attempt to retrieve property \""+propertyName+"\" when no properties have been stored yet.");
      }
      String s = (String)p.get(propertyName);
      if (s == null){
         throw new RuntimeException("Illegal attempt to retrieve property \""+propertyName+"\" when it has not been stored yet.");
      }
      return s;
   }
   
   
   
   
   /** Stores the feedback monitor for the current thread.
    */
   public static void putFeedbackMonitor(FeedbackMonitor monitor){
      if (debugging){
         System.out.println("Assigned FeedbackMonitor for thread: "+Thread.currentThread());
      }
      Hashtable t = getMyHashtable();
      t.put(monitorKey, monitor);
   }
   
   /** Retrieves the feedback monitor for the current thread.
    */
   public static FeedbackMonitor getFeedbackMonitor(){
      if (debugging){
         System.out.println("Retrieving FeedbackMonitor for thread: "+Thread.currentThread());
      }
      Hashtable t = getMyHashtable();
      // Returns null when no monitor has been stored for this thread.
      return (FeedbackMonitor)t.get(monitorKey);
   }
   
   
   /** Get current thread.  Get a hashtable for this thread. (create it if necessary)
    */
   private static Hashtable getMyHashtable(){
      // key off of the current thread
      Thread thread = Thread.currentThread();
      // Get the hashtable for this thread.
      Hashtable table = (Hashtable)tables.get(thread);
      if (table == null){
         table = new Hashtable();
         tables.put(thread, table);
      }
      return table;
   }
   
   /**
    * Find a unique key for the archive file with the given
    * name and prepare the outputstream to accept this file.
    * If, for example, an archive already contains the key
    * "starkiconpink.gif", the suggested key might be
    * "starkiconpink 2.gif".
    * @param suggestedKeyName The name of the original resource
    * @param suffix for example "jpg"
    * @param out the archive stream to add the entry to
    * @return the key name that should be associated with this archived resource.
    */
   public static String addResource(
      String suggestedKeyName, String suffix, ZipOutputStream out) {
      boolean uniqueKey = false;
      long ctr = 2;
      // The suffix may be passed with or without its leading dot, and it must not be null.
      if (!suffix.startsWith(".")){
         suffix = "."+suffix;
      }
      String zipKey = suggestedKeyName+suffix;
      // A ZipException from putNextEntry counts as a taken name, and the next counter is tried. For
      // "icon" with "gif" the names tried are "icon.gif", "icon 2.gif", "icon 3.gif" and so on.
      // The loop ends when an entry is accepted, or when any other exception is thrown.
      while (!uniqueKey){
         try {
            out.putNextEntry(new ZipEntry(zipKey));
            uniqueKey = true;
         } catch (ZipException e){
            if (debugging){
               System.out.println("When trying to use the key \"" +
                                       zipKey + "\", the following error occurred:");
               ErrorManager.println(e);
            }
         } catch (Exception e){
            throw new RuntimeException(e);
         }
         if (!uniqueKey){
            zipKey = suggestedKeyName + " "+(ctr++)+suffix;
         }
      }
      if (debugging){
         System.out.println("Identified \""+zipKey+"\" as a unique key name for suggested key \""+suggestedKeyName+"\".");
      }
      return zipKey;
   }
   
   /** Given a key, get the file that is keyed off this name.
    * @param key
    * @return the file stored under the key for the current thread
    */
   public static File getFile(String key){
      // Reads the table without creating one, so a failed lookup leaves no empty table behind for
      // this thread.
      Hashtable table = (Hashtable)tables.get(Thread.currentThread());
      if (table == null){
         throw new RuntimeException("Illegal attempt to retrieve an " +
                                         "archived file \""+key +
                                         "\" when no archive has been read.  Or else an archive was read under a different thread.");
      }
      File file = (File)table.get(key);
      
      if (debugging){
         System.out.println("Mapped key \""+key+"\" to file: \""+(file == null ? null : file.getAbsolutePath())+"\"");
      }
      
      if (file == null){
         throw new IllegalArgumentException("No file \""+key+"\" was extracted from this archive.");
      } else {
         return file;
      }
   }
   
   /** Key this file for thread-local set of files.  Store it. (With it's
    * key in a thread-local hashtable.)
    * @param key
    * @param file
    */
   public static void putFile(String key, File file){
      Hashtable table = getMyHashtable();
      if (debugging){
         System.out.println("Mapped file \""+file.getAbsolutePath()+"to key \""+key+"\"");
      }
      table.put(key, file);
   }
   
   public static void clear(){
      Thread thread = Thread.currentThread();
      if (debugging){
         System.out.println("Cleared the file table.");
      }
      // Drops this thread's files, properties and monitor together.
      tables.remove(thread);
   }
}
