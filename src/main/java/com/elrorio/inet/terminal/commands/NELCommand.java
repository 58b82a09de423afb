/*
 * Handles the next-line control. execute calls scrollUp on the screen cursor and then moveHome,
 * and send writes the fixed canonical sequence. Parameters are ignored, and the single shared
 * instance holds no state.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class NELCommand implements ControlCommand {

	public static NELCommand getInstance() {
		return instance;
	}

	/*
		NEL 	Next Line

		Action: Move cursor down 1 line in column 1
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final NELCommand instance = new NELCommand();

	private NELCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		Screen.Cursor cursor = terminal.getScreen().getCursor();
		// The line advance runs first and moveHome second; the index control makes this same
		// scrollUp call on its own.
		cursor.scrollUp();
		cursor.moveHome();
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles every five characters; for example, index 9 gives 9 % 5 = 4, so the
			// default key 71 applies.
			switch (i % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 71;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
