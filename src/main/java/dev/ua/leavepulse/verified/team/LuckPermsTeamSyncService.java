package dev.ua.leavepulse.verified.team;

import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserLoadEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/** Gives the gateway's team members the LuckPerms group leavepulse-&lt;role&gt;, and nobody else any leavepulse-* group. */
public final class LuckPermsTeamSyncService implements AutoCloseable {
    private static final String GROUP_PREFIX = "leavepulse-";

    private final LoggerCore logger;
    private final Supplier<MagicHttpClient> client;
    private final Object plugin;
    private volatile List<Member> members = List.of();
    private EventSubscription<UserLoadEvent> subscription;

    public LuckPermsTeamSyncService(LoggerCore logger, Supplier<MagicHttpClient> client, Object plugin) {
        this.logger = logger;
        this.client = client;
        this.plugin = plugin;
    }

    /** Syncs a user as it loads, and every loaded user now. */
    public void start() {
        subscription = LuckPermsProvider.get().getEventBus().subscribe(plugin, UserLoadEvent.class, event -> {
            if (apply(event.getUser())) {
                LuckPermsProvider.get().getUserManager().saveUser(event.getUser());
            }
        });
        sync().exceptionally(e -> {
            logger.warn("Team sync failed: " + e.getMessage());
            return null;
        });
    }

    /** Fetches the team and brings every loaded user's leavepulse-* groups in line with it. */
    public CompletableFuture<Void> sync() {
        MagicHttpClient http = client.get();
        if (http == null) {
            return CompletableFuture.completedFuture(null);
        }
        return http.getJsonAsync("/team", Team.class).thenAccept(team -> {
            members = team.members() != null ? team.members() : List.of();
            LuckPerms luckPerms = LuckPermsProvider.get();
            for (User user : luckPerms.getUserManager().getLoadedUsers()) {
                if (apply(user)) {
                    luckPerms.getUserManager().saveUser(user);
                }
            }
        });
    }

    /** True when the user's nodes changed. */
    private boolean apply(User user) {
        String group = members.stream()
                .filter(m -> user.getUniqueId().toString().equalsIgnoreCase(m.uuid()) || user.getUsername() != null
                        && user.getUsername().equalsIgnoreCase(m.name()))
                .map(m -> GROUP_PREFIX + String.valueOf(m.role()).toLowerCase(Locale.ROOT))
                .findFirst().orElse(null);
        boolean changed = false;
        boolean present = false;
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (node.getGroupName().equals(group)) {
                present = true;
            } else if (node.getGroupName().startsWith(GROUP_PREFIX)) {
                user.data().remove(node);
                changed = true;
            }
        }
        if (group != null && !present) {
            user.data().add(InheritanceNode.builder(group).build());
            changed = true;
        }
        return changed;
    }

    @Override
    public void close() {
        if (subscription != null) {
            subscription.close();
        }
    }

    private record Member(String uuid, String name, String role) {
    }

    private record Team(List<Member> members) {
    }
}
