/*
 * Copies files directly between two Ftp sessions and reports progress to FxpListener objects.
 * transfer connects both sides, sends a command on the source and forwards part of the reply to
 * the destination. It then runs an FxpRetr thread on the source and an FxpStor thread on the
 * destination, and blocks until the store thread ends. transferDir walks a tree recursively
 * through transfer. mtransfer copies the matching files in the source's current directory.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.filter.StandardNameFilterFactory;
import com.elrorio.util.filter.NameFilter;
import com.elrorio.util.filter.NameFilterFactory;
import com.elrorio.util.filter.DefaultNameFilter;
import com.elrorio.util.StringUtil;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Fxp { 
    /**
     * add and remove replace this vector with a changed copy and never edit it in place; the fire
     * methods read the field again on every loop step.
     */
    private Vector listeners = new Vector();
    private final static NameFilterFactory filterFactory = new StandardNameFilterFactory();

    private final static String[] strings = {
        "",
        ""
    };

    /**
     * There is no duplicate check, so a listener registered twice receives every event twice.
     */
    public synchronized void addFxpListener(FxpListener listener){
        Vector tmp = (Vector) listeners.clone();
        tmp.addElement(listener);
        synchronized(this) {
            listeners = tmp;
        }
    }

    /**
     * Does nothing when the listener is absent; removeElement drops only the first occurrence of a
     * listener that was added more than once.
     */
    public synchronized void removeFxpListener(FxpListener listener) {
        if(listeners.contains(listener)) {
            Vector tmp = (Vector) listeners.clone();
            tmp.removeElement(listener);
            synchronized(this) {
                listeners = tmp;
            }
        }
    }

    /**
     * Only a side that reports not connected is connected, so an already open session is reused as
     * it is.
     */
    private void connectBoth(Ftp sourceFtp, Ftp destFtp) throws FtpException {
        if (!sourceFtp.isConnected()) 
        {
            sourceFtp.connect();
        }
        if (!destFtp.isConnected()) 
        {
            destFtp.connect();
        }
    }

    public void transferDir(Ftp sourceFtp, Ftp destFtp, String filename) 
            throws FtpException {

        connectBoth(sourceFtp, destFtp);
        // Both current directories are saved so the finally block can put each session back, which
        // lets a recursive call return its parent's listing loop to the right place.
        String  savePathSource = sourceFtp.getDir(),
                savePathDest = destFtp.getDir();
        FtpException exception = null;

        sourceFtp.setDir(filename);
        try {
            // Any exception from makeDir is ignored, so a directory that could not be created only
            // shows up as an error at the following setDir.
            destFtp.makeDir(filename);
        } catch (Exception e){
            // the directory may already exist
        }
        destFtp.setDir(filename);
        try {
            Enumeration filesList = sourceFtp.getDirListing();
            FtpFile file;
            while (filesList.hasMoreElements()) {
                file = (FtpFile)filesList.nextElement();
                if (!file.isDirectory())
                    transfer(sourceFtp,destFtp,file.getFilename());
                else 
                    transferDir(sourceFtp,destFtp,file.getFilename());
            }
        } catch (FtpException ex) {
            // Only an FtpException is held and rethrown after both directories are restored; other
            // exceptions still pass through the same finally block.
            exception = ex;
        } finally {
            sourceFtp.setDir(savePathSource);
            destFtp.setDir(savePathDest);
            if (exception != null) 
                throw exception;

        }
    }

    public void transfer(Ftp sourceFtp, Ftp destFtp, String filename) 
            throws FtpException {
        connectBoth(sourceFtp, destFtp);
        fireFxpStart(sourceFtp,destFtp, filename); 
       
        // The fifth whitespace-separated token of the reply, minus its first character and cut at
        // the index lastIndexOf returns, is sent to destFtp after strings[0]. A reply with fewer
        // than five tokens makes nextToken throw NoSuchElementException.
        String passiveStr = sourceFtp.issueCommand(strings[1]); 
        StringTokenizer stringTok = new StringTokenizer(passiveStr);
        //skip the first four tokens
        for (int i = 0; i < 4; i ++) 
            stringTok.nextToken();
        String addressToken = stringTok.nextToken(); 
        String address = addressToken.substring(1,
                addressToken.lastIndexOf(""));

        destFtp.issueCommand(strings[0] + address);

        FxpRetr retrThread = new FxpRetr(this,sourceFtp,destFtp,
                filename);
        // The retrieve thread starts before the store thread, and errors in either one reach
        // listeners through fireFxpFailed instead of being thrown from this method.
        retrThread.start();
      
        FxpStor storThread = new FxpStor(this,sourceFtp,destFtp,
                filename);
        storThread.start();
        
        //wait for stor to finish
        while (storThread.isAlive()) {
            try { 
                Thread.sleep(100);
            } catch (Exception e) {
               
            }
        }

        fireFxpEnd(sourceFtp,destFtp,filename);
    }

    public void mtransfer(Ftp sourceFtp, Ftp destFtp, String filename)
            throws FtpException {
        // Directories in the source's current listing are skipped, and each matching file goes
        // through transfer in turn, so an exception stops the remaining files.
        NameFilter matcher = createMatcher(filename);
        Enumeration filesList = sourceFtp.getDirListing();
        FtpFile file;
        String name;
        while (filesList.hasMoreElements()) {
            file = (FtpFile)filesList.nextElement();
            name = file.getFilename();
            if (!file.isDirectory() && matcher.matches(name))
                transfer(sourceFtp,destFtp,name);
        }
    }

    protected void fireFxpStart(Ftp sourceFtp,Ftp destFtp, 
            String filename) {
        FxpStartEvent startEvent = new FxpStartEvent(sourceFtp,
                destFtp, filename);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)(listeners).elementAt(i)).fxpStart(startEvent);
        }
    }
   
    protected void fireFxpEnd(Ftp sourceFtp,Ftp destFtp,
            String filename) {
        FxpEndEvent endEvent = new FxpEndEvent(sourceFtp,destFtp,
                filename);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)(listeners).elementAt(i)).fxpEnd(endEvent);
        }
    }
   
    protected void fireFxpFailed(Ftp sourceFtp,Ftp destFtp,
            String filename,Exception exception) {
        FxpFailedEvent failedEvent = new FxpFailedEvent(sourceFtp,
                destFtp, filename,exception);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)(listeners).elementAt(i)).fxpFailed(failedEvent);
        }
    }
    
    /**
     * A pattern without text gets a DefaultNameFilter, and any error from the factory is wrapped
     * in an FtpException.
     */
    private NameFilter createMatcher(String path) throws FtpException {
        try{
            return  StringUtil.hasText(path) ? filterFactory.create(path) : new DefaultNameFilter();
        } catch(Exception e){
            throw new FtpException(e);
        }
    }
}
