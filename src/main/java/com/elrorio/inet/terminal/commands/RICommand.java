package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class RICommand implements ControlCommand {
	public static boolean flag = false;

	public static RICommand getInstance() {
		return instance;
	}

	/*
		RI Reverse Index

		Action: Move cursor up 1 line in same column. If the cursor is at the top margin, scroll down one line.
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final RICommand instance = new RICommand();

	private RICommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		terminal.getScreen().getCursor().scrollDown();

	}

	public void send(int[] parameters, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 32;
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
