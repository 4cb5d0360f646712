package by.melvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class TezerxRestartTest extends HostTest {
	@Test
	void enableWritesConfigAndMessagesAndRegistersTheCommand() {
		// Enabling alone must create both files in the data folder.
		assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
		assertTrue(new File(plugin.getDataFolder(), "messages_ru.yml").isFile());
		assertTrue(run("trestart").contains("=== TezerX-Restart Help ==="));
	}

	@Test
	void helpListsTheLinesTheSenderMayUse() {
		// An unknown subcommand falls back to help; the console holds every permission, so it sees
		// the start|stop and reload lines.
		String console = run("trestart nonsense");
		assertTrue(console.contains("/trestart start|stop") && console.contains("/trestart reload"));
		run("join Bob");
		// Bob has no permissions, so his help is just the header and nothing else.
		assertEquals("[Bob] §c=== TezerX-Restart Help ===\n", run("as Bob trestart"));
	}

	@Test
	void techCountdownEndsInRestart() {
		// A three-second countdown keeps the test short; seconds(4) runs one second past it so the
		// restart has come.
		configure("tech-restart.countdown-time", 3);
		run("join Steve op", "join Bob");
		assertTrue(run("as Bob trestart start").contains("[Bob] §cНет прав!"));
		String started = run("trestart start");
		assertTrue(started.contains("[Steve] boss bar RED: §cПерезагрузка: §e3 сек (1.0)"));
		assertTrue(started.contains("Технический таймер перезагрузки запущен"));
		assertTrue(run("trestart start").contains("Таймер уже запущен"));
		String rest = seconds(4);
		// Bars are hidden for each player in join order, before the host's restart line, and the
		// host ends stopped.
		assertTrue(rest.contains("[Steve] boss bar hidden\n[Bob] boss bar hidden\nServer restart"));
		assertTrue(server.isStopped());
	}

	@Test
	void countdownSendsTitlesChatAndBarByItsSettings() {
		configure("tech-restart.countdown-time", 10);
		configure("tech-restart.title-start-time", 3);
		configure("tech-restart.title-interval", 4);
		configure("tech-restart.chat-start-time", 2);
		configure("tech-restart.chat-interval", 5);
		configure("tech-restart.title-sound", "custom.bell");
		configure("tech-restart.bossbar-color", "blue");
		assertTrue(run("join Steve op", "trestart start").contains("[Steve] boss bar BLUE: "));
		// The expected seconds follow the settings: titles at multiples of 4 and at each second
		// from 3 down, chat at multiples of 5 and at each second from 2 down.
		List<Integer> titles = List.of(8, 4, 3, 2, 1);
		List<Integer> chat = List.of(10, 5, 2, 1);
		for (int left = 10; left >= 1; left--) {
			// Each step advances one second and checks only what that second printed.
			String second = seconds(1);
			assertEquals(titles.contains(left), second.contains("[Steve] title: §c§lВНИМАНИЕ! | §fПерезагрузка через: §e" + left + " сек"), "title at " + left);
			assertEquals(titles.contains(left), second.contains("[Steve] sound: custom.bell"), "sound at " + left);
			assertEquals(chat.contains(left), second.contains("[Steve] §cПерезагрузка через " + left + " сек"), "chat at " + left);
			// Progress is seconds left over the countdown, so 7 left gives 0.7; at 10 the bar is
			// still 1.0, and the stub prints no line for an unchanged value.
			assertEquals(left != 10, second.contains("[Steve] boss bar progress: " + left / 10.0), "progress at " + left);
		}
		run("trestart stop");

		// The second run checks fallbacks: chat interval 0 is expected to send no chat line at
		// all, even within chat-start-time; a lowercase name of an enum sound is sent as that
		// constant; an unknown colour gives red.
		configure("tech-restart.chat-interval", 0);
		configure("tech-restart.title-sound", "block_note_block_pling");
		configure("tech-restart.bossbar-color", "violet");
		assertTrue(run("trestart start").contains("[Steve] boss bar RED: "));
		String countdown = seconds(10);
		assertFalse(countdown.contains("[Steve] §cПерезагрузка через"));
		assertTrue(countdown.contains("[Steve] sound: BLOCK_NOTE_BLOCK_PLING"));
	}

	@Test
	void stopEndsTheCountdown() {
		assertTrue(run("trestart stop").contains("Таймер не запущен"));
		run("join Steve op", "trestart start");
		String stopped = run("trestart stop");
		assertTrue(stopped.contains("[Steve] boss bar hidden") && stopped.contains("Таймер перезагрузки остановлен"));
		// 400 seconds is longer than the default countdown, shown below as 298 after two seconds;
		// nothing is printed and the host keeps running.
		assertEquals("", seconds(400));
		assertFalse(server.isStopped());
	}

	@Test
	void featureTogglesAreSavedAndObeyedMidCountdown() {
		assertTrue(run("trestart enable").contains("Использование: /trestart enable <chat|bossbar|title|sound>"));
		assertTrue(run("trestart disable radio").contains("Неизвестная функция"));
		run("join Steve op");
		assertTrue(run("trestart disable bossbar").contains("§cФункция bossbar §cвыключена."));
		assertFalse(saved("config.yml").getBoolean("features.bossbar", true));
		// With the bar turned off, starting shows no bar at all.
		assertFalse(run("trestart start").contains("boss bar"));
		seconds(2);
		// Turning it back on mid-countdown shows a new bar at once, with 300 less the 2 elapsed
		// seconds and the new bar's starting progress of 1.0.
		assertTrue(run("trestart enable bossbar").contains("[Steve] boss bar RED: §cПерезагрузка: §e298 сек (1.0)"));
		assertTrue(run("trestart disable bossbar").contains("[Steve] boss bar hidden"));
		assertFalse(seconds(1).contains("boss bar"));
	}

	@Test
	void autoScheduleAddsTimesOnceAndDisableStopsTheClock() {
		assertTrue(run("trestart auto").contains("Использование: /trestart auto"));
		assertTrue(run("trestart auto sometimes").contains("Использование: /trestart auto"));
		assertTrue(run("trestart auto enable 04:00").contains("Время §e04:00 §fдобавлено"));
		// The same time twice is refused; after reload the saved list holds it once.
		assertTrue(run("trestart auto enable 04:00").contains("Это время уже есть в расписании"));
		run("trestart reload");
		assertEquals(List.of("04:00"), saved("config.yml").getStringList("auto-restart.times"));

		// The time is five minutes away and the schedule is disabled right after, so no automatic
		// countdown starts in the next two seconds.
		run("trestart auto enable " + clock(300), "trestart auto disable");
		assertFalse(seconds(2).contains("автоматический"));
	}

	@Test
	void clockStartsTheAutoCountdownAheadOfTheScheduledMinute() {
		configure("auto-restart.countdown-time", 120);
		configure("auto-restart.bossbar-text", "auto %time%");
		// The minute after too, in case the clock turns one while the test runs.
		run("join Steve op", "trestart auto enable " + clock(120), "trestart auto enable " + clock(180));
		// With a 120-second countdown, a restart two minutes ahead is already within reach: at
		// 12:00:30, 12:02 is 90 seconds away, so the first second starts it.
		String started = seconds(1);
		// %time% in the bar text shows the seconds left, 120 at the start.
		assertTrue(started.contains("[Steve] boss bar RED: auto 120 (1.0)"));
		assertTrue(started.contains("Запущен автоматический таймер"));
		// 121 more seconds end the countdown, hide the bar and stop the host, with the restart
		// line printed last.
		assertTrue(seconds(121).endsWith("[Steve] boss bar hidden\nServer restart: disabling TezerX-Restart\n"));
	}

	@Test
	void reloadSwitchesLanguageAndOtherLanguagesFallBackToRussian() {
		// lang en is expected to write messages_en.yml and answer in English; de falls back to the
		// Russian text.
		configure("lang", "en");
		assertTrue(run("trestart reload").contains("§aConfiguration reloaded."));
		assertTrue(new File(plugin.getDataFolder(), "messages_en.yml").isFile());
		configure("lang", "de");
		assertTrue(run("trestart reload").contains("§aКонфигурация перезагружена."));

		// After the de fallback, edits through getMessages reach messages_ru.yml once saveMessages
		// runs.
		plugin.getMessages().set("messages.help.header", "&eEdited");
		plugin.saveMessages();
		assertEquals("&eEdited", saved("messages_ru.yml").getString("messages.help.header", null));
	}

	@Test
	void tabCompletesByPermissionAndTypedPrefix() {
		// The console sees every subcommand, maint and m included; S giving start and stop shows
		// that prefixes match regardless of case.
		assertTrue(run("tab trestart ").contains("tab: [start, stop, enable, disable, auto, reload, maint, m]"));
		assertTrue(run("tab trestart S").contains("tab: [start, stop]"));
		assertTrue(run("tab trestart disable b").contains("tab: [bossbar]"));
		assertTrue(run("tab trestart auto e").contains("tab: [enable]"));
		assertTrue(run("tab trestart auto enable ").contains("tab: [<time>]"));
		// Once a time is being typed, no suggestion is offered.
		assertTrue(run("tab trestart auto enable 0").contains("tab: []"));
		run("join Bob");
		// A player without permission gets empty lists at both levels.
		assertEquals("[Bob] tab: []\n[Bob] tab: []\n", run("as Bob tab trestart ", "as Bob tab trestart auto "));
	}

	@Test
	void disableEndsCountdownAndClock() {
		run("join Steve op", "trestart start", "trestart auto enable " + clock(300));
		// A host stop disables the plug-in, which hides the bar after the stop line; the two
		// silent seconds that follow show that neither countdown nor clock still runs.
		assertTrue(run("stop").endsWith("Server stop: disabling TezerX-Restart\n[Steve] boss bar hidden\n"));
		assertEquals("", seconds(2));
	}
}
