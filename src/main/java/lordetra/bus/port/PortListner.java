/*
 * Callbacks a port handler uses to deliver received bytes, signal a connection and report errors.
 */
package lordetra.bus.port;

import java.nio.ByteBuffer;

public interface PortListner {
    /**
     * bytes recive
     * @param data
     */
    public void recive(ByteBuffer data);


    public void onConnected();
    
    public void onError(Throwable thr);
}
