/*
 * Opens TCP client sockets that must connect within a time limit, either directly or through an
 * HTTP or SOCKS5 proxy built with JSch. Every public getSocket overload rereads a system property
 * and hands it to useConnectThread. On a match, the connect runs on a SocketThread while
 * awaitConnection waits for a paired SleepThread to stop. Otherwise createSocket connects on the
 * calling thread by reflection, or the proxy overload calls getSocketUsingProxy directly. The two
 * helper threads share one stop flag, set by whichever finishes first, and the static mode field
 * steers buffer sizing on both paths.
 */
package com.elrorio.inet.util;

import com.elrorio.util.ExceptionUtil;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A static-only utility: each getSocket call returns a connected socket or throws an IOException,
 * which is an InterruptedIOException when the threaded wait runs out first.
 */
public class TimedSocket
{
    
    /**
     * The constructor is private and the class holds only static members and nested thread types,
     * so it is never instantiated.
     */
    private TimedSocket()
    {
    }
    
    /**
     * The host name is resolved before anything else, so an unknown host fails with
     * UnknownHostException before any thread or timer starts, and the timeout covers only the
     * connect that follows.
     */
    public static Socket getSocket(String host, int port, long timeout)
            throws IOException
    {
        return getSocket(InetAddress.getByName(host), port, timeout);
    }

    /**
     * Works like the three-argument name overload but forwards the buffer sizes; a size of zero or
     * less is not applied.
     */
    public static Socket getSocket(String host, int port, long timeout,
            int sendBufferSize, int receiveBufferSize)
            throws IOException
    {
        return getSocket(InetAddress.getByName(host), port, timeout,
            sendBufferSize, receiveBufferSize);
    }
    
    /**
     * Connects with no local binding and no explicit buffer sizes; the direct path passes 0 for
     * both sizes and null/0 for the local endpoint.
     */
    public static Socket getSocket(InetAddress host, int port, long timeout)
            throws IOException
    {
        Socket socket = null;
        // The property is read on every call, so changing it at run time switches paths from the
        // next connection on.
        String propertyValue = System.getProperty(strings[0]);
        
        if(useConnectThread(propertyValue))
        {
            
            // The SocketThread connects with a plain blocking Socket constructor, so the time
            // limit here comes only from the SleepThread that awaitConnection pairs with it.
            SocketThread socketThread =
                new SocketThread(host, port, timeout);
            socket = awaitConnection(timeout, socketThread);
            // Clearing the local reference does not stop the thread; after a timeout it ends only
            // once its loop next sees running cleared.
            socketThread = null;
        } else
        {
            // On the direct path the connect itself carries the timeout, and passing 0 for both
            // buffer sizes means neither is applied.
            socket = createSocket(host, port, timeout, 0, 0, null, 0);
            
        }
        
        return socket;
    }
    /**
     * Returns true when the property value starts with any of four table entries. The match is by
     * prefix, so a longer value that begins with one of them also selects the threaded path.
     */
    private static boolean useConnectThread(String propertyValue)
    {
        return propertyValue.startsWith(strings[13]) ||
        propertyValue.startsWith(strings[11]) || propertyValue.startsWith(strings[12]) ||
        propertyValue.startsWith(strings[10]);    }

    public static Socket getSocket(InetAddress host, int port, long timeout,
            int sendBufferSize, int receiveBufferSize)
            throws IOException
    {
        Socket socket = null;
        boolean useThread = useConnectThread(System.getProperty(strings[0]));
        
        if(useThread)
        {
            // The buffer sizes travel into the thread and are applied by configureBuffers once the
            // socket exists.
            SocketThread socketThread =
                new SocketThread(host, port, timeout,
                    sendBufferSize, receiveBufferSize);
            socket = awaitConnection(timeout, socketThread);
            socketThread = null;
        } else
        {
            socket = createSocket(host, port, timeout, sendBufferSize,
                receiveBufferSize, null, 0);
            
        }
        return socket;
    }

    /**
     * Binds the local side to localAddress and localPort. On the threaded path this uses the
     * four-argument Socket constructor, which run tries before any proxy check.
     */
    public static Socket getSocket(InetAddress host, int port,
            InetAddress localAddress, int localPort, long timeout)
            throws IOException
    {
        Socket socket = null;
        boolean useThread = useConnectThread(System.getProperty(strings[0]));
        
        if(useThread)
        {
            SocketThread socketThread =
                new SocketThread(host, port, localAddress,
                    localPort, timeout);
            socket = awaitConnection(timeout, socketThread);
            socketThread = null;
        } else
        {
            // The direct path binds through the method named in the table before connecting; both
            // buffer sizes are 0, so neither is applied.
            socket = createSocket(host, port, timeout, 0, 0, localAddress,
                localPort);
            
        }
        return socket;
    }

