/*
 * Covers each main-menu item besides new game, and the phone's hide, show, pause and start calls,
 * each test starting from a fresh launch through Phone. Tests swap statics the code reads as it
 * runs: Phone.refuseUrls, GMidlet.scoreUrl, the high score table, and SoundPlayer's private
 * players array through reflection. The After hook and finally blocks put back the URL refusal and
 * the players. Two tests use real sockets: a local HttpServer on a free port answers the records
 * page, and a port opened then closed gives a refused connection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The main menu's other items and the phone's own pause. */
public class MenuTest {
	@After
	public void phoneOpensUrls() {
		// The flag is static and outlives each test, so it is cleared after every test, passed or
		// failed.
		Phone.refuseUrls = false;
	}

	/** Taps key n of the on-screen keypad "0123456789+X", laid out as the number screen lays it out. */
	static void tapKeypad(int n) {
		// The keypad's layout is rebuilt here: two rows of six cells, centred on the 240-wide
		// device Phone sets up. For n = 10, the '+', the tap lands in the fifth cell of the second
		// row.
		int cellH = BitmapFont.lineHeightOf(0) + 2;
		int cellW = Math.min(2 * BitmapFont.charWidth('4', 0) * 2, 2 * (240 - 2 * MainCanvas.CHAR_W) / 13);
		Phone.tap((240 - cellW * 6) / 2 + n % 6 * cellW + cellW / 2, 160 + 2 * cellH + n / 6 * cellH + cellH / 2);
	}

	/** From a new start's main menu, the given item, up to the first step of its screen. */
	static void open(int item, int state) {
		Phone.toMainMenu(false);
		Phone.choose(item);
		Phone.waitForState(state);
		Phone.waitForMode(1);
	}

	/** Send to a friend, past its explanation, to the number field. */
	static void toNumberField() {
		open(1, 16);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
	}

	static String number() {
		return MainCanvas.instance.phoneNumber;
	}

