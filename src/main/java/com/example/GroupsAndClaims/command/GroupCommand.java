/*
 * Handles the /g command tree: onCommand lowercases the first argument, turns away console senders
 * for anything outside CONSOLE_OK and senders without ADMIN for anything in ADMIN_COMMANDS, looks
 * up the caller's group once, then a switch hands off to one private handler per subcommand.
 * Handlers share small guard helpers (usage, requireGroup, requireLeader, requireStaff) that send
 * their own error message and return false, so each handler simply returns on the first failed
 * check. Most state changes go through the GroupManager from plugin.groups(). Handlers that change
 * a Group or Lock directly call plugin.storage().markDirty() themselves. onTabComplete builds
 * candidate words by argument position and keeps those matching the prefix typed so far.
 */
package com.example.GroupsAndClaims.command;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.feature.ChatManager;
import com.example.GroupsAndClaims.model.AllyPermission;
import com.example.GroupsAndClaims.model.BlockPos;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.HomePos;
import com.example.GroupsAndClaims.model.Lock;
import com.example.GroupsAndClaims.model.Role;
import com.example.GroupsAndClaims.util.Blocks;
import com.example.GroupsAndClaims.util.Messages;
import com.example.GroupsAndClaims.util.Players;
import com.example.GroupsAndClaims.util.Text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Mọi lệnh con của <code>/g</code>: từng nhánh con là một phương thức riêng,
 * dùng chung bộ kiểm tra vai trò.
 */
public final class GroupCommand implements TabExecutor {

    /**
     * Permission node that gates every entry of ADMIN_COMMANDS in onCommand, the admin section of
     * help, and admin entries in tab completion.
     */
    public static final String ADMIN = "GroupsAndClaims.admin";

    /**
     * Only tab completion reads this list; dispatch uses the switch in onCommand. A new player
     * subcommand needs both a switch case and an entry here before it is suggested.
     */
    private static final List<String> PLAYER_COMMANDS = List.of(
            "create", "rename", "invite", "uninvite", "accept", "kick", "promote", "demote",
            "transfer", "leave", "delete", "allyrequest", "acceptally", "denyally", "unally",
            "allyperm", "claim", "unclaim", "map", "border", "info", "setcolor", "sethome",
            "delhome", "home", "chat", "allychat", "lock", "unlock", "lockinfo", "lockadd",
            "lockremove", "help");

    /**
     * Any subcommand here is refused in onCommand for senders lacking ADMIN, which also gates the
     * nested "/g admin delete|unclaim|bypass" actions.
     */
    private static final List<String> ADMIN_COMMANDS = List.of(
            "setsafezone", "removesafezone", "setneutralzone", "removeneutralzone",
            "setgroupcolor", "reload", "admin");

    /**
     * Services such as groups, messages, settings and storage are fetched from the plugin on every
     * call, not cached in fields.
     */
    private final GroupsAndClaims plugin;

