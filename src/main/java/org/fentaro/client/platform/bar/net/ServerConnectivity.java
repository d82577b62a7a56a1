/*
 * Tracks per-server reachability for sync requests, keyed by protocol, lower-cased host and port.
 * Callers report outcomes through responded and failed. canSync answers from the stored state and
 * probes once when nothing is known yet, and checkIfDue re-probes a server that is unreachable or
 * unknown at most every 30 seconds. Every method swallows its own exceptions, so a malformed URL
 * reads as not reachable and is never stored.
 */
package org.fentaro.client.platform.bar.net;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ServerConnectivity {
    /**
     * Shared across threads; computeIfAbsent gives one State per key.
     */
    private static final ConcurrentHashMap<String, State> STATES = new ConcurrentHashMap<>();

    private static final class State {
        /**
         * null means not yet known, which is distinct from false.
         */
        volatile Boolean reachable;
        volatile long lastProbe;
    }

    private ServerConnectivity() {}

    private static State state(String url) throws Exception {
        URL parsed = new URL(url);
        String key = parsed.getProtocol() + "://" + parsed.getHost().toLowerCase(Locale.ROOT)
                + ":" + (parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort());
        return STATES.computeIfAbsent(key, ignored -> new State());
    }

    public static void responded(String url) {
        try {
            state(url).reachable = true;
        } catch (Exception ignored) {
        }
    }

    public static void failed(String url, Throwable error) {
        Throwable current = error;
        while (current != null) {
            // Only network-level failures anywhere in the cause chain mark the server unreachable;
            // other errors leave the state as it was.
            if (current instanceof UnknownHostException
                    || current instanceof ConnectException
                    || current instanceof NoRouteToHostException
                    || current instanceof SocketTimeoutException) {
                try {
                    state(url).reachable = false;
                } catch (Exception ignored) {
                }
                return;
            }
            current = current.getCause();
        }
    }

    public static boolean canSync(String url) {
        try {
            State state = state(url);
            if (state.reachable == null) {
                // The first call for a server blocks on a probe of up to about 4 seconds.
                probe(url, state);
            }
            return Boolean.TRUE.equals(state.reachable);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void checkIfDue(String url) {
        try {
            State state = state(url);
            if (!Boolean.TRUE.equals(state.reachable)
                    && System.nanoTime() - state.lastProbe >= TimeUnit.SECONDS.toNanos(30)) {
                probe(url, state);
            }
        } catch (Exception ignored) {
        }
    }

    private static void probe(String url, State state) {
        // Locking the State serializes probes of the same server.
        synchronized (state) {
            HttpURLConnection connection = null;
            state.lastProbe = System.nanoTime();
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(2_000);
                connection.setReadTimeout(2_000);
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 13; JustPrint/1.0)");
                // Any HTTP status counts as reachable, error codes included; getResponseCode gives
                // -1 for a reply that is not valid HTTP.
                state.reachable = connection.getResponseCode() > 0;
            } catch (Exception ignored) {
                state.reachable = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
