import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * Test harness: the game in MicroEmulator's headless mode (the setup of org.microemu.app.Headless,
 * a 240x320 device, memory RMS, the JAD's properties), driven through MainCanvas's own key and
 * pointer methods while its own thread runs.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** Whether platformRequest fails, as on a phone that can't open the page; else it hands the URL on, as the emulator does. */
	static boolean refuseUrls = false;

	static String lastUrl;

	private static Common emulator;

	private static final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return displayComponent; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			lastUrl = url;
			if (refuseUrls)
				throw new RuntimeException("no browser");
			return false;
		}
	};

	/** Starts the MIDlet as the phone does; a game still running is ended first. */
	static void launch() {
		if (GMidlet.instance != null)
			quit();
		if (emulator != null) {
			// A phone starts the MIDlet in a new VM; here what the last run's end left set goes back.
			pause(300);
			MainCanvas.hidden = false;
		} else {
			emulator = new Common(context);
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory",
					"--appclassloader", "system", "--resizableDevice", "240", "320",
					"--propertiesjad", "hangman.jad", "GMidlet" })),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		waitFor("the game screen", new Check() { public boolean ok() { return MainCanvas.instance != null && state() == 0; } });
	}

	/** Launches and answers the intro's sound question, then leaves the loading screen. */
	static void toMainMenu(boolean sound) {
		launch();
		waitForState(0);
		waitForMode(3);
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForState(1);
		key(FIRE);
		waitForState(2);
		waitForMode(1);
	}

	/** Ends the run loop as the exit screen does: settings are saved and the MIDlet destroyed. */
	static void quit() {
		set(MainCanvas.class, "state", new Integer(-1));
		waitFor("the MIDlet to end", new Check() { public boolean ok() { return GMidlet.instance == null; } });
	}

	static int state() {
		return ((Integer) get(MainCanvas.class, "state")).intValue();
	}

	static void waitForState(final int s) {
		waitFor("state " + s, new Check() { public boolean ok() { return state() == s; } });
	}

	/** Waits for the step within the current screen (MainCanvas.stateMode). */
	static void waitForMode(final int mode) {
		waitFor("screen step " + mode, new Check() { public boolean ok() { return ((Integer) get(MainCanvas.class, "stateMode")).intValue() == mode; } });
	}

	/** A press and a release, each given time for the run loop to see it. */
	static void key(int code) {
		MainCanvas.instance.keyPressed(code);
		pause(300);
		MainCanvas.instance.keyReleased(code);
		pause(250);
	}

	static void tap(int x, int y) {
		MainCanvas.instance.pointerPressed(x, y);
		pause(300);
		MainCanvas.instance.pointerReleased(x, y);
		pause(250);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check c) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(20))
			if (c.ok())
				return;
		fail("timed out waiting for " + what);
	}

	static Object get(Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the menu selection with the arrows to the given item and picks it with fire. */
	static void choose(int item) {
		while (MainCanvas.selectedItem != item)
			key(MainCanvas.selectedItem < item ? DOWN : UP);
		key(FIRE);
	}

	/** The lines of the text screen now shown, joined by spaces. */
	static String text() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; MainCanvas.textLines != null && i < MainCanvas.textLines.length; i++)
			b.append(MainCanvas.textLines[i]).append(' ');
		return b.toString();
	}

	/** The last line the SMS stand-in wrote to its outbox. */
	static String lastSms() {
		try {
			java.util.List lines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getProperty("sms.outbox")),
					java.nio.charset.StandardCharsets.UTF_8);
			return (String) lines.get(lines.size() - 1);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** The texts of the menu items now shown. */
	static String[] menu() {
		String[] items = new String[MainCanvas.menuItems.length];
		for (int i = 0; i < items.length; i++)
			items[i] = MainCanvas.menuItems[i].toString();
		return items;
	}
}
