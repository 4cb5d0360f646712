/*
 * Runs a server-restart countdown plugin that shows a boss bar, titles, sounds and chat messages,
 * then dispatches the console command "restart" when the countdown reaches zero. A countdown is
 * started by the "/trestart start" command (TECH) or by a once-per-second clock task (AUTO) that
 * watches a list of "HH:mm" times. startTimer copies one config section into cached fields, and
 * the timer task reads those fields plus the live feature flags on every tick. onCommand routes
 * subcommands and passes the maintenance aliases to MaintenanceManager. isRunning is shared by
 * both tasks and the command handler, so at most one countdown runs at a time.
 */
package by.melvarix;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class tezerxrestart extends JavaPlugin implements TabCompleter {
	// --- Managers ---
	private MaintenanceManager maintenanceManager;

	// --- State ---
	private BossBar bossBar;
	/**
	 * Seconds left in the running countdown. The timer task decrements it once per tick and
	 * restarts the server once it is zero or below.
	 */
	private int timeLeft;
	/**
	 * Guard shared by startTimer, stopTimer, the clock task and the start/stop commands; it is set
	 * before the first tick and cleared when the countdown is cancelled.
	 */
	private boolean isRunning;
	private BukkitRunnable timerTask;
	private BukkitRunnable clockTask; // Часы для авто-рестарта

	// Настройка для авто-рестарта
	private boolean autoRestartSystemEnabled = true;
	/**
	 * Holds the last "HH:mm" target that fired, so that target cannot fire twice within its minute
	 * if a countdown is stopped before the minute ends.
	 */
	private String lastTriggeredTime = ""; // Чтобы не запускать 2 раза в одну минуту

	// --- Feature Flags ---
	private boolean featureChat;
	/**
	 * Feature flags are read on every timer tick, so toggling chat, title or sound takes effect on
	 * the next second; the boss bar also needs handleFeatureToggle to rebuild or clear it.
	 */
	private boolean featureBossbar;
	private boolean featureTitle;
	private boolean featureSound;

	// --- Кэш значений тактики (Происходит при запуске таймера) ---
	private int currentMaxTime;
	/**
	 * These values are filled by startTimer from the tech-restart or auto-restart section and stay
	 * fixed for that countdown; a reload only affects the next start.
	 */
	private int titleStartTime;
	private int titleInterval;
	private String attentionTitle;
	private String mainTitle;
	private String bossBarText;
	private BarColor bossBarColor;
	/**
	 * When the configured sound name is a Sound constant, titleSoundEnum holds it and
	 * titleSoundString is null; otherwise the raw string is kept and played by name.
	 */
	private Sound titleSoundEnum;
	private String titleSoundString;
	private String chatMessage;
	private int chatStartTime;
	private int chatInterval;

	/**
	 * Entries are compared as exact strings with an "HH:mm" formatted time, so only values in that
	 * form, such as "04:00", can ever match.
	 */
	private List<String> autoRestartTimes;

	// --- Файлы Перевода ---
	private FileConfiguration messagesConfig;
	private File messagesFile;
	/**
	 * Selects which config section, tech-restart or auto-restart, startTimer reads its countdown
	 * settings from.
	 */
	public enum TimerType {
		TECH,
		AUTO
	}

	@Override
	public void onEnable() {
		// The default config must be on disk first, because loadMessages reads the "lang" key from
		// it.
		saveDefaultConfig();
		loadMessages();

		// The manager is created before loadSettings so that its own settings are loaded in the
		// same pass.
		maintenanceManager = new MaintenanceManager(this);
		loadSettings();

		getCommand("trestart").setExecutor(this);
		getCommand("trestart").setTabCompleter(this);

		// Запускаем часы для авто-рестарта
		startClockTask();
	}

	private void loadSettings() {
		FileConfiguration config = getConfig();
		featureChat = config.getBoolean("features.chat", true);
		featureBossbar = config.getBoolean("features.bossbar", true);
		featureTitle = config.getBoolean("features.title", true);
		featureSound = config.getBoolean("features.sound", true);
		autoRestartTimes = config.getStringList("auto-restart.times");
		if (autoRestartTimes == null) {
			autoRestartTimes = new ArrayList<>();
		}
		if (maintenanceManager != null) {
			maintenanceManager.loadSettings();
		}
	}

	public void loadMessages() {
		// Any language other than "ru" or "en" falls back to "ru", so the file name is always
		// messages_ru.yml or messages_en.yml.
		String lang = getConfig().getString("lang", "ru").toLowerCase();
		if (!lang.equals("ru") && !lang.equals("en")) {
			lang = "ru";
		}

		String fileName = "messages_" + lang + ".yml";
		messagesFile = new File(getDataFolder(), fileName);

		if (!messagesFile.exists()) {
			// Copies the bundled file only when none exists, with replace set to false, so edits
			// made on the server are kept.
			saveResource(fileName, false);
		}
		messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
	}

	public FileConfiguration getMessages() {
		if (messagesConfig == null) {
			loadMessages();
		}
		return messagesConfig;
	}

	public void saveMessages() {
		if (messagesConfig == null || messagesFile == null) {
			return;
		}
		try {
			getMessages().save(messagesFile);
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "Could not save config to " + messagesFile, ex);
		}
	}

	public String getMessage(String path, String def) {
		// Keys are looked up under the "messages." section; a missing key yields the supplied
		// default, and '&' colour codes are then converted.
		String msg = getMessages().getString("messages." + path, def);
		return ChatColor.translateAlternateColorCodes('&', msg);
	}

	private void createBossBar() {
		// Players are detached from any previous bar before a new one replaces it; with the
		// feature off the method stops there and creates nothing.
		if (bossBar != null) bossBar.removeAll();
		if (!featureBossbar) return;

		// Uses the cached bossBarText, so this must run only after startTimer has filled the
		// cache.
		String initialText = bossBarText.replace("%time%", String.valueOf(timeLeft));

		bossBar = Bukkit.createBossBar(initialText, bossBarColor, BarStyle.SOLID);
		bossBar.setProgress(1.0);
	}

	// --- Часы, проверяющие время каждую секунду ---
	private void startClockTask() {
		// Cancelling any existing clock task first keeps a second call from running two clocks at
		// once.
		if (clockTask != null) clockTask.cancel();
		clockTask = new BukkitRunnable() {
			@Override
			public void run() {
				// Проверяем, включено ли и не запущено ли уже
				if (!autoRestartSystemEnabled || isRunning) return;

				LocalTime now = LocalTime.now();
				// The check looks ahead by the auto countdown length so that the countdown
				// finishes at the scheduled time. For example, with 300 seconds at 03:55:00, now
				// plus 300 seconds formats to "04:00", which matches a "04:00" entry and starts
				// the timer.
				int countdownTime = getConfig().getInt("auto-restart.countdown-time", 300);

				// Считаем время старта таймера в пересчете от нынешнего (сейчас + секунд задержки)
				LocalTime targetTime = now.plusSeconds(countdownTime);
				String formattedTarget = targetTime.format(DateTimeFormatter.ofPattern("HH:mm"));

				// Если текущее время задержки совпадает с одним из запланированных
				if (!formattedTarget.equals(lastTriggeredTime) && autoRestartTimes.contains(formattedTarget)) {
					lastTriggeredTime = formattedTarget;
					startTimer(TimerType.AUTO);
					Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[TezerX-Restart] Запущен автоматический таймер перезагрузки!");
				}
			}
		};
		// Waits 20 ticks before the first run, then repeats every 20 ticks, which is one second at
		// the normal tick rate.
		clockTask.runTaskTimer(this, 20L, 20L); // Проверка каждую секунду
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!cmd.getName().equalsIgnoreCase("trestart")) return false;

		if (args.length == 0) {
			sendHelp(sender);
			return true;
		}

		switch (args[0].toLowerCase()) {
			case "maintenance":
			case "maint":
			case "m":
				// The maintenance aliases are passed to the manager with the full argument array;
				// any permission check is left to it.
				return maintenanceManager.onCommand(sender, args);
			case "start":
				if (!sender.hasPermission("tezerxrestart.tech")) {
					sender.sendMessage(getMessage("no-permission", "&cНет прав!"));
					return true;
				}
				if (isRunning) {
					sender.sendMessage(getMessage("timer-already-running", "&cТаймер уже запущен!"));
					return true;
				}
				startTimer(TimerType.TECH);
				sender.sendMessage(getMessage("timer-tech-started", "&aТехнический таймер перезагрузки запущен!"));
				return true;
			case "stop":
				if (!sender.hasPermission("tezerxrestart.tech")) {
					sender.sendMessage(getMessage("no-permission", "&cНет прав!"));
					return true;
				}
				if (!isRunning) {
					sender.sendMessage(getMessage("timer-not-running", "&cТаймер не запущен!"));
					return true;
				}
				stopTimer();
				sender.sendMessage(getMessage("timer-stopped", "&aТаймер перезагрузки остановлен!"));
				return true;
			case "reload":
				if (!sender.hasPermission("tezerxrestart.reload")) {
					sender.sendMessage(getMessage("no-permission", "&cНет прав!"));
					return true;
				}
				// Reloading the config first matters, since both loadMessages and loadSettings
				// read from it.
				reloadConfig();
				loadMessages();
				loadSettings();
				sender.sendMessage(getMessage("config-reloaded", "&aКонфигурация перезагружена."));
				return true;
			case "enable":
			case "disable":
				if (!sender.hasPermission("tezerxrestart.tech")) {
					sender.sendMessage(getMessage("no-permission", "&cНет прав!"));
					return true;
				}
				if (args.length < 2) {
					sender.sendMessage(ChatColor.RED + "Использование: /trestart " + args[0] + " <chat|bossbar|title|sound>");
					return true;
				}
				// The second argument is lower-cased before matching, and "enable" sets the flag
				// to true while "disable" sets it to false.
				handleFeatureToggle(sender, args[1].toLowerCase(), args[0].equalsIgnoreCase("enable"));
				return true;
			case "auto":
				if (!sender.hasPermission("tezerxrestart.auto")) {
					sender.sendMessage(getMessage("no-permission", "&cНет прав!"));
					return true;
				}

				// Обработка логики авто-рестарта
				if (args.length < 2) {
					sender.sendMessage(getMessage("auto-restart.usage", "&cИспользование: /trestart auto <enable|disable> [time]"));
					return true;
				}

				if (args[1].equalsIgnoreCase("disable")) {
					// This switch is held only in memory and starts as true, so it is not written
					// to the config.
					autoRestartSystemEnabled = false;
					sender.sendMessage(getMessage("auto-restart.disabled", "&cАвтоматическая перезагрузка выключена."));
				} else if (args[1].equalsIgnoreCase("enable")) {
					autoRestartSystemEnabled = true;

					if (args.length >= 3) {
						String time = args[2];
						// The time is stored exactly as typed and saved to the config; duplicates
						// are rejected by exact string comparison.
						if (!autoRestartTimes.contains(time)) {
							autoRestartTimes.add(time);
							getConfig().set("auto-restart.times", autoRestartTimes);
							saveConfig();
							sender.sendMessage(getMessage("auto-restart.added-to-schedule", "&fВремя &e%time% &fдобавлено в расписание авто-перезагрузки.").replace("%time%", time));
						} else {
							sender.sendMessage(getMessage("auto-restart.already-in-schedule", "&cЭто время уже есть в расписании."));
						}
					} else {
						sender.sendMessage(getMessage("auto-restart.enabled", "&aСистема автоматической перезагрузки включена."));
					}
				} else {
					sender.sendMessage(getMessage("auto-restart.usage", "&cИспользование: /trestart auto <enable|disable> [time]"));
				}
				return true;
			default:
				sendHelp(sender);
				return true;
		}
	}

	/**
	 * Each help line is shown only to senders holding the permission that the matching subcommand
	 * checks.
	 */
	private void sendHelp(CommandSender sender) {
		sender.sendMessage(getMessage("help.header", "&c=== TezerX-Restart Help ==="));
		if (sender.hasPermission("tezerxrestart.tech")) {
			sender.sendMessage(getMessage("help.tech", "&c/trestart start|stop &f- Управление технической перезагрузкой"));
			sender.sendMessage(getMessage("help.features", "&c/trestart enable|disable <chat|bossbar|title|sound> &f- Вкл/выкл функции"));
		}
		if (sender.hasPermission("tezerxrestart.auto")) {
			sender.sendMessage(getMessage("help.auto-enable", "&c/trestart auto enable [time] &f- Включить авто-рестарт (и добавить время)"));
			sender.sendMessage(getMessage("help.auto-disable", "&c/trestart auto disable &f- Выключить авто-рестарт"));
		}
		if (sender.hasPermission("tezerxrestart.maintenance.admin")) {
			sender.sendMessage(getMessage("help.maintenance", "&c/trestart m or maint <on|off|add|remove|list|clear|schedule|cross> &f- Управление техническими работами"));
		}
		if (sender.hasPermission("tezerxrestart.reload")) {
			sender.sendMessage(getMessage("help.reload", "&c/trestart reload &f- Перезагрузить конфиг"));
		}
	}

	private void handleFeatureToggle(CommandSender sender, String feature, boolean state) {
		switch (feature) {
			case "chat": featureChat = state; break;
			case "bossbar": featureBossbar = state; break;
			case "title": featureTitle = state; break;
			case "sound": featureSound = state; break;
			default:
				sender.sendMessage(getMessage("unknown-feature", "&cНеизвестная функция. Доступно: chat, bossbar, title, sound"));
				// An unknown feature returns before anything is written to the config.
				return;
		}

		getConfig().set("features." + feature, state);
		saveConfig();

		// A running countdown gets a new bar, sent to every online player, when the bar is
		// switched on, and its bar cleared when switched off; other features need no action
		// because the tick reads their flags directly.
		if (feature.equals("bossbar") && isRunning) {
			if (state) {
				createBossBar();
				for (Player player : Bukkit.getOnlinePlayers()) {
					bossBar.addPlayer(player);
				}
			} else if (bossBar != null) {
				bossBar.removeAll();
			}
		}

		String stateStr = state ? getMessage("feature-state.enabled", "&aвключена") : getMessage("feature-state.disabled", "&cвыключена");
		sender.sendMessage(getMessage("feature-state.status", "&cФункция %feature% %state%.")
				.replace("%feature%", feature)
				.replace("%state%", stateStr));
	}

	/**
	 * A second call while a countdown is running does nothing, so the cached settings of the
	 * running countdown are never overwritten.
	 */
	private void startTimer(TimerType type) {
		if (isRunning) return;
		isRunning = true;
		FileConfiguration config = getConfig();

		String prefix = type == TimerType.TECH ? "tech-restart" : "auto-restart";

		// Сохраняем в кэш настройки в зависимости от режима таймера
		timeLeft = config.getInt(prefix + ".countdown-time", 300);
		currentMaxTime = timeLeft;

		titleStartTime = config.getInt(prefix + ".title-start-time", 30);
		titleInterval = config.getInt(prefix + ".title-interval", 10);
		attentionTitle = ChatColor.translateAlternateColorCodes('&', config.getString(prefix + ".attention-title", "&c&lВНИМАНИЕ!"));
		mainTitle = ChatColor.translateAlternateColorCodes('&', config.getString(prefix + ".main-title", "&fПерезагрузка через: &e%time% сек"));
		bossBarText = ChatColor.translateAlternateColorCodes('&', config.getString(prefix + ".bossbar-text", "&cПерезагрузка: &e%time% сек"));

		// The name is upper-cased like the sound. One that is no BarColor constant falls back to
		// red, so the countdown still runs.
		try {
			// The bar colour name is upper-cased before lookup in the same way as the sound name.
			bossBarColor = BarColor.valueOf(config.getString(prefix + ".bossbar-color", "RED").toUpperCase());
		} catch (IllegalArgumentException e) {
			bossBarColor = BarColor.RED;
		}

		String soundStr = config.getString(prefix + ".title-sound", "BLOCK_NOTE_BLOCK_PLING");
		try {
			titleSoundEnum = Sound.valueOf(soundStr.toUpperCase());
			titleSoundString = null;
		} catch (IllegalArgumentException e) {
			titleSoundEnum = null;
			titleSoundString = soundStr;
		}

		chatMessage = ChatColor.translateAlternateColorCodes('&', config.getString(prefix + ".chat-message", "&cПерезагрузка через %time% сек"));
		chatStartTime = config.getInt(prefix + ".chat-start-time", 30);
		chatInterval = config.getInt(prefix + ".chat-interval", 60);

		// Only players online at the start are added to the bar here.
		if (featureBossbar) {
			createBossBar();
			for (Player player : Bukkit.getOnlinePlayers()) {
				bossBar.addPlayer(player);
			}
		}

		// The zero check runs before the displays and the decrement comes last, so a 300-second
		// countdown shows 300 down to 1 and restarts on the 301st tick. A countdown time of zero
		// or less restarts on the first tick, before the progress division is ever reached.
		timerTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (timeLeft <= 0) {
					stopTimer();
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart");
					return;
				}

				if (featureBossbar && bossBar != null) {
					String timeText = bossBarText.replace("%time%", String.valueOf(timeLeft));
					bossBar.setTitle(timeText);
					// Progress shrinks linearly with the time left; for example, 150 seconds of
					// 300 gives 0.5.
					bossBar.setProgress((double) timeLeft / currentMaxTime);
				}

				// Titles appear on every second within titleStartTime and on multiples of
				// titleInterval before that. With the defaults of 30 and 10 and a 300-second
				// countdown, they show at 300, 290 and so on, then every second from 30. An
				// interval of zero leaves only the final window.
				if ((timeLeft <= titleStartTime) || (titleInterval > 0 && timeLeft % titleInterval == 0 && timeLeft <= currentMaxTime)) {
					String formattedTitle = mainTitle.replace("%time%", String.valueOf(timeLeft));

					for (Player player : Bukkit.getOnlinePlayers()) {
						if (featureSound) {
							if (titleSoundEnum != null) {
								player.playSound(player.getLocation(), titleSoundEnum, 1.0f, 1.0f);
							} else if (titleSoundString != null && !titleSoundString.isEmpty()) {
								player.playSound(player.getLocation(), titleSoundString, 1.0f, 1.0f);
							}
						}
						if (featureTitle) {
							// The fade-in, stay and fade-out times are given in ticks: 10, 40 and
							// 10.
							player.sendTitle(attentionTitle, formattedTitle, 10, 40, 10);
						}
					}
				}

				// A chatInterval of zero or less suppresses every chat message, including those
				// inside chatStartTime. With the defaults of 60 and 30 and a 300-second countdown,
				// messages go out at 300, 240, 180, 120 and 60, then every second from 30.
				if (featureChat && chatInterval > 0) {
					if (timeLeft <= chatStartTime || (timeLeft % chatInterval == 0 && timeLeft <= currentMaxTime)) {
						String msg = chatMessage.replace("%time%", String.valueOf(timeLeft));
						Bukkit.broadcastMessage(msg);
					}
				}
				timeLeft--;
			}
		};
		// The first tick runs without delay and later ticks follow every 20 ticks, so the first
		// displays appear at the moment the countdown starts.
		timerTask.runTaskTimer(this, 0L, 20L);
	}

	private void stopTimer() {
		// Doing nothing when idle keeps the stop command, the zero tick and onDisable from
		// cancelling a task twice.
		if (!isRunning) return;
		isRunning = false;
		if (timerTask != null) timerTask.cancel();
		if (bossBar != null) bossBar.removeAll();
	}

	@Override
	public void onDisable() {
		stopTimer();
		// The clock is cancelled separately, because stopTimer only handles the countdown task and
		// the bar.
		if (clockTask != null) clockTask.cancel();
		if (bossBar != null) bossBar.removeAll();
		if (maintenanceManager != null) maintenanceManager.cleanup();
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
		List<String> completions = new ArrayList<>();

		// The first argument offers only those subcommands whose permission the sender holds.
		if (args.length == 1) {
			if (sender.hasPermission("tezerxrestart.tech")) {
				completions.add("start");
				completions.add("stop");
				completions.add("enable");
				completions.add("disable");
			}
			if (sender.hasPermission("tezerxrestart.auto")) {
				completions.add("auto");
			}
			if (sender.hasPermission("tezerxrestart.reload")) {
				completions.add("reload");
			}
			if (sender.hasPermission("tezerxrestart.maintenance.admin")) {
				completions.add("maint");
				completions.add("m");
			}
		}
		// Подсказки для Тех. работ
		else if (args.length >= 2 && (args[0].equalsIgnoreCase("maintenance") || args[0].equalsIgnoreCase("maint") || args[0].equalsIgnoreCase("m"))) {
			// Any depth after a maintenance alias is answered entirely by the manager's own
			// completions.
			completions.addAll(maintenanceManager.onTabComplete(sender, args));
		}
		// Подсказки для команд enable/disable и auto
		else if (args.length == 2) {
			if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("disable")) {
				if (sender.hasPermission("tezerxrestart.tech")) {
					completions.add("chat");
					completions.add("bossbar");
					completions.add("title");
					completions.add("sound");
				}
			} else if (args[0].equalsIgnoreCase("auto")) {
				if (sender.hasPermission("tezerxrestart.auto")) {
					completions.add("enable");
					completions.add("disable");
				}
			}
		} else if (args.length == 3) {
			if (args[0].equalsIgnoreCase("auto") && args[1].equalsIgnoreCase("enable")) {
				if (sender.hasPermission("tezerxrestart.auto")) {
					// The "<time>" entry is a hint text, and it survives the filter only while the
					// typed argument is empty or a prefix of it.
					completions.add("<time>");
				}
			}
		}

		List<String> filtered = new ArrayList<>();
		// The last argument, lower-cased, is the prefix filter, and each candidate is lower-cased
		// before comparison, so matching ignores case.
		String currentArg = args[args.length - 1].toLowerCase();
		for (String c : completions) {
			if (c.toLowerCase().startsWith(currentArg)) {
				filtered.add(c);
			}
		}
		return filtered;
	}
}