    /**
     * Combines the local binding with explicit buffer sizes; both paths apply the sizes only after
     * the connection exists.
     */
    public static Socket getSocket(InetAddress host, int port,
            InetAddress localAddress, int localPort, long timeout,
            int sendBufferSize, int receiveBufferSize)
            throws IOException
    {
        Socket socket = null;
        boolean useThread = useConnectThread(System.getProperty(strings[0]));
        
        if(useThread)
        {
            SocketThread socketThread =
                new SocketThread(host, port,
                    localAddress, localPort, timeout, sendBufferSize,
                    receiveBufferSize);
            
            socket = awaitConnection(timeout, socketThread);
            
            socketThread = null;
        } else
        {
            socket = createSocket(host, port, timeout, sendBufferSize,
                receiveBufferSize, localAddress, localPort);
            
        }
        return socket;
    }

    /**
     * Connects to host through a proxy of the given type, with optional credentials. On the
     * threaded path an unresolvable host is tolerated and handed to the proxy as a name. On the
     * direct path resolution happens first, and its UnknownHostException propagates unchanged.
     */
    public static Socket getSocket(String host, int port, long timeout,
            String proxyHost, int proxyPort, String proxyUser,
            String proxyPassword, String proxyType)
            throws IOException
    {
        
        Socket socket = null;
        boolean useThread = useConnectThread(System.getProperty(strings[0]));
        if(useThread)
        {
            InetAddress hostAddress;
            SocketThread socketThread;
            try
            {
                // A resolution failure of any kind falls to the catch, which builds the thread
                // from the raw name; getSocketUsingProxy then passes that name on instead of a
                // numeric address.
                hostAddress = InetAddress.getByName(host);
                socketThread =
                    new SocketThread(hostAddress, port, timeout,
                        proxyHost, proxyPort, proxyUser, proxyPassword,
                        proxyType);
            }catch(Exception e)
            {
                
                socketThread =
                    new SocketThread(host, port, timeout,
                        proxyHost, proxyPort, proxyUser, proxyPassword,
                        proxyType);
                
            }
            

            socket = awaitConnection(timeout, socketThread);
            socketThread = null;
        } else
        {
            
            // Here the SocketThread only holds the proxy settings and is never started.
            // getSocketUsingProxy runs on the caller's thread, and the timeout is applied only
            // through the proxy's connect call.
            InetAddress hostAddress = InetAddress.getByName(host);
            SocketThread socketThread =
                new SocketThread(hostAddress, port, timeout,
                    proxyHost, proxyPort, proxyUser, proxyPassword, proxyType);
            
            try
            {
                socket = socketThread.getSocketUsingProxy();
                if(socket == null)
                {
                    // A null socket from the proxy is turned into an exception, so the catch below
                    // reports it the same way as a proxy failure.
                    throw new Exception(strings[1]);
                }
            } catch(Exception e)
            {
                // Only the message survives: the new IOException carries neither the original type
                // nor its cause.
                throw new IOException(e.getMessage());
            }
            
        }
        return socket;
    }


    /**
     * Runs socketThread against a SleepThread with the same timeout. It returns the connected
     * socket, rethrows the thread's stored IOException, or throws InterruptedIOException when the
     * timer ran out first. Example: with timeout 2000 and a refused port, the thread keeps
     * retrying until the sleeper stops at about 2000 ms; no socket and no error are set, so the
     * timeout branch is taken.
     */
    private static Socket awaitConnection(long timeout, SocketThread socketThread)
        throws IOException {
        SleepThread sleeper =
            new SleepThread(false, timeout);
        // The sleeper must be attached before start, because run ends by calling setStop on it
        // whether it succeeded or failed.
        SocketThread.attachSleeper(socketThread, sleeper);
        Socket socket;
        
        // The connect thread starts before the timer, so the timer's window begins after the
        // connect attempt is already under way.
        socketThread.start();
        IOException ioe = null;
        sleeper.start();
        
        // Spin until the sleeper is stopped, either by the timeout or by the socket thread finishing.
        while(!sleeper.getStop())
        {
        }
        // run writes socket before it calls sleeper.setStop, and both fields are volatile, so once
        // stop is seen a finished connect is visible here.
        if(socketThread.isConnected())
        {
            socket = socketThread.getSocket();
            
        } else
        {
            if(socketThread.isError())
            {
                ioe = socketThread.getException();
                // running is already false here, because run clears it before leaving its loop
                // with an error.
                socketThread.setRunning(false);
                
            } else
            {
                // Clearing running stops the retry loop at its next check, so refused connections
                // are not retried after the caller has given up. A connect that is blocked inside
                // the Socket constructor is not interrupted by this.
                socketThread.setRunning(false);
                
                // The message is two table entries with the timeout in milliseconds between them.
                throw new InterruptedIOException(strings[8] +
                    timeout + strings[9]);
                
            }
            
            throw ioe;
            
        }
        
        return socket;
        
    }

