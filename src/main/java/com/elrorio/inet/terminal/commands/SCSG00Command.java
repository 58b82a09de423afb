/*
 * Designates special graphics as the terminal's G0 character set. execute passes the shared
 * SpecialGraphic instance to setG0, and send writes the fixed canonical sequence. Parameters are
 * ignored throughout. Unlike the graphics-mode control, which calls setCharSet, this class calls
 * setG0.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class SCSG00Command implements ControlCommand {

	public static SCSG00Command getInstance() {
		return instance;
	}

	/*
		Designate G0 Character Set

		Action: Designate Special Graphics as G0 charset
	*/

	public static final String CANONICAL_FORM = decode("");
	private static final SCSG00Command instance = new SCSG00Command();

	private SCSG00Command() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		terminal.setG0(SpecialGraphic.getInstance());
	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by position mod 5; for example, index 7 gives 7 % 5 = 2 and so key
			// 17.
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
