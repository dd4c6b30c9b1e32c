package dev.ua.leavepulse.standin;

import org.junit.jupiter.api.*;

/** Jobs 10 and 12, with the LuckPerms stand-in installed and game auth on. */
class LuckPermsJobsTest extends EndToEnd {
    @BeforeAll
    static void start() throws Exception {
        boot(true, "game_auth: {enabled: true, timeout_seconds: 3}\n", "{team: {members: [{uuid: '" + uuid("Nina")
                + "', name: 'Nina', role: 'admin'}]}, accounts: {'" + uuid("Nina") + "': {pin: '1111', last_ip: '127.0.0.1'}}}");
    }

    @Test
    void teamMembersGetTheirRoleGroup() {
        expect("[lp] Nina groups: default, leavepulse-admin", "join Nina");
        proxy.run("lp state team {\"members\":[{\"uuid\":\"" + uuid("Nina") + "\",\"role\":\"mod\"}]}");
        command("team_sync", "{}");
        expect("[lp] Nina groups: default, leavepulse-mod", "lpgroups Nina");
        proxy.run("lp state team {\"members\":[]}");
        command("team_sync", "{}");
        expect("[lp] Nina groups: default\n".trim(), "lpgroups Nina");
    }

    @Test
    void playersRegisterOrLogInBeforeTheyMayChat() {
        expect("[Olga] Register: /register <pin> <pin>", "join Olga 10.0.0.5");
        expect("[Olga] Register", "chat Olga hi");
        expect("[Olga] PIN: 4-8 digits", "chat Olga /register 12 12");
        expect("[Olga] Registered.", "chat Olga /register 1234 1234");
        expect("<Olga> hello", "chat Olga hello");
        expect("[Olga] PIN changed.", "chat Olga /changepin 1234 5678");
        expect("[Olga] Log in: /login <pin>", "quit Olga", "join Olga 10.0.0.6");
        expect("[Olga] Wrong PIN.", "chat Olga /login 1234");
        expect("[Olga] Logged in.", "chat Olga /login 5678");
        expect("joined Olga", "quit Olga", "join Olga 10.0.0.6");
        await("chat after the remembered IP", () -> {
            proxy.run("chat Olga back");
            return proxy.lines().contains("<Olga> back");
        });
        expect("[kick Pete] Login timed out.", "join Pete");
    }
}
