import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Class ICL7181Adapter intercepts application window
 * close event to terminate program.
 */
class ICL7181Adapter extends WindowAdapter {

	/**
	 * Closing the window ends the JVM, including the timer thread.
	 */
	public void windowClosing(WindowEvent e) {

		System.exit(0);
	}
}
