/*
 * A window for choosing entities of one class from an embedded EntityEditor table. Its button is
 * enabled only while a row is selected. Clicking it sends the chosen pks to source, in a form that
 * depends on source's type, then hides the window. Any failure is shown in an error dialog and the
 * window stays open.
 */
package es.brilezo.jee.ejb.swing;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EntityChooser extends JFrame {

  
    public EntityEditor ee;
    Object source;
    Class clazz ;
    public boolean pushOneByOne = true;
    
    public EntityChooser(Object source , Class c)throws Exception{
        // The shorter constructors default to not editable, creatable, with backrefs, and no
        // preset pk list.
        this(source,c,false);
    }
    public EntityChooser(Object source , Class c, boolean editable)throws Exception{
        this(source,c, editable, true, null);
    }
    public EntityChooser(Object source , Class c, boolean editable, boolean creable, List pks)throws Exception{
        this(source, c, editable, creable, true, pks);
    }
    
    public void setMultipleSelection(){
        ee.entityTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    public void setSingleSelection(){
        ee.entityTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    
    
    /** Creates new form EntityChooser */
    public EntityChooser(Object source , Class c, boolean editable, boolean creable, boolean backrefs, List pks) throws Exception{
        super("Buscar " + c.getSimpleName());
        initComponents();
        
        this.source = source;
        clazz = c;
        
        // The icon is loaded as a resource next to this class.
        setIconImage(new ImageIcon(getClass().getResource("iconoLupa.png")).getImage());
        
        ee = new EntityEditor(c, editable, creable, true, backrefs, true, null,pks);
        // Single selection is the default; setMultipleSelection switches it.
        ee.entityTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ee.entityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                // -1 means no row is selected, so the button is disabled.
                if (ee.entityTable.getSelectedRow() != -1){
                    seleccionarButton.setEnabled(true);
                }else{
                    seleccionarButton.setEnabled(false);
                }
            }
        });
        
        jPanel2.add(ee);
        setSize(800,600);
        // This replaces the EXIT_ON_CLOSE set in initComponents, so closing only hides the
        // chooser. It must stay after the initComponents call.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }
    public boolean isPushOneByOne(){
        return pushOneByOne;
    }
    public synchronized void setPushOneByOne(boolean pushOneByOne){
        this.pushOneByOne = pushOneByOne;
    }

    
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        lowerPanel = new javax.swing.JPanel();
        seleccionarButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        jPanel2.setLayout(new java.awt.BorderLayout());

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        seleccionarButton.setText("Seleccionar");
        seleccionarButton.setEnabled(false);
        seleccionarButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                seleccionarButtonActionPerformed(evt);
            }
        });

        lowerPanel.add(seleccionarButton);

        getContentPane().add(lowerPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }
    private void seleccionarButtonActionPerformed(ActionEvent evt){
        try{
            // These are view indexes; each is converted to a model index below, because the table
            // view can be sorted.
            int[] srs = ee.entityTable.getSelectedRows();
            List pks = ee.getSelectedPks();
            // A ManyEntityChooserListener receives every selected pk in one call, and per-row
            // delivery is skipped.
            if (source instanceof ManyEntityChooserListener) {
                ((ManyEntityChooserListener)source).entitiesChosen(this,clazz,pks); 
                setVisible(false);
                return;
            }
            for (int sr : srs){
                int srm = ee.entityTable.convertRowIndexToModel(sr);

                Object pk = ee.etm.getPk(srm);
                // The first matching type wins. A source of none of these types gets nothing, yet
                // the window still hides. An EntityEditor source gets setPk once per selected row,
                // and its first row is selected after each call.
                if (source instanceof FKComboBox){
                    ((FKComboBox)source).setSelected(pk);
                }else if (source instanceof EntityEditor){
                    ((EntityEditor)source).etm.setPk(pk);
                    ((EntityEditor)source).getEntityTable().getSelectionModel().setSelectionInterval(0, 0);
                }else if (source instanceof EntityChooserListener){
                    ((EntityChooserListener)source).entityChosen(this,clazz,pk);
                }
            }
            setVisible(false);
        }catch(Exception e){
            e.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    // Variables declaration - do not modify
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel lowerPanel;
    private javax.swing.JButton seleccionarButton;
    // End of variables declaration
    
}
