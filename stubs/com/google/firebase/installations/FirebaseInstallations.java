// Stand-in for Firebase Installations: this app's installation, which a delete removes; with none
// left to delete, the delete fails.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations
{
    private static final FirebaseInstallations sInstance = new FirebaseInstallations();

    private String mInstallationId = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance()
    {
        return sInstance;
    }

    public Task<Void> delete()
    {
        if (mInstallationId == null)
        {
            return Tasks.forException(new IllegalStateException("no installation to delete"));
        }
        mInstallationId = null;
        return Tasks.forResult(null);
    }
}
