/*
 * Drives whole rounds through the Phone harness, from the main menu into a category and on to the
 * win, loss, score, send and restart screens. It asserts on GameLogic's and WordGame's fields as
 * the canvas's own thread changes them. The helpers chain: startRound goes through toCategoryList,
 * tapLetter turns a letter into a tap on its grid cell, and toScoreScreen forces a running round
 * onto state 12 by writing its fields. Each test starts from a fresh launch with the static high
 * score table zeroed. A test that changes GMidlet's static short number restores it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** A round of the game from the main menu, and every branch that follows it. */
public class GameTest {
	static GameLogic game() {
		// Read afresh on every call, because leaving for the main menu and starting again puts a
		// new GameLogic here, and the main menu holds none.
		return MainCanvas.instance.game;
	}

	static void waitForGame(final int state) {
		// The null check lets this poll start before a category has been picked and a game exists.
		Phone.waitFor("game state " + state, new Phone.Check() { public boolean ok() { return game() != null && game().state == state; } });
	}

	/** New game, up to the category list. */
	static void toCategoryList() {
		// Item 0 starts a new game; state 3 comes first, and the list only shows once the game's
		// subState reaches 1.
		Phone.choose(0);
		Phone.waitForState(3);
		Phone.waitFor("the category list", new Phone.Check() { public boolean ok() { return game() != null && game().subState == 1; } });
	}

	/** New game, then the category at the given index of the list. */
	static void startRound(int category) {
		toCategoryList();
		Phone.choose(category);
		waitForGame(2);
	}

	/** Taps the letter's cell in the grid, as a finger would, once the game waits for a guess. */
	static void tapLetter(char letter) {
		waitForGame(2);
		WordGame w = game().wordGame;
		// Letter index i sits in column i % columns and row i / columns; with 8 columns, i = 10
		// lands in column 2, row 1, and the tap goes to the middle of that cell.
		int i = w.alphabet.indexOf(letter);
		int cellW = w.gridWidth / w.columns, cellH = w.gridHeight / w.rows;
		Phone.tap(w.originX + i % w.columns * cellW + cellW / 2, w.originY + i / w.columns * cellH + cellH / 2);
	}

	/** Starts a round and jumps it to the score screen with the given score. */
	static void toScoreScreen(int score) {
		startRound(0);
		jumpToScoreScreen(score);
	}

	/** Jumps the running round to the score screen with the given score. */
	static void jumpToScoreScreen(int score) {
		// The fields are written straight into the round instead of playing it out, with subState
		// and timer reset so the score screen begins at its first step.
		GameLogic g = game();
		g.score = score;
		g.subState = 0;
		g.timer = 0;
		// State is written last, so the canvas thread, which may switch screens at any moment,
		// finds the score and the reset step already in place.
		g.state = 12;
		Phone.waitFor("the send question", new Phone.Check() { public boolean ok() { return game().subState == 1; } });
	}

	@Before
	public void toMenu() {
		// The table is a static array, so scores from an earlier test would otherwise survive the
		// relaunch.
		Phone.toMainMenu(false);
		Arrays.fill(GameLogic.highScores, 0);
	}

	@Test
	public void theCategoryListLeadsToAWordOfThatCategory() {
		toCategoryList();
		assertArrayEquals(new String[] { "СПОРТ", "НАУКА", "КУЛЬТУРА", "ДОСУГ", "ФЛОРА", "ФАУНА" }, Phone.menu());
		Phone.choose(1);
		waitForGame(2);
		// Choosing category 1 loads its word list, so the picked word must come from that list and
		// begins as one underscore per letter.
		assertEquals("ФИЗИКА", WordGame.words[0]);
		String word = game().wordGame.word;
		assertTrue(word, Arrays.asList(WordGame.words).contains(word));
		assertEquals(word.replaceAll(".", "_"), game().wordGame.pattern);
	}

