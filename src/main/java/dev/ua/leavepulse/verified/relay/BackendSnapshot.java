package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.Map;

/** The live state of one backend as reported to the gateway. */
public record BackendSnapshot(long serverId, int onlinePlayers, Integer maxPlayers, String version, String motd,
                              List<String> playerNames, boolean online, Map<String, Object> extra) {
}
