/*
 * Builds a frame with one labelled row per insertable column of an EntityMetaData and creates
 * entities from what the user enters. createFields picks a widget for each column from its type
 * and metadata, storing the widget in fields and the column name in properties in the same order.
 * The Crear button runs crear, which reads one value from each widget in that order and passes the
 * two lists to a ByPassCreator if one is set, and otherwise to EntityEditor.ac, using createChild
 * while father data from setFatherChildData is present. After a successful creation it notifies
 * the Refreshable, hides the frame if asked to, and clears the fields; getInstance keeps one
 * shared creator per entity class.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Image;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.Pattern;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.swing.EnumCellEditor;
import es.brilezo.swing.PatternFormatter;
import es.brilezo.swing.PropertyTextField;
import es.brilezo.util.MonitorRendimiento;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.NumberFormatter;

public class EntityCreator extends JFrame {
    /**
     * Insertable column names in display order; crear builds its value list in this same order,
     * and the first entry gets focus after each creation.
     */
    protected List<String> properties;
    public Map<String, JComponent> fields;
    public Map<String, es.brilezo.jee.entity.File> files;
    /**
     * When set, crear calls it instead of EntityEditor.ac, ignores its return value and reports a
     * null key to notifyOnCreate.
     */
    public ByPassCreator byPassCreator;
    /**
     * Side buttons (Buscar, Editar, Seleccionar) by property; enableField and removeField toggle
     * them together with the field itself.
     */
    public Map<String, JButton> buscarButtons;
    public Map<String, EntityChooserDialog> entityChoosers = new HashMap<String, EntityChooserDialog>();
    public List<JPanel> fieldPanels;

    /**
     * Properties that clearFields leaves untouched, so their values carry over from one creation
     * to the next.
     */
    public ArrayList nonErasable = new ArrayList();

    EntityMetaData emd;

    private Refreshable notifyOnCreate = null;

    private boolean closeOnCreate = false;

    private JButton crear;

    public List upperCases = new ArrayList();

    /**
     * One creator per entity class, shared by every getInstance call; entries are never removed.
     */
    private static final HashMap<Class, EntityCreator> singletons = new HashMap<Class, EntityCreator>();

    /**
     * While createdFatherPk is non-null, crear creates the entity as a child of this father
     * through createChild; resetFatherChildData brings back plain creation.
     */
    private Object createdFatherPk = null;
    private Class createdFatherClass = null;
    private String createdFatherProperty = null;
    private String createdChildProperty = null;

    public JFrame parentFrame;

    public static synchronized EntityCreator getInstance( EntityMetaData emd) throws Exception{
        if( singletons.containsKey(emd.clazz))
            return singletons.get(emd.clazz);

        // Cached creators are built without a parent frame, so their foreign-key combos also
        // receive a null parent.
        EntityCreator ec = new EntityCreator(null, emd);
        singletons.put( emd.clazz, ec);

        return ec;
    }

    public void setFatherChildData( Object createdFatherPk, Class createdFatherClass, String createdFatherProperty, String createdChildProperty){
        this.createdFatherPk = createdFatherPk;
        this.createdFatherClass = createdFatherClass;
        this.createdFatherProperty = createdFatherProperty;
        this.createdChildProperty = createdChildProperty;
    }

    public void resetFatherChildData(){
        this.createdFatherPk = null;
        this.createdFatherClass = null;
        this.createdFatherProperty = null;
        this.createdChildProperty = null;
    }

    public EntityCreator( JFrame parentFrame, EntityMetaData emd) throws Exception {

        super("Crear "+emd.name);
        this.parentFrame = parentFrame;
        long ts = System.currentTimeMillis();
        this.emd = emd;

        // The fields must exist before the window listener, which clears them on close.
        createFields();
        addWindowListener( new WindowAdapter(){


            public void windowClosing( WindowEvent e) {
               // Closing the window hides it and wipes the unsaved input, except for properties
               // listed in nonErasable.
               setVisible(false);
               clearFields();
           }

        });

        super.setMinimumSize( new Dimension( 300, 100));

        // Index 2 of the stack trace is the frame that called this constructor; ts is the start
        // time taken before the fields were built.
        MonitorRendimiento.getInstance().append("\t\t\t EntityCreator(constructor) "+emd.name+" creado por: "+Thread.currentThread().getStackTrace()[2].toString(), ts);
    }


    public JButton getCrearButton(){
        return crear;
    }

    synchronized public void enableField( String field){

        if( buscarButtons.containsKey(field))
            buscarButtons.get(field).setEnabled(true);
        
        if( fields.containsKey(field))
            fields.get(field).setEnabled(true);
    }

    /**
     * Only disables the widget and its button; the property stays in properties and crear still
     * sends its current value.
     */
    synchronized public void removeField( String field){

        if( buscarButtons.containsKey(field))
            buscarButtons.get(field).setEnabled(false);

        if( fields.containsKey(field))
            fields.get(field).setEnabled(false);
    }

    synchronized public void removeFields( List<String> fields){
        for( String s: fields)
            removeField(s);
    }


    public void setNotifyOnCreate( Refreshable e){
        this.notifyOnCreate = e;
    }

    public void setCloseOnCreate( boolean b){
        this.closeOnCreate = b;
    }


    private void createFields() throws Exception{

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));

        // One grid row per insertable column plus one for the Crear button; for example 8 columns
        // with 3 non-insertable give 6 rows. The count holds only if every nonInsertable entry is
        // also in columnNames.
        getContentPane().setLayout(new java.awt.GridLayout( emd.columnNames.size()+1 - emd.nonInsertable.size(), 1));


        fields = new HashMap();
        buscarButtons = new HashMap();
        properties = new ArrayList();

        for( Iterator it = emd.columnNames.iterator(); it.hasNext();){

            final String p = (String) it.next();

            if( emd.nonInsertable.contains(p) )
                continue;
            
            // utilizamos un panel contenedor intermedio
            JPanel panel = new JPanel();
            panel.setLayout( new java.awt.GridLayout( 1, 2, 10, 10));

            JPanel labelPanel = new JPanel();
            labelPanel.setLayout( new java.awt.FlowLayout( FlowLayout.RIGHT ) );

            Class type = emd.columnClasses.get(p);

            JLabel label = new JLabel( emd.columnDisplayNames.get(p));
            label.setHorizontalAlignment( SwingConstants.RIGHT);
            labelPanel.add( label );

            final boolean nullable = emd.isNullable(p);

            final JComponent c;
            // The branch order decides the widget: a Boolean column gets a check box even if it is
            // also a foreign key or text column.
            if( Boolean.class.isAssignableFrom(type))
                c = new JCheckBox();
            else if(Enum.class.isAssignableFrom(type)){
                Class<Enum> clazz = type;
                c = EnumCellEditor.createComboBox(clazz, nullable);

            }
            else if( emd.fk.containsKey(p)){
                JButton buscarButton = new JButton("Buscar");
                // The last argument asks for a combo only when the metadata lists this property in
                // combos.
                c = new FKComboBox( parentFrame, emd, p, true, emd.combos.containsKey(p));
                final FKComboBox finalCombo = (FKComboBox) c;
                buscarButtons.put( p, buscarButton);
                // Built once per foreign key, when the creator is built, and reused on every
                // click.
                final EntityChooserDialog ecd =  new EntityChooserDialog( es.brilezo.util.Util.getWindowForComponent(EntityCreator.this), type );
                buscarButton.addActionListener( new ActionListener(){

                    public void actionPerformed( ActionEvent evt) {
                        try{
                            // Blocks until the modal chooser hides. Ninguno returns NONE and
                            // leaves the combo as it was; any other result, including null from
                            // closing the chooser's window, goes to setSelected.
                            ecd.setVisible(true);
                            Object selectedPk = ecd.getSelectedPk();
                            if( selectedPk != ecd.NONE )
                                finalCombo.setSelected( selectedPk );
                        }catch( Exception e){

                            es.brilezo.util.Util.show(null, e);
                        }
                    }
                });

                entityChoosers.put( p, ecd );
                labelPanel.add( buscarButton);
            }
            else if( emd.text.contains( p)){
                // Read-only, so the text changes only through the Editar popup.
                c = new JTextArea();
                ((JTextArea)c).setEditable(false);
                JButton buscarButton = new JButton("Editar");
                buscarButtons.put( p, buscarButton);

                buscarButton.addActionListener( new ActionListener(){

                    public void actionPerformed( ActionEvent evt) {
                        try{

                            String sofar = ((JTextArea)c).getText();
                            JTextArea jta = new JTextArea( sofar, 20, 50);
                            JScrollPane jsp = new JScrollPane(jta);
                            // The message dialog shows a 20x50 editable area seeded with the
                            // current text; the text is copied back once the dialog closes.
                            JOptionPane.showMessageDialog(c, jsp, "Introduzca texto", JOptionPane.QUESTION_MESSAGE, null);

                            ((JTextArea)c).setText( jta.getText());
                        }catch( Exception e){
                            es.brilezo.util.Util.show(null, e);
                        }
                    }
                });
                labelPanel.add( buscarButton);
            }
            else if( emd.file.contains( p) || emd.dbFiles.containsKey( p) ){
                c = new JFormattedTextField();
                final JButton buscarButton = new JButton("Seleccionar");
                labelPanel.add( buscarButton);
                buscarButtons.put( p, buscarButton);
                final JFileChooser jfc = new JFileChooser();
                jfc.setDialogType( jfc.OPEN_DIALOG );
                jfc.setFileSelectionMode( jfc.FILES_ONLY);
                buscarButton.addActionListener( new ActionListener(){

                    public void actionPerformed( ActionEvent evt) {
                        try{
                            // crear refers to the Crear button, which is assigned after this loop;
                            // the listener runs only on a click, by which time it is set.
                            int ret = jfc.showOpenDialog(crear);
                            if( ret == jfc.APPROVE_OPTION ){
                                JFormattedTextField j = (JFormattedTextField) c;
                                // The field holds a File object rather than text; crear reads it
                                // with getValue and turns it into a ServerFile or LobFile.
                                j.setValue( jfc.getSelectedFile() );
                            }

                        }catch( Exception e){
                            es.brilezo.util.Util.show(null, e);
                        }
                    }
                });

                Image img = emd.images.get(p);
                // -1 is passed to the clipboard helper when the column has no Image metadata.
                final int maxSize = img != null ? img.maxSize() : -1;

                final JButton pasteButton = new JButton("Pegar");
                labelPanel.add( pasteButton);
                pasteButton.addActionListener( new ActionListener(){
                   public void actionPerformed(ActionEvent e) {
                       try{
                       // The helper returns a file in slot 0 and an image in slot 1; either may be
                       // null, and the image is shown only as a preview.
                       Object[] ret = es.brilezo.util.Util.getImageAndFileFromClipBoard( maxSize);
                       if( ret != null ){
                            File f = (File)ret[0];
                            if( f !=  null ){
                                JFormattedTextField j = (JFormattedTextField) c;
                                j.setValue(  f );
                            }
                            ImageIcon ii = (ImageIcon) ret[1];
                            if( ii != null)
                                JOptionPane.showMessageDialog(pasteButton, ii);
                       }
                       }catch(Exception ex){
                           es.brilezo.util.Util.show(pasteButton, ex);
                       }
                   }
                });
            }
            else{
                JFormattedTextField.AbstractFormatter af = null;

                if( Date.class.isAssignableFrom( type)){
                    SimpleDateFormat sdf = emd.temporalFormat.get(p);
                    af = new javax.swing.text.DateFormatter( sdf);
                }
                else if( Number.class.isAssignableFrom( type )){
                    // miramos si hay formato
                    DecimalFormat decf = emd.decimalFormat.get(p);
                    // Fallback format keeps at most two decimals, so 3.14159 is shown as 3.14.
                    if( decf == null )
                        decf = new DecimalFormat("#.##");
                    NumberFormatter nf = new NumberFormatter( decf);
                    // Makes parsed values come back as the column's own Number subclass, for
                    // example Integer for an Integer column.
                    nf.setValueClass( type );
                    af = nf;

                }
                else if( emd.pattern.containsKey(p) ){
                    Pattern pa = emd.pattern.get(p);
                    af =  new PatternFormatter(pa.value(), pa.uppercase(), nullable);
                }
                else
                    af = new javax.swing.text.DefaultFormatter();

                c = new PropertyTextField( af, nullable);

                if( emd.generatedDates.contains( p ) )
                    ((JFormattedTextField)c).setValue( new Date() );
            }

            panel.add( labelPanel);
            // Text areas are wrapped in a scroll pane for display, but fields keeps the bare area
            // so crear and clearFields work on it directly.
            if( c instanceof JTextArea ){
                JScrollPane jsp = new JScrollPane( c);
                panel.add( jsp);
            }
            else
                panel.add( c);

            getContentPane().add(panel);

            fields.put(p,c);
            properties.add(p);


        }

        crear = new JButton();
        crear.setText("Crear");
        crear.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                crear();
            }
        });

        getContentPane().add(crear);

        pack();
    }

    private void clearFields(){
        for( String p: properties){
            JComponent c = fields.get(p);
            if( nonErasable.contains(p))
                continue;
            // FKComboBox is tested before the JComboBox branch, so foreign-key combos keep their
            // current choice.
            if( c instanceof JCheckBox )
                ((JCheckBox)c).setSelected( false );
            else if( c instanceof FKComboBox )
                ;
            else if( c instanceof JComboBox )
                ((JComboBox)c).setSelectedIndex(0);
            else if( c instanceof JFormattedTextField ){
                ((JFormattedTextField)c).setText("");
                if( emd.generatedDates.contains(p))
                    ((JFormattedTextField)c).setValue( new Date() );
            }
            else if( c instanceof JTextArea){
                ((JTextArea)c).setText("");
            }

        }
    }

    synchronized private  void crear() {

        ArrayList values = new ArrayList();
        for( String p: properties){

            JComponent c = fields.get(p);
            // Each property adds at most one value, so values follows properties index by index
            // for the widget kinds handled here.
            if( c instanceof JCheckBox ){
                values.add( ((JCheckBox)c).isSelected());
            }
            else if( c instanceof JComboBox ){
                values.add( ((JComboBox)c).getSelectedItem() );
            }
            else if( c instanceof JFormattedTextField ){
                JFormattedTextField j = (JFormattedTextField) c;
                Object value = null;
                // Only properties in emd.files, emd.dbFiles or emd.fk take the raw value. A chosen
                // File becomes a ServerFile for files and a LobFile for dbFiles; anything else, such
                // as an EntityRef, passes unchanged.
                if( emd.files.containsKey(p) || emd.dbFiles.containsKey(p) || emd.fk.containsKey(p)){
                    value = j.getValue();
                    if( value instanceof File){
                        File f = (File) value;
                        try{
                            if( emd.files.containsKey(p))
                                value = new ServerFile( f );
                            else if( emd.dbFiles.containsKey(p))
                                value = new LobFile( f );
                        }catch( Exception e){
                            // A file that cannot be wrapped stops the whole creation: the error is
                            // shown and nothing is sent.
                            es.brilezo.util.Util.show(this,e);
                            return ;
                        }
                        
                    }
                    else if( value instanceof EntityRef ){
                        
                    }
                }
                else{
                    // The typed text is sent as a string unless it matches the formatter's
                    // rendering of the committed value, in which case the typed object is sent.
                    // For example, a number field committed to 12.5 that still reads "12.5" sends
                    // the number, while uncommitted text "12,x" is sent as the string.
                    value = j.getText();
                    try{
                        // With no formatter, s stays empty, so an empty field sends getValue and
                        // any other text is sent as is.
                        String s = "";
                        if( j.getFormatter() != null )
                            s = j.getFormatter().valueToString(j.getValue());
                        if( value.equals( s) )
                            value = j.getValue();
                    }catch( ParseException e){
                        // nada
                    }
                }
                values.add( value );
            }
            else if( c instanceof JTextArea){
                values.add( ((JTextArea)c).getText() );
            }
        }

        try{
            Object createdPk = null;
            if( byPassCreator != null ){
                // The bypass hands back no key here, so createdPk stays null for the event below.
                byPassCreator.create(properties, values);
            }
            else{
                if( createdFatherPk != null){
                    createdPk = EntityEditor.ac.createChild( emd.clazz, properties, values, createdFatherClass, createdFatherPk, createdFatherProperty, createdChildProperty);                    
                }
                else {
                    createdPk = EntityEditor.ac.create( emd.clazz, properties, values );
                }
            }

            if( notifyOnCreate != null){
                PersistenceEvent pe = new PersistenceEvent( PersistenceEvent.Type.CREATE, emd.clazz, this);
                // The key is set after construction; it is null when the bypass was used.
                pe.pk = createdPk; 
                notifyOnCreate.refresh( pe );
            }
            // Hiding comes before clearing, so a frame that stays open is ready for the next
            // entry.
            if( closeOnCreate )
                setVisible(false);

            // resetear campos
            clearFields();
            String id = properties.get(0);
            fields.get(id).requestFocus();

        }catch( InvalidParameterException ipe){
            es.brilezo.util.Util.show(this, ipe);
            // The exception names the rejected property, and focus moves to its field so the user
            // can correct it.
            String errField = ipe.getParameterName();
            if( errField != null)
                fields.get(errField).requestFocus();
        }catch( Exception e){
            es.brilezo.util.Util.show(this, e);
        }


    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 501, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 471, Short.MAX_VALUE)
        );
        pack();
    }

    /**
     * Lets callers replace the server call with their own creation logic; it receives the same
     * property and value lists that would go to EntityEditor.ac.
     */
    public static interface ByPassCreator{
        public Object create( List<String> properties, List values) throws Exception;
    }

    
}
