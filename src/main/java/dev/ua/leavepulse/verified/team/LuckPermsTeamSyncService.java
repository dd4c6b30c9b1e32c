/*
 * Keeps each loaded LuckPerms user's leavepulse- groups in line with the team list fetched from
 * the gateway. start() subscribes to user loads, so users loaded later are handled, and then runs
 * a first sync. sync() swaps in the fetched member list and applies it to every user already
 * loaded. apply() holds the per-user rule: the one matching group is kept or added, and any other
 * group starting with the prefix is removed.
 */
package dev.ua.leavepulse.verified.team;

import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserLoadEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/** Gives each gateway team member exactly the LuckPerms group leavepulse-&lt;role&gt;. */
public final class LuckPermsTeamSyncService implements AutoCloseable {
    private static final String GROUP_PREFIX = "leavepulse-";

    private final LoggerCore logger;
    private final Supplier<MagicHttpClient> client;
    private final Object plugin;
    /**
     * Replaced as a whole list by sync() and read by apply(), which may run from the load event;
     * volatile makes the new list visible to those callers.
     */
    private volatile List<Member> members = List.of();
    private EventSubscription<UserLoadEvent> subscription;

    public LuckPermsTeamSyncService(LoggerCore logger, Supplier<MagicHttpClient> client, Object plugin) {
        this.logger = logger;
        this.client = client;
        this.plugin = plugin;
    }

    public void start() {
        subscription = LuckPermsProvider.get().getEventBus().subscribe(plugin, UserLoadEvent.class, event -> apply(event.getUser()));
        sync().exceptionally(e -> {
            logger.warn("Team sync failed: " + e.getMessage());
            return null;
        });
    }

    public CompletableFuture<Void> sync() {
        // With no HTTP client the sync completes at once and leaves the current member list
        // untouched.
        MagicHttpClient http = client.get();
        if (http == null) {
            return CompletableFuture.completedFuture(null);
        }
        return http.getJsonAsync("/team", Team.class).thenAccept(team -> {
            members = team.members() != null ? team.members() : List.of();
            LuckPermsProvider.get().getUserManager().getLoadedUsers().forEach(this::apply);
        });
    }

    /** Saves the user when its nodes changed. */
    private void apply(User user) {
        // Matching compares UUID strings case-insensitively, and the first matching member wins.
        // Example: role "Admin" gives group "leavepulse-admin". A user on no team gives null,
        // which removes every leavepulse- group.
        String group = members.stream()
                .filter(m -> user.getUniqueId().toString().equalsIgnoreCase(m.uuid()))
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
        // Saving happens only on an actual change, so repeated syncs of an unchanged team do not
        // write users.
        if (changed) {
            LuckPermsProvider.get().getUserManager().saveUser(user);
        }
    }

    @Override
    public void close() {
        if (subscription != null) {
            subscription.close();
        }
    }

    private record Member(String uuid, String role) {
    }

    private record Team(List<Member> members) {
    }
}
