import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// Class responsible for making and managing the network connection.  
// Runs in its own thread.
class ICL7181Network extends Thread {

    int port;
    String hostname;
    Socket socket;
    ICL7181 owner;
    volatile boolean connected;

    ICL7181Network(ICL7181 owner, String name, int p)
    {
        port = p;
        hostname = name;
        this.owner = owner;
	connected = false;
	start();
    }

    public boolean isConnected()
    {
      return connected;
    }

    public synchronized void tryConnect()
    {
      notify();
    }

    // Tries to open the network connection.  A failure gets
    // reported to the user via the owner's setStatus method.
    // Returns true if the connection is up and running
    boolean establishConnection() 
    {
      // Set optimistically before the attempt and reset on failure. Callers reading isConnected
      // may briefly see true.
      connected =true;
 
      owner.setStatus("Connecting to "+hostname+" on port "+port);

      try {
        socket = new Socket(hostname, port);

       	owner.setStatus("Connected to "+hostname);
      } catch (Throwable e) {
        connected =false;
	// Matched by exception text, so wrapped causes carrying those names are also recognised.
	if (e.toString().lastIndexOf("UnknownHostException") >= 0)
          owner.setStatus("Unknown host: "+hostname);
	else if (e.toString().lastIndexOf("AccessControlException") >= 0)
          owner.setStatus("Security settings don't allow access to network!");
          else owner.setStatus("Host "+hostname+" is not responding");
      }

      return connected;
    }


    // Main method, it loops around, reading data from socket and
    // forwarding it on to owner.
    void inputLoop() 
    {
        try {
	   
		byte[] buf = new byte[4000];
		InputStream input = socket.getInputStream();
                int c = 0;

	     while (connected)
	       {
	         try {
		   // A read error is treated like end of stream. The loop ends and the connection is
		   // reported lost.
		   c = input.read(buf);
		 } catch (Throwable e) {
		   c = -1;
		 }
		 if (c<0)
                   {
		     connected = false;
		     owner.setStatus("Connection lost");
		     socket.close();
		   }
		 else
                   {
		     owner.fromHost(buf, c);
		   }
	       }
        } catch (Throwable e) {
	  e.printStackTrace();
        }
    }

    void sendChars(byte buf[], int len)
    {
      try {
        // Write failures are silently dropped. A dead connection is only detected by the read
        // side.
        OutputStream output = socket.getOutputStream();
        output.write(buf, 0, len);
      } catch (Throwable e) {
      }
    }

    public void run()
    {
      try {
        while (true)
          {
            if (!connected)
              establishConnection();
            if (connected)
              inputLoop();
            // run holds the monitor only while waiting, so tryConnect never waits for a
            // connection to end. Its notify wakes run for one more connection attempt.
            synchronized (this) {
              this.wait();
            }
	  }
      } catch (Throwable e) {
	  e.printStackTrace();
      }
    }
}
