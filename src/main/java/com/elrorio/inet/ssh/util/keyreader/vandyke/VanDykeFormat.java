package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.Toggles;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VanDykeFormat implements KeyPairFormat {
    private static final String beginMarker;
    private static final String endMarker;
    private static final String separator = "";
    private static final String charsetName;

    private final Base64 base64 = new Base64();
    
    
    public static boolean checksForbidden;
    
    private static final String[] messages;
    
    // XOR-decode the string constants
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
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[i] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        endMarker = input;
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
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[k] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        beginMarker = input;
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
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[l] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        charsetName = input;
        String[] decoded = new String[3];
        input = "".intern();
        chars = input.toCharArray();
        length = (buffer = chars).length;
        for(int i1 = 0; length > i1; i1++)
        {
            char c = buffer[i1];
            char key;
            switch(i1 % 5)
            {
            case 0: // '\0'
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[i1] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        decoded[0] = input;
        input = "".intern();
        chars = input.toCharArray();
        length = (buffer = chars).length;
        for(int i2 = 0; length > i2; i2++)
        {
            char c = buffer[i2];
            char key;
            switch(i2 % 5)
            {
            case 0: // '\0'
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[i2] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        decoded[1] = input;
        input = "".intern();
        chars = input.toCharArray();
        length = (buffer = chars).length;
        for(int i3 = 0; length > i3; i3++)
        {
            char c = buffer[i3];
            char key;
            switch(i3 % 5)
            {
            case 0: // '\0'
                key = '\025';
                break;

            case 1: // '\001'
                key = 'p';
                break;

            case 2: // '\002'
                key = '#';
                break;

            case 3: // '\003'
                key = '\021';
                break;

            default:
                key = '\024';
                break;
            }
            buffer[i3] = (char)(c ^ key);
        }

        input = (new String(chars)).intern();
        decoded[2] = input;
        messages = decoded;
    }


    @Override
    public KeyPair restoreKeyPair(byte[] keyData, String passphrase) throws FormatException {
        Toggles.checkNotNull(keyData);
        Toggles.checkNotNull(passphrase);

        final Record record = readRecord(keyData);

        try {
            if (record.isEncrypted()) throw new FormatException(messages[2]);
            return restoreKeyPair(record).toKeyPair();

        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new FormatException(e.getMessage());
        }
    }

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    protected abstract String getAlgorithm();

    private Record readRecord(byte[] keyData) {
        boolean checksForbidden = VanDykeFormat.checksForbidden;
        Toggles.checkNotNull(keyData);
        try {
            String fileContent = new String(keyData, VanDykeFormat.charsetName);
            String[] lines = splitLines(fileContent);
            Map primaryKeyHeaders = new HashMap();
            int i = parseHeaders(lines, primaryKeyHeaders);

            StringBuffer keyBuffer = new StringBuffer();

            while (i < lines.length) {
            	keyBuffer.append(lines[i]);

            	i++;

            	if (checksForbidden) {
            		break;
            	}
            }

            byte[] publicKeyData = base64.decode(keyBuffer.toString().toCharArray());

            DataReader reader = new DataReader(new ByteArrayInputStream(publicKeyData));

            reader.readInt();
            byte[] publicExponent = reader.readStringAsByteArray();
            String encryptionAlgorithm = reader.readString();
            byte[] modulus = reader.readStringAsByteArray();

            byte[] encrypted = reader.readStringAsByteArray();

            return new Record(getAlgorithm(), encryptionAlgorithm, primaryKeyHeaders, publicExponent, modulus, encrypted);

        } catch (Exception e) {
            throw new IllegalArgumentException(VanDykeFormat.messages[0]);
        }
    }

    private String[] splitLines(String in) throws IOException {
        boolean checksForbidden = VanDykeFormat.checksForbidden;

        BufferedReader reader = new BufferedReader(new StringReader(in));
        String first = reader.readLine();

        boolean validStart = (checksForbidden || first != null) && first.startsWith(beginMarker);
        Toggles.checkArgument(validStart, VanDykeFormat.messages[1]);


        List result = new ArrayList();
        String line = reader.readLine();

        while (line != null) {

            result.add(line);

            line = reader.readLine();

            if (checksForbidden) {
                return (String[]) result.toArray(new String[result.size()]);
            }
        }

        String last = (String) result.remove(result.size() - 1);
        Toggles.checkArgument(last.startsWith(endMarker), VanDykeFormat.messages[0]);

        return (String[]) result.toArray(new String[result.size()]);
    }

    private int parseHeaders(String[] lines, Map map) {
        boolean checksForbidden = VanDykeFormat.checksForbidden;

        int i = 0;
        int index = lines[i].indexOf(separator);

        while (i < lines.length) {
        	if (checksForbidden || checksForbidden) {
        		return index;
        	}
            if (index < 0) {
                break;
            }
            map.put(lines[i].substring(0, index).trim(), (index < lines[i].length() - 1) ? lines[i].substring(index + 1).trim() : "");
            i++;
            index = lines[i].indexOf(separator);

            if (checksForbidden) {
                break;
            }
        }

        return i;
    }

    @Override
    public boolean equals(Object object) {
        if (!checksForbidden) {
            if (this == object) {
                return true;
            }
        }
        if (object == null) {
            return false;
        }

        return getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
