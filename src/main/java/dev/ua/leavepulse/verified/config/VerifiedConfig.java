/*
 * Settings object read from config.yml: connection fields at the top plus nested ingest,
 * whitelist, game auth and backend relay sections, each exposed only through getters. With the
 * defaults nothing is reported, because LeavePulseService builds no clients while apiUrl is blank;
 * game auth and the backend relay start disabled.
 */
package dev.ua.leavepulse.verified.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Settings of config.yml; the field initialisers are the defaults written on first start. */
public final class VerifiedConfig {
    /**
     * Root of every request path; trailing slashes are stripped before /gateway is appended.
     */
    private String apiUrl = "";
    /**
     * Sent as a Bearer token by both clients; changing it rebuilds them.
     */
    private String token = "";
    /**
     * Sent as serverId in each ingest request and shown by /leavepulse status.
     */
    private long serverId = 0;
    private Ingest ingest = new Ingest();
    private Whitelist whitelist = new Whitelist();
    private GameAuth gameAuth = new GameAuth();
    private BackendRelay backendRelay = new BackendRelay();

    public String getApiUrl() {
        return apiUrl;
    }

    public String getToken() {
        return token;
    }

    public long getServerId() {
        return serverId;
    }

    public Ingest getIngest() {
        return ingest;
    }

    public Whitelist getWhitelist() {
        return whitelist;
    }

    public GameAuth getGameAuth() {
        return gameAuth;
    }

    public BackendRelay getBackendRelay() {
        return backendRelay;
    }

    /** Metrics reporting. */
    public static final class Ingest {
        /**
         * LeavePulseService waits this long between ingest rounds and raises values below 1 to 1
         * second.
         */
        private int intervalSeconds = 30;
        private boolean includeFavicon = false;

        public int getIntervalSeconds() {
            return intervalSeconds;
        }

        public boolean isIncludeFavicon() {
            return includeFavicon;
        }
    }

    /** Whitelist refresh and the texts shown to players who are not listed. */
    public static final class Whitelist {
        private int refreshIntervalSeconds = 60;
        private String kickMessage = "&cYou are not whitelisted on this server.";
        private String restrictMessage = "&eYou are not whitelisted: your chat is disabled.";

        public int getRefreshIntervalSeconds() {
            return refreshIntervalSeconds;
        }

        public String getKickMessage() {
            return kickMessage;
        }

        public String getRestrictMessage() {
            return restrictMessage;
        }
    }

    /** PIN login of players. */
    public static final class GameAuth {
        private boolean enabled = false;
        /**
         * Seconds a player may stay restricted before the timeout handler runs.
         */
        private int timeoutSeconds = 60;

        public boolean isEnabled() {
            return enabled;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }
    }

    /** Reporting of the backends behind the proxy; mapping goes from backend name to server id. */
    public static final class BackendRelay {
        private boolean enabled = false;
        private boolean autoMatch = true;
        private int refreshIntervalSeconds = 300;
        /**
         * Insertion-ordered, so entries keep the order in which they were loaded.
         */
        private Map<String, Long> mapping = new LinkedHashMap<>();

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAutoMatch() {
            return autoMatch;
        }

        public int getRefreshIntervalSeconds() {
            return refreshIntervalSeconds;
        }

        public Map<String, Long> getMapping() {
            return mapping;
        }
    }
}
