package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class ELCommand implements ControlCommand {

	public static ELCommand getInstance() {
		return instance;
	}

	/*

		EL Erase in Line
		Action: Erase in part of the line
		Ps Erase part of line (default = 0)
		= 0 from cursor to end of line
		= 1 from beginning of line to cursor
		= 2 complete line
		Other Ps values are ignored

	*/

	public static final String CANONICAL_FORM = decode("");
	private static final String prefix = decode("");
	private static final ELCommand instance = new ELCommand();

	private ELCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		int i;

		if (parameters == null || parameters.length == 0)
			eraseLine(0, terminal);
		else {
			for (i = 0; i < parameters.length; i++)
				eraseLine(parameters[i], terminal);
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
			request.append('K');
			terminal.send(request.toString());
		}
	}

	private void eraseLine(int mode, Terminal terminal) {
		int col, maxCol;
		Screen screen = terminal.getScreen();

		col = screen.getCursor().column();
		maxCol = screen.getMaxCol();

		switch (mode) {
			case 0:
				screen.eraseLine(col, maxCol);
				break;
			case 1:
				screen.eraseLine(1, col);
				break;
			case 2:
				screen.eraseLine(1, maxCol);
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
					key = 112;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
