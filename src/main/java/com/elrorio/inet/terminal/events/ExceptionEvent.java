/*
 * Event wrapping an exception for delivery to a TerminalListener's onExceptionEvent handler; the
 * public static flag decides whether the constructor checks and stores its argument.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public class ExceptionEvent implements TerminalEvent
{
    private Exception exception;

    public ExceptionEvent(Exception exception)
    {
    	// Only when flag is 0 is the argument checked for null and kept; with any other value the
    	// event holds null and getException returns null.
    	if(flag == 0){
	        if (exception == null)
	            throw new NullPointerException(nullMessage);
	        this.exception = exception;
    	}
    }

    public Exception getException()
    {
        return exception;
    }

    public void accept(TerminalListener terminalListener)
    {
        terminalListener.onExceptionEvent(this);
    }
    
    /**
     * Shared and mutable, read by CommandEvent's constructor as well; it starts at 0.
     */
    public static int flag;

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
                    key = 50;
                    break;
                case 1 :
                    key = 73;
                    break;
                case 2 :
                    key = 48;
                    break;
                case 3 :
                    key = 7;
                    break;
                default :
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        nullMessage = new String(chars).intern();
    }
}
