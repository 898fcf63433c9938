/*
 * AppletHost does an applet host's part for ICL7181 and no more: the applet
 * parameters come from name=value command-line arguments.
 *
 * Run with: java -cp target/icl7181.jar examples/AppletHost.java hostname=localhost port=7181 vcode=2
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost {

	@SuppressWarnings("removal")
	public static void main(String[] args) {

		Map<String, String> params = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// An argument with no '=' or with nothing before it is skipped; a repeated name keeps
			// its last value.
			if (eq > 0) {
				params.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}

		ICL7181 vdu = new ICL7181();
		vdu.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// A name not given on the command line gives null.
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});

		Frame frm = new Frame("ICL 7181 VDU Applet");
		frm.setResizable(false);
		frm.add(vdu);
		vdu.init();
		frm.pack();
		vdu.start();
		frm.pack();
		frm.setVisible(true);
		frm.addWindowListener(new WindowAdapter() {
			// A Frame does nothing on its close button by itself; exiting here ends the program
			// when the window is closed.
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}
}