    /**
     * Connects on the calling thread by reflection. It instantiates the class named by strings[7]
     * and builds address objects with a constructor taking a value of the strings[2] class and an
     * int. When localAddress is set, it invokes the one-argument method strings[6] with the local
     * address. It then invokes strings[4] with the remote address and the timeout.
     */
    private static Socket createSocket(InetAddress host, int port,
            long timeout, int sendBufferSize, int receiveBufferSize,
            InetAddress localAddress, int localPort)
            throws IOException
    {
        Socket result;
        // mode is read once, so a concurrent change cannot split one call between two buffer
        // policies.
        int flag = mode;
        try
        {
            Class socketClass = Class.forName(strings[7]);
            // newInstance calls the public no-argument constructor; any failure here lands in the
            // generic catch below.
            result = (Socket) socketClass.newInstance();
            Class socketAddressClass;
            Class[] cparams;
            Class[] sparams;
            socketAddressClass =
                Class.forName(strings[5]);
            sparams =
                new Class[] {
                socketAddressClass,
                Integer.TYPE
            };
            cparams =
                new Class[] {
                        Class.forName(strings[2]),
                        Integer.TYPE };
            Constructor socketAddressConstructor =
                Class.forName(strings[3]).getConstructor(cparams);
            // The local step runs only for a non-null localAddress; localPort is ignored when
            // localAddress is null.
            if(localAddress != null)
            {
                Object localSocketAddress =
                    socketAddressConstructor.newInstance(
                        new Object[] { localAddress,
                                    new Integer(localPort) });
                
                socketClass.getMethod(strings[6],
                    new Class[] { socketAddressClass }).invoke(result,
                    new Object[] { localSocketAddress });
                
            }
            Object socketAddress = socketAddressConstructor.newInstance(
                    new Object[] { host,
                                new Integer(port) });
            
            // The timeout is narrowed to int, so a value above Integer.MAX_VALUE wraps; 3000L
            // passes as 3000.
            socketClass.getMethod(strings[4], sparams).invoke(result,
                new Object[] { socketAddress,
                                    new Integer((int) timeout) });
            
            // With mode 0, the send size is applied when it is positive, and bufferSize is then
            // reassigned so the receive check tests the receive size. Example: send 65536 with
            // receive 0 sets only the send buffer; send 0 with receive 32768 sets only the receive
            // buffer.
            int bufferSize = sendBufferSize;
            if(flag==0)
            {
                
                if(bufferSize > 0)
                {
                    result.setSendBufferSize(sendBufferSize);
                    
                }
                bufferSize = receiveBufferSize;
                
            }
            if(bufferSize > 0)
            {
                result.setReceiveBufferSize(receiveBufferSize);
                
            }
            
        } catch(InvocationTargetException e)
        {
            // The target is unwrapped so the caller sees the invoked method's own failure rather
            // than the reflection wrapper; whatever ExceptionUtil.toIOException returns is thrown.
            throw ExceptionUtil.toIOException(e.getTargetException());
            
        } catch(Exception e)
        {
            // All other failures, such as class lookup, instantiation or access errors, go to the
            // same converter without unwrapping.
            throw ExceptionUtil.toIOException(e);
        }
        return result;
    }
    
    // Flag consulted by the connect routines; zero selects the regular path.
    public static int mode;
    
    /**
     * Fourteen entries, filled once by the static block and read by every connect path. They hold
     * the property name, the four prefixes for useConnectThread, the reflective class and method
     * names, and message pieces.
     */
    private static final String strings[];
    
