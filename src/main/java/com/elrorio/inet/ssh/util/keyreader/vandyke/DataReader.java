/*
 * Makes the sshcom package's DataReader available in this package under the same name.
 */
package com.elrorio.inet.ssh.util.keyreader.vandyke;

import java.io.InputStream;

public class DataReader extends com.elrorio.inet.ssh.util.keyreader.sshcom.DataReader {

    public DataReader(InputStream input) {
        super(input);
    }
}
