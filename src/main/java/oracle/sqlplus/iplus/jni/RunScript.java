package oracle.sqlplus.iplus.jni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An example caller: logs in, executes a script file, prints each page and answers each input
 * prompt with a line from standard input, then logs out.
 * <p>Arguments: user/password@connectid script-file
 */
public class RunScript {

	public static void main(String[] args) throws Exception {
		String[] login = args[0].split("@", 2);
		String[] user = login[0].split("/", 2);
		String script = new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		JNItoSqlPlusBridge bridge = new JNItoSqlPlusBridge();
		bridge.addTask(JNItoSqlPlusBridge.TASK_LOGIN, new String[] {user[0],
				user.length > 1 ? user[1] : "", login.length > 1 ? login[1] : ""});
		run(bridge, in);
		bridge.addTask(JNItoSqlPlusBridge.TASK_EXECUTE, new String[] {script});
		run(bridge, in);
		boolean platform64 = JNItoSqlPlusBridge.SYS_VAR_PLATFORM64;
		long context = bridge.getGc(JNItoSqlPlusBridge.SYS_VAR_LONGTYPE);
		int gc = bridge.getGc();
		System.out.println("Connected as: "
				+ (platform64 ? bridge.getConnectedAs(context) : bridge.getConnectedAs(gc)));
		bridge.addTask(JNItoSqlPlusBridge.TASK_LOGOUT, new String[0]);
		run(bridge, in);
		if (platform64)
			bridge.terminate(context);
		else
			bridge.terminate(gc);
	}

	/**
	 * Runs the queued tasks on a worker thread, since page ends and prompts park it, and serves
	 * those until it ends.
	 */
	static void run(final JNItoSqlPlusBridge bridge, BufferedReader in) throws Exception {
		Thread worker = new Thread() {
			public void run() {
				if (JNItoSqlPlusBridge.SYS_VAR_PLATFORM64)
					bridge.doTask(bridge.getGc(JNItoSqlPlusBridge.SYS_VAR_LONGTYPE));
				else
					bridge.doTask();
			}
		};
		worker.start();
		while (worker.isAlive()) {
			if (bridge.isBlocked() && bridge.isInputRequired()) {
				System.out.print(bridge.getOutput() + bridge.getInputPrompt() + " ");
				bridge.clearOutput();
				bridge.setInputVariable(in.readLine());
				bridge.unBlock(true);
			} else if (bridge.isBlocked() && bridge.hasNextPage()) {
				System.out.print(bridge.getOutput());
				bridge.clearOutput();
				bridge.unBlock(true);
			} else {
				worker.join(10);
			}
		}
		System.out.print(bridge.getOutput());
		bridge.clearOutput();
	}
}