    // Decodes the string table.
    static
    {
        // Each entry is produced the same way: the literal's characters are XORed with a key
        // chosen by index mod 5 from 10, 29, 64, 81 and 104, and the result is interned. Example:
        // character index 7 uses key position 2, so it is XORed with 64.
        String as[] = new String[14];
        char ac[] = "".toCharArray();
        int i = ac.length;
        char ac2[] = ac;
        // The loop rewrites the array in place; ac2 and ac refer to the same array.
        for(int j = 0; (i = i) > j; j++)
        {
            char c = ac2[j];
            int l;
            switch(j % 5)
            {
            case 0: // '\0'
                l = 10;
                break;
            case 1: // '\001'
                l = 29;
                break;
            case 2: // '\002'
                l = 64;
                break;
            case 3: // '\003'
                l = 81;
                break;
            default:
                l = 104;
                break;
            }
            ac2[j] = (char)(c ^ l);
        }
        
        as[0] = (new String(ac2)).intern();
        // The remaining thirteen entries repeat the same steps with fresh local names and the same
        // five keys.
        char ac3[] = "".toCharArray();
        int k = ac3.length;
        char ac4[] = ac3;
        for(int i1 = 0; (k = k) > i1; i1++)
        {
            char c1 = ac4[i1];
            int i3;
            switch(i1 % 5)
            {
            case 0: // '\0'
            i3 = 10;
                break;
            case 1: // '\001'
                i3 = 29;
                break;
            case 2: // '\002'
                i3 = 64;
                break;
            case 3: // '\003'
                i3 = 81;
                break;
            default:
                i3 = 104;
                break;
            }
            ac4[i1] = (char)(c1 ^ i3);
        }
        
        as[1] = (new String(ac4)).intern();
        char ac5[] = ""
                .toCharArray();
        int i2 = ac5.length;
        char ac6[] = ac5;
        for(int j2 = 0; (i2 = i2) > j2; j2++)
        {
            char c2 = ac6[j2];
            int i4;
            switch(j2 % 5)
            {
            case 0: // '\0'
                i4 = 10;
                break;
            case 1: // '\001'
                i4 = 29;
                break;
            case 2: // '\002'
                i4 = 64;
                break;
            case 3: // '\003'
                i4 = 81;
                break;
            default:
                i4 = 104;
                break;
            }
            ac6[j2] = (char)(c2 ^ i4);
        }
        
        as[2] = (new String(ac6)).intern();
        char ac7[] = "".toCharArray();
        int j1 = ac7.length;
        char ac8[] = ac7;
        for(int k2 = 0; (j1 = j1) > k2; k2++)
        {
            char c3 = ac8[k2];
            int i5;
            switch(k2 % 5)
            {
            case 0: // '\0'
                i5 = 10;
                break;
            case 1: // '\001'
                i5 = 29;
                break;
            case 2: // '\002'
                i5 = 64;
                break;
            case 3: // '\003'
                i5 = 81;
                break;
            default:
                i5 = 104;
                break;
            }
            ac8[k2] = (char)(c3 ^ i5);
        }
        
        as[3] = (new String(ac8)).intern();
        char ac9[] = "".toCharArray();
        int k1 = ac9.length;
        char ac10[] = ac9;
        for(int l2 = 0; (k1 = k1) > l2; l2++)
        {
            char c4 = ac10[l2];
            int j5;
            switch(l2 % 5)
            {
            case 0: // '\0'
                j5 = 10;
                break;
            case 1: // '\001'
                j5 = 29;
                break;
            case 2: // '\002'
                j5 = 64;
                break;
            case 3: // '\003'
                j5 = 81;
                break;
            default:
                j5 = 104;
                break;
            }
            ac10[l2] = (char)(c4 ^ j5);
        }
        
        as[4] = (new String(ac10)).intern();
        char ac11[] = "".toCharArray();
        int l1 = ac11.length;
        char ac12[] = ac11;
        for(int i3 = 0; (l1 = l1) > i3; i3++)
        {
            char c5 = ac12[i3];
            int k5;
            switch(i3 % 5)
            {
            case 0: // '\0'
                k5 = 10;
                break;
            case 1: // '\001'
                k5 = 29;
                break;
            case 2: // '\002'
                k5 = 64;
                break;
            case 3: // '\003'
                k5 = 81;
                break;
            default:
                k5 = 104;
                break;
            }
            ac12[i3] = (char)(c5 ^ k5);
        }
        
        as[5] = (new String(ac12)).intern();
        char ac13[] = "".toCharArray();
        int i6 = ac13.length;
        char ac14[] = ac13;
        for(int i7 = 0; (i6 = i6) > i7; i7++)
        {
            char c6 = ac14[i7];
            int j3;
            switch(i7 % 5)
            {
            case 0: // '\0'
                j3 = 10;
                break;
            case 1: // '\001'
                j3 = 29;
                break;
            case 2: // '\002'
                j3 = 64;
                break;
            case 3: // '\003'
                j3 = 81;
                break;
            default:
                j3 = 104;
                break;
            }
            ac14[i7] = (char)(c6 ^ j3);
        }
        
        as[6] = (new String(ac14)).intern();
        char ac15[] = "".toCharArray();
        int k6 = ac15.length;
        char ac16[] = ac15;
        for(int j7 = 0; (k6 = k6) > j7; j7++)
        {
            char c7 = ac16[j7];
            int k7;
            switch(j7 % 5)
            {
            case 0: // '\0'
                k7 = 10;
                break;
            case 1: // '\001'
                k7 = 29;
                break;
            case 2: // '\002'
                k7 = 64;
                break;
            case 3: // '\003'
                k7 = 81;
                break;
            default:
                k7 = 104;
                break;
            }
            ac16[j7] = (char)(c7 ^ k7);
        }
        
        as[7] = (new String(ac16)).intern();
        char ac17[] = "".toCharArray();
        int l6 = ac17.length;
        char ac18[] = ac17;
        for(int l7 = 0; (l6 = l6) > l7; l7++)
        {
            char c8 = ac18[l7];
            int l3;
            switch(l7 % 5)
            {
            case 0: // '\0'
                l3 = 10;
                break;
            case 1: // '\001'
                l3 = 29;
                break;
            case 2: // '\002'
                l3 = 64;
                break;
            case 3: // '\003'
                l3 = 81;
                break;
            default:
                l3 = 104;
                break;
            }
            ac18[l7] = (char)(c8 ^ l3);
        }
        
        as[8] = (new String(ac18)).intern();
        char ac19[] = "".toCharArray();
        int i8 = ac19.length;
        char ac20[] = ac19;
        for(int i9 = 0; (i8 = i8) > i9; i9++)
        {
            char c9 = ac20[i9];
            int i10;
            switch(i9 % 5)
            {
            case 0: // '\0'
                i10 = 10;
                break;
            case 1: // '\001'
                i10 = 29;
                break;
            case 2: // '\002'
                i10 = 64;
                break;
            case 3: // '\003'
                i10 = 81;
                break;
            default:
                i10 = 104;
                break;
            }
            ac20[i9] = (char)(c9 ^ i10);
        }
        
        as[9] = (new String(ac20)).intern();
        char ac21[] = "".toCharArray();
        int j8 = ac21.length;
        char ac22[] = ac21;
        for(int j9 = 0; (j8 = j8) > j9; j9++)
        {
            char c10 = ac22[j9];
            int j10;
            switch(j9 % 5)
            {
            case 0: // '\0'
                j10 = 10;
                break;
            case 1: // '\001'
                j10 = 29;
                break;
            case 2: // '\002'
                j10 = 64;
                break;
            case 3: // '\003'
                j10 = 81;
                break;
            default:
                j10 = 104;
                break;
            }
            ac22[j9] = (char)(c10 ^ j10);
        }
        
        as[10] = (new String(ac22)).intern();
        char ac23[] = "".toCharArray();
        int k8 = ac23.length;
        char ac24[] = ac23;
        for(int k9 = 0; (k8 = k8) > k9; k9++)
        {
            char c11 = ac24[k9];
            int k10;
            switch(k9 % 5)
            {
            case 0: // '\0'
                k10 = 10;
                break;
            case 1: // '\001'
                k10 = 29;
                break;
            case 2: // '\002'
                k10 = 64;
                break;
            case 3: // '\003'
                k10 = 81;
                break;
            default:
                k10 = 104;
                break;
            }
            ac24[k9] = (char)(c11 ^ k10);
        }
        
        as[11] = (new String(ac24)).intern();
        char ac25[] = "".toCharArray();
        int l8 = ac25.length;
        char ac26[] = ac25;
        for(int l9 = 0; (l8 = l8) > l9; l9++)
        {
            char c12 = ac26[l9];
            int l10;
            switch(l9 % 5)
            {
            case 0: // '\0'
                l10 = 10;
                break;
            case 1: // '\001'
                l10 = 29;
                break;
            case 2: // '\002'
                l10 = 64;
                break;
            case 3: // '\003'
                l10 = 81;
                break;
            default:
                l10 = 104;
                break;
            }
            ac26[l9] = (char)(c12 ^ l10);
        }
        
        as[12] = (new String(ac26)).intern();
        char ac27[] = "".toCharArray();
        int i9 = ac27.length;
        char ac28[] = ac27;
        for(int i10 = 0; (i9 = i9) > i10; i10++)
        {
            char c13 = ac28[i10];
            int i11;
            switch(i10 % 5)
            {
            case 0: // '\0'
                i11 = 10;
                break;
            case 1: // '\001'
                i11 = 29;
                break;
            case 2: // '\002'
                i11 = 64;
                break;
            case 3: // '\003'
                i11 = 81;
                break;
            default:
                i11 = 104;
                break;
            }
            ac28[i10] = (char)(c13 ^ i11);
        }
        
        as[13] = (new String(ac28)).intern();
        // The array is assigned only after all fourteen slots are filled, so any reader of strings
        // sees a complete table.
        strings = as;
    }

