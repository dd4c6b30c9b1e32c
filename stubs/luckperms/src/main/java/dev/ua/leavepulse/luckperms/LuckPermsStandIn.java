// Stand-in for the LuckPerms proxy plugin: users loaded at login, inheritance nodes, UserLoadEvent and saving.
package dev.ua.leavepulse.luckperms;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.luckperms.api.*;
import net.luckperms.api.event.*;
import net.luckperms.api.event.user.UserLoadEvent;
import net.luckperms.api.model.data.*;
import net.luckperms.api.model.user.*;
import net.luckperms.api.node.*;
import net.luckperms.api.node.types.InheritanceNode;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/** Registers a LuckPerms API made of proxies; each player who logged in is a loaded user holding inheritance nodes. */
public final class LuckPermsStandIn extends Plugin implements Listener {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final List<Consumer<Object>> onLoad = new CopyOnWriteArrayList<>();
    private final UserManager userManager = fake(UserManager.class, (m, a) -> switch (m) {
        case "getLoadedUsers" -> Set.copyOf(users.values());
        case "saveUser" -> {
            // Saving here only prints the user's groups and completes at once; the real LuckPerms
            // UserManager writes the user's data to storage.
            getProxy().getConsole().sendMessage(groups((User) a[0]));
            yield CompletableFuture.completedFuture(null);
        }
        default -> null;
    });
    private final LuckPerms api = fake(LuckPerms.class, (m, a) -> switch (m) {
        case "getUserManager" -> userManager;
        // Every subscribe call registers its handler whatever event class it names, unlike the
        // real event bus, which delivers only events of the subscribed type.
        case "getEventBus" -> fake(EventBus.class, (n, b) -> subscribe(b));
        // Whatever builder type is requested, an inheritance-node builder comes back.
        case "getNodeBuilderRegistry" -> fake(NodeBuilderRegistry.class, (n, b) -> builder(null));
        // Other API methods give null here, or zero and false for primitive results.
        default -> null;
    });

    @Override
    public void onEnable() {
        register(api);
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new Command("lpgroups") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                users.values().stream().filter(u -> u.getUsername().equalsIgnoreCase(args[0])).forEach(u -> sender.sendMessage(groups(u)));
            }
        });
    }

    // LOWEST runs first: as with the real plugin, the user is loaded before other PostLoginEvent listeners run.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PostLoginEvent event) {
        User user = user(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        users.put(user.getUniqueId(), user);
        UserLoadEvent load = fake(UserLoadEvent.class, (m, a) -> m.equals("getUser") ? user : null);
        onLoad.forEach(handler -> handler.accept(load));
    }

    private static String groups(User user) {
        return "[lp] " + user.getUsername() + " groups: "
                + String.join(", ", user.getNodes(NodeType.INHERITANCE).stream().map(InheritanceNode::getGroupName).sorted().toList());
    }

    // Only UserLoadEvent is ever posted, so every handler is one of its subscribers.
    @SuppressWarnings("unchecked")
    private Object subscribe(Object[] a) {
        Consumer<Object> handler = (Consumer<Object>) a[a.length - 1];
        onLoad.add(handler);
        return fake(EventSubscription.class, (m, b) -> m.equals("close") ? onLoad.remove(handler) : null);
    }

    // A new user holds group.default, as a first-time user of the real plugin does.
    private static User user(UUID id, String name) {
        Set<Node> nodes = new CopyOnWriteArraySet<>(List.of(node("default")));
        NodeMap data = fake(NodeMap.class, (m, a) -> switch (m) {
            case "add" -> nodes.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "remove" -> nodes.remove(a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            default -> null;
        });
        return fake(User.class, (m, a) -> switch (m) {
            case "getUniqueId" -> id;
            case "getUsername" -> name;
            case "data" -> data;
            case "getNodes" -> nodes.stream().filter(((NodeType<?>) a[0])::matches).map(((NodeType<?>) a[0])::cast).toList();
            default -> null;
        });
    }

    private static InheritanceNode.Builder builder(String group) {
        return fake(InheritanceNode.Builder.class, (m, a) -> m.equals("group") ? builder((String) a[0]) : m.equals("build") ? node(group) : null);
    }

    private static InheritanceNode node(String group) {
        return fake(InheritanceNode.class, (m, a) -> switch (m) {
            case "getGroupName" -> group;
            case "getKey", "toString" -> "group." + group;
            case "getType" -> NodeType.INHERITANCE;
            // Equality here compares only keys, while real LuckPerms nodes also compare value,
            // expiry and contexts.
            case "equals" -> a[0] instanceof Node n && n.getKey().equals("group." + group);
            case "hashCode" -> group.hashCode();
            default -> null;
        });
    }

    // LuckPermsProvider.register is package-private.
    private static void register(LuckPerms api) {
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A proxy of {@code type} answered by method name; a null answer falls back to identity or a default. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            Object r = calls.apply(m.getName(), a);
            Class<?> t = m.getReturnType();
            return r != null || !t.isPrimitive() || t == void.class ? r : m.getName().equals("equals") ? self == a[0]
                    : m.getName().equals("hashCode") ? System.identityHashCode(self) : Array.get(Array.newInstance(t, 1), 0);
        });
    }
}
