package by.melvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.Test;

class MaintenanceManagerTest extends HostTest {
	@Test
	void onKicksPlayersWithoutBypassOrWhitelistAndIsSaved() {
		// Steve joins as op and so holds every permission in the host; Bob and Alex join without,
		// so both the refusal and the kick can be checked.
		run("join Steve op", "join Bob", "join Alex");
		// as Bob runs the line with Bob as sender, so his reply is printed behind his bracketed
		// name.
		assertTrue(run("as Bob trestart m on").contains("[Bob] §cНет прав!"));
		// Alex is whitelisted in lower case before maintenance starts, so his staying online also
		// shows that name matching ignores case.
		String on = run("trestart m add alex", "trestart maintenance on");
		assertTrue(on.contains("[Bob] kicked: §cНа сервере ведутся технические работы!\n§fЗаходите позже."));
		assertFalse(on.contains("[Steve] kicked") || on.contains("[Alex] kicked"));
		// The flag is read with a default opposite to the expected value, so a missing key fails
		// the check.
		assertTrue(saved("config.yml").getBoolean("maintenance.enabled", false));
		assertTrue(run("trestart maint off").contains("Режим технических работ выключен"));
		assertFalse(saved("config.yml").getBoolean("maintenance.enabled", true));
	}

	@Test
	void whitelistCommandsIgnoreCaseAndAreSaved() {
		// Each subcommand given without its argument must answer with its own usage line.
		assertTrue(run("trestart m").contains("Использование: /trestart m or maint <on|off"));
		assertTrue(run("trestart m add").contains("Использование: /trestart m or maint add"));
		assertTrue(run("trestart m remove").contains("Использование: /trestart m or maint remove"));
		run("trestart m add Steve", "trestart m add Bob");
		// STEVE matches the stored Steve, so it is refused as a duplicate and the list keeps the
		// first spelling.
		assertTrue(run("trestart m add STEVE").contains("Игрок STEVE уже в белом списке"));
		assertTrue(run("trestart m list").contains("Белый список тех. работ: §fSteve, Bob"));
		// del is taken as another name for remove; removing the same name again finds nothing.
		assertTrue(run("trestart m del steve").contains("Игрок steve удален"));
		assertTrue(run("trestart m remove steve").contains("Игрок steve не найден"));
		// saved reads the file on disk, so this checks that the removal was written and not only
		// held in memory.
		assertEquals(List.of("Bob"), saved("config.yml").getStringList("maintenance.whitelist"));
		run("trestart m clear");
		assertTrue(run("trestart m list").contains("Белый список тех. работ пуст"));
		assertEquals(List.of(), saved("config.yml").getStringList("maintenance.whitelist"));
	}

	@Test
	void loginIsRefusedUnlessBypassOrWhitelistedByNameOrUuid() {
		run("trestart m on");
		assertTrue(run("join Bob").contains("Bob was refused: §cНа сервере ведутся технические работы!"));
		assertTrue(run("join Root op").contains("Root joined"));
		// Alex joins through the host's join method so his UUID can be read; it goes on the list
		// in upper case and must still match.
		String uuid = server.join("Alex", true).getUniqueId().toString().toUpperCase();
		run("trestart m add bOB", "trestart m add " + uuid, "quit Alex");
		// The UUID printed for Bob is the offline-mode one the stub Player derives from his name;
		// both joins must now be allowed.
		assertTrue(run("join Bob", "join Alex").contains("Bob joined (faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b)\nAlex joined"));
	}

	@Test
	void pingShowsMotdScheduleAndCrossWhileOn() {
		// Before maintenance, the host's default MOTD comes through unchanged.
		assertEquals("A Minecraft Server", server.ping().getMotd());
		// With no schedule set, both placeholders are expected to become empty, leaving only the
		// dash.
		configure("maintenance.motd.line2", "%start%-%end%");
		run("trestart reload", "trestart m on");
		ServerListPingEvent ping = server.ping();
		assertEquals("§c§lTezerX §7| §cТехнические работы\n-", ping.getMotd());
		assertEquals("§cТех. работы", ping.getVersion());
		// The cross shows as protocol -1; after cross off, both version fields return to null.
		assertEquals(-1, ping.getProtocolVersion());

		// Starting a minute ago and ending two minutes ago wraps past midnight, so the window
		// covers almost the whole day, now included: at 12:00 it runs 11:59-11:58.
		String window = clock(-60) + " " + clock(-120);
		run("trestart m schedule " + window, "trestart m cross off");
		ping = server.ping();
		assertTrue(ping.getMotd().endsWith("\n" + window.replace(' ', '-')));
		assertNull(ping.getVersion());
		assertNull(ping.getProtocolVersion());
	}

	@Test
	void scheduleAppliesAtOnceAndAtEachNewMinuteAndOffEndsMaintenance() {
		assertTrue(run("trestart m schedule 9:00 10:00").contains("Неверный формат времени"));
		assertTrue(run("trestart m schedule 09:00").contains("Использование: /trestart m or maint schedule"));
		// Windows that start after they end wrap past midnight.
		String outside = run("trestart m on", "trestart m schedule " + clock(120) + " " + clock(-120));
		// A window from two minutes ahead to two minutes back leaves out only the four minutes
		// around now, so it switches maintenance off at once.
		assertTrue(outside.contains("Режим тех. работ выключен по расписанию"));
		String start = clock(-60);
		assertTrue(run("trestart m schedule " + start + " " + clock(-120)).contains("Режим тех. работ включен по расписанию"));
		assertEquals(start, saved("config.yml").getString("maintenance.schedule.start", null));

		run("trestart m off");
		// After a manual off, the window still covers now, so within one second of ticks the
		// schedule is expected to turn maintenance on again.
		assertTrue(seconds(1).contains("Включен режим тех. работ по расписанию"));
		String off = run("trestart m schedule off");
		// Turning the schedule off also ends maintenance, and the saved flag must show it.
		assertTrue(off.contains("Расписание тех. работ выключено") && off.contains("так как расписание было отключено"));
		assertFalse(saved("config.yml").getBoolean("maintenance.enabled", true));
	}

	@Test
	void tabCompletesMaintenanceSubcommandsByPermissionAndPrefix() {
		run("join Steve op", "join Bob", "trestart m add Alex");
		// An op typing nothing is offered all eight maintenance subcommands, in this order.
		assertTrue(run("tab trestart m ").contains("tab: [on, off, add, remove, list, clear, schedule, cross]"));
		assertTrue(run("tab trestart maint c").contains("tab: [clear, cross]"));
		// add offers online players; del a offers Alex from the whitelist, although he never
		// joined.
		assertTrue(run("tab trestart m add ").contains("tab: [Steve, Bob]"));
		assertTrue(run("tab trestart m del a").contains("tab: [Alex]"));
		assertTrue(run("tab trestart m schedule 10:00 ").contains("tab: [<HH:mm>]"));
		assertTrue(run("tab trestart m schedule off ").contains("tab: []"));
		// Bob, lacking permission, gets an empty list.
		assertTrue(run("as Bob tab trestart m ").contains("[Bob] tab: []"));
	}
}