    /**
     * The connect worker holds one target, an optional local binding, buffer sizes and proxy
     * settings. In run it stores either a socket or an IOException and then stops its sleeper, and
     * awaitConnection reads the outcome through isConnected, isError and getSocket.
     */
    static class SocketThread extends Thread
    {

        /**
         * Every constructor first resets all fields to defaults and then overwrites only what its
         * parameters supply. The defaults are no socket, buffer sizes of -1, no proxy, proxyPort
         * 1080, and proxyType from the inner table's first entry.
         */
        public SocketThread(InetAddress address, int port, long timeout)
        {
            socket = null;
            this.address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            localAddress = null;
            localPort = 0;
            running = false;
            sendBufferSize = -1;
            receiveBufferSize = -1;
            useProxy = false;
            proxyPort = 1080;
            proxyType = strings[0];
            host = null;
            sleeper = null;
            this.address = address;
            this.port = port;
            this.timeout = timeout;
        }

        /**
         * This is a name-based target: address stays null, so run connects with new Socket(host,
         * port).
         */
        public SocketThread(String host, int port, long timeout)
        {
            socket = null;
            address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            localAddress = null;
            localPort = 0;
            running = false;
            sendBufferSize = -1;
            receiveBufferSize = -1;
            useProxy = false;
            proxyPort = 1080;
            proxyType = strings[0];
            this.host = null;
            sleeper = null;
            this.host = host;
            this.port = port;
            this.timeout = timeout;
        }

