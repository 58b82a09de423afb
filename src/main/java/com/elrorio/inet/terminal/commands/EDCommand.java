package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EDCommand implements ControlCommand {

	public static EDCommand getInstance() {
		return instance;
	}

	/*
		ED 	Erase in Display

		Action: Erase in part of the display

		Ps Erase part of display
		= 0 from cursor to end of display
		= 1 from start of display to cursor
		= 2 complete display

		Other Ps values are ignored
		Missing Ps is equivalent to Ps = 0
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final String prefix = decode("");
	private static final EDCommand instance = new EDCommand();

	private EDCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		int i;

		if (parameters == null || parameters.length == 0)
			eraseDisplay(0, terminal);
		else {
			for (i = 0; i < parameters.length; i++)
				eraseDisplay(parameters[i], terminal);
		}
	}

	public void send(int[] parameters, Terminal terminal) {
		if (parameters == null || parameters.length == 0)
			terminal.send(CANONICAL_FORM);
		else {
			StringBuffer request = new StringBuffer(prefix);
			for (int i = 0; i < parameters.length; i++) {
				request.append(parameters[i]);
				if (i < parameters.length - 1)
					request.append(';');
			}
			request.append('J');
			terminal.send(request.toString());
		}
	}

	private void eraseDisplay(int mode, Terminal terminal) {
		Screen screen = terminal.getScreen();

		switch (mode) {
			case 0:
				screen.erase(screen.getMaxRow(), screen.getMaxCol());
				break;
			case 1:
				screen.erase(1, 1);
				break;
			case 2:
				screen.erase();
				break;
			default:
		}
	}

	// Strings are stored XOR-masked; this restores them.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 120;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
