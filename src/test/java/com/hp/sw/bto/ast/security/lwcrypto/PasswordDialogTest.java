package com.hp.sw.bto.ast.security.lwcrypto;

import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.TEXT;
import static com.hp.sw.bto.ast.security.lwcrypto.PBECipherTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 11: the password asked from the user. Needs a display (the README runs the tests under
 * Xvfb).
 */
public class PasswordDialogTest {
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the dialog, types the password and presses OK, as a user would. */
    static void answerDialog(String password) throws Exception {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // As a user would, answer once the dialog is up: JOptionPane clears the
                    // answer when its componentShown event arrives, which may still be queued.
                    Thread.sleep(500);
                    SwingUtilities.invokeAndWait(() -> {
                        find(w, JPasswordField.class, null).setText(password);
                        find(w, JButton.class, "OK").doClick();
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void typedPasswordDecryptsWhatThatPasswordEncrypted() throws Exception {
        String encrypted = LWCryptoFactory.generatePBECipher(null, "typed", true).encrypt(TEXT);
        Thread user = new Thread(() -> {
            try {
                answerDialog("typed");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        Properties ask = props("queryInitDataFromUser", "true", "initDataDialogHeader", "Test",
                "initDataDialogLabel", "Password:");
        assertEquals(TEXT, LWCryptoFactory.generatePBECipher((Properties) ask.clone(), null, false).decrypt(encrypted));
        user.join();
        // The answer is reused: no second dialog, which nobody would answer.
        assertEquals(TEXT, LWCryptoFactory.generatePBECipher(ask, "ignored", false).decrypt(encrypted));
        // Nothing is left to keep the program running once the dialog has closed.
        for (Frame frame : Frame.getFrames()) {
            assertFalse(frame.isDisplayable());
        }
    }
}
