package uk.co.zalnovik.gofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * Android's part of running the app under Robolectric, shared by the launcher and the tests: the
 * device's storage is mounted, HelperService is created through Robolectric, its binder is handed
 * to the activity's bind, and each intent the app starts it with reaches its onStartCommand before
 * the bind's connection does, as on a device. It also sets up the device and reads the screen
 * for the tests.
 */
public final class Host
{
    public static ServiceController<HelperService> service;
    /**
     * Start ids run 1, 2, 3 and so on across all launches and are never reset.
     */
    private static int sStartId = 0;
    /**
     * Binds already matched against started-service entries.
     */
    private static int sBinds = 0;

    private Host()
    {
    }

    /** a device with a SIM and network of this country, in this time zone */
    public static void device(String country, String timeZone)
    {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(country);
        shadowOf(telephony).setNetworkCountryIso(country);
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
    }

    /** the app has run this many times before, its privacy accepted and its new names shown */
    public static void startedBefore(int runs)
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("mRunCounter", runs)
                .putBoolean("mPrivacyShown_US", true).putBoolean("mNeedToShowNewNamePopup", false).commit();
    }

    /** installs an app that the launcher can start */
    public static void installApp(String packageName)
    {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** creates, starts and resumes MainActivity with its service available */
    public static ActivityController<MainActivity> launch()
    {
        return launch(MainActivity.class);
    }

    public static <T extends MainActivity> ActivityController<T> launch(Class<T> activityClass)
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds made before this launch are already counted, so only later binds are taken out of
        // the started services.
        sBinds = shadowOf(app).getBoundServiceConnections().size();
        // A new service for each launch; the static field points to the latest.
        service = Robolectric.buildService(HelperService.class).create();
        // Must be registered before setup(), which takes the activity through create, start and
        // resume.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HelperService.class),
                service.get().onBind(null));
        return Robolectric.buildActivity(activityClass).setup();
    }

    /** runs the main looper for this many milliseconds of its clock, doing the host's part */
    public static void run(long millis)
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // Before each main-looper task, pending service starts are delivered and background
        // threads allowed to finish, so a start reaches onStartCommand before a queued bind
        // callback runs.
        while (true)
        {
            deliverStartedServices();
            waitForBackground();
            long next = looper.getNextScheduledTaskTime().toMillis();
            // 0 means nothing is queued; a task due after end stays queued.
            if (next == 0 || next > end)
            {
                break;
            }
            looper.runOneTask();
        }
        // Brings the clock to end and runs what falls due on the way: run(1000) at uptime 100 ends
        // at 1100 even if the last task ran at 400.
        looper.idleFor(end - SystemClock.uptimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** waits until AsyncTask's background threads have nothing left to do */
    public static void waitForBackground()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try
        {
            // Three quiet checks 5 ms apart, about 15 ms in all, so a task that queues another
            // just as it ends does not end the wait.
            for (int quiet = 0; quiet < 3; )
            {
                Thread.sleep(5);
                quiet = (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) ? quiet + 1 : 0;
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    /** the texts of the visible text views under a view, in screen order */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() == View.VISIBLE)
        {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            {
                texts.add(((TextView) view).getText().toString());
            }
            // A parent's text comes before its children's, and children go in index order.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** the first visible text view under a view that says this */
    public static TextView findText(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // Matches on the characters only, so a styled text still matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** the texts of the dialog showing, or an empty list */
    public static List<String> dialogTexts()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read; if it was dismissed the list is empty even while an
        // older one still shows.
        return (dialog != null && dialog.isShowing()) ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** clicks a view of the dialog showing, then lets the app run for a second */
    public static void clickInDialog(int id)
    {
        // Throws a NullPointerException when no dialog was shown or it has no view with this id.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        run(1000);
    }

    /** a field of the app's that no test can reach otherwise */
    public static Object field(Object object, String name)
    {
        // The nearest declaration wins, so a subclass field hides one of the same name above it.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // declared higher up
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static void deliverStartedServices()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null)
        {
            started.add(intent);
        }
        // Robolectric lists each bind among the started services too, after the start that came
        // before it; a bind does not start the service
        int binds = app.getBoundServiceConnections().size();
        // A start then a bind in one round leaves [start, bind] and one new bind, so the last
        // entry goes and the start remains; a bind whose entry has not shown up yet stays for a
        // later round.
        for (; sBinds < binds && !started.isEmpty(); sBinds++)
        {
            started.remove(started.size() - 1);
        }
        for (Intent start : started)
        {
            // Starts of other services are dropped; each started intent must name its component.
            if (HelperService.class.getName().equals(start.getComponent().getClassName()))
            {
                service.withIntent(start).startCommand(0, ++sStartId);
            }
        }
    }
}
