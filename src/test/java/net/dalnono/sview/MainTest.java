/*
 * Starts Main in a separate headless JVM with only a session argument and checks that it prints
 * the usage line and exits with status 0.
 */
package net.dalnono.sview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class MainTest {

	@Test
	public void withoutServerPrintsUsageAndExitsZero() throws Exception {
		String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Stderr is merged into stdout, so the usage text is found whichever stream carries it.
		Process p = new ProcessBuilder(sJava, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"net.dalnono.sview.Main", "--session=demo")
			.redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String sOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), sOut);
		assertTrue(sOut.contains("Usage: sview --server="), sOut);
	}
}
