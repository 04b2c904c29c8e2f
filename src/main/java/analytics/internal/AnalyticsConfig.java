/*
 * Holds read-only analytics settings and two per-instance cached answers derived from the host
 * app. The static getters each read the current value of one ConfigKeys entry on every call, so
 * they carry no state. isMainProcess and getIdSet compute once and then reuse a stored result.
 * isMainProcess uses double-checked locking on a volatile field. getIdSet has no locking, so
 * concurrent callers may each parse the same list.
 */
package analytics.internal;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.ProcessUtils;

import java.util.HashSet;
import java.util.Set;

public final class AnalyticsConfig
{

    /**
     * Supplies the Context used to look up the application's process name.
     */
    public final AnalyticsApp host;
    /**
     * Last parsed id set; valid only while lastList still equals the configured list.
     */
    public Set<Integer> ids;
    public String lastList;
    /**
     * Null until the first isMainProcess call. It is volatile so the unlocked fast-path read sees
     * the value published inside the lock.
     */
    public volatile Boolean mainProcess;

    public AnalyticsConfig(AnalyticsApp host)
    {
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    public static int getMaxQueueSize()
    {
        return ConfigKeys.maxQueueSize.get();
    }

    public static long getSessionTimeout()
    {
        return ConfigKeys.sessionTimeout.get();
    }

    public static long getDispatchInterval()
    {
        return ConfigKeys.dispatchInterval.get();
    }

    public static int getMaxHitsPerBatch()
    {
        return ConfigKeys.maxHitsPerBatch.get();
    }

    public static int getMaxRetries()
    {
        return ConfigKeys.maxRetries.get();
    }

    public static String getServicePath()
    {
        return ConfigKeys.servicePath.get();
    }

    public static String getTrackingId()
    {
        return ConfigKeys.trackingId.get();
    }

    public static long getSampleWindow()
    {
        return ConfigKeys.sampleWindow.get();
    }

    public static boolean isSamplingEnabled()
    {
        return ConfigKeys.samplingEnabled.get();
    }

    public static String getServiceName()
    {
        return ConfigKeys.serviceName.get();
    }

    public final boolean isMainProcess()
    {
        if (mainProcess == null)
        {
            synchronized (this)
            {
                // Re-checked under the lock so only the first of several racing threads computes
                // the answer.
                if (mainProcess == null)
                {
                    ApplicationInfo applicationInfo = host.getContext().getApplicationInfo();
                    String currentProcessName = ProcessUtils.getMyProcessName();
                    if (applicationInfo != null)
                    {
                        String processName = applicationInfo.processName;
                        // The process counts as main when the current process name equals the
                        // manifest process name. A null manifest name gives false.
                        mainProcess = processName != null && processName.equals(currentProcessName);
                    }
                    // Running in the process named here also counts as main, even when the
                    // manifest comparison said false.
                    if ((mainProcess == null || !mainProcess) && "com.google.android.gms.analytics".equals(currentProcessName))
                    {
                        mainProcess = Boolean.TRUE;
                    }
                    // Still null only when no ApplicationInfo was available and the special
                    // process did not match. In that case the code defaults to main and logs an
                    // error.
                    if (mainProcess == null)
                    {
                        mainProcess = Boolean.TRUE;
                        host.requireLogger().logErrorMessage("My process not in the list of running processes");
                    }
                }
            }
        }
        return mainProcess;
    }

    // Parses the comma-separated id list, reusing the last result while the list is unchanged.
    public final Set<Integer> getIdSet()
    {
        String list = ConfigKeys.idList.get();
        // The cache is reused only on an exact string match. Any edit to the list, even in
        // spacing, forces a fresh parse.
        if (ids == null || lastList == null || !lastList.equals(list))
        {
            String[] parts = TextUtils.split(list, ",");
            Set<Integer> parsed = new HashSet<>();
            for (String part : parts)
            {
                try
                {
                    // Parts that are not plain integers are skipped silently, and duplicates
                    // collapse in the set. For example, "1,2,x,2, 3" gives {1, 2}, because
                    // parseInt rejects " 3" with its leading space.
                    parsed.add(Integer.parseInt(part));
                }
                catch (NumberFormatException ignored) { }
            }
            lastList = list;
            ids = parsed;
        }
        return ids;
    }
}
