import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ICL7181 is the main class for the Applet (and Application)
 * defining the emulation operation.
 */
public class ICL7181 extends Applet implements KeyListener {

	/* VDU screen geometry */
	static final int widthChars = 80;
	static final int heightChars = 25;
	static final int borderX = 5;
	static final int borderY = 5;

	/* font point size */
	static final int pointSize = 14;

	/* host connection default values */
	static final int portDefault = 7181;
	static final String hostDefault = "localhost";

	/* non-alpha characters available on keyboard */
	static final String nonAlphaChars =
		"0123456789:;<=>? !\"#" + (char) 163 + "%&'()*+,-./@_[$]^~{|}";

	/* timer period (milliseconds) */
	static final long timerPeriod = 20;

	/* VDU screen object */
	ICL7181Canvas myCanvas;

	/* network connection object */
	ICL7181Network myNet;

	/* timer object */
	Timer timer;

	/* scanning cursor mode instance variables */
	volatile boolean cursorScan;
	int scanX;
	int scanY;

	/* buffer for outgoing (to host) data */
	byte[] outBuf;
	int outIdx;

	/* ctrl key pressed */
	boolean ctrlPressed;

	/* keyboard controlled typing mode */
	boolean typeMode;

	/* VDU code 2 or code 1 */
	boolean vduCode2;

	/* pending escape code, 0 if none */
	int afterESCChar;

	/* connection to host parameters */
	int port;
	String host;

	/**
	 * Called once to intialise applet.
	 */
	public void init() {

		setLayout(new BorderLayout());

		Panel pCanvas = new Panel();

		myCanvas = new ICL7181Canvas(widthChars, heightChars, borderX, borderY,
			pointSize);

		pCanvas.add(myCanvas);
		pCanvas.setBackground(Color.black);

		add(pCanvas, BorderLayout.WEST);

		/* key events now received by canvas */
		myCanvas.addKeyListener(this);

		cursorScan = false;
		// Negative scan coordinates mean no cursor scan is in progress; timerAction treats scanX
		// below zero as the start of a new scan.
		scanX = scanY = -1;

		timer = new Timer();

		/* buffer big enough for 1 data screen */
		outBuf = new byte[widthChars * heightChars + 10];
		// The extra 10 bytes leave room for the ESC and digit of a DAS message and the trailing
		// carriage return. A full screen scan is 2000 characters plus the CR.
		outIdx = 0;

		ctrlPressed = false;
		typeMode = true;

		vduCode2 = false;

		host = hostDefault;
		port = portDefault;

		/* get any applet parameters, may override defaults */
		getAppletParams();

		/* schedule timer each timer period */
		timer.schedule(new TimerTask() {
			// The task runs on the Timer thread, so timerAction is synchronized with fromHost and
			// processKey to keep the cursor and outBuf state consistent.
			public void run() { timerAction(); }
		}, timerPeriod, timerPeriod);
	}

	/**
	 * Describe applet parameters.
	 */
	public String[][] getParameterInfo() {

		return new String[][] {
			{ "hostname", "String", "host name" },
			{ "port", "int", "port" },
			{ "vcode", "int", "vdu code (1 or 2)" }
			};
	}

	/**
	 * Get applet parameters.
	 * This method called by init() method.
	 */
	void getAppletParams() {

		// Any failure while reading parameters, including when run as an application with no
		// applet context, leaves the defaults in place.
		try {
			String sParam;
			
			sParam = getParameter("hostname");
			if (sParam != null) {
				host = sParam;
			}

			sParam = getParameter("port");
			if (sParam != null) {
				setPort(sParam);
			}
			
			sParam = getParameter("vcode");
			if (sParam != null) {
				setVduCode(sParam);
			}
		}
		catch (Throwable x) {
		}
	}

	/**
	 * Set host name from parameter.
	 */
	public void setHostName(String hostName) {

		host = hostName;
	}

	/**
	 * Set port from parameter.
	 */
	public void setPort(String portText) {

		try {
			// A non-numeric port leaves the previous port unchanged.
			port = Integer.parseInt(portText);
		}
		catch (NumberFormatException x) {
		}
	}

