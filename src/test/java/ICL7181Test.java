import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the emulator's classes joined as ICL7181.main joins them, with the
 * test itself as the host on the loopback.
 */
@SuppressWarnings("removal")
public class ICL7181Test {

	static final int ESC = 27;

	ServerSocket server;
	Socket host;
	Frame frame;
	ICL7181 vdu;
	ICL7181Canvas canvas;

	@Before
	public void openServer() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void closeAll() throws Exception {
		server.close();
		if (host != null) {
			host.close();
		}
		if (vdu != null) {
			vdu.destroy();
		}
		if (frame != null) {
			frame.dispose();
		}
	}

	/* as ICL7181.main: init, port argument, add to a frame, pack, start */
	void startVdu() {
		vdu = new ICL7181();
		vdu.init();
		vdu.setPort("" + server.getLocalPort());
		show();
	}

	void show() {
		canvas = vdu.myCanvas;
		frame = new Frame();
		frame.add(vdu);
		frame.pack();
		vdu.start();
		frame.pack();
		frame.setVisible(true);
	}

	void startConnected() throws Exception {
		startVdu();
		accept();
	}

	void accept() throws Exception {
		host = server.accept();
		host.setSoTimeout(5000);
		waitFor("Connected to localhost", () -> canvas.statusLine.equals("Connected to localhost"));
	}

	void send(int... codes) throws Exception {
		byte[] bytes = new byte[codes.length];
		for (int i = 0; i < codes.length; i++) {
			bytes[i] = (byte) codes[i];
		}
		host.getOutputStream().write(bytes);
	}

	void send(String text) throws Exception {
		host.getOutputStream().write(text.getBytes("ISO-8859-1"));
	}

	/* reads what the emulator sends up to and including CR */
	byte[] receive() throws Exception {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		InputStream in = host.getInputStream();
		int c;
		do {
			c = in.read();
			msg.write(c);
		} while (c != 13 && c >= 0);
		return msg.toByteArray();
	}