        /**
         * The -1 defaults are replaced by the caller's sizes, and configureBuffers applies only
         * positive ones.
         */
        public SocketThread(InetAddress address, int port, long timeout, int sendBufferSize, int receiveBufferSize)
        {
            socket = null;
            this.address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            localAddress = null;
            localPort = 0;
            running = false;
            this.sendBufferSize = -1;
            this.receiveBufferSize = -1;
            useProxy = false;
            proxyPort = 1080;
            proxyType = strings[0];
            host = null;
            sleeper = null;
            this.address = address;
            this.port = port;
            this.timeout = timeout;
            this.sendBufferSize = sendBufferSize;
            this.receiveBufferSize = receiveBufferSize;
        }

        /**
         * Setting localAddress makes run take the bound-connect branch, which is checked before
         * the proxy branch.
         */
        public SocketThread(InetAddress address, int port, InetAddress localAddress, int localPort, long timeout)
        {
            socket = null;
            this.address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            this.localAddress = null;
            this.localPort = 0;
            running = false;
            sendBufferSize = -1;
            receiveBufferSize = -1;
            useProxy = false;
            proxyPort = 1080;
            proxyType = strings[0];
            host = null;
            sleeper = null;
            this.address = address;
            this.port = port;
            this.localAddress = localAddress;
            this.localPort = localPort;
            this.timeout = timeout;
        }

        public SocketThread(InetAddress address, int port, InetAddress localAddress, int localPort, long timeout, int sendBufferSize, int receiveBufferSize)
        {
            socket = null;
            this.address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            this.localAddress = null;
            this.localPort = 0;
            running = false;
            this.sendBufferSize = -1;
            this.receiveBufferSize = -1;
            useProxy = false;
            proxyPort = 1080;
            proxyType = strings[0];
            host = null;
            sleeper = null;
            this.address = address;
            this.port = port;
            this.localAddress = localAddress;
            this.localPort = localPort;
            this.timeout = timeout;
            this.sendBufferSize = sendBufferSize;
            this.receiveBufferSize = receiveBufferSize;
        }

        /**
         * Proxy constructors set useProxy to true after the reset. This one stores a resolved
         * address, so the proxy is given its textual IP.
         */
        public SocketThread(InetAddress address, int port, long timeout, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String proxyType)
        {
            socket = null;
            this.address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            localAddress = null;
            localPort = 0;
            running = false;
            sendBufferSize = -1;
            receiveBufferSize = -1;
            useProxy = false;
            this.proxyPort = 1080;
            this.proxyType = strings[0];
            host = null;
            sleeper = null;
            this.address = address;
            this.port = port;
            this.timeout = timeout;
            useProxy = true;
            this.proxyHost = proxyHost;
            this.proxyUser = proxyUser;
            this.proxyPort = proxyPort;
            this.proxyPassword = proxyPassword;
            this.proxyType = proxyType;
        }

        /**
         * Used when the target name did not resolve locally; address stays null and the proxy
         * receives the name.
         */
        public SocketThread(String host, int port, long timeout, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String proxyType)
        {
            socket = null;
            address = null;
            this.port = 0;
            exception = null;
            this.timeout = 0L;
            localAddress = null;
            localPort = 0;
            running = false;
            sendBufferSize = -1;
            receiveBufferSize = -1;
            useProxy = false;
            this.proxyPort = 1080;
            this.proxyType = strings[0];
            this.host = null;
            sleeper = null;
            this.host = host;
            this.port = port;
            this.timeout = timeout;
            useProxy = true;
            this.proxyHost = proxyHost;
            this.proxyUser = proxyUser;
            this.proxyPort = proxyPort;
            this.proxyPassword = proxyPassword;
            this.proxyType = proxyType;
        }

        /**
         * Loops over connect attempts. A refused connection (ConnectException) or a null proxy
         * socket is retried at once with no pause. Any other IOException is stored and ends the
         * loop. Other exceptions are printed and stored as an IOException that keeps only their
         * message.
         */
        @Override
        public void run()
        {
            Socket newSocket = null;
            running = true;
            // Retry until a socket is obtained, an error occurs or the caller stops the attempt.
            while(true) 
                try
                {
                    // This check is how awaitConnection's setRunning(false) after a timeout ends
                    // the retries.
                    if(!running)
                        break;
                    
                    // A local binding takes precedence over proxy settings. No constructor sets
                    // both, and neither field has a setter, so the two branches never compete.
                    if(localAddress != null)
                    {
                        newSocket = new Socket(address, port, localAddress, localPort);
                        configureBuffers(newSocket);
                        running = false;
                        break;

                    }
                    if(useProxy)
                    {
                        newSocket = getSocketUsingProxy();
                        if(newSocket != null)
                        {
                            configureBuffers(newSocket);
                            running = false;
                            break;
                        } else
                        {
                            // A null proxy socket is retried in the same way as a refused
                            // connection.
                            continue;
                        }
                    }
                    // Prefers the resolved address and falls back to the host name when address is
                    // null; neither Socket constructor takes a timeout.
                    newSocket = address != null ? new Socket(address, port) : new Socket(host, port);
                    configureBuffers(newSocket);
                    running = false;
                    break;
                }
                catch(ConnectException he)
                {
                    // ConnectException is caught before its superclass IOException, so a refusal
                    // is retried while other I/O errors are final.
                    continue;
                }
                catch(IOException ioe)
                {
                    exception = ioe;
                    running = false;
                    break;

                }
                catch(Exception e)
                {
                    // The stack trace goes to standard error, and only the message is kept in the
                    // stored IOException.
                    e.printStackTrace();
                    exception = new IOException(e.getMessage());
                    running = false;
                    break;
                }
            // socket is written before the stop flag, so awaitConnection, which reads socket right
            // after seeing stop, sees a completed connect.
            socket = newSocket;
            sleeper.setStop(true);

        }

