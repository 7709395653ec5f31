package com.t4l.io.remote;

import com.t4l.io.ResourceWriter;

/**
 * Writes a resource that a published site needs on its server.
 */
public interface RemoteResourceWriter extends ResourceWriter {
}
