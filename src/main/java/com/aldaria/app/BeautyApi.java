/*
 * Fetches a random image link from a fixed table of endpoints and returns the outcome as a JSON
 * string. randomLink filters and shuffles the table, then for each source it calls either
 * fromJson, which reads a link from a JSON body, or fromRedirect, which reads a Location header
 * first via head and then via getLocation. abs resolves relative links against the endpoint.
 * randomLink lets no exception escape: each failure becomes an error JSON built by err.
 */
package com.aldaria.app;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Picks a random image source and returns a fresh random image link. */
public abstract class BeautyApi {

    /** slug, redirect-endpoint  — xxapi returns JSON instead of a redirect. */
    public static final String[][] SRC = {
        {"suiji", "https://api.yviii.com/img/suiji/"},
        {"meitu", "https://api.yviii.com/img/meitu/"},
        {"baisi", "https://api.yviii.com/img/baisi/"},
        {"heisi", "https://api.yviii.com/img/heisi/"},
        {"xxapi", "https://v2.xxapi.cn/api/meinvpic"},
    };

    /**
     * @param cat one of suiji | meitu | baisi | heisi | xxapi, or "" for any source
     * @return JSON: {"ok":true,"link":"...","src":"suiji"} or {"ok":false,"err":"..."}
     */
    public static String randomLink(String cat) {
        // A blank category matches every source. An unknown one leaves the pool empty, and the
        // next line refills it with every source, so the pool is never empty.
        String want = cat == null ? "" : cat.trim();
        List<String[]> pool = new ArrayList<>();
        for (String[] s : SRC) if (want.length() == 0 || want.equals(s[0])) pool.add(s);
        if (pool.isEmpty()) for (String[] s : SRC) pool.add(s);
        // The shuffle puts the sources in random order, so after a failing endpoint the next one
        // tried is random.
        Collections.shuffle(pool);

        String lastErr = null;
        // Try several different sources before giving up.
        int tries = Math.min(pool.size(), 5);
        // A named category leaves one source and so a single attempt; with all five sources, each
        // is tried at most once.
        for (int i = 0; i < tries; i++) {
            String[] s = pool.get(i);
            try {
                String link = "xxapi".equals(s[0]) ? fromJson(s[1]) : fromRedirect(s[1]);
                if (link != null && link.length() > 0) {
                    JSONObject r = new JSONObject();
                    r.put("ok", true); r.put("link", link); r.put("src", s[0]);
                    return r.toString();
                }
                lastErr = "接口未返回图片地址";
            } catch (Throwable t) {
                // Only the latest source's error is kept, so the returned message describes the
                // last failure.
                lastErr = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            }
        }
        return err(lastErr == null ? "取图失败" : lastErr);
    }

    /** The endpoint redirects to the real image URL — read the Location header. */
    public static String fromRedirect(String u) throws Exception {
        // HEAD comes first, then a plain GET through getLocation if HEAD gives no redirect; both
        // turn off redirect following so the 3xx Location header can be read.
        String loc = head(u);
        if (loc != null && loc.length() > 0) return abs(loc, u);
        loc = getLocation(u);
        if (loc != null && loc.length() > 0) return abs(loc, u);
        throw new Exception("未获取到跳转地址");
    }

    public static String head(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestMethod("HEAD");
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            int code = c.getResponseCode();
            // Only a 3xx response returns the header; a 2xx or 4xx gives null, as does any
            // exception.
            return (code >= 300 && code < 400) ? c.getHeaderField("Location") : null;
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    public static String getLocation(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            // The same as head except it uses the default GET method; fromRedirect calls it when
            // head returns nothing.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            int code = c.getResponseCode();
            return (code >= 300 && code < 400) ? c.getHeaderField("Location") : null;
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    public static String fromJson(String urlStr) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            String body = readAll(c.getInputStream());
            JSONObject o = new JSONObject(body);
            // The link is the first non-empty value among data, url and imgurl, in that order; a
            // relative value such as "/img/a.jpg" is then resolved against the endpoint's host.
            String link = o.optString("data", "");
            if (link.length() == 0) link = o.optString("url", "");
            if (link.length() == 0) link = o.optString("imgurl", "");
            if (link.length() == 0) throw new Exception("JSON 中未找到图片地址");
            return abs(link, urlStr);
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Absolute http or https links pass through unchanged. Anything else is resolved against base,
     * and a link that cannot be resolved is returned as it is. Null or empty gives "".
     */
    public static String abs(String link, String base) {
        if (link == null || link.length() == 0) return "";
        if (link.startsWith("http://") || link.startsWith("https://")) return link;
        try { return new java.net.URL(new java.net.URL(base), link).toString(); }
        catch (Throwable t) { return link; }
    }

    public static String readAll(java.io.InputStream in) {
        if (in == null) return "";
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) { return ""; }
        finally { try { in.close(); } catch (Throwable ignore) {} }
    }

    public static String err(String msg) {
        try {
            JSONObject r = new JSONObject();
            // A null message becomes "unknown"; the literal below covers a failure while building
            // the JSON.
            r.put("ok", false); r.put("err", msg == null ? "unknown" : msg);
            return r.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"err\":\"unknown\"}"; }
    }
}
