package uk.co.zalnovik.gofree;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and prints what the screen and the dialog showing say:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        MainActivity activity = Host.launch().get();
        Host.run(3000);

        System.out.println("== Screen");
        Host.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was made and can still give one already
        // dismissed, hence both checks.
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("== Dialog");
            Host.texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }
    }
}
