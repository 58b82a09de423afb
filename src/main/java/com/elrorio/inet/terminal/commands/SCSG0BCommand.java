/*
 * Designates US ASCII as the G0 character set. execute passes the shared USAscii instance to the
 * terminal's setG0, and send writes the fixed canonical sequence. Parameters are ignored, and
 * callers get the one instance through getInstance.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class SCSG0BCommand implements ControlCommand {

	public static SCSG0BCommand getInstance() {
		return instance;
	}

	/*
		Designate G0 Character Set

		Action: Designate USASCII as G0 charset
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final SCSG0BCommand instance = new SCSG0BCommand();

	private SCSG0BCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		terminal.setG0(USAscii.getInstance());
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Keys repeat every five characters, and indexes 2 and 3 share key 1; for example,
			// index 9 gives 9 % 5 = 4, the default key 49.
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 49;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
