/*
 * Converts a spreadsheet (.xlsx) into the tab-separated novel list, used as the last fallback.
 * convertNovels opens the file as a zip, loads the shared-string table with readShared, picks a
 * worksheet with firstSheet, and streams its rows through writeRows into a .part file. That file
 * replaces the target only after at least one row was written, and the meta file is written last.
 * column turns cell references into indexes so writeRows can pad skipped cells. Both parsers
 * stream with XmlPullParser, writing rows as they are read.
 */
package com.aldaria.app;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** txt.xlsx → novels.tsv：小说目录的最后一道回落。 */
public abstract class ResourceLoader {

    /**
     * 读 xlsx 的共享字符串表和第一张工作表，每行一条、单元格用 tab 隔开写进 tsv（和 novels.zip 里
     * names.txt 同款），再写 meta {"count":行数,"url":""}。读不了或没有行就返回 false，不留半截 tsv。
     */
    public static boolean convertNovels(File xlsx, File tsv, File meta) {
        // The .part file sits beside the target so the final renameTo stays within one directory.
        File tmp = new File(tsv.getParentFile(), tsv.getName() + ".part");
        try (ZipFile zip = new ZipFile(xlsx)) {
            List<String> shared = new ArrayList<>();
            ZipEntry ss = zip.getEntry("xl/sharedStrings.xml");
            // A missing shared-string table is allowed; shared then stays empty.
            if (ss != null) try (InputStream in = zip.getInputStream(ss)) { readShared(in, shared); }
            ZipEntry sheet = firstSheet(zip);
            // Every exception thrown in this block is caught below, which deletes the .part file
            // and returns false.
            if (sheet == null) throw new Exception("没有工作表");
            int rows;
            try (InputStream in = zip.getInputStream(sheet);
                 Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8), 65536)) {
                // The writer is closed by the end of this block, so all rows are flushed before
                // the row count is checked and the file renamed.
                rows = writeRows(in, shared, w);
            }
            if (rows == 0) throw new Exception("表里没有行");
            // If the old tsv cannot be removed, it stays untouched and the new data is discarded.
            if (tsv.exists() && !tsv.delete()) throw new Exception("旧文件删除失败");
            if (!tmp.renameTo(tsv)) throw new Exception("文件落地失败");
            // Meta is written only once the tsv is in place; a failure here still returns false
            // even though the new tsv is already there.
            try (FileOutputStream out = new FileOutputStream(meta)) {
                JSONObject o = new JSONObject(); o.put("count", rows); o.put("url", "");
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Throwable t) {
            Log.w("ResourceLoader", "xlsx convert failed: " + t);
            tmp.delete();
            return false;
        }
    }

    /** sheet1.xml, or else the first xl/worksheets/*.xml entry in the archive. */
    public static ZipEntry firstSheet(ZipFile zip) {
        ZipEntry e = zip.getEntry("xl/worksheets/sheet1.xml");
        if (e != null) return e;
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry z = en.nextElement();
            String n = z.getName();
            // Index 14 is the length of "xl/worksheets/", so only entries directly in that folder
            // match, and the pick follows zip entry order rather than sheet number.
            if (n.startsWith("xl/worksheets/") && n.endsWith(".xml") && n.indexOf('/', 14) < 0) return z;
        }
        return null;
    }

    /** Each <si> is one string; rich text runs (<r><t>) are joined, phonetic runs (<rPh>) skipped. */
    public static void readShared(InputStream in, List<String> out) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, "UTF-8");
        StringBuilder sb = null;
        // ph counts phonetic-run nesting, so text inside <rPh>…<t> is skipped even though inT is
        // set.
        boolean inT = false; int ph = 0;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            String n = p.getName();
            if (ev == XmlPullParser.START_TAG) {
                // Strings are added in <si> order, so a list index equals the number that "s"
                // cells store.
                if ("si".equals(n)) sb = new StringBuilder();
                else if ("rPh".equals(n)) ph++;
                else if ("t".equals(n)) inT = true;
            } else if (ev == XmlPullParser.END_TAG) {
                // The null check keeps text outside any <si> from being added.
                if ("si".equals(n) && sb != null) { out.add(sb.toString()); sb = null; }
                else if ("rPh".equals(n)) ph--;
                else if ("t".equals(n)) inT = false;
            } else if (ev == XmlPullParser.TEXT && inT && ph == 0 && sb != null) sb.append(p.getText());
        }
    }

    /**
     * Writes one line per <row>. A cell's column comes from its r attribute ("C7" is column 2), so
     * a missing or empty cell leaves an empty field and later cells keep their column.
     */
    public static int writeRows(InputStream in, List<String> shared, Writer w) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, "UTF-8");
        List<String> row = null;
        String type = null; int col = 0;
        StringBuilder val = null;
        int rows = 0;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            String n = p.getName();
            if (ev == XmlPullParser.START_TAG) {
                if ("row".equals(n)) row = new ArrayList<>();
                else if ("c".equals(n) && row != null) {
                    type = p.getAttributeValue(null, "t");
                    String ref = p.getAttributeValue(null, "r");
                    // A cell without an r attribute goes at the next free position.
                    col = ref == null ? row.size() : column(ref);
                    val = new StringBuilder();
                } else if (("v".equals(n) || "t".equals(n)) && val != null) {
                    // nextText leaves the parser on the element's end tag, so the END_TAG branch
                    // never sees v or t. Several inline <t> parts in one cell are concatenated.
                    val.append(p.nextText());
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if ("c".equals(n) && row != null && val != null) {
                    String s = val.toString();
                    // 共享字符串存的是下标
                    if ("s".equals(type) && s.length() > 0) s = shared.get(Integer.parseInt(s.trim()));
                    while (row.size() < col) row.add("");
                    // Tabs and line breaks become spaces, so each row stays on one line and its
                    // field count is unchanged.
                    row.add(s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
                    val = null;
                } else if ("row".equals(n) && row != null) {
                    // Only cells present in the sheet are added, so trailing empty cells produce
                    // no trailing tabs.
                    w.write(TextUtils.join("\t", row));
                    w.write('\n');
                    // A <row> with no cells still counts and writes an empty line.
                    rows++;
                    row = null;
                }
            }
        }
        return rows;
    }

    /** Column index of a cell reference: "A1" → 0, "Z3" → 25, "AB12" → 27. */
    public static int column(String ref) {
        int c = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++)
            c = c * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        return c - 1;
    }
}
