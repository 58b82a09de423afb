/*
 * Handles the erase-in-line control through one shared instance. execute reads the cursor's column
 * and erases from there to the screen's last column. send writes the fixed canonical sequence to
 * the terminal. Both methods ignore their parameters, and the class keeps no state because the
 * screen is always reached through the Terminal passed in.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EELCommand implements ControlCommand {

	public static EELCommand getInstance() {
		return instance;
	}

	/*
		Erase in Line

		Action: Erase from the cursor to the end of the line
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final EELCommand instance = new EELCommand();

	private EELCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		Screen screen = terminal.getScreen();
		int col = screen.getCursor().column();
		screen.eraseLine(col, screen.getMaxCol());
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters; for example, index 7 gives 7 % 5 = 2 and so
			// key 19.
			switch (i % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 19;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled copy, so equal decoded strings become one shared object.
		return new String(chars).intern();
	}

}
