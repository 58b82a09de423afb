/*
 * Sets a horizontal tab stop. execute marks the cell under the screen cursor as a tab stop, and
 * send writes the fixed canonical sequence to the terminal. Both ignore their parameters and act
 * only through the Terminal passed in, so one shared instance serves every terminal.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class HTSCommand implements ControlCommand {

	public static HTSCommand getInstance() {
		return instance;
	}

	/*
		Horizontal Tabulation Set

		Action: Set a horizontal tab stop at the current column.
	*/

	public static final String CANONICAL_FORM = decode("");
	private static final HTSCommand instance = new HTSCommand();

	private HTSCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		terminal.getScreen().getCursor().getCell().setTabstop(true);
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The pattern repeats every five characters; for example, index 8 gives 8 % 5 = 3 and
			// so key 24.
			switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