	/**
	 * Set VDU code from parameter, code 1 default.
	 */
	public void setVduCode(String vduCodeText) {

		try {
			// Any value other than 2, or unparsable text, leaves code 1 in effect.
			if (Integer.parseInt(vduCodeText) == 2) {
				vduCode2 = true;
			}
		}
		catch (NumberFormatException x) {
		}
	}

	/**
	 * Set status text.
	 */
	public void setStatus(String s) {

		myCanvas.setStatus(s);
	}

	/**
	 * Called to start applet after intialisation in init().
	 */
	public void start() {

		myCanvas.resizeCanvas();
		myCanvas.updateDisplay();
		myCanvas.requestFocus();

		/* create network connection to host */
		myNet = new ICL7181Network(this, host, port);
	}

	/**
	 * Called when the applet is removed, stops the timer started in init().
	 */
	public void destroy() {

		timer.cancel();
	}

	/**
	 * Called from the network connection to display data from host.
	 *
	 * @param buf buffer containing array of chars to be processed.
	 * @param amt number of characters in buffer.
	 */
	public synchronized void fromHost(byte[] buf, int amt) {

		int curChar;
		int cursX;
		int cursY;
		int cursXOld;
		int cursYOld;

		/* any screen change flag */
		boolean anyScreenChange = false;

		/* if cursor scanning disable program controlled mode */
		if (cursorScan) {
			// Host data arriving during a cursor scan is discarded, so the screen being sent is
			// not altered mid-scan.
			return;
		}

		/* VDU into program controlled mode */
		typeMode = false;
		myCanvas.setMode(ICL7181Canvas.recvMode);

		/* note initial cursor position */
		cursXOld = cursX = myCanvas.getCursorX();
		cursYOld = cursY = myCanvas.getCursorY();

		for (int i = 0; i < amt; i++) {

			/* get current received character */
			curChar = buf[i];
			if (curChar < 0) {
				// Bytes are signed in Java; this maps them to 0..255 so codes such as 156 compare
				// correctly.
				curChar += 256;
			}

			/* test for unescaped ASCII control character */
			if (afterESCChar == 0 && curChar < 32) {
				switch (curChar) {

				/* clear rest of line and move to start of next line */
				case 10:
					myCanvas.clearLineFrom(cursX, cursY);
					cursX = 0;
					// A line feed on the last row wraps to the top row rather than scrolling.
					if (cursY == heightChars - 1) {
						cursY = 0;
					}
					else {
						++cursY;
					}
					anyScreenChange = true;
					break;

				/* ignored characters */
				case 7:
				case 22:
					break;

				/* return to keyboard controlled mode */
			   case 23:
					typeMode = true;
					myCanvas.setMode(ICL7181Canvas.typeMode);
					break;

				/* set following char as the escape code */
				default:
					// Any other control code, including ESC (27), 9 and 11, is held and applied to
					// the next character.
					afterESCChar = curChar;
				}
			}
			else if (afterESCChar != 0) {

				switch (afterESCChar) {

				/* escape X co-ordinate */
				case 9:
					if (curChar == 156) {
						// Code 156 in a coordinate is treated as 36, giving position 4.
						curChar = 36;
					}
					if (curChar >= 32 && curChar < 112) {
						// Coordinates are offset by 32. For example, character 'A' (65) gives
						// column 33, and the accepted range 32..111 gives columns 0..79.
						cursX = curChar - 32;
					}
					break;

				/* escape Y co-ordinate */
				case 11:
					if (curChar == 156) {
						curChar = 36;
					}
					// Rows accept 32..56, giving rows 0..24 of the 25-line screen.
					if (curChar >= 32 && curChar < 57) {
						cursY = curChar - 32;
					}
					break;

				/* ESC anything following leads to this */
				case 27:
					switch (curChar) {

					case 53:
						myCanvas.clearScreen();
						anyScreenChange = true;
						break;

					case 54:
						myCanvas.setSomPos(cursX, cursY);
						anyScreenChange = true;
						break;

					case 57:
						myCanvas.rackUp(1);
						anyScreenChange = true;
						break;

					case 55:
						myCanvas.rackUp(2);
						anyScreenChange = true;
						break;
					}
					break;
				}

				/* done with the escape code */
				afterESCChar = 0;
			}
			else {

				/* pound sign displayed */
				if (curChar == 156) {
					curChar = 163;
				}
				else if (curChar == 27) {
					// A received ESC is shown as code 139. timerAction converts 139 back to 27
					// when sending.
					curChar = 139;
				}

				/* adjust for pound sign / crosshatch */
				if (!vduCode2) {
					// In code 1 the pound, dollar and hash codes rotate (163 to 36, 36 to 35, 35
					// to 163). timerAction applies the inverse rotation when sending.
					if (curChar == 163) {
						curChar = 36;
					}
					else if (curChar == 36) {
						curChar = 35;
					}
					else if (curChar == 35) {
						curChar = 163;
					}
				}

 				myCanvas.setCharAt((char) curChar, cursX, cursY);

				if (cursX < widthChars - 1) {
					++cursX;
				}
				else {
					cursX = 0;
					if (cursY < heightChars - 1) {
						++cursY;
					}
					else {
						cursY = 0;
					}
				}
			}
		}

		/* cursor position changed? */
		if (cursX != cursXOld || cursY != cursYOld) {
			myCanvas.setCursorPos(cursX, cursY);
			anyScreenChange = true;
		}

		/* any screen changes? */
		if (anyScreenChange) {
			myCanvas.updateDisplay();
		}
	}

