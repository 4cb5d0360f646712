/*
 * Runs a maintenance mode that, while on, refuses logins and kicks online players unless they hold
 * the bypass permission or match a whitelist entry by name or UUID, and replaces the server list
 * MOTD. loadSettings copies the plugin configuration into fields, and each command that changes
 * state writes the config and saves it at once. onCommand and onTabComplete receive arguments from
 * the plugin's own command handler, with the subcommand at index 1. A timer started in the
 * constructor checks an optional daily time window once per new minute and switches the mode
 * through setEnabled, the same path the commands use. cleanup stops that timer.
 */
package by.melvarix;

import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class MaintenanceManager implements Listener {
    /**
     * Owning plugin; supplies the configuration, saveConfig, getMessage lookups, and the target
     * for event registration and the scheduler.
     */
    private final tezerxrestart plugin;
    /**
     * Starts false before loadSettings runs, so a config that already says enabled counts as a
     * switch-on and kicks players during construction.
     */
    private boolean enabled;
    /**
     * Names or UUID strings, compared ignoring case; commands change this list in place and then
     * write it back to the config.
     */
    private List<String> whitelist;
    /**
     * The daily window. Start and end are kept as strings and parsed with LocalTime.parse each
     * time they are used, so a bad value from the config only shows up when the timer or
     * checkScheduleImmediately parses it.
     */
    private boolean scheduleEnabled;
    private String scheduleStart;
    private String scheduleEnd;
    /**
     * Kept so the repeating timer can be cancelled, either when startScheduleTask runs again or by
     * cleanup.
     */
    private BukkitRunnable scheduleTask;

    /**
     * When false, %start% and %end% are blanked in the kick message and MOTD even while a schedule
     * is active.
     */
    private boolean showSchedule;
    private boolean showCross;
    /**
     * Raw text with & colour codes, shown in place of the version when showCross is on.
     */
    private String versionText;

    /**
     * Settings are loaded before the listener is registered and the timer starts, so neither ever
     * sees the fields' default values.
     */
    public MaintenanceManager(tezerxrestart plugin) {
        this.plugin = plugin;
        loadSettings();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startScheduleTask();
    }

    /**
     * Re-reads every maintenance field from the config. Only a change from false to true kicks
     * players; reloading while already enabled leaves online players alone, and a change to false
     * only updates the field.
     */
    public void loadSettings() {
        FileConfiguration config = plugin.getConfig();
        boolean previouslyEnabled = this.enabled;
        this.enabled = config.getBoolean("maintenance.enabled", false);
        this.whitelist = config.getStringList("maintenance.whitelist");
        // Keeps the whitelist non-null, so the loops and list commands below never need a null
        // check.
        if (this.whitelist == null) {
            this.whitelist = new ArrayList<>();
        }
        this.scheduleEnabled = config.getBoolean("maintenance.schedule.enabled", false);
        this.scheduleStart = config.getString("maintenance.schedule.start", "00:00");
        this.scheduleEnd = config.getString("maintenance.schedule.end", "00:00");
        this.showSchedule = config.getBoolean("maintenance.motd.show-schedule", true);
        this.showCross = config.getBoolean("maintenance.motd.show-cross", true);
        this.versionText = config.getString("maintenance.motd.version-text", "&cТех. работы");

        if (this.enabled && !previouslyEnabled) {
            kickNonAllowedPlayers();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The single switch used by commands and the timer. A call that does not change the state
     * returns before touching the config, so a repeated on neither saves nor kicks again. Turning
     * on persists the value and then kicks everyone not allowed; turning off only persists.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        plugin.getConfig().set("maintenance.enabled", this.enabled);
        plugin.saveConfig();
        if (this.enabled) {
            kickNonAllowedPlayers();
        }
    }

    /**
     * Reads the kick message from the plugin config on every call rather than caching it. With a
     * message such as 'from %start% to %end%' and a shown 22:00–06:00 schedule, the result reads
     * 'from 22:00 to 06:00'; with the schedule hidden or disabled both placeholders become empty.
     * Colour codes are converted after the substitution.
     */
    private String getFormattedKickMessage() {
        String kickMsg = plugin.getConfig().getString("maintenance.kick-message", "&cНа сервере ведутся технические работы!\n&fЗаходите позже.");
        if (showSchedule && scheduleEnabled) {
            kickMsg = kickMsg.replace("%start%", scheduleStart).replace("%end%", scheduleEnd);
        } else {
            kickMsg = kickMsg.replace("%start%", "").replace("%end%", "");
        }
        return ChatColor.translateAlternateColorCodes('&', kickMsg);
    }

    /**
     * Builds the message once and reuses it for every player kicked in this pass.
     */
    private void kickNonAllowedPlayers() {
        String kickMsg = getFormattedKickMessage();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("tezerxrestart.maintenance.bypass") && !isWhitelisted(player)) {
                player.kickPlayer(kickMsg);
            }
        }
    }

    /**
     * An entry matches if it equals either the player name or the dashed UUID string, ignoring
     * case; an empty whitelist lets nobody through this check.
     */
    private boolean isWhitelisted(Player player) {
        String name = player.getName();
        String uuid = player.getUniqueId().toString();
        for (String entry : whitelist) {
            if (entry.equalsIgnoreCase(name)) return true;
            if (entry.equalsIgnoreCase(uuid)) return true;
        }
        return false;
    }

    /**
     * Always returns true, so the caller never falls back to its own usage output; problems are
     * reported to the sender as messages instead. args[0] is not read here.
     */
    public boolean onCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("tezerxrestart.maintenance.admin")) {
            sender.sendMessage(plugin.getMessage("no-permission", "&cНет прав!"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessage("maintenance.usage-main", "&cИспользование: /trestart m or maint <on|off|add|remove|list|clear|schedule|cross>"));
            return true;
        }

        // Subcommand matching ignores case; del is an alias of remove.
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "on":
                // The confirmation is sent even when the mode was already in that state, because
                // setEnabled returns silently. While a schedule is enabled, the timer brings the
                // mode back in line with the window at the next new minute, so a manual on or off
                // that disagrees with the window does not last.
                setEnabled(true);
                sender.sendMessage(plugin.getMessage("maintenance.enabled", "&aРежим технических работ включен!"));
                break;
            case "off":
                setEnabled(false);
                sender.sendMessage(plugin.getMessage("maintenance.disabled", "&cРежим технических работ выключен!"));
                break;
            case "add":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-add", "&cИспользование: /trestart m or maint add <player>"));
                    return true;
                }
                String addTarget = args[2];
                // Duplicates are checked ignoring case, so 'ABC' cannot be added while 'abc' is
                // stored; the name is stored as typed and is not checked against real players.
                if (containsIgnoreCase(whitelist, addTarget)) {
                    sender.sendMessage(plugin.getMessage("maintenance.already-whitelisted", "&cИгрок %player% уже в белом списке тех. работ.").replace("%player%", addTarget));
                } else {
                    whitelist.add(addTarget);
                    plugin.getConfig().set("maintenance.whitelist", whitelist);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMessage("maintenance.added-to-whitelist", "&aИгрок %player% добавлен в белый список тех. работ.").replace("%player%", addTarget));
                }
                break;
            case "remove":
            case "del":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-remove", "&cИспользование: /trestart m or maint remove <player>"));
                    return true;
                }
                String removeTarget = args[2];
                // Looks up the stored spelling so that List.remove finds the exact element;
                // removing by the typed string would miss 'ABC' when 'abc' was given.
                String foundEntry = getIgnoreCase(whitelist, removeTarget);
                if (foundEntry != null) {
                    // An online player who is removed is not kicked; the whitelist is only
                    // consulted at login and when the mode is switched on.
                    whitelist.remove(foundEntry);
                    plugin.getConfig().set("maintenance.whitelist", whitelist);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMessage("maintenance.removed-from-whitelist", "&aИгрок %player% удален из белого списка тех. работ.").replace("%player%", removeTarget));
                } else {
                    sender.sendMessage(plugin.getMessage("maintenance.not-in-whitelist", "&cИгрок %player% не найден в белом списке тех. работ.").replace("%player%", removeTarget));
                }
                break;
            case "list":
                if (whitelist.isEmpty()) {
                    sender.sendMessage(plugin.getMessage("maintenance.whitelist-empty", "&eБелый список тех. работ пуст."));
                } else {
                    sender.sendMessage(plugin.getMessage("maintenance.whitelist-list", "&eБелый список тех. работ: &f%list%").replace("%list%", String.join(", ", whitelist)));
                }
                break;
            case "clear":
                // Clearing kicks nobody; players already online stay, and only later logins are
                // refused while the mode is on.
                whitelist.clear();
                plugin.getConfig().set("maintenance.whitelist", whitelist);
                plugin.saveConfig();
                sender.sendMessage(plugin.getMessage("maintenance.whitelist-cleared", "&aБелый список тех. работ очищен."));
                break;
            case "cross":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-cross", "&cИспользование: /trestart m or maint cross <on|off>"));
                    return true;
                }
                // Any value other than on or off re-sends the usage and leaves the setting
                // unchanged. The new value only affects later server list pings.
                String crossState = args[2].toLowerCase();
                if (crossState.equals("on")) {
                    showCross = true;
                    plugin.getConfig().set("maintenance.motd.show-cross", true);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMessage("maintenance.cross-enabled", "&aОтображение красного крестика включено!"));
                } else if (crossState.equals("off")) {
                    showCross = false;
                    plugin.getConfig().set("maintenance.motd.show-cross", false);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMessage("maintenance.cross-disabled", "&cОтображение красного крестика выключено!"));
                } else {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-cross", "&cИспользование: /trestart m or maint cross <on|off>"));
                }
                break;
            case "schedule":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-schedule", "&cИспользование: /trestart m or maint schedule <HH:mm> <HH:mm> ИЛИ /trestart m or maint schedule off"));
                    return true;
                }
                // Turning the schedule off also switches maintenance off if it is on, whether the
                // schedule or a command turned it on.
                if (args[2].equalsIgnoreCase("off")) {
                    scheduleEnabled = false;
                    plugin.getConfig().set("maintenance.schedule.enabled", false);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMessage("maintenance.schedule-disabled", "&cРасписание тех. работ выключено."));

                    if (enabled) {
                        setEnabled(false);
                        sender.sendMessage(plugin.getMessage("maintenance.schedule-off-disabled-maintenance", "&cРежим тех. работ выключен, так как расписание было отключено."));
                    }
                    return true;
                }
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessage("maintenance.usage-schedule", "&cИспользование: /trestart m or maint schedule <HH:mm> <HH:mm> ИЛИ /trestart m or maint schedule off"));
                    return true;
                }
                String startStr = args[2];
                String endStr = args[3];
                // Validate both times before saving anything
                try {
                    // Parsed only to validate; the raw strings are what get stored.
                    // LocalTime.parse expects ISO times, so 9:00 is refused while 09:00 or
                    // 09:00:30 pass.
                    LocalTime.parse(startStr);
                    LocalTime.parse(endStr);
                } catch (Exception e) {
                    sender.sendMessage(plugin.getMessage("maintenance.invalid-time-format", "&cНеверный формат времени! Используйте HH:mm (например, 14:00)."));
                    return true;
                }
                scheduleEnabled = true;
                scheduleStart = startStr;
                scheduleEnd = endStr;
                plugin.getConfig().set("maintenance.schedule.enabled", true);
                plugin.getConfig().set("maintenance.schedule.start", startStr);
                plugin.getConfig().set("maintenance.schedule.end", endStr);
                plugin.saveConfig();
                sender.sendMessage(plugin.getMessage("maintenance.schedule-enabled", "&aРасписание тех. работ включено: с %start% до %end%")
                        .replace("%start%", startStr).replace("%end%", endStr));
                // Applies the new window at once instead of waiting for the timer, which would
                // otherwise act only at the next new minute.
                checkScheduleImmediately();
                break;
            default:
                sender.sendMessage(plugin.getMessage("maintenance.usage-main", "&cИспользование: /trestart m or maint <on|off|add|remove|list|clear|schedule|cross>"));
                break;
        }
        return true;
    }

    private boolean containsIgnoreCase(List<String> list, String value) {
        return getIgnoreCase(list, value) != null;
    }

    /**
     * Returns the stored spelling of the first entry equal to value ignoring case, or null when
     * nothing matches, including for an empty list.
     */
    private String getIgnoreCase(List<String> list, String value) {
        for (String entry : list) {
            if (entry.equalsIgnoreCase(value)) return entry;
        }
        return null;
    }

    /**
     * The argument count decides what is offered: 2 completes the subcommand, 3 its first
     * argument, 4 the end time of a schedule. Senders without the admin permission get an empty
     * list. The '<HH:mm>' entries are hints, not valid values.
     */
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (!sender.hasPermission("tezerxrestart.maintenance.admin")) return completions;

        if (args.length == 2) {
            completions.add("on");
            completions.add("off");
            completions.add("add");
            completions.add("remove");
            completions.add("list");
            completions.add("clear");
            completions.add("schedule");
            completions.add("cross");
        } else if (args.length == 3) {
            if (args[1].equalsIgnoreCase("add")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            } else if (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("del")) {
                // Offers the whitelist entries in their stored spelling.
                completions.addAll(whitelist);
            } else if (args[1].equalsIgnoreCase("schedule")) {
                completions.add("off");
                completions.add("<HH:mm>");
            } else if (args[1].equalsIgnoreCase("cross")) {
                completions.add("on");
                completions.add("off");
            }
        } else if (args.length == 4 && args[1].equalsIgnoreCase("schedule") && !args[2].equalsIgnoreCase("off")) {
            completions.add("<HH:mm>");
        }
        return completions;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // With the mode off, the login goes ahead untouched. Otherwise the bypass permission and
        // the whitelist are checked in that order, and only a player who fails both is refused.
        if (!enabled) return;
        Player player = event.getPlayer();
        if (player.hasPermission("tezerxrestart.maintenance.bypass")) return;
        if (isWhitelisted(player)) return;
        String kickMsg = getFormattedKickMessage();
        // Refused with the whitelist result, so the client shows kickMsg as the disconnect reason.
        event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, kickMsg);
    }

    @EventHandler
    public void onServerPing(ServerListPingEvent event) {
        // Leaves the normal MOTD in place while the mode is off.
        if (!enabled) return;

        String line1 = plugin.getConfig().getString("maintenance.motd.line1", "&c&lTezerX &7| &cТехнические работы");
        String line2 = plugin.getConfig().getString("maintenance.motd.line2", "&eСервер скоро откроется!");
        // Same placeholder rule as the kick message, applied to each line before they are joined.
        if (showSchedule && scheduleEnabled) {
            line1 = line1.replace("%start%", scheduleStart).replace("%end%", scheduleEnd);
            line2 = line2.replace("%start%", scheduleStart).replace("%end%", scheduleEnd);
        } else {
            line1 = line1.replace("%start%", "").replace("%end%", "");
            line2 = line2.replace("%start%", "").replace("%end%", "");
        }

        // The two lines are joined with a newline to form the two-line server list description;
        // colour codes are converted after joining.
        String motd = ChatColor.translateAlternateColorCodes('&', line1 + "\n" + line2);
        event.setMotd(motd);

        if (showCross) {
            // An invalid protocol version makes the client show the version text in red
            // instead of the player count; the methods exist only on some server builds.
            try {
                Method setProtocolVersionMethod = event.getClass().getMethod("setProtocolVersion", int.class);
                Method setVersionMethod = event.getClass().getMethod("setVersion", String.class);

                setProtocolVersionMethod.invoke(event, -1);
                // Any failure is ignored, so on builds without these methods the coloured MOTD
                // still applies and only the red version text is missing.
                setVersionMethod.invoke(event, ChatColor.translateAlternateColorCodes('&', versionText));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancels any earlier timer before creating a new one, so a second call never leaves two
     * timers running.
     */
    private void startScheduleTask() {
        if (scheduleTask != null) scheduleTask.cancel();

        scheduleTask = new BukkitRunnable() {
            // Starts empty so the first run always evaluates the window; after that, each run
            // within the same HH:mm returns early.
            private String lastCheckedMinute = "";

            @Override
            public void run() {
                // Checked on every run, so turning the schedule off by command stops the switching
                // without cancelling the timer.
                if (!scheduleEnabled) return;

                LocalTime now = LocalTime.now();
                String currentMinute = now.format(DateTimeFormatter.ofPattern("HH:mm"));

                if (currentMinute.equals(lastCheckedMinute)) return;
                lastCheckedMinute = currentMinute;

                try {
                    LocalTime start = LocalTime.parse(scheduleStart);
                    LocalTime end = LocalTime.parse(scheduleEnd);
                    // setEnabled is called only when the wanted state differs from the current
                    // one; it then saves the config and, when turning on, kicks players.
                    boolean shouldBeEnabled = isTimeBetween(now, start, end);
                    if (shouldBeEnabled && !enabled) {
                        setEnabled(true);
                        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "[TezerX-Restart] Включен режим тех. работ по расписанию (" + scheduleStart + " - " + scheduleEnd + ")");
                    } else if (!shouldBeEnabled && enabled) {
                        setEnabled(false);
                        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[TezerX-Restart] Выключен режим тех. работ по расписанию (" + scheduleStart + " - " + scheduleEnd + ")");
                    }
                } catch (Exception e) {
                    // A bad start or end, for example from a hand-edited config, is reported once
                    // per minute, because lastCheckedMinute is updated before parsing.
                    Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[TezerX-Restart] Неверное время в расписании тех. работ (" + scheduleStart + " - " + scheduleEnd + ")");
                }
            }
        };
        // Runs on the main server thread every 20 ticks after a 20 tick delay, about once a
        // second; the minute guard cuts this to one evaluation per minute.
        scheduleTask.runTaskTimer(plugin, 20L, 20L);
    }

    // Inclusive range; when start is not before end the range wraps past midnight.
    private boolean isTimeBetween(LocalTime target, LocalTime start, LocalTime end) {
        // Without wrap, e.g. 09:00–18:00: true at 12:00 and at exactly 18:00:00, but false at
        // 18:00:30, because now carries seconds.
        if (start.isBefore(end)) {
            return !target.isBefore(start) && !target.isAfter(end);
        } else {
            // Wrapping case, e.g. 22:00–06:00: 23:30 passes the first test and 03:00 the second,
            // while 12:00 fails both. Equal start and end, such as the 00:00 defaults, also land
            // here and match every time of day, so a schedule with equal times keeps maintenance
            // on all day.
            return !target.isBefore(start) || !target.isAfter(end);
        }
    }

    /**
     * Makes the same decision as the timer, but without the minute guard and with a shorter
     * console message; parse failures are ignored silently here.
     */
    private void checkScheduleImmediately() {
        if (!scheduleEnabled) return;
        try {
            LocalTime now = LocalTime.now();
            LocalTime start = LocalTime.parse(scheduleStart);
            LocalTime end = LocalTime.parse(scheduleEnd);
            boolean shouldBeEnabled = isTimeBetween(now, start, end);
            if (shouldBeEnabled && !enabled) {
                setEnabled(true);
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "[TezerX-Restart] Режим тех. работ включен по расписанию!");
            } else if (!shouldBeEnabled && enabled) {
                setEnabled(false);
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[TezerX-Restart] Режим тех. работ выключен по расписанию!");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops only the timer; the listener stays registered and the current mode is left as it is.
     */
    public void cleanup() {
        if (scheduleTask != null) {
            scheduleTask.cancel();
        }
    }
}
