/*
 * Locates a serial port by name through the RXTX library, keeping the match in portId, then
 * openPort registers this object for data-available events and sets the line parameters. Each
 * serialEvent drains the input stream into readBuffer by way of tmpReadBuffer and hands the
 * collected bytes to the listener through proccessBuffer, all on the event thread. write sends
 * bytes the other way, and portId is shared by opening, logging and getPortName.
 */
package lordetra.bus.port.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordetra.bus.port.PortListner;

/**
 * Opens a named serial port at 115200 baud, 8N1, and forwards received bytes to the listener in
 * chunks.
 */
public class SerialPortHandler implements SerialPortEventListener{

    /**
     * The native library is loaded once when the class initializes; if it cannot be found,
     * loadLibrary throws and the class is unusable.
     */
    static
    {
            // load the native RXTX library
            System.loadLibrary("rxtxSerial");       
            Logger.getLogger("").log(Level.FINE, "RXTX library loaded");

    } 
    
    protected final int READ_BUFFER_BASE_SIZE = 1;
    /**
     * Both read buffers share this capacity, which bounds how many bytes one batch delivered to
     * the listener can hold.
     */
    protected final int READ_BUFFER_SIZE = 1024;
    /**
     * A batch is delivered once fewer than this many bytes of room remain, that is, after more
     * than 768 of the 1024 bytes are filled.
     */
    protected final int READ_BUFFER_FLUSH_BORDER = 256;

    public final int PORT_SPEED_115200 = 115200;

    public SerialPortHandler(String portName, PortListner listner) throws PortInUseException,TooManyListenersException,UnsupportedCommOperationException,IOException
    {
            portId = null;
            serialPort = null;
            readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
            tmpReadBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
            this.listner = listner;
            // A missing port is reported as IllegalArgumentException before any open is attempted.
            boolean portFound = findPort(portName);
            if (!portFound)
                    throw new IllegalArgumentException("Can't find specified serial port");
            openPort();

    }

    public void setListner(PortListner listner)
    {
        this.listner = listner; 
    }

    protected void openPort() throws PortInUseException,TooManyListenersException,UnsupportedCommOperationException,IOException
    {
            logger.log(Level.INFO,"Opening port {0}", portId.getName());
            // Fails with PortInUseException if another owner still holds the port after waiting up
            // to OPEN_PORT_TIMEOUT milliseconds.
            serialPort = (SerialPort) portId.open(PORT_USER_DESCRIPTION, OPEN_PORT_TIMEOUT);
            try {
                //set event listner
                serialPort.addEventListener(this);
                // Without this, serialEvent would receive no DATA_AVAILABLE notifications for
                // incoming bytes.
                serialPort.notifyOnDataAvailable(true);

                serialPort.setSerialPortParams(PORT_SPEED_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                oStream = serialPort.getOutputStream();
                iStream = serialPort.getInputStream();
            } catch (Exception e) {
                // A port that could not be set up is released, so a later open does not find it in use.
                serialPort.close();
                throw e;
            }
    }

    public void closePort() throws IOException
    {
            serialPort.close();
    }



    public void write(ByteBuffer buffer) throws IOException
    {

            logger.log(Level.FINEST, "Writing to {0}: {1} bytes", new Object[]{portId.getName(), buffer.position()});
            // The bytes before the position are sent, as counted in the log line above.
            oStream.write(buffer.array(), buffer.arrayOffset(), buffer.position());
    }


    public OutputStream getOutSteam()
    {
            return oStream;
    }


    protected static final Logger logger = Logger.getLogger(SerialPortHandler.class.getName());
    protected Enumeration portList;
	protected CommPortIdentifier portId;
	protected SerialPort serialPort;
	protected OutputStream oStream;
	protected InputStream iStream;
	protected PortListner listner = null;	
    protected ByteBuffer tmpReadBuffer;
    protected ByteBuffer readBuffer;
    
    protected final String PORT_USER_DESCRIPTION = "SporttehTMDMonitorRW";
    protected final int OPEN_PORT_TIMEOUT = 500;


    protected boolean findPort(String portName)
    {
	boolean portFound = false;
	// Enumerates every port; portId is left at the last identifier examined, so openPort uses it
	// only after this returned true.
	portList = CommPortIdentifier.getPortIdentifiers();
	
	while(portList.hasMoreElements()) 
	{
		portId = (CommPortIdentifier)portList.nextElement();
		if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL) 
		{
			if(portId.getName().equals(portName)) 
			{
              
				logger.log(Level.FINE,"Found port: {0}", portName);
				portFound = true;
				break;
			}
		} 
	} return portFound;
}
   
    
     protected void proccessBuffer() {

         if(null != listner)
        {
            // A fresh buffer is handed over so the listener may keep it while readBuffer is
            // reused; its position sits after the copied bytes and is not flipped, so 300 bytes
            // read arrive with position 300.
            ByteBuffer tmp = ByteBuffer.allocate(readBuffer.capacity());
            // Flipping limits the copy to the bytes written since the last clear.
            readBuffer.flip();
            tmp.put(readBuffer);
                logger.log(Level.FINEST, "{0}: {1} bytes recieved", new Object[]{portId.getName(), readBuffer.position()});
                try{
                    listner.recive(tmp);
                }catch (Exception ex) {
                    logger.log(Level.WARNING, "Exeption during processing data processing: ", ex);
                }catch(Throwable t){
                    logger.log(Level.SEVERE, "Throwable", t);
                }
        }
        // Cleared even when there is no listener, so the batch's bytes are then dropped.
        readBuffer.clear();
    }
     

    /**
     * Synchronized so that events cannot interleave on the shared buffers; event types other than
     * DATA_AVAILABLE are ignored.
     */
    public synchronized void serialEvent(SerialPortEvent event)
    {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    int readBytes = 0;
                    //read all avilable data
                    while (iStream.available() > 0) {
                        // A single read takes no more than the room left in readBuffer.
                        readBytes = iStream.read(tmpReadBuffer.array(), 0, readBuffer.remaining());
                        // Because the read length was capped by remaining, this put fits; a short
                        // read copies only readBytes.
                        readBuffer.put(tmpReadBuffer.array(), 0, readBytes);
                        tmpReadBuffer.clear();

                        //flush if not enough room is left for the next read
                        if (readBuffer.remaining() < READ_BUFFER_FLUSH_BORDER) {
                            // Example: after reads totalling 800 bytes, remaining is 224, below
                            // 256, so those 800 bytes are delivered now and the buffer empties.
                            proccessBuffer();
                        }
                    }
                    //proccess remaind data in buffer
                    proccessBuffer();
                } catch (BufferOverflowException boe) {
                    // The drain stops at the first failure; bytes already in readBuffer stay there
                    // and are delivered with the next event's data.
                    logger.log(Level.SEVERE, "Read buffer overflow exeption", boe);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IO error in serial port data recide", e);                
                }
                break;
        }
    }

    /**
     * Lists only the names of serial-type ports, without opening them; the list may be empty.
     */
    public static List<String> getSerialPortIds() {
        Enumeration<CommPortIdentifier> pl = CommPortIdentifier.getPortIdentifiers();
        LinkedList<String> res = new LinkedList<String>();
        while (pl.hasMoreElements()) {
            CommPortIdentifier pId = pl.nextElement();
            if (pId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                res.add(pId.getName());
            }
        }

        return res;
    }


    public String getPortName() {
        return this.portId.getName();
    }

}
