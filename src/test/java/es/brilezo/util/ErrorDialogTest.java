package es.brilezo.util;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ErrorDialogTest {

    @Test
    public void showsInnermostCauseCutAfterItsLastException() throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ErrorDialog(null, new RuntimeException("envoltura", new IOException("java.io.IOException: disco lleno")));
            }
        });
        ErrorDialog d = null;
        for (int i = 0; i < 100 && d == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ErrorDialog && w.isShowing())
                    d = (ErrorDialog) w;
        }
        try {
            assertEquals(": disco lleno", find(d, JTextArea.class).getText());
        } finally {
            d.dispose();
        }
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