	@Test
	public void sendToAFriendSendsTheInvitationToTheNumberTyped() {
		open(1, 16);
		// The trailing space comes from Phone.text, which follows each line with one.
		assertEquals(Strings.strings[62] + " ", Phone.text());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForMode(2);
		Phone.key('9');
		Phone.key('1');
		tapKeypad(6);
		// Keys 9 and 1 and the tapped 6 are expected to read +916, with a plus in front of the
		// digits.
		assertEquals("+916", number());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForMode(4);
		assertEquals(Strings.strings[64] + " ", Phone.text());
		// The invitation goes to the typed number, with text 63 followed by the code.
		assertEquals("sms://+916 " + Strings.strings[63] + "HANG", Phone.lastSms());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void theNumberFieldEditsWithKeysAndKeypadUpToSixteenCharacters() {
		toNumberField();
		tapKeypad(7);
		tapKeypad(10);
		assertEquals("+7", number());
		// Star then hash are expected to empty the field.
		Phone.key('*');
		Phone.key('#');
		assertEquals("", number());
		Phone.key('0');
		Phone.key('0');
		assertEquals("+0", number());
		// Keypad 11, the X, takes the last character off, so +0 becomes +.
		tapKeypad(11);
		assertEquals("+", number());
		for (int i = 0; i < 16; i++)
			Phone.key('3');
		// Sixteen presses stop at sixteen characters: the plus and fifteen digits.
		assertEquals("+333333333333333", number());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void anInvitationToNoNumberFails() {
		toNumberField();
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForMode(4);
		// With nothing typed, the send step ends on failure text 71.
		assertEquals(Strings.strings[71] + " ", Phone.text());
	}

	@Test
	public void moreGamesHandsSiteUrlToThePhoneOrSaysItCouldNot() {
		Phone.toMainMenu(false);
		Phone.choose(2);
		// Phone's platformRequest records each URL and returns false, so the game stays at the
		// menu.
		Phone.waitFor("the URL", new Phone.Check() { public boolean ok() { return Phone.lastUrl != null; } });
		assertEquals("http://localhost:8080/games/", Phone.lastUrl);
		Phone.waitForState(2);
		Phone.refuseUrls = true;
		Phone.choose(2);
		// When the request throws, the game moves to state 17 and shows text 72.
		Phone.waitForState(17);
		Phone.waitForMode(2);
		assertEquals(Strings.strings[72] + " ", Phone.text());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void onlineRecordsAreReadInTheGameWhenThePhoneCannotOpenThem() throws Exception {
		// Port 0 makes the server take any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				byte[] page = "1. ИВАН 900".getBytes("UTF-8");
				x.sendResponseHeaders(200, page.length);
				OutputStream out = x.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		try {
			Phone.toMainMenu(false);
			// Cleared so that the wait below sees this test's request and not an older one.
			Phone.lastUrl = null;
			Phone.choose(6);
			Phone.waitFor("the URL", new Phone.Check() { public boolean ok() { return Phone.lastUrl != null; } });
			assertEquals("http://localhost:8080/hangman/records", Phone.lastUrl);
			Phone.waitForState(2);
			// The records address now points at the local server's real port, so the game's own
			// read reaches it once the phone refuses to open the page.
			GMidlet.scoreUrl = "http://localhost:" + server.getAddress().getPort() + "/hangman/records";
			Phone.refuseUrls = true;
			Phone.choose(6);
			Phone.waitForState(21);
			Phone.waitForMode(2);
			assertEquals(Strings.strings[72] + " ", Phone.text());
			Phone.key(Phone.RIGHT_SOFT);
			Phone.waitForMode(4);
			// The right soft key fetches the page and shows its text after the heading.
			assertEquals("Рекорды: 1. ИВАН 900 ", Phone.text());
			Phone.key(Phone.RIGHT_SOFT);
			Phone.waitForState(2);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void recordsThatCannotBeReadShowTheError() throws Exception {
		Phone.toMainMenu(false);
		// The port is bound and then freed, so nothing is listening on it; sendRequest runs on the
		// test thread and its result is read back.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		GMidlet.scoreUrl = "http://localhost:" + closed.getLocalPort() + "/hangman/records";
		closed.close();
		GMidlet.instance.sendRequest();
		assertEquals("Ошибка соединения", GMidlet.requestResult);
	}

	@Test
	public void theSoundQuestionAndTheOptionSwitchSound() {
		// The intro's answer alone sets sound on or off.
		Phone.toMainMenu(true);
		assertTrue(SoundPlayer.isEnabled());
		Phone.toMainMenu(false);
		assertFalse(SoundPlayer.isEnabled());
		Phone.choose(3);
		Phone.waitForState(18);
		Phone.waitForMode(1);
		assertArrayEquals(new String[] { "Звук выкл" }, Phone.menu());
		Phone.key(Phone.FIRE);
		// Fire switches sound on, and the left soft key switches it off again.
		assertArrayEquals(new String[] { "Звук вкл" }, Phone.menu());
		assertTrue(SoundPlayer.isEnabled());
		Phone.key(Phone.LEFT_SOFT);
		assertArrayEquals(new String[] { "Звук выкл" }, Phone.menu());
		assertFalse(SoundPlayer.isEnabled());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void helpPagesWithKeysAndTaps() {
		open(4, 20);
		// The page is laid out by the canvas thread, so the test waits until some lines are
		// visible.
		Phone.waitFor("the first page", new Phone.Check() { public boolean ok() { return MainCanvas.visibleLines > 0; } });
		assertEquals("Помощь", MainCanvas.bannerFont.toString());
		assertTrue(Phone.text().startsWith(Strings.strings[80]));
		int page = MainCanvas.visibleLines;
		assertTrue(MainCanvas.textLines.length > page);
		// Down and up move a whole page; a tap low on the 320-high screen pages down and a tap
		// high up pages back.
		Phone.key(Phone.DOWN);
		assertEquals(page, MainCanvas.textScroll);
		Phone.key(Phone.UP);
		assertEquals(0, MainCanvas.textScroll);
		Phone.tap(120, 250);
		assertEquals(page, MainCanvas.textScroll);
		Phone.tap(120, 50);
		assertEquals(0, MainCanvas.textScroll);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		open(5, 19);
		assertEquals("Об игре", MainCanvas.bannerFont.toString());
		// The version comes from the hangman.jad properties Phone loads.
		assertTrue(Phone.text(), Phone.text().contains(Strings.strings[86] + " 1.0.0"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void exitAsksThenSavesTheTableAndEndsAndTheNextStartLoadsIt() {
		open(7, 22);
		assertEquals(Strings.strings[77] + " ", Phone.text());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		// Set after the first visit, so confirming the exit saves these values.
		GameLogic.highScores = new int[] { 700, 300, 0, 0, 0 };
		Phone.choose(7);
		Phone.waitForMode(1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return GMidlet.instance == null; } });
		// Clearing the static table before relaunching shows that the values come back from the
		// memory record store.
		GameLogic.highScores = new int[5];
		Phone.toMainMenu(false);
		assertArrayEquals(new int[] { 700, 300, 0, 0, 0 }, GameLogic.highScores);
	}

	@Test
	public void hidingPausesAndTheFirstKeyAfterOnlyWakes() {
		Phone.toMainMenu(false);
		MainCanvas canvas = MainCanvas.instance;
		canvas.hideNotify();
		assertTrue(canvas.paused);
		canvas.showNotify();
		assertFalse(canvas.paused);
		// Showing again clears paused but leaves hidden set until a key arrives.
		assertTrue(MainCanvas.hidden);
		Phone.key(Phone.FIRE);
		assertFalse(MainCanvas.hidden);
		assertEquals(2, Phone.state());
		GameTest.startRound(0);
		GameLogic game = canvas.game;
		canvas.hideNotify();
		Phone.waitForState(4);
		canvas.showNotify();
		Phone.key(Phone.FIRE);
		// During a round, hiding opens the pause menu; the first fire only wakes the screen, and
		// the second one continues.
		assertEquals(4, Phone.state());
		Phone.key(Phone.FIRE);
		Phone.waitForState(3);
		assertSame(game, canvas.game);
	}

	/** A player that keeps its state and position, and loses the position when deallocated, as a phone may. */
	static class TestPlayer implements Player {
		int state = REALIZED;
		long time;
		public void realize() {}
		public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
		public void start() { state = STARTED; }
		public void stop() { if (state == STARTED) state = PREFETCHED; }
		public void deallocate() { state = REALIZED; time = 0; }
		public void close() { state = CLOSED; }
		public long setMediaTime(long now) { return time = now; }
		public long getMediaTime() { return time; }
		public int getState() { return state; }
		public long getDuration() { return TIME_UNKNOWN; }
		public String getContentType() { return "audio/midi"; }
		public void setLoopCount(int count) {}
		public void addPlayerListener(PlayerListener listener) {}
		public void removePlayerListener(PlayerListener listener) {}
		public Control[] getControls() { return new Control[0]; }
		public Control getControl(String type) { return null; }
	}

	@Test
	public void musicStoppedByAPauseOrAnotherSoundResumesWhereItWas() throws Exception {
		Phone.toMainMenu(true);
		Field field = SoundPlayer.class.getDeclaredField("players");
		field.setAccessible(true);
		Object before = field.get(SoundPlayer.instance);
		TestPlayer[] players = { new TestPlayer(), new TestPlayer(), new TestPlayer(), new TestPlayer(), new TestPlayer() };
		field.set(SoundPlayer.instance, players);
		try {
			SoundPlayer.play(0);
			players[0].time = 5000;
			MainCanvas.instance.hideNotify();
			MainCanvas.instance.showNotify();
			Phone.key(Phone.FIRE);
			assertEquals(Player.STARTED, players[0].state);
			assertEquals(5000, players[0].time);
			// Playing sound 2 stops the music, and resume must start player 0 again.
			SoundPlayer.play(2);
			SoundPlayer.resume();
			assertEquals(Player.STARTED, players[0].state);
		} finally {
			field.set(SoundPlayer.instance, before);
		}
	}

	@Test
	public void pauseAppAndASecondStartAppPauseAndResumeTheSameScreen() {
		Phone.toMainMenu(false);
		MainCanvas screen = GMidlet.screen;
		// A second startApp after pauseApp reuses the same screen, unpauses it and starts no game.
		GMidlet.instance.pauseApp();
		assertTrue(screen.paused);
		GMidlet.instance.startApp();
		assertSame(screen, GMidlet.screen);
		assertFalse(screen.paused);
		assertEquals(2, Phone.state());
		assertNull(screen.game);
	}
}
