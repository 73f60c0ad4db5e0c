/*
 * Lets the user pick a dump file, parses it in the background and shows the results in three
 * tabbed lists: all entries, methods and fields. Picking tries ACTION_OPEN_DOCUMENT first, then
 * ACTION_GET_CONTENT, then the in-app FilePickerActivity after any needed storage permission.
 * Every route ends in onActivityResult, which stores the Uri, shows the file's name and size, and
 * starts ParseTask. ParseTask fills the methods and fields adapters and builds the all list from
 * both. Search sends one query to all three adapters and re-enables its button only after each
 * adapter has reported back, while Copy All exports whichever adapter currentTab selects.
 */
package com.dz.quick.Offseting;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * The two pick request codes are handled the same way in onActivityResult, while REQ_PERM is
     * only checked in onRequestPermissionsResult.
     */
    private static final int REQ_PICK_SAF = 1001;
    private static final int REQ_PICK_LOCAL = 1002;
    private static final int REQ_PERM = 2001;

    private TextView tvFileInfo, tvCount;
    private EditText etSearch;
    private Button btnSearch, btnCopyAll, tabAll, tabMethods, tabFields;
    private ListView listAll, listMethods, listFields;
    private ProgressBar progress;

    /**
     * Holds the selected file and is read by ParseTask on its background thread, so it is assigned
     * before parsing starts.
     */
    private Uri currentUri = null;
    private OffsetAdapter allAdapter, methodsAdapter, fieldsAdapter;

    /**
     * Selects the tab: 0 is all, 1 is methods and 2 is fields, and currentAdapter maps each value
     * to its adapter.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        tvFileInfo = findViewById(R.id.tvFileInfo);
        etSearch = findViewById(R.id.etSearch);
        tvCount = findViewById(R.id.tvCount);
        progress = findViewById(R.id.progress);

        tabAll = findViewById(R.id.tabAll);
        tabMethods = findViewById(R.id.tabMethods);
        tabFields = findViewById(R.id.tabFields);

        btnCopyAll = findViewById(R.id.btnCopyAll);
        btnSearch = findViewById(R.id.btnSearch);

        listAll = findViewById(R.id.listAll);
        listMethods = findViewById(R.id.listMethods);
        listFields = findViewById(R.id.listFields);

        allAdapter = new OffsetAdapter(this);
        methodsAdapter = new OffsetAdapter(this);
        fieldsAdapter = new OffsetAdapter(this);

        listAll.setAdapter(allAdapter);
        listMethods.setAdapter(methodsAdapter);
        listFields.setAdapter(fieldsAdapter);

        // Runs before any listener is attached, so the screen starts in the all-tab state before
        // any click can arrive.
        switchTab(0);

        tabAll.setOnClickListener(new TabAllListener());
        tabMethods.setOnClickListener(new TabMethodsListener());
        tabFields.setOnClickListener(new TabFieldsListener());

        btnCopyAll.setOnClickListener(new CopyAllListener());
        btnSearch.setOnClickListener(new SearchListener());
    }

    private OffsetAdapter currentAdapter() {
        if (currentTab == 0) return allAdapter;
        if (currentTab == 1) return methodsAdapter;
        // Any value other than 0 or 1 falls through to the fields adapter.
        return fieldsAdapter;
    }

    private void switchTab(int tab) {
        currentTab = tab;
        // The selected tab's button is disabled, which both marks it as active and makes tapping
        // it again do nothing.
        tabAll.setEnabled(tab != 0);
        tabMethods.setEnabled(tab != 1);
        tabFields.setEnabled(tab != 2);
        listAll.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        listMethods.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        listFields.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        // The count always describes the visible tab, because each adapter keeps its own list.
        tvCount.setText(currentAdapter().getCount() + " results");
    }

    private void runSearch() {
        final String q = etSearch.getText().toString();
        // The button stays disabled until SearchDoneRunnable has run total times, so this button
        // cannot start a second search while one is running.
        btnSearch.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // Shared counter: the listener finishes the search once all three adapters report back
        final int[] done = new int[1];
        // total must equal the number of filterBackground calls below; if it is higher, the
        // spinner never hides, and if it is lower, it hides too early.
        final int total = 3;
        // A one-element array gives the listener a mutable counter through a final reference, and
        // a new array each search restarts the count at zero.
        final SearchDoneRunnable listener = new SearchDoneRunnable(done, total);

        // One listener instance is shared, so all three completions increment the same counter.
        allAdapter.filterBackground(q, listener);
        methodsAdapter.filterBackground(q, listener);
        fieldsAdapter.filterBackground(q, listener);
    }

    /**
     * Has the public single-View signature that Android requires for a click handler named in a
     * layout's onClick attribute.
     */
    public void onPickClicked(View v) {
        pickFile();
    }

    private void pickFile() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/*", "application/octet-stream"});
            // The chooser starts even when nothing can open the intent, so that case is thrown here
            // to reach the next route.
            if (i.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
            startActivityForResult(Intent.createChooser(i, "Select dump.cs"), REQ_PICK_SAF);
        } catch (Exception e) {
            // Second route: the same filters with ACTION_GET_CONTENT, tried when the document
            // picker route threw.
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/*", "application/octet-stream"});
                if (i.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
                startActivityForResult(Intent.createChooser(i, "Select dump.cs"), REQ_PICK_SAF);
            } catch (Exception e2) {
                // Last route, reached only when both intent routes fail, is the in-app file
                // browser.
                ensureStoragePermissionAndOpenLocal();
            }
        }
    }

    private void ensureStoragePermissionAndOpenLocal() {
        // Below Android M the permission is granted at install time, so the browser opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_PERM);
        } else {
            startActivityForResult(new Intent(this, FilePickerActivity.class), REQ_PICK_LOCAL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERM) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant goes straight into the local browser, so the user does not have to tap
                // pick again.
                startActivityForResult(new Intent(this, FilePickerActivity.class), REQ_PICK_LOCAL);
            } else {
                tvFileInfo.setText("Storage permission denied.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pick routes are handled alike; a cancelled pick or a missing Intent leaves the
        // current file and its results as they were.
        if ((requestCode == REQ_PICK_SAF || requestCode == REQ_PICK_LOCAL) && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // Only the read and write grant bits are passed on, since those are the flags
                    // takePersistableUriPermission accepts. A Uri with no persistable grant, such
                    // as the file Uri from FilePickerActivity, makes the call throw, and that is
                    // ignored so loading still goes ahead.
                    int flags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, flags);
                } catch (Exception ignored) {
                }
                currentUri = uri;
                String name = queryDisplayName(uri);
                long size = querySize(uri);
                // Falls back to 'Selected file' when no display name is found and leaves out the
                // size when querySize returns -1; for example, a 1536-byte dump.cs shows as
                // 'dump.cs  •  1.5 KB'.
                String info = (name != null ? name : "Selected file")
                        + (size >= 0 ? "  •  " + humanSize(size) : "");
                tvFileInfo.setText(info);
                parseCurrentFile();
            }
        }
    }

    private void parseCurrentFile() {
        // There is nothing to parse until a file has been chosen.
        if (currentUri == null) return;
        final ContentResolver cr = getContentResolver();
        progress.setVisibility(View.VISIBLE);
        // The spinner shown here is hidden again in onPostExecute, whether parsing succeeded or
        // failed.
        new ParseTask(cr).execute();
    }

    /**
     * Returns null when the query gives no cursor, no row or no display-name column, or when it
     * throws; the finally block closes the cursor even after the early return.
     */
    private String queryDisplayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Follows the same pattern as queryDisplayName, with -1 meaning the size is unknown.
     */
    private long querySize(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0) return cursor.getLong(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1L;
    }

    /**
     * Chooses the power of 1024 from the logarithm: 1536 gives exp 1 and prefix K, printed as '1.5
     * KB', and 5,000,000 gives exp 2 and prefix M, printed as '4.8 MB'.
     */
    private String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // exp is at least 1 here because bytes is at least 1024, and any long is below 1024^7, so
        // exp - 1 always indexes within K to E.
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), pre);
    }

    private class TabAllListener implements View.OnClickListener {
        public void onClick(View v) {
            switchTab(0);
        }
    }

    private class TabMethodsListener implements View.OnClickListener {
        public void onClick(View v) {
            switchTab(1);
        }
    }

    private class TabFieldsListener implements View.OnClickListener {
        public void onClick(View v) {
            switchTab(2);
        }
    }

    private class CopyAllListener implements View.OnClickListener {
        public void onClick(View v) {
            // Copies only what the visible tab's adapter exports, not all three lists.
            OffsetAdapter adapter = currentAdapter();
            String text = adapter.exportAll();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Without a clipboard service nothing is copied and no toast is shown.
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("offsets", text);
                cm.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this,
                        "Copied " + adapter.getCount() + " items",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SearchListener implements View.OnClickListener {
        public void onClick(View v) {
            runSearch();
        }
    }

    /**
     * Counts completion callbacks, and only the call that brings the count up to total restores
     * the search UI.
     */
    private class SearchDoneRunnable implements Runnable {
        private final int[] done;
        private final int total;

        SearchDoneRunnable(int[] done, int total) {
            this.done = done;
            this.total = total;
        }

        public void run() {
            done[0]++;
            if (done[0] >= total) {
                // The count reported belongs to the visible tab and is read after all three
                // adapters have finished.
                tvCount.setText(currentAdapter().getCount() + " results");
                progress.setVisibility(View.GONE);
                btnSearch.setEnabled(true);
            }
        }
    }

    /**
     * AsyncTask runs doInBackground off the UI thread and onPostExecute on it, so in this class
     * the views and adapters are only touched in onPostExecute.
     */
    private class ParseTask extends AsyncTask<Void, Void, ParseResult> {
        private final ContentResolver resolver;
        /**
         * Set on the background thread when parsing throws, then read in onPostExecute to build
         * the failure message.
         */
        Exception error;

        ParseTask(ContentResolver resolver) {
            this.resolver = resolver;
        }

        protected ParseResult doInBackground(Void... voids) {
            try {
                return Parser.parseAll(resolver, currentUri);
            } catch (Exception e) {
                error = e;
                // A null result is how a failure reaches onPostExecute.
                return null;
            }
        }

        protected void onPostExecute(ParseResult result) {
            progress.setVisibility(View.GONE);
            if (result == null) {
                // On failure every adapter is given an empty list and the count is reset to 0, so
                // the earlier file's entries are replaced.
                tvFileInfo.setText("Failed to parse: " + (error != null ? error.getMessage() : "Unknown error"));
                allAdapter.setData(new ArrayList<OffsetEntry>());
                methodsAdapter.setData(new ArrayList<OffsetEntry>());
                fieldsAdapter.setData(new ArrayList<OffsetEntry>());
                tvCount.setText("0 results");
            } else {
                methodsAdapter.setData(result.methods);
                fieldsAdapter.setData(result.fields);
                // The all list holds methods first and then fields, sized up front to their
                // combined length.
                ArrayList<OffsetEntry> all = new ArrayList<OffsetEntry>(result.methods.size() + result.fields.size());
                all.addAll(result.methods);
                all.addAll(result.fields);
                allAdapter.setData(all);
                tvCount.setText(currentAdapter().getCount() + " results");
            }
        }
    }
}
