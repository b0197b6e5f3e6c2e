/*
 * Stand-in for the phone around the app, which Robolectric as the host lacks: holding a tag to it,
 * and the user's taps. It starts MainActivity with a new StandInTag's discovery intent, then takes
 * each word of the system property "taps" in order: "name=text" types text into the EditText whose
 * id is name, and a bare "name" clicks that view and prints the log in resultView_MF1.
 *   mvn -q test -Dtest=Phone -Dtaps="xunka kuaihao=3 inputdata=ABCD xieru duqu"
 * Its name matches none of Surefire's test patterns, so the plain test run leaves it out.
 */
package com.example.nfc_15693;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new StandInTag().discoveryIntent()).setup().get();
        for (String word : System.getProperty("taps", "").trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            String log = tap(activity, word);
            if (!word.contains("=")) System.out.println(log);
        }
    }

    /** Types ("name=text") or clicks ("name") as the user would, and returns the log after it. */
    static String tap(MainActivity activity, String word) {
        String[] parts = word.split("=", 2);
        View view = activity.findViewById(
                activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
        if (parts.length == 2) {
            ((EditText) view).setText(parts[1]);
        } else {
            view.performClick();
        }
        return activity.resultView_MF1.getText().toString();
    }
}
