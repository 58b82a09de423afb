package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;

public class RMCommand implements ControlCommand {

	public static RMCommand getInstance() {
		return instance;
	}

	/*
		Reset mode

		Action: Reset mode(s)

		Ps Mode

		2 DECANM
		VT52 Mode (not ANSI mode)

		6 DECOM
		Normal Cursor Mode (cursor addressing independent of current margins)

		7 DECAWM
		No Auto-wrap Mode (do not wrap after last column)

		20 LNM
		Line feed / new line mode off

		Other modes are ignored
	*/

	public static final String CANONICAL_FORM = decode("");

	private static final String prefix = decode("");
	private static final RMCommand instance = new RMCommand();

	private RMCommand() {
	}

	public void execute(int[] parameters, Terminal terminal) {
		if (parameters == null)
			return;
		if (parameters.length <= 0)
			return;
		for (int i = 0; i < parameters.length; i++) {
			resetMode(parameters[i], terminal);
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
			request.append('l');
			terminal.send(request.toString());
		}
	}

	private void resetMode(int mode, Terminal terminal) {
		switch (mode) {
			case 2:
				terminal.setCommandSet(VT52Set.getInstance());
				break;
			case 6:
				terminal.getScreen().setOriginMode(false);
				break;
			case 7:
				terminal.setAutoWrapMode(false);
				break;
			case 20:
				terminal.setLNMMode(false);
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
					key = 54;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
