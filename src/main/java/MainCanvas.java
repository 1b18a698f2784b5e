/*
 * Runs a MIDP game's screens as a state machine on one full-screen canvas, driven by the thread in
 * run(). Each frame it measures the elapsed time, calls updateState for the current state and
 * repaints only if that step set needsRedraw. The system thread turns key events into bit masks
 * (keyStates, pressedKeys, releasedKey) and pointer events into cursorX/cursorY, all static, which
 * the update methods read and clearInput resets. Each screen counts its own steps in stateMode:
 * the update method does its setup at 0, and renderCurrent draws nothing until the value is
 * nonzero. Static buffers filled by setText, setMenu and setSoftKeys are read by the draw methods,
 * images are cut from one packed resource file held in res at a time, and high scores are kept in
 * the record store "hang".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

	/**
	 * The constructor stores itself in instance and nearly all state is static, so a second
	 * construction would replace instance and share every field below.
	 */
	public final class MainCanvas extends GameCanvas implements Runnable,
			CommandListener {
		// sizes of the packed resource files d0..d5
		private static final int packedFileSizes[] = { 21607, 17454, 4119, 149, 136, 791 };

		// keys that went down during the current frame
		private static int pressedKeys = 0;

		/**
		 * Mask of the key currently held; keyPressed and keyRepeated assign it rather than OR into
		 * it, so only the latest key is kept.
		 */
		private static int keyStates = 0;

		/**
		 * keyStates as of the previous frame; pressedKeys is keyStates with these bits removed,
		 * which reports each key only on the frame it first appears.
		 */
		private static int prevKeyStates = 0;

		/**
		 * Keys released before any frame had seen them in prevKeyStates. A nonzero value clears
		 * keyStates at the end of the frame, so a tap shorter than one frame still yields exactly
		 * one frame of pressedKeys.
		 */
		private static int releasedKey = 0;

		/**
		 * While positive, keyPressed and keyRepeated ignore input; run lowers it by one per frame.
		 */
		private static int dontRepeat = 0;

		/**
		 * Selects the update/draw pair in updateState and renderCurrent: 0 intro, 1 loading, 2
		 * main menu, 3 game, 4 pause menu, 16 to 22 the main menu's sub-screens; -1 ends the loop
		 * in run.
		 */
		private static int state = 0;

		/**
		 * changeState resets this to 0, the screen's update method runs its setup at 0 and
		 * advances it, and renderCurrent skips drawing while it is 0.
		 */
		private static int stateMode = 0;

		/**
		 * While true, run skips updates and paint draws nothing; resume clears it.
		 */
		boolean paused = false;

		/**
		 * Set by any step that changes what is shown; run clears it before each update and
		 * repaints only if the update set it again.
		 */
		static boolean needsRedraw = false;

		/**
		 * Label texts; setSoftKeys rebuilds the matching fonts, and the touch zones use those
		 * fonts' widths.
		 */
		private static String leftSoftKey = null;

		private static String rightSoftKey = null;

		/**
		 * Last constructed canvas.
		 */
		static MainCanvas instance;

		/**
		 * Set by hideNotify unless a send is running. While true, checkInput waits for a key or
		 * tap to clear it, and drawPausedMenu draws its overlay.
		 */
		static boolean hidden = false;

		/**
		 * Bytes of packed file currentFileNum, kept so that further images from the same file do
		 * not re-read it.
		 */
		private static byte[] res;

		/**
		 * -1 means no file is loaded yet.
		 */
		private static int currentFileNum = -1;

		/**
		 * Queried once in init; the touch checks in isSelectPressed, isBackPressed and
		 * isAnyKeyPressed only run when this is true.
		 */
		static boolean hasPointerEvents = false;

		static boolean soundOn = true;

		/**
		 * True while sendSms runs, so that hideNotify leaves hidden false and the result screen
		 * does not wait behind the overlay.
		 */
		static boolean submitting = false;

		/**
		 * Also keeps hideNotify from setting hidden.
		 */
		static boolean busy = false;

		/**
		 * updateLink and updateRequest clear this before openUrl and return to the menu unless it
		 * is true afterwards.
		 */
		static boolean succeeded = false;

		static Random random = new Random();

		/**
		 * Created in the loading screen and handed to every new GameLogic.
		 */
		CategoryPanel categoryPanel;

		/**
		 * Built when state 3 starts at step 0 and dropped when the pause menu leaves to the main
		 * menu.
		 */
		GameLogic game;

		/**
		 * Holds whichever logo the current screen shows; intro and loading load different slices
		 * of d0 into it.
		 */
		static Image logoImage;

		/**
		 * Title text shared by several screens; clearText and most screen changes set it to null.
		 */
		static BitmapFont bannerFont;

		/**
		 * Gap between menu rows: a quarter of the line height, at least 1 pixel; a line height of
		 * 14 gives 3.
		 */
		static final int LINE_SPACING_STEP = Math.max(1,
				BitmapFont.lineHeightOf(0) / 4);

		/**
		 * Row pitch that getTouchedItem uses to map a tap to a row; with a line height of 14 it is
		 * 14 + 3 = 17.
		 */
		static int LINE_STEP = BitmapFont.lineHeightOf(0)
				+ LINE_SPACING_STEP;

		/**
		 * Horizontal inset of the soft key labels, also added twice to a label's width for its
		 * touch zone.
		 */
		static final int MARGIN_LINE_0 = getButtonHeight() / 4;

		static final int CHAR_W = BitmapFont.charWidth('0', 0);

		/**
		 * Wrap width for setText: the 240-pixel screen less one digit width on each side.
		 */
		static final int AVAILABLE_WIDTH = 240 - 2 * CHAR_W;

		/**
		 * Vertical offset used for the title's bottom edge and the top of text and option lists.
		 */
		static final int text_shift = BitmapFont.lineHeightOf(0);

		static BitmapFont leftSoftKeyFont;

		static BitmapFont rightSoftKeyFont;

		/**
		 * Saved by openPauseMenu and restored when play continues; -1 when nothing is saved.
		 */
		int oldState = -1;

		int oldStateMode = -1;

		/**
		 * Soft key labels in use when the pause menu opened, put back when play continues.
		 */
		String savedLeftSoftKey = null;

		String savedRightSoftKey = null;

		static BitmapFont hintFont;

		/**
		 * Index into menuItems shared by every menu; setMenu sets it and handleMenuNavigation
		 * resets it to 0 when out of range.
		 */
		static int selectedItem;

		/**
		 * Rendered labels of whichever menu is active.
		 */
		static BitmapFont[] menuItems;

		/**
		 * Wrapped lines of the active text screen.
		 */
		static BitmapFont[] textLines;

		/**
		 * Index of the first text line shown.
		 */
		static int textScroll = 0;

		/**
		 * Lines per page; 0 means not measured yet. drawTextLines fills it on the first draw, and
		 * until then scrollText moves by 0 lines.
		 */
		static int visibleLines = 0;

		/**
		 * Remembers the main menu selection so that returning to the menu restores it.
		 */
		static int mainMenuIndex = 0;

		/**
		 * Order must match the switch in updateMenu: index 0 opens state 3, 1 state 16, 2 state
		 * 17, 3 state 18, 4 state 20, 5 state 19, 6 state 21 and 7 state 22.
		 */
		static String[] mainMenuOptions = { Strings.strings[1],
				Strings.strings[20], Strings.strings[4], Strings.strings[7],
				Strings.strings[8], Strings.strings[11], Strings.strings[17],
				Strings.strings[9] };

		int menuIndex = 0;

		/**
		 * A single entry, rewritten by refreshOptions on each toggle.
		 */
		static String[] optionLabels = { null };

		static String[] pauseMenuLabels = { Strings.strings[15],
				Strings.strings[18] };

		int pauseMenuIndex = 0;

		BitmapFont numberLabel;

		BitmapFont numberValue;

		/**
		 * Number typed in state 16; starts as "+" and is capped at 16 characters.
		 */
		String phoneNumber = "+";

		/**
		 * Glyphs of the 12 on-screen keys: index i is digit i for 0 to 9, then '+' at 10 and 'X'
		 * at 11, which the tap code uses as delete.
		 */
		BitmapFont keypad;

		static Image cursorImage;

		static Image arrowImage;

		/**
		 * Drawn above the soft key bar by drawBackgroundImage when asked for.
		 */
		static Image bgTowelImage;

		static Profile profile;

		/**
		 * Edited in place by updateNameEntry; its length bounds cursorPos.
		 */
		public static String playerName = Strings.strings[23];

		BitmapFont nameFieldLabel;

		BitmapFont inputTitleFont;

		/**
		 * Selected letter in name entry.
		 */
		int cursorPos = 0;

		/**
		 * Milliseconds since the last letter change while a key or tap is held; compared with
		 * cursorBlinkMs to repeat.
		 */
		int cursorWait = 0;

		/**
		 * Repeat delay for a held key or tap. It starts at 300 ms and drops 20 ms per step while
		 * above 100, so holding goes 300, 280, ... 100 and then stays at 100.
		 */
		int cursorBlinkMs = 300;

		/**
		 * Starts at -1500 and gains each frame's elapsed ms during intro step 1; once above 0,
		 * about 1.5 s later, the intro moves on.
		 */
		int introLeft = -1500;

		/**
		 * Guards the one-time setup in updateIntro.
		 */
		boolean initialized = false;

		int hintBlinkMs = -3000;

		/**
		 * Index of the top visible menu row, written by drawMenuList for getTouchedItem.
		 */
		static int firstDisplayed = 0;

		/**
		 * Pixel bounds of the drawn menu rows, written by drawMenuList and read by getTouchedItem
		 * and handleMenuNavigation, so tap handling follows the layout of the last frame drawn.
		 */
		static int listTop = 0;

		static int listBottom = 320;

		/**
		 * -1 when no pointer is down. pointerPressed sets both coordinates, while pointerReleased,
		 * clearInput and the handlers that consume a tap reset both, so a tap acts only once.
		 */
		static int cursorX = -1;

		static int cursorY = -1;

		/**
		 * Layout of the name cells, recorded by drawNameEntry for the hit tests in
		 * updateNameEntry; zero until the first draw.
		 */
		int nameBoxLeft = 0;

		int nameBoxTop = 0;

		int nameCellWidth = 0;

		int nameCellHeight = 0;

		/**
		 * Target frame length; run sleeps out the rest of 75 ms, about 13 frames per second.
		 */
		private static final int FRAME_MS = 75;

		MainCanvas() {
			// false keeps ordinary key events flowing to keyPressed, keyRepeated and keyReleased.
			super(false);
			this.setFullScreenMode(true);
			paused = false;
			instance = this;
			// Enters state 0 before the thread starts, so the intro runs on the first frame.
			init();
		}

		protected final void hideNotify() {
			// Called first, so paused is set even when hidden stays false during a send.
			pause();
			if (submitting || busy)
				return;
			hidden = true;
		}

		/**
		 * Clears paused, which restarts the update loop, and may restart music.
		 */
		protected final void showNotify() {
			resume();
		}

		/**
		 * Clears paused and asks for a redraw. Music then resumes only when sound is enabled, the
		 * state is past the intro and not game or pause menu, and hidden is false.
		 */
		public final void resume() {
			if (paused) {
				paused = false;
				MainCanvas.needsRedraw = true;
			}
			if (SoundPlayer.isEnabled()) {
				if (state < 1 || state == 3 || state == 4)
					return;
			} else
				return;
			if (hidden)
				return;
			SoundPlayer.resume();
		}

		/**
		 * Repeated or hidden pauses do nothing. In game state the game thread then opens the pause
		 * menu.
		 */
		public final void pause() {
			if (paused)
				return;
			if (hidden)
				return;
			// Music and vibration stop before paused is set, so nothing keeps playing while the
			// loop is idle.
			SoundPlayer.stop();
			SoundPlayer.stopVibration();
			paused = true;
		}

		public static void clearRedraw() {
			MainCanvas.needsRedraw = false;
		}

		/**
		 * Maps a key code to one bit so several keys fit in one int: -1 to -4 give bits 0x01 to
		 * 0x08, -6 gives 0x10, -7 and -666 give 0x20, -10 gives 0x40, -5 gives 0x80, '1' to '9'
		 * give 0x100 to 0x10000, '0' gives 0x20000, '*' gives 0x40000 and '#' gives 0x80000; any
		 * other code gives 0.
		 */
		private static int keyToMask(int key) {
			switch (key) {
			case -6:
				return 0x10;
			case -5:
				return 0x80;
			case -1:
				return 0x01;
			case -2:
				return 0x02;
			case -3:
				return 0x04;
			case -4:
				return 0x08;
			case -7:
				return 0x20;
			case -10:
				return 0x40;
			case 48:
				return 0x20000;
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// '1' gives 0x100, '5' gives 0x100 << 4 = 0x1000, and '9' gives 0x100 << 8 =
				// 0x10000.
				return (0x100 << (key - 49));
			case -666:
				return 0x20;
			case 35:
				return 1 << 19;
			case 42:
				return 1 << 18; // 0x40000;
			default:
				break;
			}
			return 0;
		}

		protected final void keyPressed(int key) {
			if (dontRepeat > 0)
				return;
			keyStates = keyToMask(key);
			// If the new key is 0x10 or 0x20 and that bit was already held last frame, the edge
			// history is cleared, so the next frame reports it as a fresh press again.
			if ((keyStates & (prevKeyStates & 0x30)) != 0) {
				pressedKeys = prevKeyStates = 0;
			}
		}

		protected final void keyRepeated(int key) {
			if (dontRepeat > 0)
				return;
			keyStates = keyToMask(key);
		}

		protected final void keyReleased(int key) {
			// A key seen for at least one frame is simply dropped from keyStates. A key not yet
			// seen is recorded in releasedKey and stays in keyStates, so the next frame still
			// reports it once.
			if ((prevKeyStates & keyToMask(key)) != 0) {
				keyStates &= ~keyToMask(key);
				return;
			}
			releasedKey |= keyToMask(key);
		}

		/**
		 * Acts only while hidden. A key or tap ends hidden mode: music restarts in the same states
		 * resume allows, and the waking input is cleared before updateState can see it.
		 */
		private void checkInput() {
			if (hidden) {
				if (pressedKeys != 0 || isPointerDown()) {
					hidden = false;
					resume();
					// Gives other threads 50 chances to run before music restarts.
					int count = 0;
					do {
						Thread.yield();
						if (50 <= ++count)
							break;
					} while (true);
					if (SoundPlayer.isEnabled()) {
						if (state >= 1 && (state != 3) && (state != 4)) {
							SoundPlayer.play(0);
						}
					}
					keyStates = 0;
					pressedKeys = 0;
				}
				// Redraws every frame while hidden so the overlay stays on top, and once more on
				// the waking frame to remove it.
				needsRedraw = true;
				return;
			}
		}

		/**
		 * Overlay box centered on y = 160, two font lines plus 16 pixels tall; a 12-pixel font
		 * gives a 40-pixel box from 140 to 180, with the first string ending at 160 and the second
		 * starting at 162.
		 */
		private static void drawPausedMenu(Graphics g) {
			if (!hidden)
				return;
			g.setClip(0, 0, 240, 320);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			int rectHeight = font.getHeight();
			g.setColor(0xffffff);
			rectHeight = rectHeight * 2 + 8 * 2;
			g.fillRoundRect(4, 160 - rectHeight / 2,
					240 - 6 - 2, rectHeight, 8, 8);
			g.setColor(0x01f82);
			g.drawRoundRect(4, 160 - rectHeight / 2,
					240 - 6 - 2, rectHeight, 8, 8);
			g.setFont(font);
			g.setColor(0xfcd305);
			g.drawString(Strings.strings[52], 120, 160,
					Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0x01f82);
			g.drawString(Strings.strings[0], 120,
					160 + 2, Graphics.HCENTER | Graphics.TOP);
		}

		public final void run() {
			state = 0;
			stateMode = 0;
			// Each frame's elapsed time is measured from this point, including the previous
			// frame's sleep.
			long startMillis = System.currentTimeMillis();
			while (state != -1) {
				if (dontRepeat > 0) {
					dontRepeat--;
				}
				// The full previous frame, work plus sleep, becomes the time step passed to
				// updateState.
				long elapsed = System.currentTimeMillis() - startMillis;
				startMillis = System.currentTimeMillis();
				if (!paused) {
					// Cleared so that only this frame's update decides whether to repaint.
					needsRedraw = false;
					checkInput();
					updateState((int) elapsed);
					// paint advances the key edges itself when it runs for this repaint; otherwise
					// it is done here, so the edges move on once per frame.
					if (needsRedraw) {
						needsRedraw = false;
						repaint();
						serviceRepaints();
					} else {
						pressedKeys = ~prevKeyStates & keyStates;
						prevKeyStates = keyStates;
						if (releasedKey != 0)
							keyStates = 0;
						releasedKey = 0;
					}
					Thread.yield();
					try {
						long time;
						// Sleeps the rest of the frame; 20 ms of work leaves a 55 ms sleep.
						if ((time = System.currentTimeMillis() - startMillis) < FRAME_MS) {
							Thread.sleep(FRAME_MS - time);
						}
					} catch (Exception e) {
					}
					continue;
				}
				// Opened here, between frames, so a pause from the system thread never changes
				// state in the middle of one.
				checkPause();
				Thread.yield();
			}
			// Reached once state is -1: scores are saved before the midlet is destroyed.
			saveSettings();
			Thread.yield();
			GMidlet.instance.destroyApp(true);
		}

		/**
		 * Word-wraps text to width pixels using the widths of font fontSize. '\n' ends a line; a
		 * line that reaches width breaks after its last space, or mid-word when it has none. With
		 * 6-pixel chars and width 24, "ab cde" overflows at 'c', so it gives "ab" and "cde".
		 * Returns null for null text.
		 */
		private static String[] getTextArray(String text, int width,
				int fontSize) {
			if (text == null)
				return null;

			// Initial capacity only: text length over the digit widths per line, so 100 chars at
			// 28 per line reserve 3 slots, growing by 10.
			Vector vector = new Vector(
					text.length()
							/ (width / BitmapFont.charWidth('0', fontSize)), 10);
			int lineWidth = 0;
			int lineStart = 0;
			int lastSpace = 0;
			int pos = 0;
			char[] chars = text.toCharArray();
			byte[] widths = new byte[chars.length];
			byte[][] widthTables = new byte[256][];

			// cache the width of every character, one table per high byte
			for (int n = 0; n < chars.length; n++) {
				int i = chars[n] >> 8;
				int j = chars[n] & 0xFF;
				byte[] widthTable = widthTables[i];
				if (widthTable == null)
					widthTables[i] = (widthTable = new byte[256]);
				// 0 marks an unmeasured entry, so a character whose width is 0 is measured again
				// each time it occurs.
				if (widthTable[j] == 0)
					widthTable[j] =

					(byte) BitmapFont
							.charWidth(chars[n], fontSize);
				widths[n] = widthTable[j];
			}
			while (pos < chars.length) {
				if (chars[pos] == '\n') {
					// line end found. завершение линии до \n
					vector.addElement(new String(chars, lineStart, pos
							- lineStart));
					// смена значения на \n+1
					pos++;
					// lastSpace equal to lineStart means no space yet on the new line, which the
					// overflow test below relies on.
					lastSpace = pos;
					lineStart = pos;
					lineWidth = 0;
					continue;
				}
				if (chars[pos] == ' ') {
					// space word found
					lastSpace = pos;
				}
				lineWidth += widths[pos];
				if (lineWidth >= width) {
					// line exceeds the container
					if (lastSpace != lineStart) {
						// break the line at the last space
						vector.addElement(new String(chars, lineStart,
								lastSpace - lineStart));
						// The space itself is dropped; the next line starts just after it.
						lastSpace = lineStart = lastSpace + 1;
					} else {
						// test next symbol
						if (pos + 1 < chars.length) {
							// When the overflowing char is one of these marks and not the last
							// char, it stays on this line: pos moves on with lineWidth still
							// growing, and the break is tried again on the next char.
							if (chars[pos] == '.') {
								pos++;
								continue;
							}
							if (chars[pos] == ',') {
								pos++;
								continue;
							}
							if (chars[pos] == '!') {
								pos++;
								continue;
							}
							if (chars[pos] == '?') {
								pos++;
								continue;
							}
							if (chars[pos] == ')') {
								pos++;
								continue;
							}
							if (chars[pos] == ';') {
								pos++;
								continue;
							}
							if (chars[pos] == ':') {
								pos++;
								continue;
							}
						}
						// Hard break: the char at pos starts the new line.
						vector.addElement(new String(chars, lineStart,
								pos - lineStart));
						lineStart = pos;
						lastSpace = pos;
					}
					lineWidth = 0;
					// The new line's width is recounted from its first char through pos,
					// because after a space break the carried-over word is already partly
					// measured.
					for (int i = lineStart; i <= pos; i++) {
						lineWidth += widths[i];
					}
					pos++;
					continue;
				}
				pos++;
			}
			// Adds the tail after the last break; text ending in '\n' adds no empty last line.
			if (lineStart < text.length())
				vector.addElement(new String(chars, lineStart,
						chars.length - lineStart));
			String[] stringArray = new String[vector.size()];
			for (int i = 0; i < stringArray.length; i++) {
				stringArray[i] = ((String) vector.elementAt(i));
			}
			vector.removeAllElements();
			return stringArray;
		}

		public final void paint(Graphics g) {
			// Advances the key edges for this frame, as run does when it does not repaint.
			pressedKeys = ~prevKeyStates & keyStates;
			prevKeyStates = keyStates;
			if (g != null) {
				g.setClip(0, 0, 240, 320);
				g.clipRect(0, 0, 240, 320);
				// Nothing is drawn while paused; the overlay draws over the screen only while
				// hidden.
				if (!paused) {
					renderCurrent(g);
					drawPausedMenu(g);
				}
			}
			if (releasedKey != 0)
				keyStates = 0;
			releasedKey = 0;
		}

		/**
		 * Reads record 1 of store "hang" into the high scores, then always writes them back, which
		 * creates the store on first run. Errors are printed and leave the scores unchanged.
		 */
		private static final void loadSettings() {
			System.out.println("loadParams");
			try {
				RecordStore rs;
				if ((rs = RecordStore.openRecordStore("hang", true)) != null
						&& rs.getNumRecords() > 0) {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream((rs.getRecord(1))));
					// The record is copied into a byte array, so the store can close before
					// parsing.
					rs.closeRecordStore();
					readParams(dis);
					dis.close();
				} else {
					System.out.println(" empty RecordStore");
					rs.closeRecordStore();
				}
				saveSettings();
			} catch (Exception e) {
				System.out.println(new StringBuffer("E:loadParams").append(
						e.getMessage()).toString());
			}
		}

		/**
		 * The store is deleted first, so the fresh store always holds a single record. That record
		 * is added as id 1, which loadSettings reads back.
		 */
		private static void saveSettings() {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream((bas));
			try {
				writeParams(dos);
				byte[] buf = bas.toByteArray();
				dos.close();
				try {
					// Deleting a store that does not exist throws; that case is ignored.
					RecordStore.deleteRecordStore("hang");
				} catch (Exception e) {
				}
				RecordStore rs;
				if ((rs = RecordStore.openRecordStore("hang", true)) != null) {
					if (rs.getNumRecords() > 0) {
						rs.setRecord(1, buf, 0, buf.length);
					} else {
						rs.addRecord((buf), 0, buf.length);
					}
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("E:saveParams").append(
						e.getMessage()).toString());
			}
		}

		/**
		 * True whenever the read did not fail, even if the resource was shorter than the buffer.
		 */
		private static boolean loadResource(byte[] buffer,
				String fileName) {
			if (readResource(buffer, fileName, 0) >= 0)
				return true;

			return false;
		}

		/**
		 * Opens the resource from the jar root, skips i bytes, then reads until the buffer is full
		 * or the stream ends. Returns the bytes read, or -1 on any exception, including a missing
		 * resource, where getResourceAsStream returns null and the first stream call throws.
		 */
		private static int readResource(byte[] buffer, String filename,
				int i) {
			try {
				InputStream is = filename.getClass()
						.getResourceAsStream("/" + filename);
				while (i > 0) {
					int skip = (int) is.skip(i);

					i -= skip;
				}
				i = 0;
				int j = 0;
				while (i < buffer.length
						&& (j = is.read(buffer, i,
								buffer.length - i)) >= 0) {
					// the whole buffer was filled by one read
					if (j >= buffer.length) {
						break;
					}
					i += j;
				}
				is.close();
				return i;
			} catch (Exception e) {
			}
			return -1;
		}

		/**
		 * offset and length are the bytes of one image inside packed file "d" + fileNumber.
		 * The d0 images sit back to back: 0+3471, 3471+1585, 5056+1097,
		 * 21205+235 and 21440+167, which ends at 21607, the listed size of d0.
		 */
		public static final Image loadImage(int offset, int length, int fileNumber) {
			// Changing files drops the old buffer before allocating the new one, so only one
			// packed file is held at a time and switching back and forth re-reads each time.
			if (currentFileNum != fileNumber) {
				res = null;
				res = new byte[packedFileSizes[fileNumber]];
				loadResource(res, "d" + fileNumber);
				currentFileNum = fileNumber;
			}
			try {
				System.out.println("file:" + fileNumber + " loadImage2: " + offset
						+ "|" + length + "MEM+FREE:"
						+ Runtime.getRuntime().freeMemory());
				// Decodes just the slice; a decode failure returns null.
				return Image.createImage(res, offset, length);
			} catch (Exception e) {
				System.out.println("E loadImage2: " + offset + "|" + length);
				return null;
			}
		}

		public final void commandAction(Command c, Displayable d) {
			if (d == null)
				return;
			if (!d.equals(this))
				return;
			if (c == null)
				return;

		}

		private final void init() {
			// Pointer support is fixed for the run from this one query.
			hasPointerEvents = hasPointerEvents();
			keypad = new BitmapFont("0123456789+X", 0);
			gotoState(0);
		}

		private static void gotoState(int newState) {
			changeState(newState, null, null);
		}

		/**
		 * Every screen change goes through here: stateMode restarts at 0 so the new screen runs
		 * its setup, the soft keys are replaced and pending input is cleared, so the key that
		 * caused the change does not also act on the new screen.
		 */
		private static void changeState(int newState, String leftButton,
				String rightButton) {
			state = newState;

			stateMode = 0;

			needsRedraw = true;

			setSoftKeys(leftButton, rightButton);

			clearInput();
		}

		private void checkPause() {
			// Only the game turns a system pause into the pause menu; other screens continue where
			// they were.
			if (state == 3 && game != null)
				openPauseMenu();
		}

		private static void writeParams(DataOutputStream os) throws IOException {
			// The record is just the highScores ints in order, so readParams must read the same
			// count in the same order.
			for (int i = 0; i < GameLogic.highScores.length; ++i)
				os.writeInt(GameLogic.highScores[i]);
		}

		private static void readParams(DataInputStream ins) throws IOException {
			for (int i = 0; i < GameLogic.highScores.length; ++i)
				GameLogic.highScores[i] = ins.readInt();
		}

		private final void updateState(int millis) {
			// Each case runs one step of its screen; an unknown state does nothing.
			switch (state) {
			case 0:
				updateIntro(millis);
				return;
			case 1:
				updateLoading(millis);
				return;
			case 2:
				updateMenu();
				return;
			case 3:
				updateGame(millis);
				return;
			case 4:
				updatePauseMenu();
				break;
			case 16:
				updateSendNumber();
				return;
			case 17:
				updateLink();
				return;
			case 18:
				updateOptions();
				return;
			case 19:
				updateAbout();
				return;
			case 20:
				updateHelp();
				return;
			case 21:
				updateRequest();
				return;
			case 22:
				updateExit();
				return;
			default:
				break;
			}
		}

		private final void renderCurrent(Graphics g) {
			// Nothing is drawn on the setup frame of a screen, while stateMode is still 0.
			if (stateMode == 0)
				return;

			switch (state) {
			case 0:
				drawIntro(g);
				break;
			case 1:
				drawLoadingScreen(g);
				break;
			case 2:
				drawMenu(g);
				break;
			case 3:
				drawGame(g);
				break;
			case 4:
				drawPauseMenu(g);
				break;
			case 16:
				drawSendNumber(g);
				break;
			case 17:
				drawLink(g);
				break;
			case 18:
				drawOptions(g);
				break;
			case 19:
				drawAbout(g);
				break;
			case 20:
				drawHelp(g);
				break;
			case 21:
				drawRequest(g);
				break;
			case 22:
				drawExit(g);
				break;
			default:
				break;
			}
			// Soft key labels are drawn last so they sit on top of the screen.
			if (stateMode != 0) {
				drawSoftKeys(g);
			}
		}

		/**
		 * A null label hides that key. Both fonts are rebuilt on every call, even for unchanged
		 * text, and a redraw is requested.
		 */
		public static void setSoftKeys(String left, String right) {
			if (leftSoftKeyFont != null) {
				leftSoftKeyFont.clear();
			}
			leftSoftKeyFont = null;
			if (rightSoftKeyFont != null) {
				rightSoftKeyFont.clear();
			}
			rightSoftKeyFont = null;

			leftSoftKey = left;
			rightSoftKey = right;

			if (leftSoftKey != null) {
				leftSoftKeyFont = new BitmapFont(leftSoftKey, 0);
			}
			if (rightSoftKey != null) {
				rightSoftKeyFont = new BitmapFont(rightSoftKey, 0);
			}

			needsRedraw = true;
		}

		// soft key labels in the bottom corners
		private static void drawSoftKeys(Graphics g) {
			g.setClip(0, 0, 240, 320);

			int buttonHeight = getButtonHeight();
			// getButtonHeight equals the line height, so the offset is 0 and the baseline is
			// min(319, 320) = 319, one pixel above the bottom.
			int baseline = Math.min(320 - 1, 320
					- (buttonHeight - BitmapFont.lineHeightOf(0)) / 2);

			if (leftSoftKey != null && leftSoftKeyFont != null) {
				leftSoftKeyFont.drawText(g, MARGIN_LINE_0, baseline,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (rightSoftKey != null && rightSoftKeyFont != null) {
				rightSoftKeyFont.drawText(g, 240 - MARGIN_LINE_0, baseline,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		/**
		 * Same as the line height of font 0; used as the height of the soft key bar.
		 */
		public static int getButtonHeight() {
			return BitmapFont.lineHeightOf(0);
		}

		private void clearSavedState() {
			oldState = -1;
			oldStateMode = -1;
		}

		/**
		 * Saves the state, stateMode and soft keys so that choosing item 0 in updatePauseMenu can
		 * restore them exactly; the game object is kept.
		 */
		public final void openPauseMenu() {
			oldState = state;
			oldStateMode = stateMode;
			savedLeftSoftKey = leftSoftKey;
			savedRightSoftKey = rightSoftKey;
			pauseMenuIndex = 0;
			changeState(4, Strings.strings[45], null);
		}

		private void drawBackground(Graphics g) {
			drawBackgroundImage(g, false);
		}

		/**
		 * White fill of the whole screen; the image is anchored bottom-center on the top edge of
		 * the soft key bar.
		 */
		private static void drawBackgroundImage(Graphics g, boolean withImage) {
			g.setColor(0xffffff);
			g.setClip(0, 0, 240, 320);
			g.clipRect(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);

			if (withImage && bgTowelImage != null) {
				g.drawImage(bgTowelImage, 120, 320 - getButtonHeight(),
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		/**
		 * Step 0 loads the first logo; step 1 runs one-time setup and waits about 1.5 s; step 2
		 * drops the logo and shows the sound question; step 3 waits for select (sound on) or back
		 * (sound off), then moves to loading.
		 */
		private void updateIntro(int millis) {
			if (stateMode == 0) {
				needsRedraw = true;
				stateMode++;
				// The first slice of d0, bytes 0 to 3471.
				logoImage = loadImage(0, 3471, 0);
				return;
			}
			if (stateMode == 1) {
				needsRedraw = true;
				if (!initialized) {
					// Scores, name fonts, profile and sound are set up once, even if the intro is
					// entered again.
					loadSettings();
					initNameInput();
					profile = new Profile();
					Profile.setPlayerName(playerName);
					SoundPlayer.init();
					initialized = true;
				}
				introLeft += millis;
				if (introLeft > 0) {
					stateMode++;
				}
				return;
			}
			if (stateMode == 2) {
				logoImage = null;
				needsRedraw = true;
				if (hasPointerEvents()) {
					// The hint text depends on whether touch input is available.
					hintFont = new BitmapFont(
							"\u041a\u043e\u0441\u043d\u0438\u0442\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d\u0430",
							0);
				} else {
					hintFont = new BitmapFont(
							"\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443",
							0);
				}
				bannerFont = new BitmapFont(Strings.strings[76], 0);
				setSoftKeys(Strings.strings[50], Strings.strings[51]);
				stateMode++;
				return;
			}
			// sound on/off question
			if (isSelectPressed()) {
				soundOn = true;
				SoundPlayer.enable();
			} else {
				// Any other input keeps the question open.
				if (!isBackPressed())
					return;
				soundOn = false;
				SoundPlayer.disable();
			}
			changeState(1, null, null);
			bannerFont = null;
			needsRedraw = true;
		}

		/**
		 * Step 0 loads two more d0 slices, builds the category panel centered on screen and starts
		 * music. Later frames animate the panel and blink the hint until any key or tap opens the
		 * main menu.
		 */
		private void updateLoading(int millis) {
			if (stateMode == 0) {
				needsRedraw = true;
				stateMode++;
				logoImage = loadImage(3471, 1585, 0);
				bgTowelImage = loadImage(5056, 1097, 0);
				// Centers a line of text on y = 160 by shifting up half a line height.
				categoryPanel = new CategoryPanel(120, 160 - BitmapFont.lineHeightOf(0) / 2);
				categoryPanel.show();
				setSoftKeys(null, null);
				SoundPlayer.play(0);
				return;
			}
			categoryPanel.advance(millis);
			// hintBlinkMs cycles from 0 to 1500 ms, and the hint is drawn above 1000, so it blinks
			// on for about 500 ms per cycle. Starting at -3000, it first shows after about 4 s.
			if (hintBlinkMs < 1500) {
				hintBlinkMs += millis;
			} else {
				hintBlinkMs = 0;
			}
			if (isAnyKeyPressed()) {
				changeState(2, Strings.strings[45], null);
				bannerFont = null;
				needsRedraw = true;
				// The panel is reset on leaving, before the game uses it.
				categoryPanel.reset();
			}
		}

		/**
		 * The list area runs from the top to two button heights above the bottom; a 14-pixel
		 * button gives 0 to 292.
		 */
		final void drawMainMenu(Graphics g) {
			drawBackgroundImage(g, true);
			drawMenuItems(g, 0, 320 - 2 * getButtonHeight());
		}

		// returns the chosen menu item or -1
		final int pollMainMenu() {
			boolean touched = false;
			handleMenuNavigation();
			int item;
			// Indexes past the last item, from taps below the rows, are ignored.
			if ((item = getTouchedItem()) >= 0 && item < menuItems.length) {
				selectedItem = item;
				touched = true;
			}
			int result = mainMenuIndex = selectedItem;
			if (!isSelectPressed() && !touched) {
				return -1;
			}
			return result;
		}

		private void updateMenu() {
			if (stateMode == 0) {
				// Loaded once and kept for the rest of the run, since the name entry and scroll
				// arrows also use them.
				if (cursorImage == null) {
					cursorImage = loadImage(21205, 235, 0);
				}
				if (arrowImage == null) {
					arrowImage = loadImage(21440, 167, 0);
				}
				needsRedraw = true;
				stateMode++;
				setSoftKeys(Strings.strings[45], null);
				setMenu(mainMenuOptions, mainMenuIndex);
				SoundPlayer.play(0);
				return;
			}
			handleMenuNavigation();
			boolean touched = false;
			int item;
			if ((item = getTouchedItem()) >= 0 && item < menuItems.length) {
				selectedItem = item;
				touched = true;
			}
			int choice = mainMenuIndex = selectedItem;
			if (isSelectPressed() || touched) {
				// Each choice opens the screen at the same index of mainMenuOptions.
				switch (choice) {
				case 0:
					changeState(3, null, null);
					break;
				case 1:
					changeState(16, null, null);
					break;
				case 2:
					changeState(17, null, null);
					break;
				case 3:
					changeState(18, null, null);
					break;
				case 4:
					changeState(20, null, null);
					break;
				case 5:
					changeState(19, null, null);
					break;
				case 6:
					changeState(21, null, null);
					break;
				case 7:
					changeState(22, null, null);
					break;
				default:
					break;
				}
				bannerFont = null;
				needsRedraw = true;
			}
		}

		/**
		 * Select sets state -1, which ends the loop in run, saves scores and destroys the midlet;
		 * back returns to the menu.
		 */
		private final void updateExit() {
			if (stateMode == 0) {
				setText(Strings.strings[9], Strings.strings[77]);
				setSoftKeys(Strings.strings[50], Strings.strings[51]);
				stateMode++;
				return;
			}
			scrollText(textLines, visibleLines);
			if (isSelectPressed()) {
				SoundPlayer.stop();
				clearText();
				changeState(-1, null, null);
			}
			if (isBackPressed()) {
				clearText();
				changeState(2, Strings.strings[45], null);
			}
		}

		private final void updateAbout() {
			if (stateMode == 0) {
				// About text built from three strings plus the midlet version.
				setText(Strings.strings[11], Strings.strings[85] + "\n"
						+ Strings.strings[86] + " " + GMidlet.version + "\n"
						+ Strings.strings[88]);
				setSoftKeys(null, Strings.strings[47]);
				stateMode++;
				return;
			}
			scrollText(textLines, visibleLines);
			if (isBackPressed()) {
				clearText();
				changeState(2, Strings.strings[45], null);
			}
		}

		private final void updateHelp() {
			if (stateMode == 0) {
				setText(Strings.strings[8], Strings.strings[80] + "\n"
						+ Strings.strings[81] + "\n" + Strings.strings[82]
						+ "\n" + Strings.strings[83] + "\n"
						+ Strings.strings[84] + "\n");
				setSoftKeys(null, Strings.strings[47]);
				stateMode++;
				return;
			}
			scrollText(textLines, visibleLines);
			if (isBackPressed()) {
				clearText();
				changeState(2, Strings.strings[45], null);
			}
		}

		/**
		 * Step 0 opens the score URL and continues only if openUrl left succeeded true; step 1
		 * shows a message and falls into step 2, which waits for the right soft key or its zone;
		 * step 3 sends the request and shows its result; step 4 waits again, then returns to the
		 * menu.
		 */
		private static void updateRequest() {
			switch (stateMode) {
			case 0:
				SoundPlayer.stop();
				clearInput();
				succeeded = false;
				GMidlet.instance.openUrl(GMidlet.scoreUrl);
				// Cleared again because input may have arrived while openUrl ran.
				clearInput();
				if (!succeeded) {
					changeState(2, Strings.strings[45], null);
					return;
				}
				stateMode++;
				return;
			case 1:
				setText(null, Strings.strings[72]);
				setSoftKeys(null, Strings.strings[53]);
				stateMode++;
				needsRedraw = true;
				// falls through to wait for confirmation
			case 2:
				scrollText(textLines, visibleLines);
				// 0x20 is the right soft key bit from keyToMask (-7 or -666).
				if ((pressedKeys & 0x20) != 0 || isRightSoftTouched()) {
					clearText();
					clearInput();
					stateMode++;
					return;
				}
				break;
			case 3:
				GMidlet.instance.sendRequest();
				setText(Strings.strings[17], Strings.strings[73]
						+ GMidlet.requestResult);
				setSoftKeys(null, Strings.strings[47]);
				stateMode++;
				needsRedraw = true;
				return;
			case 4:
				scrollText(textLines, visibleLines);
				if ((pressedKeys & 0x20) == 0 && !isRightSoftTouched()) {
					break;
				}
				clearText();
				clearInput();
				changeState(2, null, null);
				break;
			default:
				break;
			}
		}

		/**
		 * Step 0 opens the site URL and returns to the menu unless succeeded is set; step 1 shows
		 * a message; step 2 waits for the right soft key or its zone.
		 */
		private static void updateLink() {
			switch (stateMode) {
			case 0:
				SoundPlayer.stop();
				stateMode++;
				clearInput();
				succeeded = false;
				GMidlet.instance.openUrl(GMidlet.siteUrl);
				clearInput();
				if (!succeeded) {
					changeState(2, Strings.strings[45], null);
					return;
				}
				break;
			case 1:
				setText(null, Strings.strings[72]);
				setSoftKeys(null, Strings.strings[53]);
				stateMode++;
				needsRedraw = true;
				return;
			case 2:
				needsRedraw = true;
				scrollText(textLines, visibleLines);
				if ((pressedKeys & 0x20) == 0 && !isRightSoftTouched()) {
					break;
				}
				clearText();
				changeState(2, null, null);
				break;
			default:
				break;
			}
		}

		/**
		 * Only one option exists, sound on/off. It toggles on 0x389c, which keyToMask builds from
		 * -3, -4, -5, -6, '4', '5' and '6', on a left soft tap or on a tapped row; the right soft
		 * key returns to the menu.
		 */
		private final void updateOptions() {
			if (stateMode == 0) {
				stateMode++;
				needsRedraw = true;
				menuIndex = 0;
				bannerFont = new BitmapFont(Strings.strings[7], 0);
				setSoftKeys(Strings.strings[48], Strings.strings[47]);
				refreshOptions();
				return;
			}
			handleMenuNavigation();
			boolean touched = false;
			int item;
			if ((item = getTouchedItem()) >= 0 && item < menuItems.length) {
				selectedItem = item;
				touched = true;
			}
			if ((pressedKeys & 0x389c) != 0 || isLeftSoftTouched() || touched) {
				menuIndex = selectedItem;
				// Only row 0 has an action.
				if (selectedItem == 0) {
					soundOn = !soundOn;
					if (soundOn) {
						SoundPlayer.enable();
						SoundPlayer.play(0);
					} else {
						SoundPlayer.stop();
						SoundPlayer.disable();
					}
				}
				refreshOptions();
				clearInput();
			}
			if ((pressedKeys & 0x20) != 0 || isRightSoftTouched()) {
				changeState(2, Strings.strings[45], null);
				clearInput();
			}
		}

		/**
		 * Rebuilds the label with the current on/off word and rebuilds the menu, keeping
		 * menuIndex.
		 */
		private void refreshOptions() {
			if (optionLabels != null) {
				optionLabels[0] = Strings.strings[12] + " "
						+ Strings.strings[soundOn ? 13 : 14];
				setMenu(optionLabels, menuIndex);
				needsRedraw = true;
			}
		}

		/**
		 * Step 0 shows the intro text; in step 1 select goes to number entry and the right soft
		 * key returns to the menu; step 2 edits the number; step 3 sends once; step 4 shows the
		 * result until the right soft key.
		 */
		private void updateSendNumber() {
			if (stateMode == 0) {
				SoundPlayer.stop();
				setText(Strings.strings[20], Strings.strings[62]);
				setSoftKeys(Strings.strings[50], Strings.strings[47]);
				needsRedraw = true;
				stateMode++;
				return;
			}
			scrollText(textLines, visibleLines);
			if (stateMode == 1) {
				if ((pressedKeys & 0x20) == 0 && !isRightSoftTouched()) {
					// 0x1090 is -6, -5 or '5', the same keys isSelectPressed accepts.
					if ((pressedKeys & 0x1090) != 0 || isLeftSoftTouched()) {
						clearInput();
						numberLabel = new BitmapFont(Strings.strings[65], 0);
						phoneNumber = "+";
						numberValue = new BitmapFont(phoneNumber, 0);
						stateMode++;
						needsRedraw = true;
					}
					return;
				}
				changeState(2, null, null);
				return;
			}
			if (stateMode == 2) {
				// '*' or '#' deletes the last digit
				if ((pressedKeys & 0xc0000) != 0 && phoneNumber.length() > 0) {
					phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
					needsRedraw = true;
				}
				// At most one digit per frame, the first set bit in the order 0, 1, ... 9; '0' on
				// an empty number gives '+'.
				if (phoneNumber.length() < 16 && (pressedKeys & 0x3ff00) != 0) {
					if ((pressedKeys & 0x20000) != 0) {
						if (phoneNumber.length() == 0) {
							phoneNumber = phoneNumber + "+";
						} else {
							phoneNumber = phoneNumber + "0";
						}
					} else if ((pressedKeys & 0x100) != 0) {
						phoneNumber = phoneNumber + "1";
					} else if ((pressedKeys & 0x200) != 0) {
						phoneNumber = phoneNumber + "2";
					} else if ((pressedKeys & 0x400) != 0) {
						phoneNumber = phoneNumber + "3";
					} else if ((pressedKeys & 0x800) != 0) {
						phoneNumber = phoneNumber + "4";
					} else if ((pressedKeys & 0x1000) != 0) {
						phoneNumber = phoneNumber + "5";
					} else if ((pressedKeys & 0x2000) != 0) {
						phoneNumber = phoneNumber + "6";
					} else if ((pressedKeys & 0x4000) != 0) {
						phoneNumber = phoneNumber + "7";
					} else if ((pressedKeys & 0x8000) != 0) {
						phoneNumber = phoneNumber + "8";
					} else if ((pressedKeys & 0x10000) != 0) {
						phoneNumber = phoneNumber + "9";
					}
					needsRedraw = true;
					clearInput();
				}
				// taps on the on-screen keypad
				if (cursorX != -1 && cursorY != -1
						&& cursorY < 320 - getButtonHeight()) {
					// These formulas must match drawSendNumber so that taps land on the drawn
					// keys.
					int cellH = BitmapFont.lineHeightOf(0) + 2;
					// With a digit width of 8: min(32, 2 * 224 / 13 = 34) = 32, so left = (240 -
					// 32 * 12 / 2) / 2 = 24 and the grid spans 24 to 216.
					int cellW = Math.min(2 * BitmapFont.charWidth('4', 0) * 2,
							2 * (240 - 2 * CHAR_W) / (keypad.length() + 1));
					int left = (240 - cellW * keypad.length() / 2) / 2;
					int top = 160 + 2 * cellH;
					if (cursorX >= left
							&& cursorX <= left + cellW * (keypad.length() / 2)
							&& cursorY >= top && cursorY <= top + 2 * cellH) {
						int key;
						// key = column + row * 6; a tap at x = 100 in the second row gives (100 -
						// 24) / 32 = 2 and 2 + 6 = 8, the '8' cell.
						if ((key = Math.max(0, (cursorX - left) / cellW)
								+ (cursorY - top) / cellH * 6) <= 10
								&& phoneNumber.length() < 16) {
							if (phoneNumber.length() == 0 && (key == 0 || key == 10)) {
								phoneNumber = phoneNumber + "+";
							} else if (key < 10) {
								phoneNumber = phoneNumber + key;
							}
						} else if (key > 10 && phoneNumber.length() > 0) {
							phoneNumber = phoneNumber.substring(0,
									phoneNumber.length() - 1);
						}
						cursorX = -1;
						cursorY = -1;
						needsRedraw = true;
						clearInput();
					}
				}
				// The shown number is rebuilt only when something changed this frame.
				if (needsRedraw) {
					numberValue.setText(phoneNumber);
				}
				if ((pressedKeys & 0x20) == 0 && !isRightSoftTouched()) {
					// The number is sent only when non-empty, on the left soft key or its zone.
					if (phoneNumber.length() > 0
							&& ((pressedKeys & 0x10) != 0 || isLeftSoftTouched())) {
						setText(Strings.strings[20], Strings.strings[69]);
						stateMode++;
						setSoftKeys(null, null);
						needsRedraw = true;
						clearInput();
					}
					return;
				}
				changeState(2, null, null);
				return;
			}
			if (stateMode == 3) {
				if (!submitting) {
					// Set across sendSms so that, if the canvas is hidden during the send,
					// hideNotify leaves hidden false.
					submitting = true;
					if (GMidlet.sendSms(phoneNumber, Strings.strings[63]
							+ GMidlet.smsText)) {
						setText(Strings.strings[20], Strings.strings[64]);
					} else {
						setText(Strings.strings[20], Strings.strings[71]);
					}
					submitting = false;
					needsRedraw = true;
					setSoftKeys(null, Strings.strings[58]);
					stateMode++;
					clearInput();
				}
				return;
			}
			if (stateMode == 4
					&& ((pressedKeys & 0x20) != 0 || isRightSoftTouched())) {
				changeState(2, null, null);
				return;
			}
		}

		/**
		 * Step 0 builds a fresh GameLogic on each entry from the menu. Continuing from the pause
		 * menu restores stateMode 1, so the game is not rebuilt, and later frames pass the time
		 * step, this canvas and this frame's pressed keys.
		 */
		private void updateGame(int millis) {
			if (stateMode == 0) {
				SoundPlayer.stop();
				game = null;
				game = new GameLogic(categoryPanel);
				setSoftKeys(null, Strings.strings[52]);
				stateMode++;
				return;
			}
			game.update(millis, this, pressedKeys);
		}

		private void drawGame(Graphics g) {
			drawBackgroundImage(g, false);
			if (game != null) {
				game.render(g);
			}
		}

		/**
		 * In step 2 a field 16 digits wide is drawn above the keypad; with a digit width of 8 it
		 * is 136 pixels wide and starts at x = 120 - 68 - 2 = 50. Other steps show the text
		 * screen.
		 */
		private void drawSendNumber(Graphics g) {
			drawBackgroundAndTitle(g);
			if (stateMode == 2) {
				int cellH = BitmapFont.lineHeightOf(0) + 2;
				int fieldW = BitmapFont.charWidth('0', 0) * 16 + 6 + 2;
				int fieldX = 120 - fieldW / 2 - 2;
				numberLabel.drawText(g, fieldX, 158, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xcccccc);
				g.fillRect(fieldX, 159, fieldW - 2, cellH + 2);
				g.setColor(0x111111);
				g.drawRect(fieldX, 159, fieldW - 2, cellH + 2);
				numberValue.drawText(g, fieldX + 1, 160, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x111111);
				int cellW = Math.min(2 * BitmapFont.charWidth('4', 0) * 2,
						2 * (240 - 2 * CHAR_W) / (keypad.length() + 1));
				int left;
				int x = left = (240 - cellW * keypad.length() / 2) / 2;
				int y = 160 + 2 * cellH;
				// two rows of six keys
				for (int i = 0; i < keypad.length(); i++) {
					g.drawRect(x + 1, y - 1, cellW - 2, cellH + 2);
					keypad.drawChar(g, i, x + cellW / 2, y,
							Graphics.TOP | Graphics.HCENTER);
					if (i == 5) {
						y += cellH + 2;
						x = left;
					} else {
						x += cellW;
					}
				}
			} else {
				drawTextScreen(g);
			}
		}

		private final void drawOptions(Graphics g) {
			// Title and option list sit below text_shift; the clip is reset afterwards for the
			// soft keys.
			if (stateMode < 2) {
				drawBackground(g);
				drawTitle(g);
				drawMenuItems(g, text_shift, 320 - 2 * getButtonHeight());
			}
			g.setClip(0, 0, 240, 320);
		}

		private void drawLink(Graphics g) {
			drawTextScreen(g);
		}

		private final void drawRequest(Graphics g) {
			drawTextScreen(g);
		}

		private void drawIntro(Graphics g) {
			drawBackground(g);
			if (logoImage != null) {
				g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (bannerFont != null) {
				bannerFont.drawText(g, 120, 160, Graphics.TOP | Graphics.HCENTER);
			}
		}

		private void drawLoadingScreen(Graphics g) {
			drawBackground(g);
			categoryPanel.paint(g);
			if (logoImage != null && stateMode < 2) {
				g.drawImage(logoImage, 120, logoImage.getHeight(),
						Graphics.HCENTER | Graphics.VCENTER);
			}
			if (hintFont != null && hintBlinkMs > 1000) {
				hintFont.drawText(g, 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		/**
		 * The logo's top sits at its own height and the list starts below it; a 40-pixel logo
		 * fills 40 to 80 and the list area starts at 80.
		 */
		private void drawMenu(Graphics g) {
			drawBackgroundImage(g, true);
			int top = 0;
			if (logoImage != null) {
				int height = logoImage.getHeight();
				g.drawImage(logoImage, 120, height, Graphics.TOP | Graphics.HCENTER);
				top = height + logoImage.getHeight();
			}
			drawMenuItems(g, top, 320 - 2 * getButtonHeight());
		}

		private final void drawExit(Graphics g) {
			drawTextScreen(g);
		}

		private final void drawHelp(Graphics g) {
			drawTextScreen(g);
		}

		private final void drawAbout(Graphics g) {
			drawTextScreen(g);
		}

		/**
		 * 0x1090 is -6, -5 or '5'; on touch devices a tap in the left soft zone also counts.
		 */
		static boolean isSelectPressed() {
			if ((pressedKeys & 0x1090) != 0) {
				return true;
			}
			if (hasPointerEvents) {
				return isLeftSoftTouched();
			}
			return false;
		}

		/**
		 * 0x20 is -7 or -666; on touch devices a tap in the right soft zone also counts.
		 */
		static boolean isBackPressed() {
			if ((pressedKeys & 0x20) != 0) {
				return true;
			}
			if (hasPointerEvents) {
				return isRightSoftTouched();
			}
			return false;
		}

		private static boolean isAnyKeyPressed() {
			if (pressedKeys != 0) {
				return true;
			}
			if (hasPointerEvents) {
				return isPointerDown();
			}
			return false;
		}

		// index of the menu item under the pointer or -1
		private static int getTouchedItem() {
			// Row = (y - listTop) / LINE_STEP + firstDisplayed; listTop 100, pitch 17 and y = 140
			// give row 2 past the first shown. listBottom is inclusive, so callers check the
			// result against the item count.
			if (cursorX >= 0 && cursorY >= 0) {
				if (cursorY >= listTop && cursorY <= listBottom) {
					return (cursorY - listTop) / LINE_STEP + firstDisplayed;
				}
				return -1;
			}
			return -1;
		}

		protected final void pointerPressed(int x, int y) {
			cursorX = x;
			cursorY = y;
		}

		protected final void pointerReleased(int x, int y) {
			cursorY = -1;
			cursorX = -1;
		}

		protected final void pointerDragged(int x, int y) {
		}

		/**
		 * Drops held keys, this frame's presses and any pointer position, but leaves prevKeyStates
		 * and releasedKey as they are.
		 */
		static void clearInput() {
			pressedKeys = 0;
			keyStates = 0;
			cursorY = -1;
			cursorX = -1;
		}

		/**
		 * Inclusive on all edges; false when no pointer is down.
		 */
		static boolean isPointerIn(int left, int top, int width, int height) {
			if (cursorX >= 0 && cursorY >= 0) {
				if (cursorX >= left && cursorX <= left + width
						&& cursorY >= top && cursorY <= top + height) {
					return true;
				}
				return false;
			}
			return false;
		}

		private static boolean isPointerDown() {
			if (cursorX >= 0 && cursorY >= 0) {
				return true;
			}
			return false;
		}

		/**
		 * Bottom-left zone two button heights tall, as wide as the label plus both margins, or 80
		 * pixels with no label; a 40-pixel label with a 3-pixel margin gives 46.
		 */
		private static boolean isLeftSoftTouched() {
			int zoneHeight = getButtonHeight() * 2;
			int zoneWidth = 80;
			if (leftSoftKey != null && leftSoftKeyFont != null) {
				zoneWidth = leftSoftKeyFont.getWidth() + 2 * MARGIN_LINE_0;
			}
			if (cursorX >= 0 && cursorX < zoneWidth && cursorY > 320 - zoneHeight) {
				return true;
			}
			return false;
		}

		/**
		 * Mirror of the left zone at the right edge.
		 */
		private static boolean isRightSoftTouched() {
			int zoneHeight = getButtonHeight() * 2;
			int zoneWidth = 80;
			if (rightSoftKey != null || rightSoftKeyFont != null) {
				zoneWidth = rightSoftKeyFont.getWidth() + 2 * MARGIN_LINE_0;
			}
			if (cursorX >= 240 - zoneWidth && cursorX <= 240
					&& cursorY > 320 - zoneHeight) {
				return true;
			}
			return false;
		}

		/**
		 * The selection is not clamped here; handleMenuNavigation resets an out-of-range value to
		 * 0.
		 */
		public static void setMenu(String[] items, int selected) {
			if (menuItems != null) {
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = null;
				}
				menuItems = null;
			}
			menuItems = new BitmapFont[items.length];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = new BitmapFont(items[i], 0);
			}
			selectedItem = selected;
		}

		private static void clearText() {
			// The title goes too, so text screens and menus do not inherit an old banner.
			bannerFont = null;
			if (textLines != null) {
				for (int i = 0; i < textLines.length; i++) {
					textLines[i] = null;
				}
				textLines = null;
			}
		}

		public static void setText(String title, String text) {
			clearText();
			if (title != null) {
				bannerFont = new BitmapFont(title, 0);
			}
			// Wraps to AVAILABLE_WIDTH.
			String[] lines = getTextArray(text, AVAILABLE_WIDTH, 0);
			textLines = new BitmapFont[lines.length];
			for (int i = 0; i < textLines.length; i++) {
				textLines[i] = new BitmapFont(lines[i], 0);
			}
			textScroll = 0;
			// visibleLines is reset so the next draw measures the page again.
			visibleLines = 0;
		}

		/**
		 * 0x201 is -1 or '2' and moves up; 0x8002 is -2 or '8' and moves down; both wrap around
		 * the ends.
		 */
		private static void handleMenuNavigation() {
			if (menuItems == null) {
				return;
			}
			if (selectedItem < 0 || selectedItem >= menuItems.length) {
				selectedItem = 0;
			}
			if ((pressedKeys & 0x201) != 0) {
				if (--selectedItem < 0) {
					selectedItem = menuItems.length - 1;
				}
				needsRedraw = true;
			} else if ((pressedKeys & 0x8002) != 0) {
				if (++selectedItem > menuItems.length - 1) {
					selectedItem = 0;
				}
				needsRedraw = true;
			}
			// taps above or below the list move the selection
			if (cursorX >= 0 && cursorY >= 0) {
				if (!isLeftSoftTouched() && !isRightSoftTouched()) {
					if (cursorY < listTop) {
						if (--selectedItem < 0) {
							selectedItem = menuItems.length - 1;
						}
						needsRedraw = true;
						cursorY = -1;
						cursorX = -1;
						return;
					}
					if (cursorY > listBottom) {
						if (++selectedItem > menuItems.length - 1) {
							selectedItem = 0;
						}
						needsRedraw = true;
						cursorY = -1;
						cursorX = -1;
					}
				}
			}
		}

		/**
		 * Does nothing when everything fits on the first page. Keys and taps move a whole page: up
		 * clamps at 0, and down moves only if another line remains below. With 25 lines and page
		 * 10 it goes 0, 10, 20, then stays at 20.
		 */
		private static void scrollText(BitmapFont[] lines, int page) {
			if (lines == null) {
				return;
			}
			if (textScroll == 0 && textScroll + page >= lines.length) {
				return;
			}
			if ((pressedKeys & 0x201) != 0) {
				textScroll -= page;
				if (textScroll < 0) {
					textScroll = 0;
				}
				needsRedraw = true;
			} else if ((pressedKeys & 0x8002) != 0 && textScroll + page < lines.length) {
				textScroll += page;
				needsRedraw = true;
			}
			// upper half of the screen pages up, lower half pages down
			if (cursorX >= 0 && cursorY >= 0) {
				if (!isLeftSoftTouched() && !isRightSoftTouched()) {
					if (cursorY < 160) {
						textScroll -= page;
						if (textScroll < 0) {
							textScroll = 0;
						}
						needsRedraw = true;
						cursorY = -1;
						cursorX = -1;
						return;
					}
					if (cursorY >= 160) {
						if (textScroll + page < lines.length) {
							textScroll += page;
						}
						needsRedraw = true;
						cursorY = -1;
						cursorX = -1;
					}
				}
			}
		}

		private static void drawMenuItems(Graphics g, int top, int bottom) {
			drawMenuList(g, top, bottom);
		}

		/**
		 * Fits as many rows as the area holds, capped at the item count: top 0, bottom 292, step
		 * 17 and spacing 3 give (292 + 3) / 17 = 17 rows, capped to 8 for eight items, centered at
		 * y = (292 - 133) / 2 = 79.
		 */
		private static void drawMenuList(Graphics g, int top, int bottom) {
			if (menuItems == null) {
				return;
			}
			int step = menuItems[0].getLineHeight() + LINE_SPACING_STEP;
			int rows;
			if ((rows = (bottom - top + LINE_SPACING_STEP) / step) > menuItems.length) {
				rows = menuItems.length;
			}
			int y = top + (bottom - top - (step * rows - LINE_SPACING_STEP)) / 2;
			int first;
			// The window starts half a page above the selection and is clamped so the last page is
			// full.
			if ((first = Math.max(0, selectedItem - rows / 2)) + rows >= menuItems.length) {
				first = menuItems.length - rows;
			}
			int halfHeight = menuItems[0].getLineHeight() / 2;
			// Stored so that taps in the next frames map to the rows just drawn.
			firstDisplayed = first;
			listTop = y;
			listBottom = y + step * rows;
			g.setClip(0, 0, 240, 320);
			for (int i = 0; i < rows; i++) {
				menuItems[i + first].drawText(g, 120, y, Graphics.TOP | Graphics.HCENTER);
				if (i + first == selectedItem) {
					// cursor images on both sides of the selected item
					int cursorTop = y + halfHeight - cursorImage.getHeight() / 2;
					int leftX = 120 - menuItems[i + first].getWidth() / 2
							- cursorImage.getWidth() - cursorImage.getWidth() / 4;
					g.drawImage(cursorImage, leftX, cursorTop, Graphics.TOP | Graphics.LEFT);
					int rightX = 120 + menuItems[i + first].getWidth() / 2
							+ cursorImage.getWidth() / 4;
					g.drawImage(cursorImage, rightX, cursorTop, Graphics.TOP | Graphics.LEFT);
				}
				y += step;
			}
			// Up when rows are hidden above the window, down when rows are hidden below.
			drawScrollArrows(g, first > 0, first >= 0 && first < menuItems.length - rows, 0);
		}

		// the arrow image holds the up half on the left and the down half on the right
		private static void drawScrollArrows(Graphics g, boolean up, boolean down, int offset) {
			g.setClip(0, 0, 240, 320);
			// Both arrows show the whole image. For one arrow, a clip half the image wide at the
			// center lets through the left half, or, with the image shifted left by half its
			// width, the right half.
			if (!up && !down || arrowImage == null) {
				return;
			}
			int y = 320 - getButtonHeight() - arrowImage.getHeight() - offset;
			if (up && down) {
				g.drawImage(arrowImage, 120, y, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			int half = arrowImage.getWidth() / 2;
			g.setClip(120 - half / 2, y, half, arrowImage.getHeight());
			g.drawImage(arrowImage, 120 - half / 2 - (up ? 0 : half), y,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);
		}

		private final void drawTextScreen(Graphics g) {
			if (stateMode == 0) {
				return;
			}
			drawBackgroundAndTitle(g);
			drawTextLines(g, 120, text_shift + BitmapFont.lineHeightOf(0),
					320 - 2 * getButtonHeight(), Graphics.HCENTER);
		}

		/**
		 * The page size is measured on the first draw after setText. The block is centered
		 * vertically, and a short text further by its missing lines: top 28, bottom 292 and line
		 * height 14 give 18 lines starting at 34, and 4 lines start 98 pixels lower.
		 */
		public static void drawTextLines(Graphics g, int x, int top, int bottom, int anchor) {
			if (textLines != null && textLines[0] != null) {
				int lineHeight = textLines[0].getLineHeight();
				if (visibleLines == 0) {
					visibleLines = (bottom - top) / lineHeight;
				}
				// >> binds after the subtraction, so this halves the leftover space.
				int y = top + (bottom - top - visibleLines * lineHeight >> 1);
				if (textLines.length < visibleLines) {
					y += (visibleLines - textLines.length) * lineHeight / 2;
				}
				int line = textScroll;
				int count = 0;
				for (; line < textLines.length && count < visibleLines; line++, count++) {
					if (textLines[line] != null) {
						// Only the horizontal anchor bits are kept, and TOP is forced.
						textLines[line].drawText(g, x, y, Graphics.TOP
								| (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) & anchor);
					}
					y += lineHeight;
				}
				drawScrollArrows(g, textScroll > 0,
						textScroll >= 0 && textScroll < textLines.length - visibleLines, 3);
				return;
			}
		}

		private final void drawBackgroundAndTitle(Graphics g) {
			drawBackground(g);
			drawTitle(g);
		}

		public static void drawTitle(Graphics g) {
			// Bottom edge at text_shift + 2, so the title sits just above the text area.
			if (bannerFont != null) {
				bannerFont.drawText(g, 120, text_shift + 2,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		/**
		 * Step 0 builds the pause menu. Item 0 restores the saved screen directly, other items
		 * drop the game and open the main menu, and the right soft key also opens the main menu.
		 */
		private final void updatePauseMenu() {
			if (stateMode == 0) {
				SoundPlayer.stop();
				pauseMenuIndex = 0;
				bannerFont = new BitmapFont(Strings.strings[52], 0);
				setMenu(pauseMenuLabels, pauseMenuIndex);
				setSoftKeys(Strings.strings[45], Strings.strings[57]);
				stateMode++;
				needsRedraw = true;
				return;
			}
			handleMenuNavigation();
			boolean touched = false;
			int item;
			if ((item = getTouchedItem()) >= 0 && item < menuItems.length) {
				selectedItem = item;
				touched = true;
			}
			if ((pressedKeys & 0x20) == 0 && !isRightSoftTouched()) {
				if ((pressedKeys & 0x1090) != 0 || isLeftSoftTouched() || touched) {
					pauseMenuIndex = selectedItem;
					switch (pauseMenuIndex) {
					case 0:
						// back to the game
						state = oldState;
						stateMode = oldStateMode;
						clearSavedState();
						needsRedraw = true;
						setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
						SoundPlayer.resume();
						break;
					default:
						game = null;
						needsRedraw = true;
						changeState(2, Strings.strings[45], null);
						clearSavedState();
						break;
					}
					needsRedraw = true;
				}
				return;
			}
			changeState(2, Strings.strings[45], null);
		}

		private final void drawPauseMenu(Graphics g) {
			drawPauseMenuList(g);
		}

		private final void drawPauseMenuList(Graphics g) {
			drawBackground(g);
			drawTitle(g);
			drawMenuItems(g, text_shift, 320 - 2 * getButtonHeight());
		}

		private void initNameInput() {
			nameFieldLabel = new BitmapFont(playerName, 0);
			inputTitleFont = new BitmapFont(Strings.strings[33], 0);
		}

		// edits the player name letter by letter, true once confirmed
		final boolean updateNameEntry(int millis) {
			boolean idle = true;
			boolean tapUp = false;
			boolean tapDown = false;
			if (cursorX != -1 || cursorY != -1) {
				idle = false;
			}
			if (cursorY > 0 && cursorY < 320 - getButtonHeight()) {
				int column = Math.max(0, (cursorX - nameBoxLeft) / nameCellWidth);
				int pos = Math.min(playerName.length() - 1, column);
				if (cursorPos != pos) {
					cursorPos = pos;
				} else if (cursorY < nameBoxTop) {
					tapUp = true;
				} else if (cursorY > nameBoxTop + nameCellHeight) {
					tapDown = true;
				}
			}
			// With nothing held, the repeat timer and delay reset, so the next hold starts slow
			// again.
			if (pressedKeys == 0 && keyStates == 0 && idle) {
				cursorWait = 0;
				cursorBlinkMs = 300;
				return false;
			}
			cursorWait += millis;
			if ((pressedKeys & 0x804) != 0 && --cursorPos < 0) {
				cursorPos = playerName.length() - 1;
			}
			if ((pressedKeys & 0x2008) != 0 && ++cursorPos > playerName.length() - 1) {
				cursorPos = 0;
			}
			// A fresh press changes the letter at once; a held key or tap repeats only after
			// cursorBlinkMs.
			if (tapUp && cursorWait > cursorBlinkMs || (pressedKeys & 0x201) != 0
					|| (keyStates & 0x201) != 0 && cursorWait > cursorBlinkMs) {
				char[] chars;
				(chars = playerName.toCharArray())[cursorPos] = BitmapFont.prevChar(chars[cursorPos]);
				playerName = new String(chars);
				nameFieldLabel.setText(playerName);
				cursorWait = 0;
				if (cursorBlinkMs > 100) {
					cursorBlinkMs -= 20;
				}
			} else if (tapDown && cursorWait > cursorBlinkMs || (pressedKeys & 0x8002) != 0
					|| (keyStates & 0x8002) != 0 && cursorWait > cursorBlinkMs) {
				char[] chars;
				(chars = playerName.toCharArray())[cursorPos] = BitmapFont.nextChar(chars[cursorPos]);
				playerName = new String(chars);
				nameFieldLabel.setText(playerName);
				cursorWait = 0;
				if (cursorBlinkMs > 100) {
					cursorBlinkMs -= 20;
				}
			}
			if ((pressedKeys & 0x1090) == 0 && !isLeftSoftTouched()) {
				return false;
			}
			System.out.println("STATISTIC_NAME=" + playerName);
			return true;
		}

		/**
		 * Six cells centered on the screen: 'W' 10 pixels wide gives charW 20, cells 24 pixels
		 * apart and x from 48 to 192. The layout is stored for the hit tests in updateNameEntry.
		 */
		final void drawNameEntry(Graphics g) {
			drawBackgroundAndTitle(g);
			int cellH = BitmapFont.lineHeightOf(0) + 2;
			int charW = BitmapFont.charWidth('W', 0) * 2;
			int x = 120 - (charW + 4) * 3;
			inputTitleFont.drawText(g, 119, 80, Graphics.HCENTER | Graphics.BOTTOM);
			int y = 80 + 2 * cellH;
			nameBoxLeft = x;
			nameBoxTop = y;
			nameCellWidth = charW + 4;
			nameCellHeight = cellH;
			g.setClip(0, 0, 240, 320);
			for (int i = 0; i < 6; i++) {
				g.setColor(0xffffff);
				g.fillRect(x - 1, y - 1, charW + 2, cellH + 2);
				g.setColor(i == cursorPos ? 0xff0000 : 0x111111);
				g.drawRect(x - 1, y - 1, charW + 2, cellH + 2);
				if (i == cursorPos) {
					// arrows above and below the selected letter
					int arrowX = x + charW / 2 - arrowImage.getWidth() / 4;
					g.setClip(arrowX, y - 1 - 4 - arrowImage.getHeight(),
							arrowImage.getWidth() / 2, arrowImage.getHeight());
					g.drawImage(arrowImage, arrowX, y - 1 - 4 - arrowImage.getHeight(),
							Graphics.TOP | Graphics.LEFT);
					g.setClip(arrowX, y + 2 + cellH + 4, arrowImage.getWidth() / 2,
							arrowImage.getHeight());
					g.drawImage(arrowImage, arrowX - arrowImage.getWidth() / 2,
							y + 2 + cellH + 4, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 240, 320);
					g.setColor(0xffffff);
					// White outlines around the cells above and below the selected letter.
					g.drawRect(x - 1, y - 1 - cellH, charW + 2, cellH);
					g.drawRect(x - 1, y - 1 + cellH + 2, charW + 2, cellH);
				}
				nameFieldLabel.drawChar(g, i, x + charW / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				x += charW + 4;
			}
		}
	}
