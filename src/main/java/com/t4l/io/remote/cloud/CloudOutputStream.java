package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

/**
 * Exists to supply Cloud remotes to the shared remote output stream logic.
 */
public class CloudOutputStream extends RemoteOutputStream {

    /**
     * Create an output stream that can be used to write to a remote
     * file on the given remote
     * @param remote
     * @throws java.lang.Exception
     */
    public CloudOutputStream(Remote remote) throws Exception {
        super(remote);
    }

    /**
     * Factory hook through which the base stream obtains a Cloud instance.
     */
    public Remote getNewRemote(JFrame frame) {
        return new Cloud(frame);
    }

}
