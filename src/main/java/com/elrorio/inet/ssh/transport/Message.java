/*
 * Base type for SSH protocol messages: it holds a message type code and an id, writes the type
 * code, and reads concrete messages by calling a factory method on a given class through
 * reflection. The factory's name is built into a static field when the class initializes. The
 * target class must have a public static method with that name that takes either an InputStream or
 * an SshReader and returns a Message.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Represents an SSH protocol message.
 */
public abstract class Message {

    /**
     * Type code fixed at construction; both writeTo methods write it.
     */
    protected final int type;
    /**
     * Stays 0 until setId assigns a value.
     */
    protected long id = 0;

    public static int count;


    /**
     * Looks up the public method named readMethodName that takes one InputStream. It passes null
     * as the receiver, so the method has to be static; an instance method would make the invoke
     * fail, and that failure is wrapped below.
     */
    public static Message readFrom(InputStream in, Class type) throws TransportException {
        try {
            return (Message) type.getMethod(readMethodName, readParamTypes).invoke(null, in);
        }
        catch (InvocationTargetException ex) {
            // An Exception thrown inside the factory is unwrapped, so callers get the real cause
            // inside the TransportException. An Error or other non-Exception throwable keeps the
            // InvocationTargetException instead.
            Throwable cause = ex.getTargetException();
            throw new TransportException(cause instanceof Exception ? (Exception)cause: ex);
        }
        catch (Exception ex) {
            // Catches reflection failures, such as no matching public method or no access to it,
            // and also a result that cannot be cast to Message.
            throw new TransportException(ex);
        }
    }

    /**
     * Takes the same reflective path as the InputStream overload, but the factory must take an
     * SshReader.
     */
    public static Message readFrom(SshReader reader, Class type) throws TransportException {
        try {
            return (Message) type.getMethod(readMethodName, readerParamTypes).invoke(null, reader);
        }
        catch (InvocationTargetException ex) {
            Throwable cause = ex.getTargetException();
            throw new TransportException(cause instanceof Exception ? (Exception)cause: ex);
        }
        catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    // CONSTRUCTOR

    protected Message(int type) {
        this.type = type;
    }

    // ATTRIBUTE ACCESSORS

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // PUBLIC METHODS

    public void writeTo(OutputStream out) throws IOException {
        // Rejects a null stream before writing, then writes only the type code.
        Toggles.checkNotNull(out);
        SshByte.writeIntTo(type, out);
    }

    public void writeTo(SshWriter writer) throws IOException{
        Toggles.checkNotNull(writer);
        writer.writeByte(type);
    }

    /**
     * Parameter lists for getMethod, one for each readFrom overload; the names must match the
     * factory's declared parameter types exactly.
     */
    private static final Class[] readParamTypes = new Class[] { InputStream.class };
    private static final Class[] readerParamTypes = new Class[] { SshReader.class };
    private static final String readMethodName;
    static {
        String methodName;
    
        // Builds the factory method name by XOR-ing each character with a key chosen by its index
        // modulo 5, then interning the result.
        char[] chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 96;
                    break;
                case 1 : 
                    key = 68;
                    break;
                case 2 : 
                    key = 98;
                    break;
                case 3 : 
                    key = 81;
                    break;
                default : 
                    key = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        methodName = new String(chars).intern();
    
        readMethodName = methodName;
    }
}
