/*
 * Tests the novel catalog built from a names list. It is first fetched as novels.zip from the stub
 * host through the page's novelEnsure. A later call is then answered from the stored copy while a
 * newer meta ver is fetched in the background. Without a zip, a local xlsx is converted by
 * ResourceLoader. The helpers build zips and minimal xlsx files in memory, and names() writes
 * 60,000 lines, enough for the stored tsv to pass the 1 MiB size check that a one-line list fails.
 */
package com.aldaria.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The novel catalog: from the page, its zip and xlsx sources, and ResourceLoader's conversion. */
@RunWith(RobolectricTestRunner.class)
public class NovelCatalogTest {

    TestSupport t;
    Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { t = new TestSupport(); }

    @After public void tearDown() { t.close(); }

    @Test public void catalogFromPageThenFastPathThenUpgrade() throws Exception {
        // Each names line is prefix, index, tab, 作者 and the index again, so this list starts with
        // 甲0\t作者0, while novel_paths.txt holds a single line.
        t.put("novels.zip", zip("names.txt", names("甲"), "novel_paths.txt", "甲0\t/a/0.txt\n"));
        t.put("novels-meta.json", "{\"ver\":\"2026.01.01\"}".getBytes());
        t.launch();
        t.mx().novelEnsure();
        // The done call arrives later, so the looper is idled every 30 ms for up to 20 s until the
        // page's __mxNovelDone script shows up.
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(t.lastJs()).contains("__mxNovelDone"), 20000));
        assertEquals("window.__mxNovelDone&&window.__mxNovelDone(true,\"\")", t.lastJs());
        // A line such as 甲12345\t作者12345\n is 24 UTF-8 bytes, so 60,000 lines come to about 1.2
        // MB, above the 1,048,576 bar.
        assertTrue(NovelCatalog.tsvFile(app).length() > 1024 * 1024);
        assertEquals("甲0\t/a/0.txt\n", NovelCatalog.readAll(NovelCatalog.pathsFile(app)));
        assertEquals("2026.01.01", NovelCatalog.metaVer(app));
        assertEquals("zip", NovelCatalog.sourceFmt(app));
        // the next call is answered at once, and a newer ver on the server is fetched in the background
        t.put("novels.zip", zip("names.txt", names("乙"), "novel_paths.txt", "乙0\t/b/0.txt\n"));
        t.put("novels-meta.json", "{\"ver\":\"2026.02.01\"}".getBytes());
        // resetVerCheck clears the state that limits meta ver checks, so this second call looks at
        // the server's newer ver.
        NovelCatalog.resetVerCheck();
        t.mx().novelEnsure();
        TestSupport.idleUntil(() -> true, 0);
        // The stored catalog answers at once, so a single idle is enough for the done call; the
        // upgrade is awaited separately below.
        assertEquals("window.__mxNovelDone&&window.__mxNovelDone(true,\"\")", t.lastJs());
        assertTrue(TestSupport.idleUntil(() -> "2026.02.01".equals(NovelCatalog.metaVer(app)), 20000));
        // The background upgrade replaced the tsv with the 乙 list.
        assertTrue(NovelCatalog.readAll(NovelCatalog.tsvFile(app)).startsWith("乙0\t"));
    }

    @Test public void xlsxFallbackWhenNoHostHasTheZip() throws Exception {
        File xlsx = NovelCatalog.xlsxFile(app);
        xlsx.getParentFile().mkdirs();
        StringBuilder rows = new StringBuilder();
        // Each row has an inline string 书i and a numeric cell i; 40,000 of them, stored
        // uncompressed, make a file over 1 MiB.
        for (int i = 0; i < 40_000; i++) rows.append("<row><c t=\"inlineStr\"><is><t>书").append(i).append("</t></is></c><c><v>").append(i).append("</v></c></row>");
        xlsx(xlsx, null, rows.toString());
        assertTrue(xlsx.length() > 1024 * 1024);
        // No novels.zip was put on the stub, so ensureAsync has to convert the xlsx already on
        // disk.
        assertTrue(ensure());
        assertEquals("xlsx", NovelCatalog.sourceFmt(app));
        assertTrue(NovelCatalog.readAll(NovelCatalog.tsvFile(app)).startsWith("书0\t0\n书1\t1\n"));
        assertEquals(40_000, new org.json.JSONObject(NovelCatalog.readAll(NovelCatalog.metaFile(app))).getInt("count"));
        // a damaged one fails and is deleted
        NovelCatalog.tsvFile(app).delete();
        // 1100 KiB of zeros is over the size bar but is not a zip, so the conversion fails and the
        // file is removed.
        Files.write(xlsx.toPath(), new byte[1100 * 1024]);
        assertFalse(ensure());
        assertFalse(xlsx.exists());
    }

    @Test public void convertsSharedInlineNumbersAndEmptyCells() throws Exception {
        File x = new File(app.getCacheDir(), "t.xlsx"), tsv = new File(app.getCacheDir(), "n.tsv"), meta = new File(app.getCacheDir(), "m.json");
        // Shared string 0 is 书名, and string 1 joins the two rich-text runs 作 and 者 while dropping
        // the rPh text zz. Row 1 has no B cell, so an empty column is kept between A and C. B2 is
        // an empty self-closed cell, and C2 is the plain number 3.5.
        xlsx(x, "<sst><si><t>书名</t></si><si><r><t>作</t></r><r><t>者</t></r><rPh><t>zz</t></rPh></si></sst>",
                "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>"
                + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>三体</t></is></c><c r=\"B2\"/><c r=\"C2\"><v>3.5</v></c></row>");
        assertTrue(ResourceLoader.convertNovels(x, tsv, meta));
        assertEquals("书名\t\t作者\n三体\t\t3.5\n", NovelCatalog.readAll(tsv));
        // count is the number of rows written (2 here), and url is empty.
        assertEquals("{\"count\":2,\"url\":\"\"}", NovelCatalog.readAll(meta));
        tsv.delete();
        Files.write(x.toPath(), "not a zip".getBytes());
        // Input that is not a zip fails, and so does an xlsx with no rows; neither leaves the tsv
        // or its .part file behind.
        assertFalse(ResourceLoader.convertNovels(x, tsv, meta));
        xlsx(x, null, "");
        assertFalse(ResourceLoader.convertNovels(x, tsv, meta));
        assertFalse(tsv.exists());
        assertFalse(new File(app.getCacheDir(), "n.tsv.part").exists());
    }

    @Test public void zipWithoutNamesOrTooSmallIsRefused() throws Exception {
        StatsReporter.init(app);
        t.put("novels.zip", zip("novel_paths.txt", "x\n"));
        // A zip without names.txt is refused, and so is one whose names.txt is a single short
        // line; neither stores a tsv or leaves anything in the site directory.
        assertFalse(NovelCatalog.fetchZipOnce(app, null, true, 0));
        t.put("novels.zip", zip("names.txt", "a\tb\n", "novel_paths.txt", "x\n"));
        assertFalse(NovelCatalog.fetchZipOnce(app, null, true, 0));
        assertFalse(NovelCatalog.tsvFile(app).exists());
        assertArrayEquals(new String[0], SiteManager.siteDir(app).list());
    }

    boolean ensure() throws Exception {
        // The one-slot array lets the anonymous listener hand back the result; null means onDone
        // has not run yet.
        Boolean[] done = new Boolean[1];
        NovelCatalog.ensureAsync(app, new NovelCatalog.Listener() {
            @Override public void onProgress(int percent, String message) {}
            @Override public void onDone(boolean ok, String error) { done[0] = ok; }
        });
        assertTrue(TestSupport.idleUntil(() -> done[0] != null, 20000));
        return done[0];
    }

    static byte[] names(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60_000; i++) sb.append(prefix).append(i).append("\t作者").append(i).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of name, content pairs; contents are byte[] or String. */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            // Entries go in name/content pairs. An odd count throws ArrayIndexOutOfBoundsException
            // at the last name, and content that is neither byte[] nor String throws
            // ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                z.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    /** An xlsx holding sharedStrings (when given) and the first sheet's rows, stored uncompressed. */
    static void xlsx(File f, String shared, String rows) throws Exception {
        try (OutputStream os = new FileOutputStream(f); ZipOutputStream z = new ZipOutputStream(os)) {
            // Without compression the stored size stays close to the row text, which is what lets
            // 40,000 short rows pass 1 MiB.
            z.setLevel(Deflater.NO_COMPRESSION);
            if (shared != null) { z.putNextEntry(new ZipEntry("xl/sharedStrings.xml")); z.write(shared.getBytes(StandardCharsets.UTF_8)); }
            z.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            // Rows are wrapped in worksheet and sheetData, so an empty string still gives a
            // well-formed sheet with no rows.
            z.write(("<worksheet><sheetData>" + rows + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
