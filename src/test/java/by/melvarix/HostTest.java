package by.melvarix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in into the host stand-in, as `java -jar` does, with ticks advanced by hand. */
abstract class HostTest {
	@TempDir
	File pluginsFolder;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	Server server;
	tezerxrestart plugin;

	@BeforeEach
	void enable() throws Exception {
		server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8));
		plugin = (tezerxrestart) server.load(getClass().getClassLoader(), pluginsFolder);
	}

	/** Types console lines and returns what the host printed since the last call. */
	String run(String... lines) {
		for (String line : lines) server.console(line);
		String printed = output.toString(StandardCharsets.UTF_8);
		output.reset();
		return printed;
	}

	String seconds(int seconds) {
		for (int tick = 0; tick < 20 * seconds; tick++) server.tick();
		return run();
	}

	/** As a user edits config.yml; the plug-in reads it at the next reload or countdown. */
	void configure(String path, Object value) {
		plugin.getConfig().set(path, value);
		plugin.saveConfig();
	}

	FileConfiguration saved(String fileName) {
		return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), fileName));
	}

	static String clock(long secondsFromNow) {
		return LocalTime.now().plusSeconds(secondsFromNow).format(DateTimeFormatter.ofPattern("HH:mm"));
	}
}
