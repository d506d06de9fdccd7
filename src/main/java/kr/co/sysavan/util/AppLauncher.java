/*
 * Finds, opens and launches other apps through the PackageManager of AppContext's Application, so
 * AppContext.setApplication must run first. resolvePackageName looks for an installed package by
 * lowercased name and then for any activity that handles a URL, and isPackageAvailable builds on
 * it. launchWithCallback hands the launch to LaunchHelper, running it at once when the ready flag
 * is set and otherwise after a half-second delay on the shared handler.
 */
package kr.co.sysavan.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.sspatcher.LaunchHelper;

public class AppLauncher {
  /**
   * Read by runWhenReady to decide between running at once and delaying; set through setReady.
   */
  public static boolean ready;

  public static void setReady(boolean isReady)
  {
    ready = isReady;
  }

  public static HashSet<String> getInstalledPackageNames()
  {
    HashSet<String> packageNames = new HashSet<String>();
    List<PackageInfo> packages = AppContext.getApplication().getPackageManager().getInstalledPackages(0);
    for (int i = 0; i < packages.size(); i++)
    {
      PackageInfo packageInfo = packages.get(i);
      // Lowercased so that lookups in resolvePackageName ignore case.
      String packageName = packageInfo.packageName.toLowerCase();
      packageNames.add(packageName);
    }
    return packageNames;
  }

  public static String resolvePackageName(String packageName, String url)
  {
    // For example " Com.Foo.Game " becomes "com.foo.game" before the lookup; a null packageName
    // throws here.
    String lowercasedName = packageName.trim().toLowerCase();
    // Builds the whole installed-package set on every call.
    boolean installed = AppLauncher.getInstalledPackageNames().contains(lowercasedName);
    if (installed) {
      return lowercasedName;
    }
    // not installed: fall back to the first activity that can handle the url
    if ((!installed) && (!AppContext.isBlank(url)))
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      List<ResolveInfo> activities = AppContext.getApplication().getPackageManager().queryIntentActivities(intent, 0);
      if (!activities.isEmpty()) {
        // Takes the first match in the order the PackageManager returns, which can be a different
        // package from the one asked for.
        return activities.get(0).activityInfo.packageName;
      }
    }
    // An empty string means neither the package nor a URL handler was found; isPackageAvailable
    // turns this into false.
    return "";
  }

  public static boolean isPackageAvailable(String packageName, String url)
  {
    String resolvedName = resolvePackageName(packageName, url);
    return !resolvedName.isEmpty();
  }

  public static boolean openUrl(String url)
  {
    return openUrlWithPackage(url, null);
  }

  public static boolean openUrlWithPackage(String url, final String packageName)
  {
    boolean result = false;
    try
    {
      PackageManager packageManager = AppContext.getApplication().getPackageManager();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // A null or empty name leaves the intent open to any handler.
      if (!TextUtils.isEmpty(packageName)) {
    	  intent.setPackage(packageName);
      }
      // Checking for a handler first avoids starting an intent nothing can take; result then stays
      // false.
      List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
      if (!activities.isEmpty())
      {
        // NEW_TASK is needed because the start comes from the Application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppContext.getApplication().startActivity(intent);
        result = true;
      }
    }
    catch (Exception e)
    {
      Log.e("SSAppLaunch", "", e);
    }
    return result;
  }

  public static boolean launchPackage(String packageName)
  {
    boolean success = false;
    try
    {
      // Returns null when the package has no launcher entry; the next line then throws, which is
      // caught and yields false.
      Intent intent = AppContext.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      AppContext.getApplication().startActivity(intent);
      success = true;
    }
    catch (Exception e)
    {
      Log.e("SSAppLaunch", "", e);
    }
    return success;
  }

  public static boolean launchWithCallback(String appName, String url, LaunchHelper.Callback callback)
  {
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    // appName is lowercased and trimmed before LaunchHelper maps it to a code; a null appName
    // throws here.
    return runWhenReady(LaunchHelper.getAppCode(appName.toLowerCase().trim()), url, callback);
  }

  private static boolean runWhenReady(final int appCode, final String url, final LaunchHelper.Callback callback)
  {
    if (!TextUtils.isEmpty(url))
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          LaunchHelper.launch(AppContext.getApplication(), appCode, url, false, true, callback);
        }
      };
      // When not ready, the launch is posted once after 500 ms and does not check the flag again.
      // True means the launch was run or scheduled, not that it succeeded.
      if (ready) {
        r.run();
      } else {
        handler.postDelayed(r, 500L);
      }
      return true;
    }
    return false;
  }

  /**
   * Created when the class loads, bound to that thread's Looper.
   */
  public static Handler handler = new Handler();
}
