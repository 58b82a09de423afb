/*
 * Handles the index control. execute calls scrollUp on the screen cursor, and send writes the
 * fixed canonical sequence. Parameters are ignored, and the one shared instance keeps no state,
 * reaching the screen only through the Terminal argument.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class INDCommand implements ControlCommand {

	public static INDCommand getInstance() {
		return instance;
	}

	/*
		IND 	Index
		Action: Move cursor down 1 line in same column
	*/

	public static final String CANONICAL_FORM = decode("");
	private static final INDCommand instance = new INDCommand();

	private INDCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		// This is the same cursor call that the next-line control makes first, before that control
		// moves home.
		terminal.getScreen().getCursor().scrollUp();
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example, index 5 wraps to 5 % 5 = 0 and reuses key 27.
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
