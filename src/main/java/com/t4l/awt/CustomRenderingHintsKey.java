/*
 * Makes custom RenderingHints keys that are identified by a description string. getKey returns one
 * shared key per description and keeps each key in a static map. Every new key gets its own
 * integer from a counter, and any value is accepted for it.
 */
package com.t4l.awt;

import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

/*
 *   RenderingHints.Key
 *       [+--com.t4l.awt.CustomRenderingHintsKey]
 * RenderingHints.KEY_ALPHA_INTERPOLATION          RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT       			RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY		RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED                    
 * RenderingHints.KEY_ANTIALIASING                 RenderingHints.VALUE_ANTIALIAS_DEFAULT			      			RenderingHints.VALUE_ANTIALIAS_ON 						RenderingHints.VALUE_ANTIALIAS_OFF  
 * RenderingHints.KEY_COLOR_RENDERING              RenderingHints.VALUE_COLOR_RENDER_DEFAULT                                RenderingHints.VALUE_COLOR_RENDER_QUALITY				RenderingHints.VALUE_COLOR_RENDER_SPEED
 * RenderingHints.KEY_DITHERING                    RenderingHints.VALUE_DITHER_DEFAULT	                                    RenderingHints.VALUE_DITHER_ENABLE						RenderingHints.VALUE_DITHER_DISABLE
 * RenderingHints.KEY_INTERPOLATION                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR                      RenderingHints.VALUE_INTERPOLATION_BILINEAR				RenderingHints.VALUE_INTERPOLATION_BICUBIC
 * RenderingHints.KEY_RENDERING	                   RenderingHints.VALUE_RENDER_DEFAULT                                      RenderingHints.VALUE_RENDER_QUALITY						RenderingHints.VALUE_RENDER_SPEED
 * RenderingHints.KEY_STROKE_CONTROL               RenderingHints.VALUE_STROKE_DEFAULT                                      RenderingHints.VALUE_STROKE_NORMALIZE                   RenderingHints.VALUE_STROKE_PURE
 
 * RenderingHints.KEY_TEXT_ANTIALIASING            RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT                              RenderingHints.VALUE_TEXT_ANTIALIAS_ON                  RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
 *                                                 RenderingHints.VALUE_TEXT_ANTIALIAS_GASP                                 RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB			RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR
 *                                                 RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB                             RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR
 * RenderingHints.KEY_TEXT_LCD_CONTRAST            RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT_CONTRAST 					100-> no range
 * RenderingHints.KEY_FRACTIONALMETRICS            RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT							RenderingHints.VALUE_FRACTIONALMETRICS_ON				RenderingHints.VALUE_FRACTIONALMETRICS_OFF
 */
public class CustomRenderingHintsKey extends RenderingHints.Key
{
   /**
    * Each constructor call passes the current value to RenderingHints.Key and then increments it,
    * so the first key gets 50093 and the next 50094.
    */
   private static int intKeyCtr = 50093;
   /**
    * Maps each description string to its single key, so repeated getKey calls return the same
    * object.
    */
   private static Map allKeys = new HashMap ();

   final String description;
   /**
    * Protected, so a subclass or the package can make keys that bypass the map in getKey.
    */
   protected CustomRenderingHintsKey (String description)
   {
      super (intKeyCtr++);
      this.description = description;
   }
   /**
    * Returning the cached instance matters because RenderingHints.Key defines equals and hashCode
    * by identity: getKey("x") called twice returns one object, which works as a single map key,
    * while two separately built keys would not.
    */
   public static CustomRenderingHintsKey getKey (String description)
   {
      if (allKeys.containsKey (description))
      {
         return (CustomRenderingHintsKey) allKeys.get (description);
      }

      CustomRenderingHintsKey newKey = new CustomRenderingHintsKey (description);
      allKeys.put (description, newKey);

      return newKey;
   }
   public String toString ()
   {
      // The leading "*" marks this key as custom in printed hint maps.
      return "*" + description;
   }
   public boolean isCompatibleValue (Object obj)
   {
      // Accepting every object means RenderingHints never rejects a value stored under this key as
      // incompatible.
      return true;
   }
}