	/* polls under the emulator's lock, so a call of fromHost is never seen half done */
	void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			synchronized (vdu) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for: " + what + "; status: " + canvas.statusLine);
	}

	String row(int y) {
		return new String(canvas.screenBuffer[y]).replaceAll(" +$", "");
	}

	boolean rowIs(int y, String text) {
		return row(y).equals(text);
	}

	void assertCursor(int x, int y) {
		assertEquals("cursor", x + "," + y, canvas.getCursorX() + "," + canvas.getCursorY());
	}

	void press(int keyCode) {
		vdu.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	void ctrl(int keyCode) {
		press(KeyEvent.VK_CONTROL);
		press(keyCode);
		vdu.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
	}

	void type(String chars) {
		for (char c : chars.toCharArray()) {
			vdu.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		}
	}

	/* job 1 */
	@Test
	public void statusLineTellsConnectedLostAndNotResponding() throws Exception {
		startConnected();

		/* asking to connect while connected does not wait for the connection to end */
		Thread ask = new Thread(vdu.myNet::tryConnect);
		ask.start();
		ask.join(2000);
		assertFalse("tryConnect still waiting", ask.isAlive());

		host.close();
		waitFor("Connection lost", () -> canvas.statusLine.equals("Connection lost"));

		/* Enter when disconnected tries to connect again */
		server.close();
		type("\n");
		waitFor("not responding", () -> canvas.statusLine.equals("Host localhost is not responding"));
		assertEquals(ICL7181Canvas.sendMode, canvas.mode);
	}

	/* job 2 */
	@Test
	public void appletParametersChooseHostPortAndCode() throws Exception {
		vdu = new ICL7181();
		vdu.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
			public String getParameter(String name) {
				return name.equals("hostname") ? "localhost"
					: name.equals("port") ? "" + server.getLocalPort()
					: name.equals("vcode") ? "2" : null;
			}
		});
		vdu.init();
		show();
		accept();

		/* code 2: pound, dollar and hash as sent */
		send(156, '$', '#');
		waitFor("code 2 text", () -> rowIs(0, "\u00a3$#"));
	}

	/* job 3 */
	@Test
	public void hostDataIsShown() throws Exception {
		startConnected();

		/* text at column 5, row 3, the code and its coordinate sent apart;
		   code 156 as a coordinate is column 4 */
		send(9);
		Thread.sleep(100);
		send(32 + 5, 11, 32 + 3);
		send("HI");
		send(9, 156, 11, 32 + 4);
		send("ABCDEF");
		waitFor("addressed text", () -> rowIs(3, "     HI") && rowIs(4, "    ABCDEF"));

		/* line feed clears the rest of the line, start of message at the cursor */
		send(9, 32 + 6, 10, ESC, '6');
		waitFor("line feed", () -> rowIs(4, "    AB") && canvas.getSomY() == 5);
		assertEquals(0, canvas.getSomX());
		assertCursor(0, 5);

		/* rack up one line, then two */
		send(ESC, '9');
		waitFor("rack up 1", () -> rowIs(2, "     HI") && rowIs(3, "    AB"));
		send(ESC, '7');
		waitFor("rack up 2", () -> rowIs(0, "     HI") && rowIs(1, "    AB") && rowIs(3, ""));

		/* code 1: pound, dollar and hash rotate */
		send(9, 32, 11, 32 + 2);
		send(156, '$', '#', 23);
		waitFor("keyboard back", () -> vdu.typeMode);
		assertEquals("$#\u00a3", row(2));
		assertEquals(ICL7181Canvas.typeMode, canvas.mode);

		/* clear screen alone is shown at once */
		send(ESC, '5');
		waitFor("blank screen", () -> rowIs(0, "") && rowIs(1, "") && rowIs(2, ""));
		assertFalse("repaint left waiting", canvas.dirty);
	}

	/* job 4 */
	@Test
	public void keyboardEditsTheScreen() throws Exception {
		startVdu();
		type("ABC");
		press(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_INSERT);
		assertEquals("A BC", row(0));
		press(KeyEvent.VK_DELETE);
		press(KeyEvent.VK_DELETE);
		assertEquals("AC", row(0));
		assertCursor(1, 0);

		/* ctrl-Insert splits the line at the cursor, ctrl-Delete joins it again */
		ctrl(KeyEvent.VK_INSERT);
		assertEquals("A| C", row(0) + "|" + row(1));
		ctrl(KeyEvent.VK_DELETE);
		assertEquals("AC|", row(0) + "|" + row(1));

		/* End clears the line from the cursor, ctrl-Home sets the start of message */
		press(KeyEvent.VK_END);
		assertEquals("A", row(0));
		press(KeyEvent.VK_DOWN);
		ctrl(KeyEvent.VK_HOME);
		type("XYZ");
		press(KeyEvent.VK_UP);
		press(KeyEvent.VK_HOME);
		assertCursor(1, 1);
		press(KeyEvent.VK_RIGHT);
		type("\b");
		assertEquals("  YZ", row(1));

		/* ctrl-End clears the rest of the screen, ctrl-C the whole screen */
		press(KeyEvent.VK_RIGHT);
		press(KeyEvent.VK_RIGHT);
		ctrl(KeyEvent.VK_END);
		assertEquals("A|  Y", row(0) + "|" + row(1));
		type("\u0003");
		assertEquals("", row(0));
		assertCursor(0, 0);
	}

	/* job 5 */
	@Test
	public void enterSendsFromStartOfMessageToCursor() throws Exception {
		startConnected();
		send("NAME:");
		send(ESC, '6', 23);
		waitFor("start of message", () -> canvas.getSomX() == 5 && vdu.typeMode);
		type("JOHN");
		type("\n");
		assertEquals("JOHN\r", new String(receive(), "ISO-8859-1"));
		waitFor("scan ended", () -> !vdu.cursorScan);
		assertCursor(9, 0);
		assertEquals(ICL7181Canvas.recvMode, canvas.mode);

		/* Esc gives the keyboard back */
		press(KeyEvent.VK_ESCAPE);
		assertTrue(vdu.typeMode);
		assertEquals(ICL7181Canvas.typeMode, canvas.mode);
	}

	/* job 6 */
	@Test
	public void ctrlDigitSendsDasMessage() throws Exception {
		startConnected();
		ctrl(KeyEvent.VK_3);
		assertArrayEquals(new byte[] { ESC, '3', 13 }, receive());
		assertEquals(ICL7181Canvas.recvMode, canvas.mode);
	}

	@Test
	public void cursorWrapsAtScreenEdges() throws Exception {
		startConnected();
		press(KeyEvent.VK_UP);
		assertCursor(0, 24);
		press(KeyEvent.VK_DOWN);
		assertCursor(0, 0);
		press(KeyEvent.VK_LEFT);
		assertCursor(79, 24);
		press(KeyEvent.VK_RIGHT);
		assertCursor(0, 0);
		ctrl(KeyEvent.VK_RIGHT);
		assertCursor(0, 1);
		type("\b");
		assertCursor(79, 0);
		press(KeyEvent.VK_UP);
		type("Z");
		assertCursor(0, 0);
		assertEquals('Z', canvas.getCharAt(79, 24));

		/* host text wraps from the last position to the top; line feed on the last row too */
		send(9, 32 + 79, 11, 32 + 24);
		send("PQ");
		waitFor("text wrapped", () -> canvas.getCharAt(79, 24) == 'P' && rowIs(0, "Q"));
		send(11, 32 + 24, 10);
		waitFor("line feed wrapped", () -> canvas.getCharAt(79, 24) == ' ');
		assertCursor(0, 0);
	}

	@Test
	public void insertAndDeleteLineMoveRowsBelow() throws Exception {
		startVdu();
		type("ABCD");
		canvas.setCharAt('E', 0, 1);
		canvas.setCharAt('L', 0, 24);

		/* the rest of the row goes to the next, the rows below move down, the last is lost */
		canvas.insertLineAt(2, 0);
		assertEquals("AB|  CD|E|", row(0) + "|" + row(1) + "|" + row(2) + "|" + row(24));

		/* and back: the rows below move up, the last is blank */
		canvas.setCharAt('L', 0, 24);
		canvas.deleteLineAt(2, 0);
		assertEquals("ABCD|E|L|", row(0) + "|" + row(1) + "|" + row(23) + "|" + row(24));
	}

	@Test
	public void code1RotationIsUndoneWhenSending() throws Exception {
		startConnected();
		send(ESC, '6', 156, '$', '#', 23);
		waitFor("code 1 text", () -> vdu.typeMode && rowIs(0, "$#\u00a3"));
		type("\n");
		assertArrayEquals(new byte[] { (byte) 156, '$', '#', 13 }, receive());
	}

	@Test
	public void badParameterTextKeepsDefaults() throws Exception {
		vdu = new ICL7181();
		vdu.init();
		vdu.setPort("port");
		vdu.setVduCode("two");
		assertEquals(7181, vdu.port);
		assertFalse(vdu.vduCode2);
		vdu.setVduCode("1");
		assertFalse(vdu.vduCode2);
		vdu.setVduCode("2");
		assertTrue(vdu.vduCode2);
	}
}
