/*
 * Each test drives one JNItoSqlPlusBridge the way a caller does: it queues tasks with addTask or
 * the set, get and URL variants, then runs them with doTask under the session context, and reads
 * and clears the output it leaves. Tasks that never park run on the test thread through finish,
 * while page ends and ACCEPT prompts need a worker thread that the test releases with unBlock.
 * Settings are fixed once, before any bridge exists, and every test's session is terminated
 * afterwards so none carries over.
 */
package oracle.sqlplus.iplus.jni;

import static oracle.sqlplus.iplus.jni.JNItoSqlPlusBridge.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import oracle.sqlplus.iplus.core.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The bridge's jobs, run through the native stand-in as a caller runs them.
 */
public class JNItoSqlPlusBridgeTest {
	static {
		// This runs before the bridge field below is initialised, since the bridge takes Settings
		// when first used; "db" being the only listed identifier is why "elsewhere" is refused.
		Settings.connectIdList.add("db");
		Settings.allowURL = true;
	}

	/**
	 * If a parked worker is never released, join would wait forever; the rule fails such a test
	 * instead.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	private JNItoSqlPlusBridge bridge = new JNItoSqlPlusBridge();

	@After
	public void terminate() {
		// The current context is freed even when the test already logged out or terminated.
		bridge.terminate(context());
	}

	/**
	 * Zero means no session is open, as checked after the refused login.
	 */
	private long context() {
		return bridge.getGc(SYS_VAR_LONGTYPE);
	}

	/** Runs the queued task to its end on this thread; gives the output it left. */
	private String finish() {
		// doTask runs every queued task on this thread before returning, so a task that parks
		// would hang here.
		bridge.doTask(context());
		String output = bridge.getOutput();
		bridge.clearOutput();
		return output;
	}

	private String run(int task, String... params) {
		bridge.addTask(task, params);
		return finish();
	}

	/** Runs one task on a worker thread, which is given back once it is parked. */
	private Thread start(int task, String... params) throws InterruptedException {
		bridge.addTask(task, params);
		// A page end or prompt parks doTask until unBlock, so it cannot run on the test thread.
		Thread worker = new Thread(() -> bridge.doTask(context()));
		worker.start();
		// Polls every 5 ms; a task that never parks keeps this loop going until the timeout.
		while (!bridge.isBlocked())
			Thread.sleep(5);
		return worker;
	}

	/**
	 * For example, 2 gives "PROMPT 1\nPROMPT 2\n", whose output is "1\n2\n".
	 */
	private static String promptLines(int count) {
		StringBuilder script = new StringBuilder();
		for (int i = 1; i <= count; i++)
			script.append("PROMPT ").append(i).append('\n');
		return script.toString();
	}

	@Test
	public void loginIsRefusedForAnUnknownConnectIdAndOpensASessionOtherwise() {
		assertTrue(run(TASK_LOGIN, "scott", "tiger", "elsewhere").contains("unknown connect identifier"));
		assertEquals(0, context());
		assertEquals("Connected as scott@db\n", run(TASK_LOGIN, "scott", "tiger", "db"));
		assertEquals("scott@db", bridge.getConnectedAs(context()));
	}

	@Test
	public void executeQueuedBehindALoginRunsInItsSessionAndNamesAnUnknownCommand() {
		// The login stays queued, so one doTask runs it and then the script, and both outputs
		// join; the blank line prints nothing.
		bridge.addTask(TASK_LOGIN, new String[] {"scott", "tiger", "db"});
		assertEquals("Connected as scott@db\nhello\nSP2-0004: unknown command: BOGUS\n",
				run(TASK_EXECUTE, "PROMPT hello\n\nBOGUS"));
	}

	@Test
	public void aPageEndParksUntilUnblockedToGoOnOrToStop() throws Exception {
		run(TASK_LOGIN, "scott", "tiger", "db");
		// With 15 lines, the page end parks after 14, so the output holds "1\n" to "14\n".
		Thread worker = start(TASK_EXECUTE, promptLines(15));
		assertEquals(promptLines(14).replace("PROMPT ", ""), bridge.getOutput());
		bridge.clearOutput();
		bridge.unBlock(true);
		worker.join();
		assertEquals("15\n", bridge.getOutput());

		bridge.clearOutput();
		worker = start(TASK_EXECUTE, promptLines(15));
		bridge.unBlock(false);
		worker.join();
		assertFalse(bridge.getOutput().contains("15"));
	}

	@Test
	public void acceptWithHideParksForTheAnswerAndKeepsIt() throws Exception {
		run(TASK_LOGIN, "scott", "tiger", "db");
		Thread worker = start(TASK_EXECUTE, "ACCEPT pw PROMPT Password: HIDE\nPROMPT got &pw");
		assertEquals("Password:", bridge.getInputPrompt());
		assertTrue(bridge.getHideText());
		bridge.setInputVariable("secret");
		bridge.unBlock(true);
		worker.join();
		assertEquals("got secret\n", bridge.getOutput());
		assertFalse(bridge.getHideText());
	}

