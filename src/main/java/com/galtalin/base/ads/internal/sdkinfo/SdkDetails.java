/*
 * Holds the SDK version and language labels and turns them into a two-field JSON object.
 */
package com.galtalin.base.ads.internal.sdkinfo;

import com.galtalin.base.ads.internal.utils.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkDetails
{
   private String version, lang;

   SdkDetails()
   {
      this.version = "1.3.3";
      this.lang = "Java";
   }

   public final JSONObject toJson()
   {
      JSONObject retJsonObj = new JSONObject();
      try{
         retJsonObj.put("version", version)
                   .put("lang", lang);
      } catch (JSONException jse) {
         AdLogger.error("AdRequest - SDKDetails json formatting error ::", jse);
         // On a JSONException the caller gets null instead of a partly filled object, so callers
         // must handle null.
         retJsonObj = null;
      }
      return retJsonObj;
   }
}
