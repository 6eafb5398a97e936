/*
 * Reads interrupt packets from one USB device, found by fixed vendor and product IDs through the
 * libusb Java wrapper, on a background thread and passes each packet to a PortListner. The
 * constructor initializes libusb, checks once with peekDevice that the device can be opened, and
 * starts the thread. The thread runs loop until a USBException, then reports the error and polls
 * with peekDevice until the device returns, calling onConnected before reading again. isRunning,
 * cleared by closePort, stops both the reading and the polling.
 */
package lordetra.bus.port.usb;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;
import ch.ntb.usb.Usb_Bus;
import ch.ntb.usb.Utils;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordetra.bus.port.PortListner;

public class TMD1UsbHandler {

	public static final short VID = 0x04d8;
	public static final short PID = 0x0001;
	public static final short EP_addres = 0x81;
        public static final int READ_BUFFER_SIZE = 1024;
        public static final int DEFAULT_USB_WAIT_TIME_MS = 1500;
        
        private int usbWaitTimeMs = DEFAULT_USB_WAIT_TIME_MS;

	private Device tmd;
    private final PortListner listner;
    private final Thread loopthread;
    private final Usb_Bus bus;
    /**
     * Read across threads, so volatile lets the reader thread see closePort's stop signal.
     */
    private volatile boolean isRunning = true;
    
    private static final Logger logger = Logger.getLogger(TMD1UsbHandler.class.getName());


    public TMD1UsbHandler(final PortListner listner) throws Exception{      
        this(listner, DEFAULT_USB_WAIT_TIME_MS);

    }
    
	public TMD1UsbHandler(final PortListner listner,int usbwaittime) throws Exception{
                // Timeout in milliseconds for each interrupt read, which also bounds how long
                // closePort takes to stop the reader.
                usbWaitTimeMs = usbwaittime;

		LibusbJava.usb_init();
		LibusbJava.usb_find_busses();
		LibusbJava.usb_find_devices();
		
		bus = LibusbJava.usb_get_busses();
		Utils.logBus(bus);

         this.listner = listner;
        // Throws USBException when the device is absent, so construction fails and no thread is
        // started.
        peekDevice();

        loopthread = new Thread(new Runnable() {

            public void run() {

                while (isRunning) {

                    try {
                        loop();
                    } catch (USBException ex) {
                        logger.log(Level.SEVERE, null, ex);
                        Utils.logBus(bus);
                        listner.onError(ex);
                        logger.info("TMD disconnected");
                        waitConnection();
                    }

                }
            }

            private void waitConnection() {
                boolean isConnected = false;
                while (!isConnected && isRunning) {
                    try {
                        peekDevice();
                        isConnected = true;
                        listner.onConnected();
                        logger.info("TMD connected");
                    } catch (USBException ex) {
                        try {
                            // Failed probes are retried every 300 ms until the device answers or
                            // isRunning is cleared.
                            Thread.sleep(300);
                        } catch (InterruptedException ex1) {
                            logger.log(Level.SEVERE, null, ex1);
                        }
                        System.out.print('.');
                    }
                }
            }
        });

        loopthread.start();

	}
	
	protected void peekDevice() throws USBException{


		
		// The device is opened and closed straight away only as a check; loop reopens it for
		// reading.
		tmd = USB.getDevice(VID, PID);
		if (!tmd.isOpen()) {
			tmd.open(1,0,-1);	
		}
		tmd.close();
	}

   public void closePort(){
       if (loopthread.isAlive()){
            // Only signals the thread; the read in progress ends when data arrives or the wait
            // times out, after which loop closes the device.
            isRunning = false;
   
       }
    }
	
	protected void loop() throws USBException {

		if (!tmd.isOpen()) {
			tmd.open(1,0,-1);	
		}

		
		// one extra byte of room for the appended newline
		ByteBuffer readBuffer = ByteBuffer.allocate(tmd.getMaxPacketSize()+1);

		int readBytes=0;

        while (isRunning) {
            try {
                // Blocks up to usbWaitTimeMs; a timeout throws USBTimeoutException, which is
                // skipped.
                readBytes = tmd.readInterrupt(EP_addres, readBuffer.array(), tmd.getMaxPacketSize(), usbWaitTimeMs, false);
                logger.log(Level.FINE, "< {0} bytes ", readBytes);

                if (null != listner) {
                    // A new buffer per packet lets the listener keep it; for example, 8 bytes read
                    // give 9 bytes with the newline, position 9, not flipped.
                    ByteBuffer tmp = ByteBuffer.allocate(readBuffer.capacity());
                    tmp.put(readBuffer.array(), 0, readBytes);
                    tmp.put((byte) '\n');// append a newline terminator

                    try {
                        listner.recive(tmp);
                    } catch (Throwable thr) {
                        logger.log(Level.WARNING, "Error", thr);
                    }

                }
               
                readBuffer.clear();

            } catch (USBTimeoutException tex) {
                logger.finest("USB wait timeout...");
            }//ignore timeout exeptions

        }
        // Reached only after isRunning is cleared; a USBException leaves loop before this close.
        tmd.close();
    }
}