    public GroupCommand(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    private GroupManager gm() {
        return plugin.groups();
    }

    private Messages msg() {
        return plugin.messages();
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments falls back to help. Locale.ROOT lowercasing makes "CLAIM" match "claim"
        // however the server's default locale handles case.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // Từ console chỉ chạy được các lệnh trong CONSOLE_OK.
        if (!(sender instanceof Player) && !CONSOLE_OK.contains(sub)) {
            // Because console is stopped here before any handler runs, handlers that take a Player
            // can rely on it being non-null. Only help, info, reload, admin and setgroupcolor are
            // reached with player null.
            msg().send(sender, "general.players-only");
            return true;
        }
        // This runs after the console gate, so a player without ADMIN who types an admin
        // subcommand gets no-permission and never reaches its handler.
        if (ADMIN_COMMANDS.contains(sub) && !sender.hasPermission(ADMIN)) {
            msg().send(sender, "general.no-permission");
            return true;
        }

        Player player = sender instanceof Player p ? p : null;
        // Null for console and for players in no group. It is looked up once here and passed to
        // each handler, and the handlers decide whether null is an error.
        Group group = player == null ? null : gm().of(player.getUniqueId());

        // Every case only delegates, and the method returns true in all paths, so Bukkit never
        // prints the command's own usage text. Unknown words get general.unknown-command from the
        // default branch.
        switch (sub) {
            case "help" -> help(sender, group);
            case "create" -> create(player, group, args);
            case "rename" -> rename(player, group, args);
            case "invite" -> invite(player, group, args);
            case "uninvite" -> uninvite(player, group, args);
            case "accept" -> accept(player, group, args);
            case "kick" -> kick(player, group, args);
            case "promote" -> promote(player, group, args);
            case "demote" -> demote(player, group, args);
            case "transfer" -> transfer(player, group, args);
            case "leave" -> leave(player, group);
            case "delete" -> deleteOwn(player, group);
            case "allyrequest" -> allyRequest(player, group, args);
            case "acceptally" -> acceptAlly(player, group, args);
            case "denyally" -> denyAlly(player, group, args);
            case "unally" -> unally(player, group, args);
            case "allyperm" -> allyPerm(player, group, args);
            case "claim" -> claim(player, group);
            case "unclaim" -> unclaim(player, group);
            // map and border toggle a per-player display and report the state that toggle returns.
            case "map" -> msg().send(player, plugin.mapDisplay().toggle(player) ? "map.enabled" : "map.disabled");
            case "border" -> msg().send(player, plugin.border().toggle(player) ? "border.shown" : "border.hidden");
            case "info" -> info(sender, group, args);
            case "setcolor" -> setColor(player, group, args);
            case "sethome" -> setHome(player, group);
            case "delhome" -> delHome(player, group);
            case "home" -> home(player, group);
            case "chat" -> chat(player, group, args, ChatManager.Channel.GROUP);
            case "allychat" -> chat(player, group, args, ChatManager.Channel.ALLY);
            case "lock" -> lock(player, group);
            case "unlock" -> unlock(player, group);
            case "lockinfo" -> lockInfo(player);
            case "lockadd" -> lockAdd(player, group, args);
            case "lockremove" -> lockRemove(player, group, args);
            case "setsafezone" -> zone(player, true, true);
            case "removesafezone" -> zone(player, true, false);
            case "setneutralzone" -> zone(player, false, true);
            case "removeneutralzone" -> zone(player, false, false);
            case "setgroupcolor" -> setGroupColor(sender, args);
            // reload needs nothing beyond the ADMIN gate above and also works from console.
            case "reload" -> {
                plugin.reload();
                msg().send(sender, "admin.reloaded");
            }
            case "admin" -> admin(sender, args);
            default -> msg().send(sender, "general.unknown-command");
        }
        return true;
    }

    /**
     * Every handler reachable through this set takes a CommandSender or checks for Player itself,
     * which is why console is allowed to reach them.
     */
    private static final Set<String> CONSOLE_OK = Set.of("reload", "admin", "setgroupcolor", "info", "help");

    // ---------------------------------------------------------------- checks

    private boolean requireGroup(Player p, Group g) {
        // Sends the not-in-group message itself. Callers only test the boolean and return.
        if (g == null) msg().send(p, "general.not-in-group");
        return g != null;
    }

    /**
     * The leader is matched by UUID, so moderators and members fail here with leader-only.
     */
    private boolean requireLeader(Player p, Group g) {
        if (!requireGroup(p, g)) return false;
        if (!g.leader().equals(p.getUniqueId())) {
            msg().send(p, "general.leader-only");
            return false;
        }
        return true;
    }

    /**
     * Passes for the leader or any moderator, as decided by Group.isLeaderOrModerator.
     */
    private boolean requireStaff(Player p, Group g) {
        if (!requireGroup(p, g)) return false;
        if (!g.isLeaderOrModerator(p.getUniqueId())) {
            msg().send(p, "general.leader-or-moderator-only");
            return false;
        }
        return true;
    }

    /**
     * needed counts the subcommand word too. needed=2 means one argument after it: "/g invite Bob"
     * has length 2 and passes, while "/g invite" has length 1 and gets the usage message.
     */
    private boolean usage(CommandSender s, String[] args, int needed, String usage) {
        if (args.length < needed) {
            msg().send(s, "general.usage", "usage", usage);
            return false;
        }
        return true;
    }

    /**
     * Sends only when the player is online. Offline recipients miss the notice, and nothing is
     * stored for later.
     */
    private void notify(UUID uuid, String key, Object... placeholders) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) msg().send(p, key, placeholders);
    }

    // ----------------------------------------------------------------- /g create

    private void create(Player p, Group g, String[] args) {
        // Usage is checked before membership, so a bare "/g create" shows usage even to a player
        // already in a group.
        if (!usage(p, args, 2, "/g create <name>")) return;
        String name = args[1];
        if (g != null) {
            msg().send(p, "group.already-in-group");
            return;
        }
        // The taken-name check runs before the format check from checkName, so a name that is both
        // taken and malformed reports name-taken.
        if (gm().byName(name) != null) {
            msg().send(p, "group.name-taken");
            return;
        }
        // checkName returns null when the name is acceptable, otherwise a message key that is
        // filled with the configured min and max name lengths.
        String problem = gm().checkName(name);
        if (problem != null) {
            msg().send(p, problem,
                    "min", plugin.settings().minNameLength, "max", plugin.settings().maxNameLength);
            return;
        }
        // The group is created first, then the creator is told, then the whole server gets the
        // broadcast.
        gm().create(name, p.getUniqueId());
        msg().send(p, "group.created", "group", name);
        msg().broadcast("group.created-broadcast", "player", p.getName(), "group", name);
    }

    // ----------------------------------------------------------------- /g rename

    private void rename(Player p, Group g, String[] args) {
        // Because of short-circuit evaluation, a missing name shows only usage, and the leader
        // check runs only once the name is present.
        if (!usage(p, args, 2, "/g rename <newname>") || !requireLeader(p, g)) return;
        String newName = args[1];
        Group existing = gm().byName(newName);
        // A match that is the caller's own group (existing == g) is not treated as taken, so
        // renaming to a name byName resolves to this same group passes this check.
        if (existing != null && existing != g) {
            msg().send(p, "group.name-taken");
            return;
        }
        String problem = gm().checkName(newName);
        if (problem != null) {
            msg().send(p, problem,
                    "min", plugin.settings().minNameLength, "max", plugin.settings().maxNameLength);
            return;
        }
        // The old name is captured before rename so the broadcast can show both names.
        String oldName = g.name();
        gm().rename(g, newName);
        msg().send(p, "group.renamed", "group", newName);
        msg().broadcast("group.renamed-broadcast", "player", p.getName(), "old", oldName, "group", newName);
    }

    // ----------------------------------------------------------------- lời mời

    private void invite(Player p, Group g, String[] args) {
        // Leader or moderator may invite. Bukkit.getPlayer(String) only finds online players, so
        // offline names fail with player-not-online.
        if (!usage(p, args, 2, "/g invite <player>") || !requireStaff(p, g)) return;
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            msg().send(p, "general.player-not-online");
            return;
        }
        // Players already in any group cannot be invited.
        if (gm().of(target.getUniqueId()) != null) {
            msg().send(p, "group.target-already-in-group");
            return;
        }
        // pendingInvites maps each invited UUID to one Group, so a player has at most one entry
        // there. inviteFor in accept reads that single entry.
        gm().invite(target.getUniqueId(), g);
        msg().send(target, "group.invited-you", "group", g.name());
        msg().send(p, "group.invite-sent", "player", target.getName());
    }

    private void uninvite(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g uninvite <player>") || !requireStaff(p, g)) return;
        // Chỉ tìm trong danh sách người đang được mời của CHÍNH nhóm này,
        // để lời mời của nhóm khác không bị thu hồi nhầm.
        List<UUID> invited = gm().pendingInvites().entrySet().stream()
                .filter(e -> e.getValue() == g)
                .map(Map.Entry::getKey)
                .toList();
        // Only UUIDs invited by this group are searched, and findAmong returns null when the typed
        // name matches none of them.
        UUID target = Players.findAmong(invited, args[1]);
        // A name that matches nothing and an uninvite call that returns false both report
        // no-invite-for-player.
        if (target == null || !gm().uninvite(target, g)) {
            msg().send(p, "group.no-invite-for-player");
            return;
        }
        // The name is resolved from the UUID because the target may be offline; notify then sends
        // nothing.
        msg().send(p, "group.invite-revoked", "player", Players.name(target));
        notify(target, "group.your-invite-revoked", "group", g.name());
    }

    /**
     * Usage is checked first, then that the player is not already in a group.
     */
    private void accept(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g accept <group>")) return;
        if (g != null) {
            msg().send(p, "group.already-in-group");
            return;
        }
        // The typed name must match the single pending invite ignoring case. With an invite from
        // "Wolves", "/g accept wolves" joins, but "/g accept Bears" is refused even if Bears
        // exists.
        Group invite = gm().inviteFor(p.getUniqueId());
        if (invite == null || !invite.name().equalsIgnoreCase(args[1])) {
            msg().send(p, "group.no-invite-from-group");
            return;
        }
        gm().join(invite, p.getUniqueId());
        msg().send(p, "group.joined", "group", invite.name());
        // The joiner already got group.joined, so their own UUID is skipped when notifying the
        // rest of the group.
        for (UUID uuid : invite.everyone()) {
            if (!uuid.equals(p.getUniqueId())) {
                notify(uuid, "group.member-joined", "player", p.getName());
            }
        }
    }

    // ---------------------------------------------------------------- thành viên

    /** Tìm một thành viên trong danh sách, đã báo lỗi nếu không thấy. */
    private UUID findMember(Player p, Group g, String name, Collection<UUID> among) {
        // Sends player-not-in-group before returning null, so callers just return on null.
        UUID target = Players.findAmong(among, name);
        if (target == null) msg().send(p, "group.player-not-in-group");
        return target;
    }

    private void kick(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g kick <player>") || !requireLeader(p, g)) return;
        // The candidates are moderators plus members, so the leader can never be kicked. The
        // LinkedHashSet merges both role lists in that order.
        Set<UUID> kickable = new LinkedHashSet<>(g.moderators());
        kickable.addAll(g.members());
        UUID target = findMember(p, g, args[1], kickable);
        if (target == null) return;
        // The target is removed before messaging, and g.name() is still read afterwards for the
        // notice.
        gm().removeFromGroup(g, target);
        msg().send(p, "group.kicked", "player", Players.name(target));
        notify(target, "group.you-were-kicked", "group", g.name());
    }

    private void promote(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g promote <player>") || !requireLeader(p, g)) return;
        // A moderator's name gets already-moderator rather than the generic not-in-group message,
        // because only plain members are searched below.
        if (Players.findAmong(g.moderators(), args[1]) != null) {
            msg().send(p, "group.already-moderator");
            return;
        }
        UUID target = findMember(p, g, args[1], g.members());
        if (target == null) return;
        gm().promote(g, target);
        msg().send(p, "group.promoted", "player", Players.name(target));
        notify(target, "group.you-were-promoted", "group", g.name());
    }

    private void demote(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g demote <player>") || !requireLeader(p, g)) return;
        // Only moderators are searched, so members and the leader fall into not-a-moderator.
        UUID target = Players.findAmong(g.moderators(), args[1]);
        if (target == null) {
            msg().send(p, "group.not-a-moderator");
            return;
        }
        gm().demote(g, target);
        msg().send(p, "group.demoted", "player", Players.name(target));
        notify(target, "group.you-were-demoted", "group", g.name());
    }

    private void transfer(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g transfer <player>") || !requireLeader(p, g)) return;
        // As with kick, the candidates exclude the leader, so leadership cannot be transferred to
        // oneself.
        Set<UUID> candidates = new LinkedHashSet<>(g.moderators());
        candidates.addAll(g.members());
        UUID target = findMember(p, g, args[1], candidates);
        if (target == null) return;
        gm().transferLeadership(g, target);
        // The name is resolved once and reused for the message and the broadcast.
        String name = Players.name(target);
        msg().send(p, "group.transferred", "player", name);
        notify(target, "group.you-are-leader", "group", g.name());
        msg().broadcast("group.transferred-broadcast",
                "player", p.getName(), "group", g.name(), "target", name);
    }

    private void leave(Player p, Group g) {
        if (!requireGroup(p, g)) return;
        // The leader cannot leave and must transfer or delete instead.
        if (g.leader().equals(p.getUniqueId())) {
            msg().send(p, "group.leader-cannot-leave");
            return;
        }
        gm().removeFromGroup(g, p.getUniqueId());
        msg().send(p, "group.left", "group", g.name());
        // everyone() is read after removeFromGroup has run, and each UUID in it that is online
        // gets the member-left notice.
        for (UUID uuid : g.everyone()) {
            notify(uuid, "group.member-left", "player", p.getName());
        }
    }

    private void deleteOwn(Player p, Group g) {
        if (!requireLeader(p, g)) return;
        // g.name() is read after delete for the broadcast; the local Group object is still used
        // for its name.
        gm().delete(g);
        msg().send(p, "group.deleted");
        msg().broadcast("group.deleted-broadcast", "player", p.getName(), "group", g.name());
    }

    // ----------------------------------------------------------------- đồng minh

    private void allyRequest(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g allyrequest <group>") || !requireLeader(p, g)) return;
        // Checks run in this order: the group exists, it is not our own, it is not already allied,
        // and then whether it has already asked us.
        Group target = gm().byName(args[1]);
        if (target == null) {
            msg().send(p, "general.group-not-found");
            return;
        }
        if (target == g) {
            msg().send(p, "ally.cannot-ally-self");
            return;
        }
        if (g.isAlliedWith(target)) {
            msg().send(p, "ally.already-allied", "group", target.name());
            return;
        }
        // hasAllyRequest(g, target) is the same test acceptAlly uses for "target has asked g". If
        // A has requested B, B's leader running "/g allyrequest A" allies at once instead of
        // storing a second request.
        if (gm().hasAllyRequest(g, target)) {
            // Phía kia đã gửi yêu cầu rồi → đây là một cú bắt tay.
            gm().ally(g, target);
            msg().send(p, "ally.accepted", "group", target.name());
            notify(target.leader(), "ally.your-request-accepted", "group", g.name());
            return;
        }
        // Otherwise a request from g to target is stored, and target's leader is told only if
        // online.
        gm().requestAlliance(g, target);
        msg().send(p, "ally.request-sent", "group", target.name());
        notify(target.leader(), "ally.request-received", "group", g.name());
    }

    private void acceptAlly(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g acceptally <group>") || !requireLeader(p, g)) return;
        Group requester = gm().byName(args[1]);
        // An unknown group name and a missing request share one message that echoes the typed
        // name.
        if (requester == null || !gm().hasAllyRequest(g, requester)) {
            msg().send(p, "ally.no-request", "group", args[1]);
            return;
        }
        gm().ally(g, requester);
        msg().send(p, "ally.accepted", "group", requester.name());
        notify(requester.leader(), "ally.your-request-accepted", "group", g.name());
    }

    private void denyAlly(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g denyally <group>") || !requireLeader(p, g)) return;
        Group requester = gm().byName(args[1]);
        if (requester == null || !gm().hasAllyRequest(g, requester)) {
            msg().send(p, "ally.no-request", "group", args[1]);
            return;
        }
        // Denial only clears the request; the requesting group's leader is not notified.
        gm().clearAllyRequest(g, requester);
        msg().send(p, "ally.denied", "group", requester.name());
    }

    private void unally(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g unally <group>") || !requireLeader(p, g)) return;
        Group target = gm().byName(args[1]);
        // An unknown group name and a group that is not an ally both give not-allied with the
        // typed name.
        if (target == null || !g.isAlliedWith(target)) {
            msg().send(p, "ally.not-allied", "group", args[1]);
            return;
        }
        // Both sides are told: the caller directly, the other leader through notify if online.
        gm().unally(g, target);
        msg().send(p, "ally.removed", "group", target.name());
        notify(target.leader(), "ally.they-removed", "group", g.name());
    }

    private void allyPerm(Player p, Group g, String[] args) {
        // Any member may view the settings. requireLeader is applied only further down, once both
        // a permission and a value are given.
        if (!requireGroup(p, g)) return;
        // Fewer than three arguments, e.g. "/g allyperm doors", shows the status list and usage
        // instead of an error.
        if (args.length < 3) {
            // Ai trong nhóm cũng xem được trạng thái các quyền; chỉ trưởng nhóm mới đổi được.
            String list = Arrays.stream(AllyPermission.values())
                    .map(a -> a.id() + "=" + (g.allowsAllies(a) ? "on" : "off"))
                    .collect(Collectors.joining(", "));
            // The list is built as "id=on" or "id=off" for every AllyPermission value, joined with
            // commas.
            msg().send(p, "ally.perm-status", "permissions", list);
            msg().send(p, "general.usage", "usage", "/g allyperm <doors|containers|build> <on|off>");
            return;
        }
        if (!requireLeader(p, g)) return;
        // parse returns null for an unknown id, which leads to the usage message.
        AllyPermission perm = AllyPermission.parse(args[1]);
        if (perm == null) {
            msg().send(p, "general.usage", "usage", "/g allyperm <doors|containers|build> <on|off>");
            return;
        }
        // Only "on" or "true", in any case, enable the permission. Any other word, e.g. "yes",
        // passes false and turns it off.
        boolean on = args[2].equalsIgnoreCase("on") || args[2].equalsIgnoreCase("true");
        gm().setAllyPermission(g, perm, on);
        msg().send(p, on ? "ally.perm-on" : "ally.perm-off", "permission", perm.id());
    }

    // ----------------------------------------------------------------- claim

    private void claim(Player p, Group g) {
        // Checks run in this order: staff, combat, chunk already owned by any group, safe zone,
        // neutral zone, claim limit.
        if (!requireStaff(p, g)) return;
        if (plugin.combat().inCombat(p)) {
            msg().send(p, "claim.in-combat");
            return;
        }
        // Claims cover the whole chunk containing the player's current location.
        ChunkPos pos = ChunkPos.of(p.getLocation());
        if (gm().owner(pos) != null) {
            msg().send(p, "claim.already-claimed");
            return;
        }
        if (gm().isSafeZone(pos)) {
            msg().send(p, "claim.in-safe-zone");
            return;
        }
        if (gm().isNeutralZone(pos)) {
            msg().send(p, "claim.in-neutral-zone");
            return;
        }
        // With maxClaims 10, a group holding 9 claims may take a 10th, and one holding 10 is
        // refused. The limit is computed per group by GroupManager.
        if (g.claims().size() >= gm().maxClaims(g)) {
            msg().send(p, "claim.limit-reached");
            return;
        }
        gm().claim(g, pos);
        // The size is read after claim, so the message shows the new count.
        msg().send(p, "claim.claimed", "used", g.claims().size(), "max", gm().maxClaims(g));
    }

    private void unclaim(Player p, Group g) {
        if (!requireStaff(p, g)) return;
        ChunkPos pos = ChunkPos.of(p.getLocation());
        // This compares object identity with the caller's group. Unclaimed chunks (owner null) and
        // other groups' chunks both give not-yours.
        if (gm().owner(pos) != g) {
            msg().send(p, "claim.not-yours");
            return;
        }
        gm().unclaim(pos);
        msg().send(p, "claim.unclaimed");
    }

    // ---------------------------------------------------------------- info

    private void info(CommandSender s, Group own, String[] args) {
        // With a name, any sender, including console, can view any group. Without one, the sender
        // must be a player in a group.
        Group g;
        if (args.length >= 2) {
            g = gm().byName(args[1]);
            if (g == null) {
                msg().send(s, "general.group-not-found");
                return;
            }
        } else {
            // Console without a name gets usage. A groupless player already got not-in-group from
            // requireGroup, so exactly one message is sent either way.
            if (!(s instanceof Player p) || !requireGroup(p, own)) {
                if (!(s instanceof Player)) msg().send(s, "general.usage", "usage", "/g info <group>");
                return;
            }
            g = own;
        }

        // Timestamps use the SHORT localized style with the JVM default zone and locale, shared by
        // the created and next-growth lines.
        DateTimeFormatter fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault());

        // The group name is shown in the group's own color.
        s.sendMessage(msg().get("info.name").append(Component.text(g.name(), g.color())));
        msg().send(s, "info.claims", "used", g.claims().size(), "max", gm().maxClaims(g));

        // The members line lists the leader first, then moderators, then members, each with a role
        // tag and joined by gray commas.
        Component members = msg().get("info.members")
                .append(roleTag(Role.LEADER)).append(Component.text(Players.name(g.leader()), NamedTextColor.WHITE));
        for (UUID m : g.moderators()) {
            members = members.append(Component.text(", ", NamedTextColor.GRAY))
                    .append(roleTag(Role.MODERATOR)).append(Component.text(Players.name(m), NamedTextColor.WHITE));
        }
        for (UUID m : g.members()) {
            members = members.append(Component.text(", ", NamedTextColor.GRAY))
                    .append(roleTag(Role.MEMBER)).append(Component.text(Players.name(m), NamedTextColor.WHITE));
        }
        s.sendMessage(members);

        Component allies = msg().get("info.allies");
        if (g.allies().isEmpty()) {
            allies = allies.append(msg().get("info.none"));
        } else {
            // The first flag keeps a separator from appearing before the first ally.
            boolean first = true;
            for (Group a : g.allies()) {
                if (!first) allies = allies.append(Component.text(", ", NamedTextColor.GRAY));
                allies = allies.append(Component.text(a.name(), a.color()));
                first = false;
            }
        }
        s.sendMessage(allies);

        // raw gives the plain message text so it can be used as a placeholder value.
        String perms = g.allyPermissions().isEmpty()
                ? msg().raw("info.none")
                : g.allyPermissions().stream().map(AllyPermission::id).collect(Collectors.joining(", "));
        msg().send(s, "info.ally-permissions", "permissions", perms);

        // Only whether a home is set is shown, not where it is.
        msg().send(s, "info.home", "home", msg().raw(g.home() == null ? "info.home-not-set" : "info.home-set"));
        // creationTime and nextClaimGrowth are epoch milliseconds, converted to Instant for
        // formatting.
        msg().send(s, "info.created", "date", fmt.format(Instant.ofEpochMilli(g.creationTime())));
        msg().send(s, "info.next-growth", "date", fmt.format(Instant.ofEpochMilli(gm().nextClaimGrowth(g))));
    }

    /**
     * Builds a white-bracketed tag holding the role's letter in the role's color, with a trailing
     * space before the name that follows.
     */
    private static Component roleTag(Role role) {
        return Component.text("[", NamedTextColor.WHITE).append(Component.text(role.letter(), role.color()))
                .append(Component.text("] ", NamedTextColor.WHITE));
    }

    // ---------------------------------------------------------------- màu

    private void setColor(Player p, Group g, String[] args) {
        // Only the leader may change the color; the name is checked against Text.parseColor, which
        // returns null for unknown names.
        if (!usage(p, args, 2, "/g setcolor <color>") || !requireLeader(p, g)) return;
        NamedTextColor color = Text.parseColor(args[1]);
        if (color == null) {
            // The accepted names shown are the keys of Text.COLORS.
            msg().send(p, "color.invalid", "colors", String.join(", ", Text.COLORS.keySet()));
            return;
        }
        // The color is set on the Group directly, so this handler marks storage dirty itself and
        // reports every claim of the group to plugin.claimsChanged.
        g.setColor(color);
        plugin.storage().markDirty();
        plugin.claimsChanged(g.claims());
        msg().send(p, "color.set", "color", Text.colorName(color));
    }

    private void setGroupColor(CommandSender s, String[] args) {
        // Admin variant: it takes the group by name and works from console. It is otherwise the
        // same as setColor, including the dirty mark and claimsChanged.
        if (!usage(s, args, 3, "/g setgroupcolor <group> <color>")) return;
        Group g = gm().byName(args[1]);
        if (g == null) {
            msg().send(s, "general.group-not-found");
            return;
        }
        NamedTextColor color = Text.parseColor(args[2]);
        if (color == null) {
            msg().send(s, "color.invalid", "colors", String.join(", ", Text.COLORS.keySet()));
            return;
        }
        g.setColor(color);
        plugin.storage().markDirty();
        plugin.claimsChanged(g.claims());
        msg().send(s, "color.set-for-group", "group", g.name(), "color", Text.colorName(color));
    }

    // ---------------------------------------------------------------- nhà

    private void setHome(Player p, Group g) {
        // homesEnabled is checked before membership, so a disabled feature is reported first.
        if (!plugin.settings().homesEnabled) {
            msg().send(p, "home.disabled");
            return;
        }
        if (!requireStaff(p, g)) return;
        // The home must be inside a chunk owned by the caller's group.
        if (gm().owner(ChunkPos.of(p.getLocation())) != g) {
            msg().send(p, "home.must-be-in-claim");
            return;
        }
        // HomePos is taken from the player's current location.
        gm().setHome(g, HomePos.of(p.getLocation()));
        msg().send(p, "home.set");
    }

    private void delHome(Player p, Group g) {
        if (!requireStaff(p, g)) return;
        if (g.home() == null) {
            msg().send(p, "home.not-set");
            return;
        }
        // Passing null to setHome clears the home.
        gm().setHome(g, null);
        msg().send(p, "home.deleted");
    }

    private void home(Player p, Group g) {
        if (!plugin.settings().homesEnabled) {
            msg().send(p, "home.disabled");
            return;
        }
        // Checks run in this order: feature enabled, in a group, home set, not in combat. The
        // teleport itself is left to plugin.homes().
        if (!requireGroup(p, g)) return;
        if (g.home() == null) {
            msg().send(p, "home.not-set");
            return;
        }
        if (plugin.combat().inCombat(p)) {
            msg().send(p, "home.in-combat");
            return;
        }
        plugin.homes().teleportHome(p, g);
    }

    // ---------------------------------------------------------------- chat

    private void chat(Player p, Group g, String[] args, ChatManager.Channel channel) {
        // With text, the words after the subcommand are rejoined with single spaces, e.g. "/g chat
        // hi all" sends "hi all" once to the channel without changing the player's chat mode.
        if (!requireGroup(p, g)) return;
        if (args.length >= 2) {
            // /g chat <message> — chỉ gửi MỘT tin, bỏ qua chế độ đang bật.
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            plugin.chat().sendTo(p, channel, Component.text(text));
            return;
        }
        // toggle returns the channel now active. Any result other than GROUP or ALLY is reported
        // as public chat.
        ChatManager.Channel now = plugin.chat().toggle(p.getUniqueId(), channel);
        msg().send(p, switch (now) {
            case GROUP -> "chat.now-group";
            case ALLY -> "chat.now-ally";
            default -> "chat.now-public";
        });
    }

    // ---------------------------------------------------------------- khoá

    private Block targetLockable(Player p) {
        // Looks for the block the player is aiming at, up to 5 blocks away. It must be a type
        // Blocks.isProtected accepts, else the look-at message is sent and null returned.
        Block b = p.getTargetBlockExact(5);
        if (b == null || !Blocks.isProtected(b.getType())) {
            msg().send(p, "lock.look-at-lockable");
            return null;
        }
        return b;
    }

    /** Khoá đầu tiên của nhóm trên một trong các khối đã cho, hoặc null. */
    private Lock findLock(Group owner, List<Block> blocks) {
        // Checks the block and its companions from Blocks.withCompanions in order and returns the
        // first lock found, so a lock stored at any companion position counts for the block being
        // aimed at.
        for (Block b : blocks) {
            Lock l = owner.locks().get(BlockPos.of(b));
            if (l != null) return l;
        }
        return null;
    }

    private void lock(Player p, Group g) {
        if (!requireGroup(p, g)) return;
        Block block = targetLockable(p);
        if (block == null) return;
        // Ownership is tested at the targeted block's chunk, not the player's.
        ChunkPos chunk = ChunkPos.of(block);
        if (gm().owner(chunk) != g) {
            msg().send(p, "lock.only-own-claims");
            return;
        }
        // A lock on any companion counts as already locked, so one lock covers the whole set.
        List<Block> blocks = Blocks.withCompanions(block);
        if (findLock(g, blocks) != null) {
            msg().send(p, "lock.already-locked");
            return;
        }
        // The per-chunk limit counts this group's locks in the targeted block's chunk. With a
        // maximum of 5 and 5 already there, the new lock is refused.
        if (gm().locksInChunk(g, chunk) >= plugin.settings().maxLocksPerChunk) {
            msg().send(p, "lock.limit-reached", "max", plugin.settings().maxLocksPerChunk);
            return;
        }
        // Only companion positions inside this group's claims are stored, so a companion that
        // crosses into a chunk not owned by the group is left out.
        List<BlockPos> positions = new ArrayList<>();
        for (Block b : blocks) {
            if (gm().owner(ChunkPos.of(b)) == g) positions.add(BlockPos.of(b));
        }
        // The lock records the placer's UUID and the role they hold at the moment of locking.
        gm().addLock(g, positions, new Lock(p.getUniqueId(), g.roleOf(p.getUniqueId())));
        msg().send(p, "lock.locked");
    }

    private void unlock(Player p, Group g) {
        if (!requireGroup(p, g)) return;
        Block block = targetLockable(p);
        if (block == null) return;
        if (gm().owner(ChunkPos.of(block)) != g) {
            msg().send(p, "lock.only-own-claims");
            return;
        }
        Lock lock = findLock(g, Blocks.withCompanions(block));
        if (lock == null) {
            msg().send(p, "lock.not-locked");
            return;
        }
        // canRemoveLock decides from the caller, the lock and the group whether the caller may
        // remove it; a refusal reports no-seniority.
        if (!gm().canRemoveLock(p.getUniqueId(), lock, g)) {
            msg().send(p, "lock.no-seniority");
            return;
        }
        // The lock is removed as one object, covering every position it was stored under.
        gm().removeLock(g, lock);
        msg().send(p, "lock.unlocked");
    }

    /**
     * No group is needed here: anyone can inspect a lock in any claimed chunk, looked up under the
     * group owning the block's chunk.
     */
    private void lockInfo(Player p) {
        Block block = targetLockable(p);
        if (block == null) return;
        Group owner = gm().owner(ChunkPos.of(block));
        if (owner == null) {
            msg().send(p, "lock.not-claimed");
            return;
        }
        Lock lock = findLock(owner, Blocks.withCompanions(block));
        if (lock == null) {
            msg().send(p, "lock.not-locked");
            return;
        }
        // The owner line shows the role stored in the lock, not the placer's current role.
        p.sendMessage(msg().get("lock.info-owner").append(roleTag(lock.role()))
                .append(Component.text(Players.name(lock.owner()), NamedTextColor.WHITE)));
        // The allowed players are listed by name, or the "none" text when the set is empty.
        String allowed = lock.allowed().isEmpty() ? msg().raw("info.none")
                : lock.allowed().stream().map(Players::name).collect(Collectors.joining(", "));
        msg().send(p, "lock.info-allowed", "players", allowed);
    }

    /** Khoá mà người này được phép quản trị khi đang nhìn vào, hoặc null kèm thông báo. */
    private Lock ownedLockInSight(Player p, Group g) {
        // Shared by lockadd and lockremove. Each failed check sends its message and returns null,
        // and only the player who placed the lock gets it back.
        Block block = targetLockable(p);
        if (block == null) return null;
        if (gm().owner(ChunkPos.of(block)) != g) {
            msg().send(p, "lock.only-own-claims");
            return null;
        }
        Lock lock = findLock(g, Blocks.withCompanions(block));
        if (lock == null) {
            msg().send(p, "lock.not-locked");
            return null;
        }
        // Chỉ người đặt khoá mới sửa được danh sách người được phép.
        if (!lock.owner().equals(p.getUniqueId())) {
            msg().send(p, "lock.owner-only");
            return null;
        }
        return lock;
    }

    private void lockAdd(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g lockadd <player>") || !requireGroup(p, g)) return;
        Lock lock = ownedLockInSight(p, g);
        if (lock == null) return;
        // Eligible players are everyone in the caller's group plus everyone in each allied group.
        Set<UUID> eligible = new LinkedHashSet<>(g.everyone());
        for (Group ally : g.allies()) eligible.addAll(ally.everyone());
        UUID target = Players.findAmong(eligible, args[1]);
        if (target == null) {
            msg().send(p, "lock.add-group-or-ally-only");
            return;
        }
        // The placer cannot add themselves to their own lock.
        if (target.equals(p.getUniqueId())) {
            msg().send(p, "lock.cannot-add-self");
            return;
        }
        // allowed() là Set — add() trả false nếu đã có, nên một lệnh làm cả việc
        // kiểm tra lẫn ghi.
        if (!lock.allowed().add(target)) {
            msg().send(p, "lock.already-added");
            return;
        }
        // The Lock is changed in place, so storage must be marked dirty for the change to be
        // saved.
        plugin.storage().markDirty();
        msg().send(p, "lock.added", "player", Players.name(target));
    }

    private void lockRemove(Player p, Group g, String[] args) {
        if (!usage(p, args, 2, "/g lockremove <player>") || !requireGroup(p, g)) return;
        Lock lock = ownedLockInSight(p, g);
        if (lock == null) return;
        // Only names already in the lock's allowed set are matched.
        UUID target = Players.findAmong(lock.allowed(), args[1]);
        if (target == null) {
            msg().send(p, "lock.not-added");
            return;
        }
        // Removal is in place on allowed(), followed by the dirty mark so it is saved.
        lock.allowed().remove(target);
        plugin.storage().markDirty();
        msg().send(p, "lock.removed", "player", Players.name(target));
    }

    // ---------------------------------------------------------------- vùng

    private void zone(Player p, boolean safe, boolean add) {
        // Zones apply to the admin's current chunk. safe picks safe or neutral, and add picks set
        // or remove.
        ChunkPos pos = ChunkPos.of(p.getLocation());
        String type = safe ? "safe" : "neutral";
        if (add) {
            // A claimed chunk cannot be made a zone. Removal has no such check.
            if (gm().owner(pos) != null) {
                msg().send(p, "admin.zone-on-claim", "group", gm().owner(pos).name());
                return;
            }
            // addZone and removeZone report whether anything changed, which picks between the done
            // and already-so messages.
            msg().send(p, gm().addZone(pos, safe) ? "admin.zone-added" : "admin.zone-already", "type", type);
        } else {
            msg().send(p, gm().removeZone(pos, safe) ? "admin.zone-removed" : "admin.zone-not-here", "type", type);
        }
    }

    private void admin(CommandSender s, String[] args) {
        // A bare "/g admin", like an unknown action in the default branch, lists the admin
        // subcommands.
        if (args.length < 2) {
            msg().sendList(s, "help.admin-subcommands");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "delete" -> {
                // Three arguments are needed: "admin", "delete" and the group name.
                if (!usage(s, args, 3, "/g admin delete <group>")) return;
                Group g = gm().byName(args[2]);
                if (g == null) {
                    msg().send(s, "general.group-not-found");
                    return;
                }
                // Members are notified after deletion, reading g.everyone() from the deleted group
                // object.
                gm().delete(g);
                msg().send(s, "admin.group-deleted", "group", g.name());
                for (UUID uuid : g.everyone()) {
                    notify(uuid, "admin.your-group-deleted", "group", g.name());
                }
            }
            case "unclaim" -> {
                // unclaim and bypass need a player's location or UUID, so console is refused for
                // them.
                if (!(s instanceof Player p)) {
                    msg().send(s, "general.players-only");
                    return;
                }
                ChunkPos pos = ChunkPos.of(p.getLocation());
                Group owner = gm().owner(pos);
                if (owner == null) {
                    msg().send(p, "admin.not-claimed");
                    return;
                }
                // Unlike the player unclaim, this removes any group's claim without an ownership
                // check.
                gm().unclaim(pos);
                msg().send(p, "admin.unclaimed", "group", owner.name());
            }
            case "bypass" -> {
                if (!(s instanceof Player p)) {
                    msg().send(s, "general.players-only");
                    return;
                }
                // toggleBypass returns the new state, which picks the message.
                msg().send(p, gm().toggleBypass(p.getUniqueId()) ? "admin.bypass-on" : "admin.bypass-off");
            }
            default -> msg().sendList(s, "help.admin-subcommands");
        }
    }

    private void help(CommandSender s, Group g) {
        // Help sections stack: player help always, staff help for leader and moderators, leader
        // help for the leader, and admin help by permission.
        msg().sendList(s, "help.player");
        if (s instanceof Player p && g != null && g.isLeaderOrModerator(p.getUniqueId())) {
            msg().sendList(s, "help.staff");
        }
        if (s instanceof Player p && g != null && g.leader().equals(p.getUniqueId())) {
            msg().sendList(s, "help.leader");
        }
        if (s.hasPermission(ADMIN)) msg().sendList(s, "help.admin");
    }

    // ---------------------------------------------------------------- tab

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Candidates are gathered by argument position and narrowed to the typed prefix at the
        // end.
        List<String> options = new ArrayList<>();
        Player player = sender instanceof Player p ? p : null;
        Group g = player == null ? null : gm().of(player.getUniqueId());

        // For the first word, all player subcommands are offered, plus admin ones when the sender
        // has ADMIN.
        if (args.length == 1) {
            options.addAll(PLAYER_COMMANDS);
            if (sender.hasPermission(ADMIN)) options.addAll(ADMIN_COMMANDS);
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                // Suggests only online players who are in no group, matching the check invite
                // itself makes.
                case "invite" -> Bukkit.getOnlinePlayers().stream()
                        .filter(pl -> gm().of(pl.getUniqueId()) == null)
                        .map(Player::getName).forEach(options::add);
                // Suggests players whose pending invite belongs to the caller's group.
                case "uninvite" -> gm().pendingInvites().forEach(
                        (u, grp) -> { if (grp == g) options.add(Players.name(u)); });
                // Suggests at most one name, since a player has one pending invite entry.
                case "accept" -> { if (player != null && gm().inviteFor(player.getUniqueId()) != null) {
                    options.add(gm().inviteFor(player.getUniqueId()).name()); } }
                // Moderators and members are suggested, the same candidates kick and transfer
                // search.
                case "kick", "transfer" -> { if (g != null) { g.moderators().forEach(u -> options.add(Players.name(u)));
                    g.members().forEach(u -> options.add(Players.name(u))); } }
                case "promote" -> { if (g != null) g.members().forEach(u -> options.add(Players.name(u))); }
                case "demote" -> { if (g != null) g.moderators().forEach(u -> options.add(Players.name(u))); }
                // All groups except the caller's own and its current allies. For console or a
                // groupless player every group is offered.
                case "allyrequest" -> gm().all().stream()
                        .filter(x -> x != g && (g == null || !g.isAlliedWith(x)))
                        .map(Group::name).forEach(options::add);
                // allyRequests maps a group to the groups that asked it, matching what acceptally
                // and denyally look up.
                case "acceptally", "denyally" -> { if (g != null) gm().allyRequests()
                        .getOrDefault(g, Set.of()).forEach(x -> options.add(x.name())); }
                case "unally" -> { if (g != null) g.allies().forEach(x -> options.add(x.name())); }
                case "allyperm" -> Arrays.stream(AllyPermission.values())
                        .map(AllyPermission::id).forEach(options::add);
                case "setcolor" -> options.addAll(Text.COLORS.keySet());
                case "info", "setgroupcolor" -> gm().all().forEach(x -> options.add(x.name()));
                case "lockadd" -> { if (g != null) {
                    Set<UUID> eligible = new LinkedHashSet<>(g.everyone());
                    for (Group ally : g.allies()) eligible.addAll(ally.everyone());
                    // The caller is removed, matching lockadd's refusal to add oneself. player is
                    // non-null here because g is only set for players.
                    eligible.remove(player.getUniqueId());
                    eligible.forEach(u -> options.add(Players.name(u))); } }
                // Suggests the caller's group and all allied players, not the targeted lock's
                // allowed set, since no block lookup is done during completion.
                case "lockremove" -> { if (g != null) {
                    Set<UUID> eligible = new LinkedHashSet<>(g.everyone());
                    for (Group ally : g.allies()) eligible.addAll(ally.everyone());
                    eligible.forEach(u -> options.add(Players.name(u))); } }
                case "admin" -> { if (sender.hasPermission(ADMIN)) options.addAll(List.of("delete", "unclaim", "bypass")); }
                default -> { }
            }
        } else if (args.length == 3) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "setgroupcolor" -> options.addAll(Text.COLORS.keySet());
                case "allyperm" -> options.addAll(List.of("on", "off"));
                case "admin" -> { if (sender.hasPermission(ADMIN) && args[1].equalsIgnoreCase("delete")) {
                    gm().all().forEach(x -> options.add(x.name())); } }
                default -> { }
            }
        }

        List<String> result = new ArrayList<>();
        // Keeps options starting with the last typed word, ignoring case, then sorts them. Typing
        // "/g un" gives unally, unclaim, uninvite and unlock.
        StringUtil.copyPartialMatches(args[args.length - 1], options, result);
        Collections.sort(result);
        return result;
    }
}
