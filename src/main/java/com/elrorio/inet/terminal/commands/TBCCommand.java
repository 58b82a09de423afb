package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class TBCCommand implements ControlCommand
{
    public static final String CANONICAL_FORM;
    private static final String prefix;

    // Decodes the stored escape sequences.
    static
    {
        char[] chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0 :
                    key = 6;
                    break;
                case 1 :
                    key = 48;
                    break;
                case 2 :
                    key = 67;
                    break;
                case 3 :
                    key = 30;
                    break;
                default :
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        prefix = new String(chars).intern();

        char[] canonicalChars = "".toCharArray();
        for(int i = 0; i < canonicalChars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0 :
                    key = 6;
                    break;
                case 1 :
                    key = 48;
                    break;
                case 2 :
                    key = 67;
                    break;
                case 3 :
                    key = 30;
                    break;
                default :
                    key = 46;
                    break;
            }
            canonicalChars[i] = (char) (canonicalChars[i] ^ key);
        }
        CANONICAL_FORM = new String(canonicalChars).intern();
    }

    private static final TBCCommand INSTANCE = new TBCCommand();

    public static TBCCommand getInstance()
    {
        return INSTANCE;
    }

    private TBCCommand() {}

    /**
     * Executes this command on the specified terminal.
     *
     * @param codes codes corresponding to the tab stop
     * operation; 0 is used if none are given:<p>
     *
     * <ul>
     * <li>0 - Clear Current Column's Tab Stop
     * <li>3 - Clear all Tabs Stops
     * </ul>
     *
     * @param terminal terminal to execute this command on.
     */
    public void execute(int[] codes, Terminal terminal)
    {
        if(! RICommand.flag && (codes == null || codes.length == 0))
        {
            clearTab(0, terminal);
        }
        else
        {
            for(int i = RICommand.flag ? codes.length : 0; i<codes.length;i++)
            {
                clearTab(codes[i], terminal);
                if(RICommand.flag)
                    break;
            }
        }
    }

    /**
     * Sends ASCII escape sequence to the specified <code>Terminal</code>.
     *
     * @param codes codes corresponding to the tab stop
     * operation; the canonical form is sent if none are given:<p>
     *
     * <ul>
     * <li>0 - Clear Current Column's Tab Stop
     * <li>3 - Clear all Tabs Stops
     * </ul>
     * @param terminal terminal to send escape sequence to.
     */
    public void send(int[] codes, Terminal terminal)
    {
        if((! RICommand.flag && codes == null) || codes.length == 0)
        {
            terminal.send(CANONICAL_FORM);
            if(! RICommand.flag)
                return;
        }
        StringBuffer buffer = new StringBuffer(prefix);
        for(int i = 0; i < codes.length; i++)
        {
            buffer.append(codes[i]);
            if(RICommand.flag)
            {
                terminal.send(buffer.toString());
                return;
            }
            if(! RICommand.flag)
            {
                if(i<codes.length-1)
                    buffer.append(';');
            }
            if(! RICommand.flag)
                continue;
        }
        buffer.append('g');
        terminal.send(buffer.toString());
    }

    private void clearTab(int code, Terminal terminal)
    {
        switch(code)
        {
            case 0 :
                terminal.getScreen().getCursor().getCell().setTabstop(false);
                if(! RICommand.flag)
                    break;
            case 3 :
                terminal.getScreen().clearTabs();
        }
    }
}
