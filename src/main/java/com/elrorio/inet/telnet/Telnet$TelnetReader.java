package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;

public class Telnet$TelnetReader implements Runnable {

    InputStream input = null;
    private Telnet$ByteDecoder decoder = null;
    final Telnet telnet;

    private static final String[] messages = new String[3];
    
    // XOR-decode the character set names
    static {
        String input = "".intern();
        char[] chars = input.toCharArray();
        char buffer[];
        int length = (buffer = chars).length;
        for(int i = 0; length > i; i++)
        {
            char c = buffer[i];
            char key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = '&';
                break;

            case 1: // '\001'
                key = '\f';
                break;

            case 2: // '\002'
                key = 'Z';
                break;

            case 3: // '\003'
                key = '\013';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[i] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        messages[0] = input;
        input = "".intern();
        chars = input.toCharArray();
        length = (buffer = chars).length;
        for(int k = 0; length > k; k++)
        {
            char c = buffer[k];
            char key;
            switch(k % 5)
            {
            case 0: // '\0'
                key = '&';
                break;

            case 1: // '\001'
                key = '\f';
                break;

            case 2: // '\002'
                key = 'Z';
                break;

            case 3: // '\003'
                key = '\013';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[k] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        messages[1] = input;
        input = "".intern();
        chars = input.toCharArray();
        length = (buffer = chars).length;
        for(int l = 0; length > l; l++)
        {
            char c = buffer[l];
            char key;
            switch(l % 5)
            {
            case 0: // '\0'
                key = '&';
                break;

            case 1: // '\001'
                key = '\f';
                break;

            case 2: // '\002'
                key = 'Z';
                break;

            case 3: // '\003'
                key = '\013';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[l] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        messages[2] = input;
    }

    public Telnet$TelnetReader(Telnet telnet, InputStream stream) {
        this.telnet = telnet;
        input = stream;
        decoder = null;
        String s = telnet.getCharacterSet();

        if (s != null) {
            s = s.trim().toLowerCase();
        }
        else {
            decoder = new Telnet$DefaultDecoder(telnet);
            return;
        }

        if (s.equals(messages[0]) || s.equals(messages[1])) {
            decoder = new Telnet$UTF8Decoder(telnet);
        }
        else if (s.equals(messages[2])) {
            decoder = new Telnet$EUCKoreanDecoder(telnet);
        }
        else {
            decoder = new Telnet$DefaultDecoder(telnet);
        }
    }

    @Override
	public void run() {
        int i = 0;
        byte[] bytes = new byte[1];
        String s;

        try {

            while ((i = input.read(bytes)) != -1 && i != 0) {
                s = decoder.getDecodedString(bytes, input);
                telnet.fireDataReceived(s);
            }
        } catch (IOException ignored) {
        } finally {
            telnet.disconnect();
        }

    }
}