        /**
         * Builds a JSch proxy for proxyType, connects through it to the target and returns the
         * proxy's socket. A null proxyType is replaced with the inner table's first entry and
         * saved in the field. The second entry selects ProxyHTTP, the first selects ProxySOCKS5,
         * and any other value throws with the third entry as its message.
         */
        public Socket getSocketUsingProxy()
            throws Exception
        {
            Proxy tempProxy = null;
            String realProxyType = proxyType;
            if(realProxyType == null)
            {
                proxyType = strings[0];
            }
            realProxyType = proxyType;
            
            if(realProxyType.equals(strings[1]))
            {
                tempProxy = new ProxyHTTP(proxyHost, proxyPort);
                ((ProxyHTTP)tempProxy).setUserPasswd(proxyUser, proxyPassword);
            }
            else
            if(proxyType.equals(strings[0]))
            {
                tempProxy = new ProxySOCKS5(proxyHost, proxyPort);
                ((ProxySOCKS5)tempProxy).setUserPasswd(proxyUser, proxyPassword);
            }
            else
            {
                throw new Exception(strings[2]);
            }
            Socket tempSocket = null;
            String realHost;
            // Uses the literal IP text when address is set; otherwise the host name is passed on
            // unresolved.
            if(address == null)
                realHost = host;
            else
                realHost = address.getHostAddress();
            try
            {
                // No socket factory is passed, and the timeout is narrowed to int as in
                // createSocket; any failure is converted by ExceptionUtil.toIOException.
                tempProxy.connect(null, realHost, port, (int) timeout);
                tempSocket = tempProxy.getSocket();
            }
            catch(Exception e)
            {
                throw ExceptionUtil.toIOException(e);
            }
            return tempSocket;
        }

        /**
         * Null until run finishes with a socket; awaitConnection reads it only after the sleeper
         * has stopped.
         */
        public Socket getSocket()
        {
            return socket;
        }

        /**
         * Connected means run stored a non-null socket; it says nothing about the socket's later
         * state.
         */
        public boolean isConnected()
        {
            return socket != null;
        }

        /**
         * True once run has stored an IOException, whether from the connect itself or from
         * configureBuffers.
         */
        public boolean isError()
        {
            return exception != null;
        }

        /**
         * Reports the flag the run loop checks: it is set true when run begins and cleared when a
         * result is stored or the caller gives up.
         */
        public boolean isRunning()
        {
            return running;
        }

        /**
         * Setting false ends the loop at its next check; it does not interrupt a connect that is
         * already blocking.
         */
        public void setRunning(boolean r)
        {
            running = r;
        }

        public IOException getException()
        {
            return exception;
        }

        /**
         * Applies the same buffer policy as createSocket, reading the shared TimedSocket.mode.
         * With the -1 defaults nothing is set. A SocketException here is an IOException, so run
         * stores it as the thread's error.
         */
        private void configureBuffers(Socket socket)
            throws SocketException
        {
            int sendSize = sendBufferSize;
            if(TimedSocket.mode == 0)
            {
                if(sendSize > 0)
                {
                    socket.setSendBufferSize(sendBufferSize);
                }
                sendSize = receiveBufferSize;
            }
            if(sendSize > 0)
                socket.setReceiveBufferSize(receiveBufferSize);
        }

        /**
         * The sleeper must be set before start, because run dereferences it at its end.
         */
        private void setSleeper(SleepThread s)
        {
            sleeper = s;
        }

        /**
         * Lets the outer class set the private sleeper field from outside the instance.
         */
        static void attachSleeper(SocketThread socketThread, SleepThread sleeper)
        {
            socketThread.setSleeper(sleeper);
        }

