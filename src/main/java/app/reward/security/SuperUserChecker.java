package app.reward.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Tells whether the device is rooted: an su binary on the usual paths, or a superuser manager app
 * installed.
 */
public class SuperUserChecker {
  private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
  private static final String[] SU_PACKAGES = {"com.noshufou.android.su", "eu.chainfire.supersu"};
  private Context context;
  
  public SuperUserChecker(Context context){
    this.context = context;
  }
  
  public boolean isSuperUser(){
    for (int i = 0; i < SU_PATHS.length; i++) {
      // One existing path is enough; the package check is then skipped.
      if (new File(SU_PATHS[i]).exists()) {
        return true;
      }
    }
    PackageManager packageManager = context.getPackageManager();
    for (int i = 0; i < SU_PACKAGES.length; i++) {
      try {
        // A missing package throws NameNotFoundException, so reaching the return means the package
        // is installed.
        packageManager.getPackageInfo(SU_PACKAGES[i], 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return false;
  }
}
