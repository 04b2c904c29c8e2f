/*
 * Keeps a background thread pinging the server until a ping gets HTTP 200. While pings fail, it
 * records in the NESHAN preferences when the latest failed ping started, and it clears that value
 * to 0 on success. start() launches the service, and onStartCommand keeps at most one live worker.
 * The worker stops the service once the server answers, and onDestroy interrupts it.
 */
package org.zenvevex.neshan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import config.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pings the server every 10 s until it answers. NESHAN/ping_time holds the time of the last
 * unanswered ping, and 0 once the server answers.
 */
public class PingService extends Service {
    private static final long INTERVAL = 10000;
    private Thread worker;

    public static void start(Context context) {
        context.startService(new Intent(context, PingService.class));
    }

    /**
     * True when the server answers its ping endpoint within 2 s.
     */
    public static boolean ping() {
        try {
            // Any connection failure, timeout or malformed URL ends as an IOException and so as
            // false; a non-200 answer is false too.
            HttpURLConnection connection = (HttpURLConnection) new URL(Settings.SERVER_URL + "ping").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the worker is alive is ignored, so only one loop pings at a time.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::pingUntilAnswered);
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void pingUntilAnswered() {
        try {
            while (true) {
                // Taken before the ping, so the stored value is when the failed request began, not
                // when it timed out.
                long time = System.currentTimeMillis();
                if (ping())
                    break;
                getSharedPreferences("NESHAN", MODE_PRIVATE).edit().putLong("ping_time", time).apply();
                Thread.sleep(INTERVAL);
            }
            // Reached only after a successful ping; stopSelf then leads to onDestroy, whose
            // interrupt finds the worker already finishing.
            getSharedPreferences("NESHAN", MODE_PRIVATE).edit().putLong("ping_time", 0).apply();
            stopSelf();
        } catch (InterruptedException e) {
            // The service was destroyed.
        }
    }

    @Override
    public void onDestroy() {
        // The interrupt makes the worker's current or next sleep throw, ending the loop without
        // writing ping_time 0.
        if (worker != null)
            worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
