/*
 * Worker thread for an Fxp transfer that sends prefix plus the path as a command on the target
 * session. Any exception is reported to listeners through fireFxpFailed, on this thread.
 */
package com.elrorio.inet.ftp;

public class FxpStor extends Thread {
    private Fxp fxp;
    private Ftp source;
    private Ftp target;
    private String path;

    private final static String prefix; 

    public FxpStor(Fxp fxp, Ftp source, Ftp target, String path){
        this.fxp = fxp;
        this.source = source;
        this.target = target;
        this.path = path;
    }

    public void run(){
        try {
            target.issueCommand(prefix + path);
        } catch (Exception e) {
            fxp.fireFxpFailed(source,target,path,e);
        }
    } 
    
    static {
         prefix = "".intern();
    }
}
