/*
 * Browses external storage as a simple list and hands a chosen .cs or .txt file back to the
 * activity that started it. On Android M and later it first asks for read-storage permission and
 * starts at the storage root only once that is granted. If the permission is refused, it finishes
 * with no result. Each call to load rebuilds the list for one directory and installs a click
 * listener holding a File list that runs parallel to the shown names, so a row's position selects
 * its File. Tapping a directory loads it in place, while tapping a file returns it as a file Uri
 * with RESULT_OK and closes the picker.
 */
package com.dz.quick.Offseting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends AppCompatActivity {
    /**
     * Only this activity uses this request code, and onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int REQ_PERM_LOCAL = 3001;

    private ListView listView;
    /**
     * The directory currently shown; each call to load replaces it.
     */
    private File current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The first listing waits for onRequestPermissionsResult, which starts at the root
            // only if the permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_PERM_LOCAL);
        } else {
            startAtRoot();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERM_LOCAL) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAtRoot();
            } else {
                // Refusal closes the picker without calling setResult, so the caller receives
                // RESULT_CANCELED and no data.
                finish();
            }
        }
    }

    private void startAtRoot() {
        File root = Environment.getExternalStorageDirectory();
        load(root);
    }

    private void load(File dir) {
        current = dir;
        File[] files = dir.listFiles();
        List<String> names = new ArrayList<String>();
        final List<File> refs = new ArrayList<File>();

        // The '..' row always comes first and only exists when the directory has a parent, so at
        // the filesystem root it is left out.
        if (dir.getParentFile() != null) {
            names.add("..");
            refs.add(dir.getParentFile());
        }
        // listFiles returns null when the path cannot be listed, and then only the '..' row is
        // shown.
        if (files != null) {
            Arrays.sort(files, new FileComparator());
            // Show visible directories and only .cs / .txt files
            for (File f : files) {
                if (f.isHidden()) continue;
                if (f.isDirectory()) {
                    names.add(f.getName());
                    refs.add(f);
                } else {
                    // Lowercasing makes the extension test ignore case, so 'DUMP.CS' is accepted
                    // as well as 'dump.cs'.
                    String ln = f.getName().toLowerCase();
                    if (ln.endsWith(".cs") || ln.endsWith(".txt")) {
                        names.add(f.getName());
                        refs.add(f);
                    }
                }
            }
        }

        // names and refs were appended in lockstep, so row i of this adapter corresponds to
        // refs.get(i).
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FileClickListener(refs));
    }

    /**
     * Puts directories before files and otherwise orders by name ignoring case: folder 'b' comes
     * before file 'A.cs', and 'a.txt' comes before 'B.txt'.
     */
    private class FileComparator implements Comparator<File> {
        public int compare(File a, File b) {
            if (a.isDirectory() && !b.isDirectory()) return -1;
            if (!a.isDirectory() && b.isDirectory()) return 1;
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    private class FileClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final List<File> refs;

        FileClickListener(List<File> refs) {
            this.refs = refs;
        }

        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            // The position is used directly as an index into refs, which only works because load
            // built refs in the same order as the displayed names.
            File f = refs.get(position);
            if (f.isDirectory()) {
                load(f);
            } else {
                Intent i = new Intent();
                // The caller reads this file Uri back with getData in its onActivityResult.
                i.setData(Uri.fromFile(f));
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }
}
