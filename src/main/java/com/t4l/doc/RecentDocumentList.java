/*
 * Keeps a list of up to 50 recently opened files in roaming preferences, stored as numbered path
 * and date entries under a key prefix. get returns one shared instance per preference key.
 * documentOpened writes into the first free or matching slot, or else over the slot with the
 * earliest date. getRecentFiles reads the slots back, drops missing files, sorts them newest first
 * and trims them by age and depth. Each write, and each clear that reports a change, notifies the
 * registered ChangeListeners.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.jni.WinJNI;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentList {

   static Hashtable table = new Hashtable();
   
   /**
    * Hashtable rejects null keys, so a null preference key is stored under this sentinel instead.
    */
   private static Object NULL_KEY = new Integer(0);
   
   public static RecentDocumentList get() {
      return get(null);
   }
   
   public static RecentDocumentList get(String preferenceKey) {
      Object key;
      if (preferenceKey==null) {
         key = NULL_KEY;
      } else {
         key = preferenceKey;
      }
      RecentDocumentList list = (RecentDocumentList)table.get(key);
      if (list==null) {
         list = new RecentDocumentList(preferenceKey);
         table.put(key,list);
      }
      return list;
   }
   
   /**
    * Orders entries newest first: a larger date sorts before a smaller one.
    */
   static Comparator dateComparator = new Comparator() {
      
      public int compare(Object obj1, Object obj2) {
         FileEntry first = (FileEntry)obj1;
         FileEntry second = (FileEntry)obj2;
         
         int result;
         
         // Example: dates 100 and 200 give 1, so the entry dated 100 is placed after the one dated
         // 200.
         if (first.date < second.date) result = 1;
         else if (first.date > second.date) result = -1;
         else result = 0;
         
         return result;
      }

      public boolean equals(Object obj) {
         if (obj == this) return true;
         else return false;
      }
      
   };
   
   //entire key, replete with protected, recentFile etc
   String prefKey;
   
   //key originally provided to the constructor (possibly)
   final String originalKey;
   
   Vector changeListeners = new Vector();
   
   /**
    * Example: key "img" gives prefix "protected.img.recentFile", so slot 3 keeps its path under
    * "protected.img.recentFile3" and its date under "protected.img.recentFile3Date".
    */
   private RecentDocumentList(String key) {
      originalKey = key;
      if (key==null) {
         prefKey = "protected.recentFile";
      } else {
         prefKey = "protected."+key+".recentFile";
      }
   }
   
   public String getKey() {
      return originalKey;
   }
   
   public void documentOpened(File file) {
      documentOpened(file,System.currentTimeMillis());
   }
   
   public void documentOpened(File file, long when) {
      long minimumDate = 0;
      int minimumIndex = -1;

      String filePath = file.getAbsolutePath();

      if (OSTricks.usingWindows)
         WinJNI.addToRecentFiles(file.getAbsolutePath());

      // Slots 1 to 50 are scanned in order. The first empty slot, or one already holding this
      // path, is reused, so reopening a file updates its date rather than adding a duplicate.
      for (int index=1;index<=50;index++) {
         String fileKey = prefKey+index;
         String fileName = PreferenceManager.roaming.getString(fileKey,null);

         if (fileName == null || fileName.equals(filePath)) {
            //we can stick it right here
            PreferenceManager.roaming.setString(fileKey,filePath);
            PreferenceManager.roaming.setLong(fileKey+"Date",when);
            fireChangeListeners();
            return;
         } else {
            //we have to roll back...
            String fileDate = PreferenceManager.roaming.getString(fileKey+"Date",null);

            try {
               // The date is read as a string and parsed. A missing or unparseable date throws,
               // and that slot is then not a candidate for replacement.
               long temp = Long.parseLong(fileDate);

               if (minimumIndex==-1) {
                  minimumIndex = index;
                  minimumDate = temp;
               } else if (temp < minimumDate) {
                  minimumDate = temp;
                  minimumIndex = index;
               }

            } catch (Exception exc) {
               //do nothing actually...
            }
         }
      }

      //if it's here then we're going to put this over the top
      //of the oldest record
      String fileKey = prefKey+minimumIndex;
      PreferenceManager.roaming.setString(fileKey,filePath);
      PreferenceManager.roaming.setLong(fileKey+"Date",when);
      fireChangeListeners();
   }
   
   public void addChangeListener(ChangeListener listener) {
      // A listener already registered is not added twice, so it is notified once per change.
      if (!changeListeners.contains(listener)) {
         changeListeners.add(listener);
      }
   }
   
   public void removeChangeListener(ChangeListener listener) {
      changeListeners.remove(listener);
   }
   
   protected void fireChangeListeners() {
      for (int index=0;index<changeListeners.size();index++) {
         // Each listener gets its own ChangeEvent. An exception from one listener is printed, and
         // the remaining listeners are still notified.
         try {
            ChangeListener listener = (ChangeListener)changeListeners.get(index);
            listener.stateChanged(new ChangeEvent(this));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * depth caps the number of files returned. tolerance is a maximum age in milliseconds, and a
    * value of zero or less turns the age filter off.
    */
   public File[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles) {
      Vector v = new Vector();
      
      for (int index=1;index<=50;index++) {
         String fileKey = prefKey+index;
         String fileName = PreferenceManager.roaming.getString(fileKey,null);
         String fileDate = PreferenceManager.roaming.getString(fileKey+"Date",null);
         File file = null;
         if (fileName != null) file = new File(fileName);
         
         long date = -1;
         boolean dateLoaded = false;
         
         try {
            date = Long.parseLong(fileDate);
            dateLoaded = true;
         } catch (Exception exc) {
            //ignore this guy.
         }
         
         // A slot is kept only if its path is set, the file still exists on disk and its date
         // parses.
         if (file != null && file.exists() && dateLoaded) {
            v.add(new FileEntry(file,date));
         }
      }
      
      FileEntry[] array1 = (FileEntry[])v.toArray(new FileEntry[v.size()]);
      Arrays.sort(array1,dateComparator);
      
      if (tolerance > 0) {
         long myDate = System.currentTimeMillis();
         int ctr=0;
         for (int index=0;index<array1.length;index++) {
            // Example: with now at 10000 and tolerance 3000, an entry dated 6000 is 4000 old and
            // is dropped.
            if (myDate-array1[index].date > tolerance) {
               array1[index] = null;
            } else {
               ctr++;
            }
         }
         
         // Survivors are compacted into a new array so that no null entries remain.
         FileEntry[] array2 = new FileEntry[ctr];
         ctr = 0;
         for (int index=0;index<array1.length;index++)
            if (array1[index] != null)
               array2[ctr++] = array1[index];
         
         array1 = array2;
      }
      
      // Trimming happens after the date sort, so the newest depth files are kept. Alphabetizing
      // afterwards only reorders those files.
      File[] files = new File[Math.min(depth,array1.length)];
      for (int index=0;index<files.length;index++) {
         files[index] = array1[index].file;
      }
      
      if (alphabetizeFiles) {
         Arrays.sort(files,new NaturalFileComparator());
      }
      
      return files;
   }
   
   public void clearRecentFiles() {
      boolean changed = false;
      for (int index =1;index<=50;index++) {
         // Both the path and the date of each slot are cleared. Listeners fire only if at least
         // one setString call returns true.
         if (PreferenceManager.roaming.setString(prefKey+index,null)) changed=true;
         if (PreferenceManager.roaming.setString(prefKey+index+"Date",null)) changed=true;
      }
      if (changed) {
         fireChangeListeners();
      }
   }
}
