package com.elrorio.inet.telnet;

import java.io.InputStream;

public class Telnet$UTF8Decoder extends Telnet$ByteDecoder {
    final Telnet telnet;

    private static final String charsetName;

    // XOR-decode the charset name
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
                key = '_';
                break;

            case 1: // '\001'
                key = '\023';
                break;

            case 2: // '\002'
                key = 'U';
                break;

            case 3: // '\003'
                key = 'v';
                break;

            default:
                key = '0';
                break;
            }
            buffer[i] = (char)(c ^ key);
        }

        charsetName = (new String(chars)).intern();
    }

    public Telnet$UTF8Decoder(Telnet telnet) {
        super(telnet);
        this.telnet = telnet;
    }

    @Override
	public String getDecodedString(byte[] bytes, InputStream stream) {
        String s;

        try {
            byte[] fullBytes = null;

            if ((bytes[0] & 0xf0) == 240) {
                fullBytes = getBytes(3, stream);

            }
            else if ((bytes[0] & 0xe0) == 224) {
                fullBytes = getBytes(2, stream);

            }
            else if ((bytes[0] & 0xc0) == 192) {
                fullBytes = getBytes(1, stream);
            }

            if (fullBytes == null) {
                return new String(bytes, charsetName);
            }

            fullBytes[0] = bytes[0];
            s = new String(fullBytes, charsetName);

        } catch (Exception e) {
            s = new String(bytes);
        }

        return s;
    }
}
