// The start: runs MainActivity under Robolectric with Bluetooth on, the permissions granted and two
// stand-in boards powered on, lets the first scan finish and prints the device list, a line a row.
// Run with: mvn -q test -Dtest=StartBmsStudio
package com.bravovo.standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.bravovo.bms_studio.MainActivity;
import com.bravovo.bms_studio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartBmsStudio {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** Bluetooth on, the permissions granted, one new and one old board powered on. */
    public static StandInBms[] powerOnBoards() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        StandInBms newBoard = new StandInBms(StandInBms.Kind.NEW, "DXB23512345", "AA:BB:CC:00:00:01", -60);
        StandInBms oldBoard = new StandInBms(StandInBms.Kind.OLD, "TBA21800042", "AA:BB:CC:00:00:02", -72);
        newBoard.powerOn();
        oldBoard.powerOn();
        return new StandInBms[]{newBoard, oldBoard};
    }

    /** The texts of each row of the device list, joined by spaces. */
    public static String rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.ble_recycler_view);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View view = row.getChildAt(j);
                if (view instanceof TextView) out.append(j == 0 ? "" : "  ").append(((TextView) view).getText());
            }
            out.append('\n');
        }
        return out.toString();
    }

    @Test
    public void start() {
        powerOnBoards();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.print(rows(activity));
    }
}
