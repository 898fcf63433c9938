/*
 * ICL7181Host is a plain stand-in for the ICL host at the other end of the
 * emulator's TCP connection, not an ICL host.  It listens on the loopback
 * only, sends a first screen to each connection, prints each message the
 * emulator sends and shows it back on the next screen line.
 *
 * Run with: java stubs/ICL7181Host.java [port]   (default port 7181)
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ICL7181Host {

	/* codes read by ICL7181.fromHost */
	static final int ESC = 27;
	static final int LF = 10;
	static final int CR = 13;
	static final int KEYBOARD_BACK = 23;

	public static void main(String[] args) throws Exception {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7181;

		try (ServerSocket server =
			new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {

			System.out.println("ICL7181Host stand-in listening on port " + port);

			/* serve one connection after another */
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println("connected");
					serve(socket.getInputStream(), socket.getOutputStream());
				}
				catch (Exception x) {
					System.out.println(x);
				}
				System.out.println("disconnected");
			}
		}
	}

	/**
	 * Send the first screen, then answer each message ended by CR.
	 */
	static void serve(InputStream in, OutputStream out) throws Exception {

		/* clear screen, cursor to column 0 and row 0 (offset by 32), heading,
		   start of message, keyboard back */
		out.write(new byte[] { ESC, '5', 9, ' ', 11, ' ' });
		out.write("ICL 7181 host stand-in: type a line, press Enter. Pound, dollar, hash: ".getBytes("ISO-8859-1"));
		out.write(new byte[] { (byte) 156, '$', '#' });
		out.write(new byte[] { LF, ESC, '6', KEYBOARD_BACK });
		out.flush();

		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c != CR) {
				message.write(c);
				continue;
			}
			byte[] text = message.toByteArray();
			message.reset();

			/* ESC and a digit is a DAS key */
			if (text.length == 2 && text[0] == ESC) {
				text = ("DAS key " + (char) text[1]).getBytes("ISO-8859-1");
				System.out.println(new String(text, "ISO-8859-1"));
			}
			else {
				/* code 156 is the pound sign */
				System.out.println(new String(text, "ISO-8859-1").replace((char) 156, (char) 163));
			}

			/* trailing spaces dropped */
			int len = text.length;
			while (len > 0 && text[len - 1] == ' ') {
				--len;
			}

			/* received text on the next line, then start of message and keyboard back */
			out.write(LF);
			out.write(text, 0, len);
			out.write(new byte[] { LF, ESC, '6', KEYBOARD_BACK });
			out.flush();
		}
	}
}