	@Test
	public void aSolvedWordWinsAndNoKeepsTheScoreThenPlayAgain() {
		startRound(5);
		String word = game().wordGame.word;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			// A letter found earlier is skipped, since one tap shows every place the letter holds;
			// the inner check requires exactly those places, and no others, to show it.
			if (game().wordGame.pattern.charAt(i) != '_')
				continue;
			tapLetter(c);
			// Waiting for state to leave 2 means the pattern is read only after the guess has been
			// handled.
			Phone.waitFor("the letter to show", new Phone.Check() { public boolean ok() { return game().state != 2; } });
			for (int j = 0; j < word.length(); j++)
				assertEquals(word.charAt(j) == c, game().wordGame.pattern.charAt(j) == c);
		}
		waitForGame(10);
		assertEquals(0, game().misses);
		Phone.waitFor("the next button", new Phone.Check() { public boolean ok() { return game().subState == 3; } });
		Phone.pause(500);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the send question", new Phone.Check() { public boolean ok() { return game().state == 12 && game().subState == 1; } });
		int score = game().score;
		// At least 100 points a letter: a six-letter word needs 600 or more.
		assertTrue(score >= word.length() * 100);
		// The send question carries the price text.
		assertTrue(Phone.text(), Phone.text().contains("3 у.е. без налогов"));
		// The right soft key answers no, and with an empty table the score fills the top slot.
		Phone.key(Phone.RIGHT_SOFT);
		waitForGame(14);
		assertEquals(score, GameLogic.highScores[0]);
		Phone.key(Phone.FIRE);
		waitForGame(0);
	}

	@Test
	public void theSixthMissLosesAndShowsTheWord() {
		startRound(2);
		String word = game().wordGame.word;
		int misses = 0;
		// The loop ends on the sixth miss, not on i, so the alphabet must hold at least six
		// letters absent from the word.
		for (int i = 0; misses < 6; i++) {
			char c = game().wordGame.alphabet.charAt(i);
			if (word.indexOf(c) >= 0)
				continue;
			tapLetter(c);
			misses++;
			Phone.waitFor("the gallows to grow", new Phone.Check() { public boolean ok() { return game().state >= 9; } });
			assertEquals(misses, game().misses);
			// A wrong letter tapped a second time counts nothing: the game stays waiting for a
			// guess with one miss.
			if (misses == 1) {
				tapLetter(c);
				assertEquals(2, game().state);
				assertEquals(1, game().misses);
			}
		}
		waitForGame(11);
		Phone.waitFor("the lost text", new Phone.Check() { public boolean ok() { return game().subState == 2; } });
		assertTrue(Phone.text(), Phone.text().startsWith("Вы проиграли!"));
		assertTrue(Phone.text(), Phone.text().contains(word));
	}

	@Test
	public void yesWithAnEmptyTableAsksTheNameAndSendsTheScore() {
		// With an empty table, yes skips the table and goes straight to the name step, state 13.
		toScoreScreen(1234);
		Phone.key(Phone.LEFT_SOFT);
		waitForGame(13);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.UP);
		// The expected name follows from the name's starting value and from what each of the three
		// arrows does to it.
		assertEquals("QKAYER", MainCanvas.playerName);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the sent text", new Phone.Check() { public boolean ok() { return game().subState == 3; } });
		assertEquals("Сообщение отправлено ", Phone.text());
		// The outbox line is the address, then the code, name and score joined by spaces, as
		// Profile.buildSmsText builds the text.
		assertEquals("sms://4161 HANG QKAYER 1234", Phone.lastSms());
		Phone.key(Phone.FIRE);
		waitForGame(14);
	}

	@Test
	public void yesWithScoresSendsTheChosenEntryAndTakesItOut() {
		GameLogic.highScores[0] = 900;
		GameLogic.highScores[1] = 100;
		// With 900 and 100 stored, yes shows a table first, where 500 ranks second.
		toScoreScreen(500);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("the table", new Phone.Check() { public boolean ok() { return game().subState == 2; } });
		assertArrayEquals(new String[] { "1. 900", "2. 500", "3. 100" }, Phone.menu());
		Phone.choose(2);
		waitForGame(13);
		// The chosen third entry, 100, leaves the table, closing up to 900, 500, 0, 0, 0.
		assertArrayEquals(new int[] { 900, 500, 0, 0, 0 }, GameLogic.highScores);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the sent text", new Phone.Check() { public boolean ok() { return game().subState == 3; } });
		// The score sent is the chosen entry's, not the round's 500.
		assertTrue(Phone.lastSms(), Phone.lastSms().endsWith(" 100"));
	}

	@Test
	public void aFullTableDropsItsLastEntryAndKeepsNoLowerScore() {
		GameLogic.highScores = new int[] { 500, 400, 300, 200, 100 };
		toScoreScreen(350);
		Phone.key(Phone.RIGHT_SOFT);
		waitForGame(14);
		// 350 enters third, each lower score moves down one, and 100 drops off the end.
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, GameLogic.highScores);
		Phone.key(Phone.FIRE);
		// Fire on the restart screen returns to the category list, game state 0 with subState 1.
		Phone.waitFor("the category list", new Phone.Check() { public boolean ok() { return game().state == 0 && game().subState == 1; } });
		Phone.choose(0);
		waitForGame(2);
		jumpToScoreScreen(150);
		Phone.key(Phone.RIGHT_SOFT);
		waitForGame(14);
		// 150 is below all five entries, so the table is left as it was.
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, GameLogic.highScores);
	}

	@Test
	public void aRefusedAddressShowsTheFailure() {
		// The Connection stub refuses an address without digits, so sending fails. The static
		// number is restored because later tests expect 4161 in the outbox.
		GMidlet.shortNumber = "none";
		try {
			toScoreScreen(300);
			Phone.key(Phone.LEFT_SOFT);
			waitForGame(13);
			Phone.key(Phone.FIRE);
			Phone.waitFor("the result", new Phone.Check() { public boolean ok() { return game().subState == 3; } });
			assertEquals("Ошибка передачи ", Phone.text());
		} finally {
			GMidlet.shortNumber = "4161";
		}
	}

	@Test
	public void pauseContinuesTheSameRoundOrLeavesForTheMenu() {
		startRound(3);
		tapLetter(game().wordGame.word.charAt(0));
		waitForGame(2);
		GameLogic before = game();
		String pattern = before.wordGame.pattern;
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		assertArrayEquals(new String[] { "Продолжить", "Главное меню" }, Phone.menu());
		Phone.key(Phone.FIRE);
		Phone.waitForState(3);
		// Continue from the pause menu must keep the same round object and its revealed letters.
		assertSame(before, game());
		assertEquals(pattern, game().wordGame.pattern);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		// Item 1 of the pause menu leaves for the main menu, and a new game there creates a new
		// GameLogic.
		Phone.choose(1);
		Phone.waitForState(2);
		Phone.choose(0);
		Phone.waitForState(3);
		Phone.waitFor("a new game", new Phone.Check() { public boolean ok() { return game() != null; } });
		assertNotSame(before, game());
	}

	@Test
	public void theRestartScreenOpensThePauseMenu() {
		toScoreScreen(200);
		Phone.key(Phone.RIGHT_SOFT);
		waitForGame(14);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		Phone.key(Phone.FIRE);
		Phone.waitForState(3);
		// Continue returns to the restart screen the pause was opened from.
		assertEquals(14, game().state);
	}
}
