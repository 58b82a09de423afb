/*
 * Immutable event carrying a command's canonical form and its actual value, handed to a
 * TerminalListener's onCommandEvent through accept. Building one may also flip the shared
 * Toggles.state, depending on ExceptionEvent.flag.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;
import com.elrorio.util.Toggles;

public class CommandEvent implements TerminalEvent
{

    private final String canonicalForm;
    private final String value;

    public CommandEvent(String canonicalForm, String value)
    {
        // nullMessage is declared further down but is set by the static block during class
        // initialization, so it is ready before any constructor runs.
        if(null == canonicalForm || null == value)
            throw new NullPointerException(nullMessage);

        this.canonicalForm = canonicalForm;
        this.value = value;
        // Each construction while ExceptionEvent.flag is nonzero inverts Toggles.state, so an even
        // number of such constructions leaves it unchanged.
        if(ExceptionEvent.flag != 0)
            Toggles.state = !Toggles.state;
    }

    public String getCanonicalForm()
    {
        return canonicalForm;
    }

    public String getValue()
    {
        return value;
    }

    public void accept(TerminalListener terminalListener)
    {
        terminalListener.onCommandEvent(this);
    }

    private static final String nullMessage;

    // Decodes the stored message.
    static
    {
        char[] chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0 :
                    key = 71;
                    break;
                case 1 :
                    key = 3;
                    break;
                case 2 :
                    key = 69;
                    break;
                case 3 :
                    key = 118;
                    break;
                default :
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        nullMessage = new String(chars).intern();
    }
}
