package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EESCommand implements ControlCommand {

	public static EESCommand getInstance() {
		return instance;
	}

	/*
		EES 	Erase to end of screen
		Erase from the current position to the end of the screen.
	*/

	public static final String CANONICAL_FORM = decode("");
	private static final EESCommand instance = new EESCommand();

	private EESCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		Screen screen = terminal.getScreen();
		screen.erase(screen.getMaxRow(), screen.getMaxCol());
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
					key = 64;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 107;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
