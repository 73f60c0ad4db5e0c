/*
 * These Robolectric tests drive MainActivity end to end. A dump reaches it either through the
 * chooser path in Launch.pick or as a content Uri served by the Docs provider. The tests wait for
 * the background parse by polling the progress view, then check the three lists, the tabs, search,
 * and copying to the clipboard. DUMP is shared with FilePickerActivityTest, and write is shared
 * with ParserTest.
 */
package com.dz.quick.Offseting;

import static com.dz.quick.Offseting.Launch.settle;
import static com.dz.quick.Offseting.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * There are two classes in two namespaces, with three fields that each carry an offset comment
     * (hp, Speed, open) and two methods. Only Jump has an RVA line above it, so Show later shows
     * offset 0x0, and the parse yields five entries: two methods and three fields.
     */
    static final String DUMP = "// Namespace: Game\n"
            + "public class Player\n{\n"
            + "\tpublic int hp; // 0x10\n"
            + "\tpublic float Speed; // 0x14\n"
            + "\t// RVA: 0x1A2B Offset: 0x5A2B VA: 0x1A2B\n"
            + "\tpublic void Jump() { }\n}\n"
            + "// Namespace: Game.UI\n"
            + "internal class Menu\n{\n"
            + "\tprivate bool open; // 0x18\n"
            + "\tpublic void Show() { }\n}\n";

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    static File write(String name, String content) throws IOException {
        // The file goes in the app cache directory and is overwritten if a file of that name
        // already exists.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static void load(MainActivity main, Uri uri) {
        // The chooser path is used even for file Uris, so the picked Uri reaches MainActivity as a
        // RESULT_OK answer.
        Launch.pick(main, uri);
        // The progress view hides after a failed parse too, so this also waits correctly for the
        // missing-file case.
        settle(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void startsOnTheTabsLayoutWithAllActive() {
        assertEquals("0 results", text(main, R.id.tvCount));
        // The active tab is marked by being disabled, while the other tabs stay enabled.
        assertFalse(main.findViewById(R.id.tabAll).isEnabled());
        assertTrue(main.findViewById(R.id.tabMethods).isEnabled());
        assertTrue(main.findViewById(R.id.tabFields).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.listAll).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listMethods).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
    }

    /** A document provider as the chooser's pick comes from, giving a display name and a size. */
    public static class Docs extends ContentProvider {
        /**
         * The field is static so that the provider instance Robolectric creates serves whatever
         * file the test sets; it must be set before any query or open.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection and selection are ignored; every query returns one row with the file's name
         * and its length in bytes.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickThroughTheChooserShowsNameAndSizeThenParses() throws IOException {
        // The padding line starts with "//", so it adds no entries (the count is still five). It
        // pads the text to 1535 characters, and the newline makes 1536 ASCII bytes, which is 1536
        // / 1024 = 1.5 KB.
        StringBuilder padded = new StringBuilder(DUMP).append("//");
        while (padded.length() < 1535) padded.append('x');
        Docs.file = write("dump.cs", padded.append('\n').toString());
        Robolectric.setupContentProvider(Docs.class, "docs");

        // Once an ACTION_OPEN_DOCUMENT handler resolves, Pick starts a chooser instead of the
        // built-in browser.
        Launch.documentPicker(main);
        click(R.id.btnPick);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select dump.cs", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());

        // A cancelled pick with no data starts no parse, so the progress view stays hidden.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected", text(main, R.id.tvFileInfo));
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());

        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/dump.cs")));
        // The name and size come from the provider's row and appear right away, while the progress
        // view shows that the parse is still running.
        assertEquals("dump.cs  •  1.5 KB", text(main, R.id.tvFileInfo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        settle(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("5 results", text(main, R.id.tvCount));
    }

    @Test
    public void parseFillsTheThreeListsAndAFailureEmptiesThem() throws IOException {
        load(main, Uri.fromFile(write("dump.cs", DUMP)));
        // A file Uri has no provider row, so the info line shows the generic text instead of a
        // name and size.
        assertEquals("Selected file", text(main, R.id.tvFileInfo));
        ListView all = main.findViewById(R.id.listAll);
        ListView methods = main.findViewById(R.id.listMethods);
        ListView fields = main.findViewById(R.id.listFields);
        assertEquals(5, all.getCount());
        // The All list puts the methods first (Jump, Show) and the fields after them.
        assertEquals("public void Jump() { }", ((OffsetEntry) all.getItemAtPosition(0)).member);
        assertEquals("public void Show() { }", ((OffsetEntry) all.getItemAtPosition(1)).member);
        assertEquals("public int hp;", ((OffsetEntry) all.getItemAtPosition(2)).member);
        assertEquals(2, methods.getCount());
        assertEquals(3, fields.getCount());
        assertEquals("5 results", text(main, R.id.tvCount));

        // A failed load clears all three lists and the count, not just the info line.
        load(main, Uri.fromFile(new File(main.getCacheDir(), "missing.cs")));
        assertTrue(text(main, R.id.tvFileInfo).startsWith("Failed to parse: "));
        assertEquals(0, all.getCount() + methods.getCount() + fields.getCount());
        assertEquals("0 results", text(main, R.id.tvCount));
    }

    @Test
    public void tabsSwitchTheVisibleListAndTheCount() throws IOException {
        load(main, Uri.fromFile(write("dump.cs", DUMP)));
        click(R.id.tabMethods);
        // Only the selected tab's list is visible, and the count follows that list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.listMethods).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listAll).getVisibility());
        assertFalse(main.findViewById(R.id.tabMethods).isEnabled());
        assertTrue(main.findViewById(R.id.tabAll).isEnabled());
        assertEquals("2 results", text(main, R.id.tvCount));
        click(R.id.tabFields);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listFields).getVisibility());
        assertEquals("3 results", text(main, R.id.tvCount));
        click(R.id.tabAll);
        assertEquals("5 results", text(main, R.id.tvCount));
    }

    @Test
    public void searchFiltersAllListsInTheBackgroundIgnoringCase() throws IOException {
        load(main, Uri.fromFile(write("dump.cs", DUMP)));
        EditText query = main.findViewById(R.id.etSearch);
        // The query is in uppercase while the field is named Speed, so this match only works if
        // case is ignored.
        query.setText("SPEED");
        click(R.id.btnSearch);
        // While the filter runs in the background, the button stays disabled and the progress view
        // shows; settle waits for the button to be enabled again.
        assertFalse(main.findViewById(R.id.btnSearch).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        settle(() -> main.findViewById(R.id.btnSearch).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        assertEquals("1 results", text(main, R.id.tvCount));
        assertEquals(0, ((ListView) main.findViewById(R.id.listMethods)).getCount());
        assertEquals(1, ((ListView) main.findViewById(R.id.listFields)).getCount());

        // A query of only spaces brings back all five entries.
        query.setText("  ");
        click(R.id.btnSearch);
        settle(() -> main.findViewById(R.id.btnSearch).isEnabled());
        assertEquals("5 results", text(main, R.id.tvCount));
    }

    @Test
    public void copyAllCopiesTheVisibleTabsBlocks() throws IOException {
        load(main, Uri.fromFile(write("dump.cs", DUMP)));
        click(R.id.tabMethods);
        click(R.id.btnCopyAll);
        // Blocks are joined by a blank line with no newline at the end. Methods use the "Function"
        // label, and Show, which has no RVA, copies as offset 0x0.
        assertEquals("Namespace : Game\nClass Name : public class Player\nFunction : public void Jump() { }\n"
                + "Offset Type : Method\nOffset : 0x1A2B\n\n"
                + "Namespace : Game.UI\nClass Name : internal class Menu\nFunction : public void Show() { }\n"
                + "Offset Type : Method\nOffset : 0x0", clip());
        assertEquals("Copied 2 items", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowCopiesItsBlock() throws IOException {
        load(main, Uri.fromFile(write("dump.cs", DUMP)));
        click(R.id.tabFields);
        ListView fields = main.findViewById(R.id.listFields);
        // Running the main looper forward lets the ListView lay out its rows, so getChildAt(0) has
        // a view to click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        fields.getChildAt(0).performClick();
        // A field block uses the "Field" label, and its offset is the one from the field's
        // comment.
        assertEquals("Namespace : Game\nClass Name : public class Player\nField : public int hp;\n"
                + "Offset Type : Field\nOffset : 0x10", clip());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}