	/**
	 * Add CR at end of line of characters in outBuf and send
	 * to host.
	 */
	synchronized void toHost() {

		/* add carriage return to end of line */
		outBuf[outIdx++] = 13;

		myNet.sendChars(outBuf, outIdx);
		outIdx = 0;

		myCanvas.setMode(ICL7181Canvas.recvMode);
	}

	/**
	 * KeyListener key pressed interface method.  Native key code
	 * definitions from java.awt.event.KeyEvent.
	 */
	public void keyPressed(KeyEvent e) {

		/* process certain keys */
		if (processKey(e.getKeyCode(), true)) {
			e.consume();
		}
	}

	/**
	 * KeyListener key typed interface method.
	 */
	public void keyTyped(KeyEvent e) {

		/* process certain keys */
		if (processKey(e.getKeyChar(), false)) {
			e.consume();

		}
	}

	/**
	 * KeyListener key released interface method.
	 */
	public void keyReleased(KeyEvent ke) {

		switch (ke.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			ctrlPressed = false;
			break;
		}
	}
	
	/**
	 * Process keyboard key press or typed.
	 *
	 * @return true is keypress consumed.
	 */
	synchronized boolean processKey(int keyType, boolean pressed) {

		int cursX;
		int cursY;
		int cursXOld;
		int cursYOld;
		boolean screenChange = false;
		boolean keyProcessed = true;

		/* note initial cursor location */
		cursXOld = cursX = myCanvas.getCursorX();
		cursYOld = cursY = myCanvas.getCursorY();

		/* program controlled mode? */
		if (!typeMode) {

			/* wait for ESC key to return to keyboard controlled mode */
			if (pressed && keyType == KeyEvent.VK_ESCAPE && !cursorScan) {
				typeMode = true;
				myCanvas.setMode(ICL7181Canvas.typeMode);
			}
		}
		else {

			/* keyboard controlled mode */
			if (pressed) {

				switch (keyType) {

				/* modifier keys */
				case KeyEvent.VK_CONTROL:
					ctrlPressed = true;
					break;

				/* cursor up */
				case KeyEvent.VK_UP:
					if (cursY == 0) {
						cursY = heightChars - 1;
					}
					else {
						--cursY;
					}
					break;

				/* cursor down */
				case KeyEvent.VK_DOWN:
					if (cursY == heightChars - 1) {
						cursY = 0;
					}
					else {
						++cursY;
					}
					break;

				/* cursor left */
				case KeyEvent.VK_LEFT:
					if (cursX == 0) {
						cursX = widthChars - 1;
						if (cursY == 0) {
							cursY = heightChars - 1;
						}
						else {
							--cursY;
						}
					}
					else {
						--cursX;
					}
					break;

				/* cursor right */
				case KeyEvent.VK_RIGHT:
					// Ctrl-Right acts as a newline, moving to column 0 of the next row.
					if (cursX == widthChars - 1 || ctrlPressed) {
						cursX = 0;
						if (cursY == heightChars - 1) {
							cursY = 0;
						}
						else {
							++cursY;
						}
					}
					else {
						++cursX;
					}
					break;

				/* home key or ctrl-home */
				case KeyEvent.VK_HOME:
	
					/* set start of message at cursor */
					if (ctrlPressed) {
						myCanvas.setSomPos(cursX, cursY);
						screenChange = true;
					}

					/* move cursor to start of message */
					else {
						cursX = myCanvas.getSomX();
						cursY = myCanvas.getSomY();
					}
					break;

				/* end key or ctrl-End */
				case KeyEvent.VK_END:

					/* clear current line from cursor to end */
					if (!ctrlPressed) {
						myCanvas.clearLineFrom(cursX, cursY);
					}

					/* clear rest of screen */
					else {
						myCanvas.clearScreenFrom(cursX, cursY);
					}
					screenChange = true;
					break;

				/* insert key or ctrl-Insert */
				case KeyEvent.VK_INSERT:

					/* insert char at cursor */
					if (!ctrlPressed) {
						myCanvas.insertCharAt(' ', cursX, cursY);
						screenChange = true;
					}

					/* insert line at cursor */
					else {
						myCanvas.insertLineAt(cursX, cursY);
						screenChange = true;
					}
					break;

				/* delete key or ctrl-Delete */
				case KeyEvent.VK_DELETE:

					/* delete char at cursor */
					if (!ctrlPressed) {
						myCanvas.deleteCharAt(cursX, cursY);
						screenChange = true;
					}

					/* delete line at cursor */
					else {
						myCanvas.deleteLineAt(cursX, cursY);
						screenChange = true;
					}
					break;

				/* ctrl-digit DAS keys */
				case KeyEvent.VK_1:
				case KeyEvent.VK_2:
				case KeyEvent.VK_3:
				case KeyEvent.VK_4:
				case KeyEvent.VK_5:
				case KeyEvent.VK_6:
				case KeyEvent.VK_7:
				case KeyEvent.VK_8:
				case KeyEvent.VK_9:
					
					/* is ctrl-key DAS message? */
					if (ctrlPressed) {
						typeMode = false;
						myCanvas.setMode(ICL7181Canvas.sendMode);
						// The first ctrl-digit when disconnected only attempts a connection; the
						// key must be pressed again to send.
						if (!myNet.isConnected()) {
							myNet.tryConnect();
						}

						/* build DAS message to send */
						else {
							outBuf[outIdx++] = 0x1b;
							// VK_1..VK_9 share the codes of the characters '1'..'9'.
							outBuf[outIdx++] = (byte) keyType;
							toHost();
						}
					}
					else {
						keyProcessed = false;
					}
					break;

				default:
					keyProcessed = false;
				}
			}

			/* keypress of printable keys */
			else if (keyType >= 32) {

				/* keypress of alpha / numeric keys? */
				if (
					(keyType >= 'A' && keyType <= 'Z') ||
					(keyType >= 'a' && keyType <= 'z') ||
					(nonAlphaChars.indexOf(keyType) >= 0)) { 

					myCanvas.setCharAt((char) keyType, cursX, cursY);

					/* move cursor right */
					if (cursX < widthChars - 1) {
						++cursX;
					}
					else {
						cursX = 0;
						if (cursY < heightChars - 1) {
							++cursY;
						}
						else {
							cursY = 0;
						}
					}
				}
			}

			/* keypress of control keys */
			else {

				switch (keyType) {

				/* ^C clear screen */
				case 3:
					myCanvas.clearScreen();
					myCanvas.setSomPos(0, 0);
					cursX = cursY = 0;
					screenChange = true;
					break;

				/* backspace */
				case 8:
					if (cursX > 0) {
						--cursX;
					}
					else {
						cursX = widthChars - 1;
						if (cursY > 0) {
							--cursY;
						}
						else {
							cursY = heightChars - 1;
						}
					}
					// Backspace moves left, wrapping to the previous row, and blanks the character
					// it lands on.
					myCanvas.setCharAt(' ', cursX, cursY);
					break;

				/* Enter key in keyboard controlled mode */
				case 10:
					typeMode = false;
					myCanvas.setMode(ICL7181Canvas.sendMode);
				
					if (!myNet.isConnected()) {
						myNet.tryConnect();
					}
					else {

						/* set cursor scan mode in timer thread */
						cursorScan = true;
					}
					break;

				/* ^S accepted but ignored */
				case 19:
					break;

				/* other control keys not processed */
				default:
					keyProcessed = false;
				}
			}
		}

		/* cursor position changed? */
		if (cursXOld != cursX || cursYOld != cursY) {
			screenChange = true;
			myCanvas.setCursorPos(cursX, cursY);
		}

		/* any screen changes? */
		if (screenChange) {
			myCanvas.updateDisplay();
		}
		return keyProcessed;
	}

