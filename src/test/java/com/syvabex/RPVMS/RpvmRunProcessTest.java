/*
 * Drives RpvmRunProcess both as a child JVM, through its stdin and stdout, and directly through
 * evalue. The child announces itself with an empty line and "^___^". It then answers each command
 * line with one line tagged [A], [PID], [^R^] for results or [^E^] for errors. It exits on "quit"
 * or when its input closes.
 */
package com.syvabex.RPVMS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class RpvmRunProcessTest {

	/**
	 * Starts the runner as its parent does: a child JVM in the project's root, one line sent and
	 * one line read back at a time.
	 */
	@Test
	@Timeout(60)
	public void runnerAnswersItsParentLineByLine() throws Exception {
		Process p = startRunner();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			PrintWriter out = new PrintWriter(p.getOutputStream(), true);
			assertEquals("", in.readLine());
			assertEquals("^___^", in.readLine());

			out.println("isAlive");
			assertEquals("[A]true", in.readLine());
			out.println("getPID");
			assertEquals("[PID]" + p.pid(), in.readLine());
			// A request joins the product code, the comma-separated inputs and the measurement
			// numbers with "@"; the reply adds the measurement names and a trailing number.
			out.println("CST_REL@1200,1200,1000,1,1366.6@1,2");
			assertTrue(in.readLine().matches("\\[\\^R\\^\\]TRUE@138\\.83\\d*,0\\.83\\d*@CST_Price,CST_Price@[0-9.]+"));
			// With six fields, the reply starts with 0.83, the value measurement 2 gave in the
			// previous request.
			out.println("CST_REL@1200,1200,1000,1,1366.6@9@x@2@y");
			assertTrue(in.readLine().startsWith("[^R^]TRUE@0.83"));
			out.println("CST_REL@1");
			assertEquals("[^E^]FALSE@000@input data argument fail-CST_REL", in.readLine());
			out.println("NONE@1@1");
			assertEquals("[^E^]FALSE@000@There are no 'NONE' products in the repository.", in.readLine());

			out.println("quit");
			assertEquals(0, p.waitFor());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	@Timeout(60)
	public void runnerEndsWhenItsParentClosesItsInput() throws Exception {
		Process p = startRunner();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Both handshake lines are read at once: "" followed by "^___^".
			assertEquals("^___^", in.readLine() + in.readLine());
			p.getOutputStream().close();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}

	private Process startRunner() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Uses the current JVM's java binary and classpath, with the project root as the working
		// directory.
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RpvmRunProcess.class.getName())
				.directory(new File(System.getProperty("user.dir"))).start();
	}

	@Test
	public void evalueRunsOneRequestAgainstTheTestingProduct() {
		assertTrue(new RpvmRunProcess("CST", false).evalue("CST_REL@1200,1200,1000,1,1366.6@1").startsWith("TRUE@138.83"));
		// An empty testing code gives an error reply instead of an evaluation.
		assertEquals("[^E^]FALSE@000@Testing Product Code empty.", new RpvmRunProcess("", false).evalue("CST_REL@1200,1200,1000,1,1366.6@1"));
	}
}
