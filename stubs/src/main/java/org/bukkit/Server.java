// Stand-in for the Bukkit server API: the small host that loads one plug-in, runs its scheduled
// tasks 20 ticks a second and takes console lines from standard input (see README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	// task -> {tick of its next run, period}
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			log(message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}
	};
	private JavaPlugin plugin;
	private long currentTick;
	private boolean stopped;

	public Server(PrintStream out) {
		this.out = out;
		Bukkit.setServer(this);
	}

	/** java -jar this.jar plugin.jar: enables the plug-in, then ticks and reads console lines. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		URL jar = new File(args[0]).toURI().toURL();
		server.load(new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader()), new File("plugins"));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) lines.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (!server.stopped) {
			long next = System.currentTimeMillis() + 50;
			for (String line; !server.stopped && (line = lines.poll()) != null;) server.console(line);
			if (!server.stopped) server.tick();
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/** Reads plugin.yml through the loader, creates the main class and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
		declared.forEach((name, properties) -> {
			Command command = new Command(name);
			commands.put(name.toLowerCase(), command);
			if (properties != null && properties.get("aliases") instanceof List<?> aliases) {
				aliases.forEach(alias -> commands.put(alias.toString().toLowerCase(), command));
			}
		});
		String name = (String) description.get("name");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(pluginsFolder, name));
		log("Enabling " + name + " " + description.get("version"));
		plugin.onEnable();
		return plugin;
	}

	/** Runs one console line; a failure is printed, as a server logs it, and the host goes on. */
	public void console(String line) {
		if (line.isBlank()) return;
		// Keeps trailing spaces in the rest of the line: they matter to "tab".
		String[] words = line.stripLeading().split(" +", 3);
		try {
			switch (words[0]) {
				case "restart", "stop" -> stop(words[0]);
				case "join" -> join(words[1], words.length > 2 && words[2].trim().equals("op"));
				case "quit" -> quit(words[1]);
				case "as" -> run(players.get(words[1]), words[2]);
				case "ping" -> ping();
				default -> run(console, line);
			}
		} catch (RuntimeException e) {
			log("Error in '" + line + "': " + e);
		}
	}

	/** Runs a plug-in command, or with "tab " before it prints its completions. */
	private void run(CommandSender sender, String line) {
		if (sender == null) throw new IllegalArgumentException("no such player online");
		boolean tab = line.startsWith("tab ");
		String[] words = tab ? line.substring(4).split(" ", -1) : line.trim().split("\\s+");
		String label = words[0].replaceFirst("^/", "");
		Command command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + label);
			return;
		}
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (tab) {
			// As a client does, completes an empty first argument when none is typed yet.
			if (args.length == 0) args = new String[] {""};
			sender.sendMessage("tab: " + command.tabComplete(sender, label, args));
		} else {
			command.execute(sender, label, args);
		}
	}

	private void stop(String how) {
		if (stopped) return;
		stopped = true;
		log("Server " + how + ": disabling " + plugin.getName());
		plugin.onDisable();
	}

	public Player join(String name, boolean op) {
		Player player = new Player(this, name, op);
		PlayerLoginEvent event = new PlayerLoginEvent(player);
		pluginManager.callEvent(event);
		if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			log(name + " was refused: " + event.getKickMessage());
			return null;
		}
		players.put(name, player);
		log(name + " joined" + (op ? " as op" : "") + " (" + player.getUniqueId() + ")");
		return player;
	}

	public void quit(String name) {
		if (players.remove(name) != null) log(name + " left");
	}

	public ServerListPingEvent ping() {
		ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server");
		pluginManager.callEvent(event);
		log("MOTD: " + event.getMotd());
		if (event.getVersion() != null) log("version: " + event.getVersion());
		if (event.getProtocolVersion() != null) log("protocol: " + event.getProtocolVersion());
		return event;
	}

	/** Advances one tick and runs the tasks due in it. */
	public void tick() {
		currentTick++;
		for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
			long[] timing = task.getValue();
			// Skips a task cancelled by one that ran before it in this tick.
			if (tasks.get(task.getKey()) != timing || timing[0] > currentTick) continue;
			timing[0] += timing[1];
			task.getKey().run();
		}
	}

	public void schedule(Runnable task, long delay, long period) {
		// As on a server, a delay of 0 means the next tick.
		tasks.put(task, new long[] {currentTick + Math.max(1, delay), period});
	}

	public void cancel(Runnable task) {
		tasks.remove(task);
	}

	public void log(String line) {
		out.println(line);
	}

	public boolean isStopped() {
		return stopped;
	}

	public List<Player> getOnlinePlayers() {
		return new ArrayList<>(players.values());
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
