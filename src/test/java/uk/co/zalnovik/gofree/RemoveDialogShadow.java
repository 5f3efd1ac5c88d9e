package uk.co.zalnovik.gofree;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part that Robolectric leaves out: on a device Activity.removeDialog also dismisses the
 * dialog, where Robolectric's shadow only forgets it. Registered for every test in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class RemoveDialogShadow extends ShadowActivity
{
    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        // Looked up before super.removeDialog drops the dialog from the activity's records, since
        // afterwards this lookup would miss it.
        Dialog dialog = getDialogById(id);
        super.removeDialog(id);
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
