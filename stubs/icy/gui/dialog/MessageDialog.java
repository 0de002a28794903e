// Stand-in for the Icy host's message dialog, which no registry serves: it prints the message
// on standard output instead of showing a window.
package icy.gui.dialog;

public class MessageDialog {

	public static void showDialog(String message) {
		System.out.println(message);
	}
}