        /**
         * Volatile because the connect thread writes it and the waiting thread reads it.
         */
        private volatile Socket socket;
        private InetAddress address;
        private int port;
        /**
         * Set at most once by run; non-null means the attempt failed for a reason other than
         * refusal.
         */
        private IOException exception;
        /**
         * Used only on the proxy path; the plain and bound connects rely on the sleeper for their
         * limit.
         */
        private long timeout;
        private InetAddress localAddress;
        private int localPort;
        /**
         * Written by both threads: run sets it true when it starts, and run or the waiting caller
         * clears it.
         */
        private volatile boolean running;
        /**
         * Stays -1 unless a buffer-size constructor sets it; only positive values are applied.
         */
        private int sendBufferSize;
        private int receiveBufferSize;
        private boolean useProxy;
        private String proxyHost;
        /**
         * Defaults to 1080 and is replaced by the proxy constructors' argument.
         */
        private int proxyPort;
        private String proxyUser;
        private String proxyPassword;
        /**
         * Chooses the JSch proxy class; getSocketUsingProxy replaces null with the first table
         * entry.
         */
        private String proxyType;
        /**
         * The target name for the String constructors; when it is set, address is null.
         */
        private String host;
        private SleepThread sleeper;
        /**
         * Three entries used only by this class: the two values compared against proxyType in
         * getSocketUsingProxy and the message for an unmatched type.
         */
        private static final String strings[];
        
        // Decodes the string table.
        static 
        {
            // Uses the same per-index XOR scheme as the outer table but with the keys 72, 13, 55,
            // 43 and 121. It runs when the class initializes, before any constructor reads
            // strings[0].
            String as[] = new String[3];
            char ac[] = "".toCharArray();
            int i = ac.length;
            char ac2[] = ac;
            for(int j = 0; (i = i) > j; j++)
            {
                char c = ac2[j];
                int l;
                switch(j % 5)
                {
                case 0: // '\0'
                    l = 72;
                    break;
                case 1: // '\001'
                    l = 13;
                    break;
                case 2: // '\002'
                    l = 55;
                    break;
                case 3: // '\003'
                    l = 43;
                    break;
                default:
                    l = 121;
                    break;
                }
                ac2[j] = (char)(c ^ l);
            }

            as[0] = (new String(ac2)).intern();
            char ac3[] = "".toCharArray();
            int i1 = ac3.length;
            char ac4[] = ac3;
            for(int l1 = 0; (i1 = i1) > l1; l1++)
            {
                char c1 = ac4[l1];
                int i3;
                switch(l1 % 5)
                {
                case 0: // '\0'
                    i3 = 72;
                    break;
                case 1: // '\001'
                    i3 = 13;
                    break;
                case 2: // '\002'
                    i3 = 55;
                    break;
                case 3: // '\003'
                    i3 = 43;
                    break;
                default:
                    i3 = 121;
                    break;
                }
                ac4[l1] = (char)(c1 ^ i3);
            }

            as[1] = (new String(ac4)).intern();
            char ac5[] = ""
                    .toCharArray();
            int j1 = ac5.length;
            char ac6[] = ac5;
            for(int j3 = 0; (j1 = j1) > j3; j3++)
            {
                char c2 = ac6[j3];
                int l3;
                switch(j3 % 5)
                {
                case 0: // '\0'
                    l3 = 72;
                    break;
                case 1: // '\001'
                    l3 = 13;
                    break;
                case 2: // '\002'
                    l3 = 55;
                    break;
                case 3: // '\003'
                    l3 = 43;
                    break;
                default:
                    l3 = 121;
                    break;
                }
                ac6[j3] = (char)(c2 ^ l3);
            }

            as[2] = (new String(ac6)).intern();
            strings = as;
        }
    }

    /**
     * Timer for awaitConnection: it polls its stop flag every 10 ms and sets the flag once the
     * timeout passes, unless SocketThread.run has set it first. Example: a timeout of 250 gives
     * about 25 polls before stop becomes true.
     */
    static class SleepThread extends Thread
    {

        // Read by awaitConnection while it spins, so it must be volatile.
        private volatile boolean stop;
        private final long timeout;

        /**
         * A daemon thread, so a timer left running never keeps the JVM alive; awaitConnection
         * passes false so the wait starts unstopped.
         */
        SleepThread(boolean initialStop, long timeout)
        {
            stop = initialStop;
            this.timeout = timeout;
            setDaemon(true);
        }

        // Sets stop once the timeout has run out; a timeout <= 0 waits until stopped.
        @Override
        public void run()
        {
            // The end time is fixed when run starts, so the window is measured from the sleeper's
            // start, not from its construction.
            long end = System.currentTimeMillis() + timeout;
            try
            {
                while(!stop && (timeout <= 0 || System.currentTimeMillis() < end))
                {
                    // Sleeping in 10 ms steps limits how late a timeout or an early stop is
                    // noticed.
                    Thread.sleep(10);
                }
            }
            catch(InterruptedException e)
            {
            }
            // stop is set on every exit, including an interrupt, so awaitConnection's spin ends;
            // if no result is stored yet, awaitConnection reports it as a timeout.
            stop = true;
        }

        boolean getStop()
        {
            return stop;
        }

        /**
         * SocketThread.run calls this to end the wait early; the sleeper's loop then exits on its
         * next poll.
         */
        void setStop(boolean stop)
        {
            this.stop = stop;
        }
    }
}
