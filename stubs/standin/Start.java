/*
 * The start (see README): runs the app under Robolectric as Android does, with the engine's and the
 * device's stand-ins, and prints what the screen shows after each step. The user's actions come one a
 * line from the file that -Dactions names:
 *   wait <seconds> | tap <text or id> | type <id> <text> | back | allow | deny
 *   notification start|exit|dismiss | receiver <command>|disconnect        (# starts a comment)
 * Run it with: mvn -q test -Dtest=Start [-Dactions=<file>] [-Dstandin.avc=true]
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String file = System.getProperty("actions");
		List<String> actions = file == null || file.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(file));
		try (Host host = new Host()) {
			host.launch();
			System.out.println("== start\n" + host.show());
			for (String line : actions) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || host.exitStatus != null) {
					continue;
				}
				act(host, line);
				System.out.println("== " + line + "\n" + host.show());
			}
		}
	}

	static void act(Host host, String line) {
		String[] word = line.split("\\s+", 3);
		String rest = line.substring(word[0].length()).trim();
		switch (word[0]) {
			case "wait": host.pass(Double.parseDouble(rest)); break;
			case "tap": host.tap(rest); break;
			case "type": host.type(word[1], word.length > 2 ? word[2] : ""); break;
			case "back": host.back(); break;
			case "allow": host.consent(true); break;
			case "deny": host.consent(false); break;
			case "notification": host.notification(rest); break;
			case "receiver":
				if (rest.equals("disconnect")) {
					Engine.get().disconnect();
				} else {
					Engine.get().remoteCommand(rest);
				}
				break;
			default: throw new IllegalArgumentException("unknown action: " + line);
		}
		host.pass(0.5);
	}
}
