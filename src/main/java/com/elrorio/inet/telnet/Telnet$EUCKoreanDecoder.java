package com.elrorio.inet.telnet;

import java.io.InputStream;

public class Telnet$EUCKoreanDecoder extends Telnet$ByteDecoder {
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
                key = 'N';
                break;

            case 1: // '\001'
                key = 'd';
                break;

            case 2: // '\002'
                key = '\021';
                break;

            case 3: // '\003'
                key = 'I';
                break;

            default:
                key = '5';
                break;
            }
            buffer[i] = (char)(c ^ key);
        }

        charsetName = (new String(chars)).intern();
    }

    public Telnet$EUCKoreanDecoder(Telnet telnet) {
        super(telnet);
        this.telnet = telnet;
    }

    @Override
    public String getDecodedString(byte[] bytes, InputStream stream) {
        String s;

        try {
            int i = bytes[0] & 0xff;

            byte[] fullBytes = null;
            if (i >= 161 && i <= 254) {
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
