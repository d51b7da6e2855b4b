// Stand-in for the phone's launcher: Robolectric, as the host, starts the manifest's launcher
// activity with a stand-in Elnoro sensor advertising nearby, and prints what the screen shows.
// Run with: mvn -q test-compile exec:exec@start
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        new ElnoroSensor("Elnoro 000000000001", "000000000001", "0C:8C:DC:00:00:01", -58).advertise();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Only one second of main-looper time is run before printing, unlike a phone, where the
        // app keeps running; anything the activity posts for later never shows up in the printout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
