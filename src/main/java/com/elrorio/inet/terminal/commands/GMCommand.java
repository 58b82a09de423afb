/*
 * Switches a terminal to the special graphics character set. execute hands the shared
 * SpecialGraphic instance to the terminal's setCharSet, and send writes the fixed canonical
 * sequence. Both methods ignore their parameters, and the single instance holds no state of its
 * own.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class GMCommand implements ControlCommand {

	public static GMCommand getInstance() {
		return instance;
	}

	/*
		Enable Special Graphics Mode

		Action: Switch the terminal to the special graphics character set
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final GMCommand instance = new GMCommand();

	private GMCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		// Unlike the G0 designation controls, which call setG0, this call goes through setCharSet.
		terminal.setCharSet(SpecialGraphic.getInstance());
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The position mod 5 picks the key; for example, index 6 gives 6 % 5 = 1 and so key
			// 126.
			switch (i % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
