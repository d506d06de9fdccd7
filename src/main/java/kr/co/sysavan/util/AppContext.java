/*
 * Holds the process Application for the util classes and mirrors it into PatcherContext;
 * setApplication must run before getApplication or isTvMode is relied on.
 */
package kr.co.sysavan.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import kr.co.sysavan.sspatcher.PatcherContext;

public class AppContext {
  private static Application application;

  public static void setApplication(Application application)
  {
    AppContext.application = application;
    PatcherContext.setApplication(application);
  }

  public static Application getApplication()
  {
    return application;
  }

  public static boolean isBlank(String value)
  {
    if (value == null) {
      return true;
    }
    // Whitespace-only strings count as blank, so " " gives true.
    return value.trim().length() == 0;
  }

  public static boolean isTvMode(){
	 // Below API 21 the leanback feature check is skipped and false is returned.
	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		 return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	 }
	  
	 return false;
  }
}