	/**
	 * Executed by timer each period.  If cursor
	 * scanning building up message to send to host.
	 */
	synchronized void timerAction() {

		/* nothing to do unless cursor scanning */
		if (!cursorScan) {
			return;
		}

		int cursX;
		int cursY;

		cursX = myCanvas.getCursorX();
		cursY = myCanvas.getCursorY();

		/* start of scan: note cursor position as end of scan */
		if (scanX < 0) {

			scanX = cursX;
			scanY = cursY;

			/* move cursor to start of display message */
			cursX = myCanvas.getSomX();
			cursY = myCanvas.getSomY();
		}

		int curChar;
		// At most 5 characters are sent per 20 ms tick, so a full screen takes about 8 seconds.
		for (int i = 0; i < 5; i++) {
		
			/* get char at cursor and move to next char */
			curChar = myCanvas.getCharAt(cursX, cursY);

			/* displayed pound sign sent as code 156 */
			if (curChar == 163) {
				curChar = 156;
			}

			/* displayed escape character sent as ESC code */
			else if (curChar==139) {
				curChar = 27;
			}

			/* adjust for different code 1 char set pound sign crosshatch */
			if (!vduCode2) {
	
				// This is the inverse of the code 1 rotation in fromHost: 156 to 35, 36 to 156, 35
				// to 36.
				if (curChar == 156) {
					curChar = 35;
				}
				else if (curChar == 36) {
					curChar = 156;
				}
				else if (curChar == 35) {
					curChar = 36;
				}
			}
			outBuf[outIdx++] = (byte) curChar;

			/* move cursor right */
			if (cursX < widthChars - 1) {
				++cursX;
			}
			else {
				cursX = 0;
				if (cursY < heightChars - 1) {
					++cursY;
				}
				else {
					cursY= 0;
				}
			}

			/* built complete screen output to host? */
			if (cursX == scanX && cursY == scanY) {

				cursorScan = false;
				scanX = scanY = -1;

				toHost();
				break;
			}
		}
		myCanvas.setCursorPos(cursX, cursY);
		myCanvas.updateDisplay();
	}

	/**
	 * Application main executed by JVM.
	 */
	public static void main(String[] args) {

		Frame frm = new Frame("ICL 7181 VDU Emulation");
		frm.setResizable(false);

		ICL7181 vdu = new ICL7181();
		// init runs before the arguments are applied, so command-line values override the defaults
		// and any parameters.
		vdu.init();

		if (args.length > 0) {
			vdu.setHostName(args[0]);
		}
		if (args.length > 1) {
			vdu.setPort(args[1]);
		}
		if (args.length > 2) {
			vdu.setVduCode(args[2]);
		}

		frm.add(vdu);
		frm.pack();
		// start opens the connection, so the host and port must already be set at this point.
		vdu.start();

		frm.pack();
		frm.show();		
		frm.addWindowListener(new ICL7181Adapter());
	}
}
