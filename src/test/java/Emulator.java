import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs GMIDlet in MicroEmulator's headless mode, in this JVM, and presses the device's keys. */
final class Emulator
{
	/** One record store for the whole run, so a restarted game finds what the last one saved. */
	static final MemoryRecordStoreManager STORE = new MemoryRecordStoreManager();

	/** MIDlet-Version the About page must show. */
	static final String VERSION = "9.9.9";

	static GMIDlet start() throws Exception
	{
		// The jad only supplies the name and the MIDlet-Version that the About page shows.
		File jad = File.createTempFile("turok", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Turok\nMIDlet-Version: " + VERSION + "\n");
		w.close();
		// Built for its effect: MIDletBridge.getMicroEmulator() on the next line returns it.
		new Headless();
		Common common = (Common) MIDletBridge.getMicroEmulator();
		List<String> params = new ArrayList<String>();
		// The system class loader puts the game in the test's own classes, so tests read the same
		// statics (GameCanvas.instance and the rest).
		params.add("--usesystemclassloader");
		params.add("--propertiesjad");
		params.add(jad.getPath());
		params.add("GMIDlet");
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Set before initMIDlet so the game reads the shared store from its first start.
		common.setRecordStoreManager(STORE);
		common.initMIDlet(true);
		return (GMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game from an empty record store and waits for its first menu, the language choice. */
	static GMIDlet startFresh() throws Exception
	{
		// An empty store makes the game ask for the language first, which is what the wait below
		// looks for.
		STORE.deleteStores();
		GMIDlet midlet = start();
		final GameCanvas canvas = GameCanvas.instance;
		waitFor("the language menu", () -> canvas.languageMenu != null && GameCanvas.currentMenu == canvas.languageMenu, 20000);
		return midlet;
	}

	/** Ends the MIDlet as the host does, and waits for its game thread. */
	static void stop(GMIDlet midlet) throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		// Waits at most 5 s; it returns even if the thread still runs.
		GameCanvas.gameThread.join(5000);
	}

	/** A key of the device: SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0..9 ASTERISK POUND, held long enough for a frame. */
	static void press(String name) throws Exception
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons())
		{
			J2SEButton b = (J2SEButton) o;
			if (b.getName().equals(name))
			{
				input.buttonPressed(b, '\0');
				// Held 150 ms so the game's loop sees the key down on at least one frame, then 100
				// ms up before the next press.
				Thread.sleep(150);
				input.buttonReleased(b, '\0');
				Thread.sleep(100);
				return;
			}
		}
		// The name matched no button of the device.
		throw new IllegalArgumentException(name);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// The condition is tested before the time, so one that already holds never fails.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits until the shown menu takes keys again (no slide or pop-up animation running). */
	static void settle() throws Exception
	{
		waitFor("the menu to settle", () -> GameCanvas.currentMenu.exitingItem == null && !GameCanvas.currentMenu.transitioning, 3000);
	}

	/** Moves the focus of a sliding menu to the item whose action id (MenuItem.actionId) is given. */
	static void focus(int action) throws Exception
	{
		// At most ten presses, which covers a menu of up to ten items once round.
		for (int i = 0; i < 10 && GameCanvas.currentMenu.currentItem.actionId != action; i++)
		{
			press("RIGHT");
			settle();
		}
		assertTrue("no menu item " + action, GameCanvas.currentMenu.currentItem.actionId == action);
	}

	/** A private field of the game's own classes, for what no public member shows. */
	static Object field(Object owner, String name)
	{
		try
		{
			// Finds only fields declared on the owner's own class, not inherited ones.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
