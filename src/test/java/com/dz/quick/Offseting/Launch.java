package com.dz.quick.Offseting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The start. Robolectric is the Android host here: this starts MainActivity as the launcher does,
 * presses Pick, answers the chooser with the file named by -Ddump, waits for the parse and prints
 * the screen. Surefire runs it only when named:
 * mvn -q test -Dtest=Launch -Ddump=path/to/dump.cs
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String dump = System.getProperty("dump");
        if (dump != null && !dump.isEmpty()) {
            pick(main, Uri.fromFile(new File(dump).getAbsoluteFile()));
            settle(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        }
        System.out.println(text(main, R.id.tvFileInfo));
        System.out.println(text(main, R.id.tvCount));
        ListView list = visibleList(main);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + text(row, R.id.tvMember) + " | " + text(row, R.id.tvClass) + " | "
                    + text(row, R.id.tvNs) + " | " + text(row, R.id.tvType) + " | " + text(row, R.id.tvOffsetChip));
        }
    }

    /** Gives the host a document picker, as a device has, so Pick starts the chooser. */
    static void documentPicker(Activity main) {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "PickActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), picker);
    }

    /** Presses the pick button and answers the chooser it starts with RESULT_OK and uri. */
    static void pick(MainActivity main, Uri uri) {
        documentPicker(main);
        main.findViewById(R.id.btnPick).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Lets background work and the main looper run until done holds, for at most ten seconds. */
    static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    static ListView visibleList(MainActivity main) {
        for (int id : new int[]{R.id.listAll, R.id.listMethods, R.id.listFields}) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) return main.findViewById(id);
        }
        return null;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
