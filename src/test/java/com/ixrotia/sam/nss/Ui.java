/*
 * Drives the Swing dialogs by polling Window.getWindows for a showing window with a given title
 * that holds a component of a given type, then setting values on the event thread and clicking
 * buttons. Each helper waits for its own window, so the helpers must be called in the order the
 * program opens the dialogs; a window that never shows fails the test after about 30 seconds.
 */
package com.ixrotia.sam.nss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the program's Swing windows as a user would, finding the showing window by
 * its title and working its components on the event thread.
 */
final class Ui {

	static Window await(String title, Class<? extends Component> holding) throws InterruptedException {
		// 300 tries at 100 ms apart is about 30 seconds before failing.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// Only frames and dialogs carry a title; any other window gets null and never
				// matches.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
				// The component type tells windows with the same title apart and makes sure the
				// content has been added.
				if (w.isShowing() && title.equals(t) && find(w, holding, c -> true) != null) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + title);
	}

	/**
	 * Searches depth first and returns the first match in component order, looking inside each
	 * child container before moving to the next sibling.
	 */
	static <T> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void edt(Runnable action) throws Exception {
		// invokeAndWait returns only after the action has run, so the values are set before the
		// following press.
		SwingUtilities.invokeAndWait(action);
	}

	/** Presses later: the button may open a modal dialog of its own. */
	static void press(Window w, String text) {
		JButton button = find(w, JButton.class, b -> text.equals(b.getText()));
		// If no button has the text, find gives null and the method reference throws
		// NullPointerException here.
		SwingUtilities.invokeLater(button::doClick);
	}

	static void storeType(String label, boolean remember) throws Exception {
		Window w = await("Select Store Type", JComboBox.class);
		edt(() -> {
			find(w, JComboBox.class, c -> true).setSelectedItem(label);
			if (remember) {
				// doClick toggles, so this ticks the check box only if it starts unticked.
				find(w, JCheckBox.class, c -> true).doClick();
			}
		});
		press(w, "Ok");
	}

	static void close(String title, Class<? extends Component> holding) throws Exception {
		Window w = await(title, holding);
		// Sends the same event as the window's close box; the window's own close handling decides
		// the outcome.
		SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	static void message(String text) throws Exception {
		Window w = await("Message", JOptionPane.class);
		// The text must match the dialog's message exactly.
		assertEquals(text, find(w, JOptionPane.class, c -> true).getMessage());
		press(w, "OK");
	}

	static void file(File file) throws Exception {
		Window w = await("Open", JFileChooser.class);
		edt(() -> {
			JFileChooser chooser = find(w, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			// approveSelection acts like the Open button and closes the chooser.
			chooser.approveSelection();
		});
	}

	static void password(String title, String password) throws Exception {
		Window w = await(title, JPasswordField.class);
		edt(() -> find(w, JPasswordField.class, c -> true).setText(password));
		press(w, "OK");
	}

	static void pfx(File file, String password) throws Exception {
		message("Please select the pfx file");
		file(file);
		password("Enter PFX password", password);
	}

	static void certificate() throws Exception {
		Window w = await("Select Signing Certificate", JTable.class);
		// Picks the first row, the first certificate listed.
		edt(() -> find(w, JTable.class, c -> true).setRowSelectionInterval(0, 0));
		press(w, "OK");
	}

	static void origin(String answer) throws Exception {
		// The answer is the button label: "Allow", "Deny", "Always Allow" or "Always Deny".
		press(await("Confirm", JOptionPane.class), answer);
	}
}
