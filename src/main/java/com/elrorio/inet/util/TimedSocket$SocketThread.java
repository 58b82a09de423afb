package com.elrorio.inet.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class TimedSocket$SocketThread extends Thread
{

        public TimedSocket$SocketThread(InetAddress address, int port, long timeout)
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

        public TimedSocket$SocketThread(String host, int port, long timeout)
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

        public TimedSocket$SocketThread(InetAddress address, int port, long timeout, int sendBufferSize, int receiveBufferSize)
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

        public TimedSocket$SocketThread(InetAddress address, int port, InetAddress localAddress, int localPort, long timeout)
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

        public TimedSocket$SocketThread(InetAddress address, int port, InetAddress localAddress, int localPort, long timeout, int sendBufferSize, int receiveBufferSize)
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

        public TimedSocket$SocketThread(InetAddress address, int port, long timeout, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String proxyType)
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

        public TimedSocket$SocketThread(String host, int port, long timeout, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String proxyType)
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

        @Override
        public void run()
        {
            Socket socket2 = null;
            running = true;
            // Retry until a socket is obtained, an error occurs or the caller stops the attempt.
            while(true) 
                try
                {
                    if(!running)
                        break;
                    
                    if(localAddress != null)
                    {
                        socket2 = new Socket(address, port, localAddress, localPort);
                        configureBuffers(socket2);
                        running = false;
                        break;

                    }
                    if(useProxy)
                    {
                        socket2 = getSocketUsingProxy();
                        if(socket2 != null)
                        {
                            configureBuffers(socket2);
                            running = false;
                            break;
                        } else
                        {
                            continue;
                        }
                    }
                    socket2 = new Socket(address, port);
                    configureBuffers(socket2);
                    running = false;
                    break;
                }
                catch(ConnectException he)
                {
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
                    e.printStackTrace();
                    exception = new IOException(e.getMessage());
                    running = false;
                    break;
                }
            socket = socket2;
            sleeper.setStop(true);

        }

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
            if(address == null)
                realHost = host;
            else
                realHost = address.getHostAddress();
            try
            {
                tempProxy.connect(null, realHost, port, timeout);
                tempSocket = tempProxy.getSocket();
            }
            catch(Exception e) { }
            return tempSocket;
        }

        public Socket getSocket()
        {
            return socket;
        }

        public boolean isConnected()
        {
            return socket != null;
        }

        public boolean isError()
        {
            return exception != null;
        }

        public boolean isRunning()
        {
            return running;
        }

        public void setRunning(boolean r)
        {
            running = r;
        }

        public IOException getException()
        {
            return exception;
        }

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

        private void setSleeper(TimedSocket$SleepThread s)
        {
            sleeper = s;
        }

        static void attachSleeper(TimedSocket$SocketThread socketThread, TimedSocket$SleepThread sleeper)
        {
            socketThread.setSleeper(sleeper);
        }

        private volatile Socket socket;
        private InetAddress address;
        private int port;
        private IOException exception;
        private long timeout;
        private InetAddress localAddress;
        private int localPort;
        private boolean running;
        private int sendBufferSize;
        private int receiveBufferSize;
        private boolean useProxy;
        private String proxyHost;
        private int proxyPort;
        private String proxyUser;
        private String proxyPassword;
        private String proxyType;
        private String host;
        private TimedSocket$SleepThread sleeper;
        private static final String strings[];
        
        // Decodes the string table.
        static 
        {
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
