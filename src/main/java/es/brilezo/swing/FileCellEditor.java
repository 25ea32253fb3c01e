/*
 * Edits file cells by letting the user pick a file: first any file found on the clipboard is
 * offered, then a file chooser. A double click starts editing and shows a button, whose action
 * records the chosen file and either commits or cancels. When the table reads the value, the file
 * is shrunk to the image's maximum size and saved as JPEG if a limit is set. It is then turned
 * into a LobFile, a ServerFile or a byte array, depending on the target class. Stops requested by
 * the table become cancels.
 */
package es.brilezo.swing;

import es.brilezo.jee.entity.Image;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.EventObject;

import javax.imageio.ImageIO;
import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class FileCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener{
  JButton button;
  JFileChooser jfc;
  JComponent parentComponent;
  File currentFile = null;
  protected static final String EDIT = "edit";
  Image image;
  Class targetClass;

  public FileCellEditor(JComponent parentComponent,Image image,Class targetClass){
    this.parentComponent = parentComponent;
    this.image = image;
    this.targetClass = targetClass;
    button = new JButton();
    button.setActionCommand(EDIT);
    button.setBorderPainted(false);
    button.setText("Seleccione fichero");
    jfc = new JFileChooser();
    jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    button.addActionListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    try{
      // A value of -1 means no size limit. It is passed to the clipboard read, and in
      // getCellEditorValue it skips the resizing.
      int maxSize = image!=null ? image.maxSize() : -1;
      Object ret[] = Util.getImageAndFileFromClipBoard(maxSize);
      if(ret != null){
        File f = (File)ret[0];
        ImageIcon ii = (ImageIcon) ret[1];
        if(f!=null){
          JLabel label = new JLabel("Tomar "+f.getName()+" del portapaeles",ii,JLabel.CENTER);

          // Yes takes the clipboard file and Cancel abandons the edit. No, or closing the dialog,
          // falls through to the file chooser.
          int answ = JOptionPane.showConfirmDialog(null,label,"Tomar del portapapeles?",JOptionPane.YES_NO_CANCEL_OPTION);
          if(answ ==  JOptionPane.YES_OPTION){
            currentFile = f;
            super.stopCellEditing();
            return;
          }else if(answ == JOptionPane.CANCEL_OPTION){
            currentFile = null;
            super.cancelCellEditing();
            return;
          }
        }
      }
    }catch(Exception ex){
      // A clipboard failure is shown, and the file chooser still opens afterwards.
      Util.show(this,ex);
    }

    int ret  = jfc.showOpenDialog(parentComponent);
    if(ret == JFileChooser.APPROVE_OPTION){
      currentFile = jfc.getSelectedFile();
      super.stopCellEditing();
    }else if(ret == JFileChooser.ERROR_OPTION){
      currentFile = null;
    }else{
      currentFile = null;
      super.cancelCellEditing();
    }
  }

  /**
   * A stop from the table, e.g. a click on another cell, keeps the cell as it was: only a file
   * chosen in this edit is committed.
   */
  public boolean stopCellEditing() {
    cancelCellEditing();
    return true;
  }

  public Object getCellEditorValue() {

    // With no file or a directory the value is null, which is also what a cancelled edit leaves.
    if(currentFile == null  || currentFile.isDirectory()){
      return null;
    }

    try{
      if(image!=null && image.maxSize()!=-1){
        // resize image
        ImageIcon ii = new ImageIcon(currentFile.toURI().toURL());
        java.awt.Image scaled = Util.getScaledImage(ii,image.maxSize() );
        ii.setImage(scaled);
        RenderedImage rendered = Util.getRenderedImage(ii);
        // The resized copy is written in the working directory under "x" plus the name without
        // spaces, so "my photo.png" becomes "xmyphoto.png". It is JPEG-encoded whatever its
        // extension and removed when the JVM exits.
        String s = currentFile.getName().replace(" ","");
        File f = new File("x"+s);
        f.deleteOnExit();
        ImageIO.write(rendered,"JPEG", f);
        currentFile = f;
      }

      Object o = null;
      if(targetClass.equals(LobFile.class)){
        o = new LobFile(currentFile);
      }else if(targetClass.equals(ServerFile.class)){
        ServerFile sf = new ServerFile(currentFile);
        // prefix the name with the current time
        sf.name = System.currentTimeMillis()+sf.name;
        o = sf;
      }else{
        // Any other target class gets the file's raw bytes.
        o = Util.readFileToByteArr(currentFile);
      }
      return o;
    }catch(Exception e){
      // Errors are shown, and the cell value then becomes null.
      Util.show(this,e);
    }
    return null;
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected,
                                               int row, int column) {
    // The chooser preselects a file whose path is the current value's text.
    if(value != null)
      jfc.setSelectedFile(new File(value.toString()));
    return button;
  }

  public boolean isCellEditable(EventObject anEvent) {
    if (anEvent instanceof MouseEvent) {
      return ( (MouseEvent) anEvent).getClickCount() >= 2;
    }
    return true;
  }

}
