// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): the search services ask the app's stand-in server,
// whose address the login screen keeps in the app's SharedPreferences "rain" under "base".
package com.amap.api.services.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class StandInServer {
    /** GETs base + pathAndQuery off the main thread and hands the JSON reply (null on failure) to done on the main thread. */
    public static void get(Context ctx, String pathAndQuery, Consumer<JSONObject> done) {
        String base = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getString("base", null);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject reply = null;
            try {
                if (base == null) throw new IllegalStateException("no server address");
                HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + pathAndQuery).openConnection();
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                try (InputStream in = c.getInputStream()) {
                    reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
                // reported as a failed search (null reply)
            }
            JSONObject r = reply;
            main.post(() -> done.accept(r));
        }).start();
    }
}
