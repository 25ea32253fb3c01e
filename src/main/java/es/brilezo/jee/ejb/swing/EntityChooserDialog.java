/*
 * Shows a modal window around an EntityEditor table so the user can pick entity keys of a given
 * class. The Seleccionar button stores the editor's selected keys, and the Ninguno button stores a
 * one-element list holding the NONE sentinel; both then hide the dialog, and showing it again
 * clears the previous result. Callers call setVisible(true), which blocks because the public
 * constructors make the dialog application-modal, and then read getSelectedPks or getSelectedPk,
 * where null means the window was closed without choosing.
 */
package es.brilezo.jee.ejb.swing;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EntityChooserDialog extends JDialog {

    public static interface EntityChooserColumnFilter{
        public String[] getHiddenColumns(Class<?> c);
    }

    /**
     * When set, each dialog built afterwards hides the columns it returns for its class; it is
     * read only in the constructor, so changing it later does not affect dialogs that already
     * exist.
     */
    public static EntityChooserColumnFilter columnFilter;

    /**
     * Sentinel placed in selectedPks by the Ninguno button; comparing by identity tells an
     * explicit "none" apart from a closed window, which leaves null.
     */
    public static final Object NONE = new Object();

    public EntityEditor ee;

    /**
     * Result of the last choice: null until a button is pressed, and reset to null each time the
     * dialog goes from hidden to shown.
     */
    public List selectedPks;


    Class clazz;

    private JButton dejarEnBlanco;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JButton seleccionarButton;

    private EntityChooserDialog( Window parent, boolean modal) {
        // With a modal dialog, setVisible(true) blocks until a button hides the window, so callers
        // can read the result on the next line.
        super( parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        super.setIconImage( new ImageIcon( getClass().getResource("iconoLupa.png")).getImage());
        initComponents();
    }

    public EntityChooserDialog( Window parent, Class c) throws Exception{
        // Read-only but creatable chooser, with back references and no preset keys.
        this( parent, c, false, true, false, true, null);
    }

    public EntityChooserDialog( Window parent, Class c, boolean editable, boolean creable, boolean deletable, boolean backrefs, List pks) throws Exception{
        this( parent, true );
        clazz = c;

        ee = new EntityEditor( c, editable, creable, deletable, true, backrefs, true, null, pks);
        ee.setHorizontalScrollBars(true);
        // Single selection by default; setMultipleSelection and setSingleSelection switch this
        // same selection model later.
        ee.entityTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        ee.entityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Keeps Seleccionar enabled exactly while some row is selected.
                if( ee.entityTable.getSelectedRow() != -1 ){
                    seleccionarButton.setEnabled(true);
                }
                else
                    seleccionarButton.setEnabled(false);
            }
        });
        if( columnFilter != null )
            ee.removeColumns( columnFilter.getHiddenColumns(c));
        // State before any selection event: enabled only when the editor's model already holds
        // keys.
        seleccionarButton.setEnabled( ee.etm.pks.size() > 0 );
        jPanel2.add( ee );
        setSize( 800, 600 );
        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so closing only hides the window
        // and the dialog can be shown again with its editor intact.
        setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );

    }

    private void initComponents() {
        jPanel2 = new JPanel();
        jPanel1 = new JPanel();
        seleccionarButton = new JButton();
        dejarEnBlanco = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jPanel2.setLayout(new BorderLayout());
        getContentPane().add(jPanel2, BorderLayout.CENTER);

        seleccionarButton.setText("Seleccionar");
        seleccionarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                seleccionarButtonActionPerformed(evt);
            }
        });
        jPanel1.add(seleccionarButton);

        dejarEnBlanco.setText("Ninguno");
        dejarEnBlanco.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dejarEnBlancoActionPerformed(evt);
            }
        });
        jPanel1.add(dejarEnBlanco);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }

    private void seleccionarButtonActionPerformed(ActionEvent evt) {

        // Read from the editor at click time; after setMultipleSelection this can hold several
        // keys.
        selectedPks = ee.getSelectedPks();

        setVisible(false);

    }

    private void dejarEnBlancoActionPerformed(ActionEvent evt) {

        selectedPks = new ArrayList();
        selectedPks.add( NONE );

        setVisible(false);

    }

    @Override
    public void setVisible(boolean b) {

        // Only a hidden-to-shown change clears the old result; calling setVisible(true) on a
        // dialog that is already visible keeps it.
        if( b && !super.isVisible() ){
            selectedPks = null;
        }
        
        super.setVisible(b);
    }

    public void setMultipleSelection(){
        ee.entityTable.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    }

    public void setSingleSelection(){
        ee.entityTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    public List getSelectedPks() {
        // Returns a copy so callers cannot change selectedPks; null passes through to mean no
        // choice was made.
        return selectedPks != null ? new ArrayList( selectedPks ) : null;
    }

    public Object getSelectedPk(){
        // First key only; null when nothing was chosen or the list is empty, and NONE after the
        // Ninguno button.
        return this.selectedPks != null && this.selectedPks.size() > 0 ? selectedPks.get(0) : null;
    }

    public static void main(String args[]){
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {

                JFrame f = new JFrame("frame1");
                f.setVisible(true);

                EntityChooserDialog dialog = new EntityChooserDialog( null, true);
                dialog.setVisible(true);

            }
        });
    }


}
