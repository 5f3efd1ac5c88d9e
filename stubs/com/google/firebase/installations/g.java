// Stand-in for Firebase Installations, under the short names the code calls (l() = getInstance,
// c() = delete): this app's installation, which a delete removes; with none left to delete, the
// delete fails.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class g
{
    private static final g sInstance = new g();

    private String mInstallationId = UUID.randomUUID().toString();

    public static g l()
    {
        return sInstance;
    }

    public Task<Void> c()
    {
        if (mInstallationId == null)
        {
            return Tasks.forException(new IllegalStateException("no installation to delete"));
        }
        mInstallationId = null;
        return Tasks.forResult(null);
    }
}
