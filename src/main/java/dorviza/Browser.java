/*
 * A Swing window with an input field on top and a split pane below, holding a URL list on the left
 * and a text pane on the right. The crawler classes fill it through setUrls and by writing to the
 * public jep field. Pressing Enter in the field only switches the pane to HTML.
 */
package dorviza;

import es.brilezo.util.Util;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class Browser extends JFrame {

    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    public JTextField jTextField1;
    public JEditorPane jep;
    private JList urlList;

    /**
     * The pane starts as plain text, so text set later shows markup as written rather than
     * rendering it.
     */
    public Browser() {
        initComponents();
        jep.setContentType("text/plain");
    }

    private void initComponents() {
        jTextField1 = new JTextField();
        jSplitPane1 = new JSplitPane();
        jScrollPane2 = new JScrollPane();
        urlList = new JList();
        jScrollPane1 = new JScrollPane();
        jep = new JEditorPane();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        jTextField1.setText("jTextField1");
        jTextField1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        getContentPane().add(jTextField1, BorderLayout.PAGE_START);

        // These five entries show only until setUrls runs, because setListData installs a new
        // model.
        urlList.setModel(new AbstractListModel() {

            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane2.setViewportView(urlList);

        jSplitPane1.setLeftComponent(jScrollPane2);

        jScrollPane1.setViewportView(jep);

        jSplitPane1.setRightComponent(jScrollPane1);

        getContentPane().add(jSplitPane1, BorderLayout.CENTER);

        pack();
    }

    private void jTextField1ActionPerformed(ActionEvent evt) {
        try {
            jep.setContentType("text/html");
        } catch (Exception ex) {
            Util.show(null, ex);
        }
    }

    /**
     * The content type is set before the text because changing it replaces the pane's document,
     * which would discard any text set earlier.
     */
    public void setPage(String text) {
        try {
            jep.setContentType("text/plain");
            jep.setText(text);
        } catch (Exception ex) {
            Util.show(null, ex);
        }
    }

    /**
     * goodones are positions in the array built from Urls, so the caller must count them over the
     * same iteration order. JList ignores indices beyond the list's end.
     */
    public void setUrls(Set<String> Urls, int[] goodones) {
        urlList.setListData(Urls.toArray());
        urlList.setSelectedIndices(goodones);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built and shown on the event thread, as Swing components require.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                new Browser().setVisible(true);
            }
        });
    }
}
