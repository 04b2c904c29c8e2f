package util;

import android.app.Application;
import android.os.Build;

public final class ProcessUtils
{

    /**
     * The name of this process, or null when it cannot be read.
     */
    public static String getCurrentProcessName()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : com.google.android.gms.common.util.ProcessUtils.getMyProcessName();
    }
}
