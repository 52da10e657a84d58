/*
 * Finds non-system packages that are running and that request the mock location permission.
 * Package names are gathered from running processes, up to 1000 running tasks and up to 1000
 * running services. They are then deduplicated, stripped of system packages, and filtered by their
 * requested permissions. A null context or a null process list yields null rather than an empty
 * list.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class MockLocationUtil {

    static List<String> getMockLocationApps(Context context) {
        if (context == null) {
            return null;
        }

        // Passing false excludes system packages from the candidates.
        List<String> runningPackages = getRunningPackages(context, false);

        if (runningPackages == null) {
            return null;
        }

        // Walking backwards lets remove(i) drop an entry without shifting the ones not yet
        // visited.
        for (int i = runningPackages.size() - 1; i >= 0; i--) {
            if (!hasRequestedPermission(context, runningPackages.get(i),
                    Manifest.permission.ACCESS_MOCK_LOCATION)) {
                // Packages that cannot be looked up are dropped here as well, since
                // hasRequestedPermission returns false for them.
                runningPackages.remove(i);
            }
        }

        return runningPackages;
    }

    private static List<String> getRunningPackages(Context context, boolean includeSystemServices) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> appList = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processes) {
            // pkgList holds every package sharing that process, so one process can add several
            // names.
            Collections.addAll(appList, appProcessInfo.pkgList);
        }

        // Failures while listing tasks are printed and skipped, keeping the process names already
        // collected.
        try {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1000);
            for (ActivityManager.RunningTaskInfo info : taskInfo) {
                appList.add(info.topActivity.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ActivityManager.RunningServiceInfo> runningServices = activityManager
                .getRunningServices(1000);

        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            appList.add(runningService.service.getPackageName());
        }

        // The HashSet removes duplicates but loses the collection order, so the returned order is
        // arbitrary.
        List<String> uniquePackages = new ArrayList<>(new HashSet<>(appList));

        if (!includeSystemServices) {
            for (int i = uniquePackages.size() - 1; i >= 0; i--) {
                if (isSystemPackage(context, uniquePackages.get(i))) {
                    uniquePackages.remove(i);
                }
            }
        }

        return uniquePackages;
    }

    private static boolean isSystemPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isSystem = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // A package that cannot be found counts as non-system and stays in the list.
            isSystem = (packageInfo.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isSystem;
    }

    private static boolean hasRequestedPermission(Context context,
                                                  String packageName, String permissionName) {
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo =
                    pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            // A package that requests no permissions has a null array and is treated as not
            // requesting this one.
            if (packageInfo.requestedPermissions != null) {
                for (String value : packageInfo.requestedPermissions) {
                    if (value.equals(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}
