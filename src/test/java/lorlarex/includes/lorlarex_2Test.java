/*
 * Tests the LORLAREX object that the lorlarex_2 class sets up in a Rhino shell scope: its starting
 * fields, its timestamp, and how its load method turns dotted names into source files or compiled
 * classes. Each test enters a fresh Context and Global, runs the class through the shell's
 * loadClass, then drives LORLAREX with JavaScript passed to eval. The Context is exited after
 * every test.
 */
package lorlarex.includes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.tools.shell.Global;

// Runs the include as the Rhino shell does: in a shell Global scope, through its loadClass.
class lorlarex_2Test
{
	private Context cx;
	private Global global;

	@BeforeEach
	void runInclude() {
		// Context.enter binds the Context to the current thread, so it must be paired with the
		// Context.exit in exit().
		cx = Context.enter();
		global = new Global(cx);
		eval("loadClass('lorlarex.includes.lorlarex_2')");
	}

	@AfterEach
	void exit() {
		Context.exit();
	}

	private Object eval(String source) {
		return cx.evaluateString(global, source, "test", 1, null);
	}

	/**
	 * Builds the expected timestamp from base-36 digits of year mod 1000, zero-based month, day
	 * and hour; for example, 2024-03-05 14:00 UTC gives "o", "2", "5", "e", which becomes "O25E".
	 */
	private static String stamp(ZonedDateTime time) {
		return (Integer.toString(time.getYear() % 1000, 36) + Integer.toString(time.getMonthValue() - 1, 36)
				+ Integer.toString(time.getDayOfMonth(), 36) + Integer.toString(time.getHour(), 36)).toUpperCase();
	}

	@Test
	void definesLorlarex() {
		assertEquals(Boolean.TRUE, eval("LORLAREX.isCompiled === false && LORLAREX.verbose === 0 && LORLAREX.path === ''"
				+ " && typeof LORLAREX.timestamp === 'string' && typeof LORLAREX.load === 'function'"));
		assertEquals(System.getProperty("os.name").substring(0, 3).toLowerCase(), Context.toString(eval("LORLAREX['']")));
	}

	@Test
	void timestampIsBase36OfUtcTime() {
		ZonedDateTime before = ZonedDateTime.now(ZoneOffset.UTC);
		// Loading the class again rebuilds LORLAREX, so its timestamp is taken between the before
		// and after readings.
		String timestamp = Context.toString(eval("loadClass('lorlarex.includes.lorlarex_2'); LORLAREX.timestamp"));
		ZonedDateTime after = ZonedDateTime.now(ZoneOffset.UTC);
		// Both stamps are accepted in case the hour changes during the call.
		assertTrue(List.of(stamp(before), stamp(after)).contains(timestamp), timestamp);
	}

	@Test
	void loadsMappedSourceFiles(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("_dev/_thirdparty/sub"));
		Files.writeString(dir.resolve("_dev/_thirdparty/sub/mark"), "var toolsMark = 'tools';");
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib/mark"), "var plainMark = 'plain';");
		Files.createDirectories(dir.resolve("lib/sub"));
		Files.writeString(dir.resolve("lib/sub/mark"), "var deepMark = 'deep';");
		// The trailing slash matters because the expected paths have the mapped name appended
		// directly to path.
		global.put("dir", global, dir + "/");
		// The "tools" prefix maps to _dev/_thirdparty, other prefixes stay as they are, and each
		// dot becomes a directory separator.
		eval("LORLAREX.path = dir; LORLAREX.load('tools.sub.mark'); LORLAREX.load('lib.mark'); LORLAREX.load('lib.sub.mark')");
		assertEquals("tools plain deep", Context.toString(eval("toolsMark + ' ' + plainMark + ' ' + deepMark")));
	}

	@Test
	void loadsCompiledClass() {
		// With isCompiled true, the name is loaded as a class; running lorlarex_2 again replaces
		// LORLAREX, so the flag resets and mark disappears.
		eval("LORLAREX.isCompiled = true; LORLAREX.mark = 1; LORLAREX.load('lorlarex.includes.lorlarex_2')");
		assertEquals(Boolean.TRUE, eval("LORLAREX.isCompiled === false && LORLAREX.mark === undefined"));
	}

	@Test
	void loadFailures(@TempDir Path dir) {
		global.put("dir", global, dir + "/");
		EvaluatorException missing = assertThrows(EvaluatorException.class, () -> eval("LORLAREX.path = dir; LORLAREX.load('lib.none')"));
		assertTrue(missing.getMessage().contains(dir + "/lib/none"), missing.getMessage());
		// Calling load with no name fails as a TypeError rather than as a missing-file error.
		EcmaError noName = assertThrows(EcmaError.class, () -> eval("LORLAREX.load()"));
		assertEquals("TypeError", noName.getName());
		EvaluatorException noClass = assertThrows(EvaluatorException.class,
				() -> eval("LORLAREX.isCompiled = true; LORLAREX.load('lorlarex.includes.none')"));
		assertTrue(noClass.getMessage().contains("lorlarex.includes.none"), noClass.getMessage());
	}
}
