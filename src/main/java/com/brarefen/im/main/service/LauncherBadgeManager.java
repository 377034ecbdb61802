package com.brarefen.im.main.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

import java.util.List;

/**
 * Publishes the unread count as an android.intent.action.BADGE_COUNT_UPDATE broadcast naming this
 * app's launcher activity.
 */
public class LauncherBadgeManager
{
    private static final String TAG = "LauncherBadgeManager";

    /**
     * -1 never equals a real count, so the first call always broadcasts, even for 0.
     */
    private static int          mLastCount = -1;

    public synchronized static void forceClearBadge()
    {
        updateLauncherBadge(0);
    }

    public static void updateLauncherBadge(int count)
    {
        // Repeated counts are skipped. mLastCount is set before sending, so a failed or skipped
        // broadcast is not retried for the same count.
        if (count != mLastCount)
        {
            try
            {
                mLastCount = count;

                if (LOG.isLogEnabled()) LOG.DO(TAG, "Badge: " + count);

                String launcher_class = getLauncherClassName(TalkApplication.INSTANCE);
                // Without a launcher activity nothing is sent.
                if (StringUtils.isZeroLength(launcher_class))
                {
                    return;
                }

                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE"); //$NON-NLS-1$
                if (count > 0)
                {
                    intent.putExtra("badge_count", count); //$NON-NLS-1$
                    intent.putExtra("badge_count_package_name", TalkApplication.INSTANCE.getPackageName()); //$NON-NLS-1$
                    intent.putExtra("badge_count_class_name", launcher_class); //$NON-NLS-1$
                }
                else
                {
                    intent.putExtra("badge_count", 0); //$NON-NLS-1$
                    intent.putExtra("badge_count_package_name", TalkApplication.INSTANCE.getPackageName()); //$NON-NLS-1$
                    intent.putExtra("badge_count_class_name", launcher_class); //$NON-NLS-1$
                }

                TalkApplication.INSTANCE.sendBroadcast(intent);
            }
            catch (Throwable t)
            {
                if (LOG.isLogEnabled()) LOG.DO(TAG, "failed to update badge", t);
            }
        }
    }

    /**
     * Returns the first activity of this package that answers MAIN/LAUNCHER, or null if there is
     * none.
     */
    private static String getLauncherClassName(Context context)
    {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolve_infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolve_info : resolve_infos)
        {
            String pkgName = resolve_info.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName()))
            {
                String className = resolve_info.activityInfo.name;
                return className;
            }
        }
        return null;
    }

}