	@Test
	public void logoutEndsTheConnectionAndTerminateTheSession() {
		run(TASK_LOGIN, "scott", "tiger", "db");
		run(TASK_LOGOUT);
		assertEquals("", bridge.getConnectedAs(context()));
		assertTrue(run(TASK_EXECUTE, "PROMPT x").contains("not connected"));
		run(TASK_LOGIN, "scott", "tiger", "db");
		assertEquals("scott@db", bridge.getConnectedAs(context()));
		bridge.terminate(context());
		assertEquals("", bridge.getConnectedAs(context()));
	}

	@Test
	public void setKeepsSystemVariablesForAGetQueuedBehindItButRefusesMarkup() {
		run(TASK_LOGIN, "scott", "tiger", "db");
		// Markup is refused because allowUserMarkup keeps its default, so the get returns an empty
		// head and the page size, in the order asked.
		bridge.addSetTask(new int[] {SYS_VAR_PAGESIZE, SYS_VAR_MARKUP_HEAD}, new String[] {"5", "<b>"});
		bridge.addGetTask(new int[] {SYS_VAR_MARKUP_HEAD, SYS_VAR_PAGESIZE});
		assertTrue(finish().contains("markup may not be set"));
		assertArrayEquals(new String[] {"", "5"}, bridge.getSystemVariableValues());
	}

	@Test
	public void aChangedPasswordReplacesTheOldOneAtLogin() {
		run(TASK_LOGIN, "pat", "one", "db");
		assertTrue(run(TASK_PASSWORD, "one", "two").contains("password changed"));
		run(TASK_LOGOUT);
		assertTrue(run(TASK_LOGIN, "pat", "one", "db").contains("wrong password"));
		assertEquals("", bridge.getConnectedAs(context()));
		assertEquals("Connected as pat@db\n", run(TASK_LOGIN, "pat", "two", "db"));
	}

	@Test
	public void aScriptIsLoadedFromAFileUrl() throws Exception {
		File script = File.createTempFile("script", ".sql");
		script.deleteOnExit();
		Files.write(script.toPath(), "PROMPT from a file\n".getBytes("UTF-8"));
		// Allowed only because allowURL was set in the static block.
		bridge.addLoadFromURLTask(script.toURI().toString());
		assertEquals("", finish());
		assertEquals("PROMPT from a file\n", bridge.getScriptFromURL());
	}

	@Test
	public void anInterruptDropsTheNextLineAndCancelsTheRest() throws Exception {
		run(TASK_LOGIN, "scott", "tiger", "db");
		Thread worker = start(TASK_EXECUTE, promptLines(16));
		bridge.interrupt(true);
		bridge.unBlock(true);
		worker.join();
		assertEquals("", bridge.getOutput());
		assertFalse(bridge.canCancelAddOutput());
	}

	@Test
	public void anUnknownOutputKindCancelsAndClearsTheOutput() {
		bridge.addOutput("line\n", AFIFMT_LINE);
		// 99 is no output kind, so CANCEL comes back and the earlier line is dropped as well.
		assertEquals(CANCEL, bridge.addOutput("x", 99));
		assertEquals("", bridge.getOutput());
		assertFalse(bridge.canCancelAddOutput());
	}

	@Test
	public void aTaskAddedWhileOutputStreamsClearsItButNotOnceItEnded() {
		bridge.addOutput("streaming\n", AFIFMT_LINE);
		// The last output kind was a line, so output is still streaming and is cleared; after the
		// no-more-data kind it is kept.
		bridge.addTask(TASK_NEXT_PAGE, new String[0]);
		assertEquals("", bridge.getOutput());
		bridge.addOutput("done\n", AFIFMT_NO_MORE_DATA);
		bridge.addTask(TASK_NEXT_PAGE, new String[0]);
		assertEquals("done\n", bridge.getOutput());
	}

	@Test
	public void consumeTaskGivesTheOldestTaskFirstWithNullsMadeEmpty() {
		bridge.addTask(TASK_EXECUTE, new String[] {null});
		bridge.addTask(TASK_LOGOUT, new String[0]);
		// The oldest task comes first, its null parameter becomes "", and "-1" marks an empty
		// queue.
		assertArrayEquals(new String[] {"2", "0", ""}, bridge.consumeTask());
		assertArrayEquals(new String[] {"1", "0"}, bridge.consumeTask());
		assertArrayEquals(new String[] {"-1"}, bridge.consumeTask());
	}

	@Test
	public void inMode1APageEndDoesNotParkAndAcceptGetsNoValue() {
		// Mode 1 lets all 15 lines run on this thread without parking, and ACCEPT ignores the
		// value set beforehand, so &x is empty.
		bridge.setMode(1);
		run(TASK_LOGIN, "scott", "tiger", "db");
		bridge.setInputVariable("earlier");
		String output = run(TASK_EXECUTE, promptLines(15) + "ACCEPT x\nPROMPT [&x]");
		assertEquals(promptLines(15).replace("PROMPT ", "") + "[]\n", output);
	}
}
