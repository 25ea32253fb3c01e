/*
 * Renders the file cells of an entity table as a thumbnail loaded from a servlet URL, and shows
 * the file name while it loads. When a paint finds nothing in the shared cache, it stores a
 * placeholder label and pushes the file onto this renderer's stack. A background thread, started
 * by the constructor, pops entries and downloads each image. It then replaces the cache entry on
 * the event dispatch thread and repaints the table. The static cache is keyed by entity class,
 * property and key: persistence events drop one entity's entries, flushCache drops them all, and
 * the next paint fetches again.
 */
package es.brilezo.swing;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.ejb.swing.EntityTableModel;
import es.brilezo.jee.entity.LobFileRef;
import es.brilezo.servlet.FileServlet;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DbFileRenderer extends DefaultTableCellRenderer.UIResource {
  /**
   * This prefix is put before every servlet URL and is shared by all instances.
   */
  public static String baseURL = "";
  private boolean showText;
  private int maxSize = 150;
  private String property;
  private EntityEditor ee;
  /**
   * The field is set true and never changed here, so every LobFileRef is queued, whatever its
   * content type.
   */
  private boolean isImage = true;

  static {
    try{
      // The subscription is made once per class load. If it fails, the cache empties only through
      // flushCache.
      Refresher.getInstance().subscribeToAll(new CacheRefresher());
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  // drops the cached labels of the changed entity
  private static class CacheRefresher implements Refreshable{
    public void refresh(PersistenceEvent pe) throws Exception{
      if(pe == null)
        return;
      String classKey = pe.clazz+"";
      String pkKey = pe.pk+"";
      // The keys are copied first so that entries can be removed during the loop. For example, key
      // "C photo 5" is dropped for class C and key 5 but kept for key 15, because the space before
      // the key must match too.
      for(Object o : new ArrayList(cache.keySet())){
        String s = (String)o;
        if(s!=null && s.startsWith(classKey+" ") && s.endsWith(" "+pkKey)){
          cache.remove(s);
        }
      }
    }
  }

  // store the labels for images
  // and for files store the text
  private static  Map<Object,JLabel> cache = Collections.<Object,JLabel>synchronizedMap(new HashMap<Object,JLabel>());

  // use this to clear up the cache if required
  public static void flushCache() {
    // The one shared map is cleared, so every reader and the loader see it empty.
    cache.clear();
  }

  public DbFileRenderer(String property,EntityEditor ee,int maxSize) throws Exception {
    this.maxSize = maxSize;
    this.ee = ee;
    this.property = property;
    super.setHorizontalAlignment(SwingConstants.CENTER);
    startLoaderThread();
  }

  private void startLoaderThread(){
    Thread loaderThread = new Thread(){
      public void run(){
        // Polls the stack every 10 ms and fetches the picture on this thread; the cache update and
        // repaint run on the event dispatch thread.
        while(true){
          try{
            final DbFileRenderer.StackObject so = getFromStack();
            // The random query parameter makes every request URL different, so an earlier response
            // for the same file is not reused. An ImageIcon built from a URL loads the image
            // before it returns, which keeps the download on this thread.
            final Icon icon = so==null ? null : new ImageIcon(new URL(baseURL+FileServlet.getURL(ee.emd.clazz, so.pk,property, maxSize)+"&rs"+Math.random()+"="+Math.random()));
            EventQueue.invokeAndWait(
                new Runnable(){
                  public void run() {
                    try{
                      if(so!=null){
                        JLabel label = new JLabel();
                        label.setIcon(icon);
                        label.setText(so.lfr.name);
                        label.setHorizontalTextPosition(SwingConstants.CENTER);
                        label.setVerticalTextPosition(SwingConstants.CENTER);
                        Object cacheKey = ee.emd.clazz+" "+property+" "+so.pk;
                        // This replaces the placeholder the renderer stored, so the repaint finds
                        // the loaded label.
                        cache.put(cacheKey, label);
                        ee.getEntityTable().repaint();
                      }
                    }catch(Exception e){
                      e.printStackTrace();
                    }

                  }
                });
          }catch(Exception e){
            e.printStackTrace();
          }

          try{
            Thread.sleep(10);
          }catch(Exception e){
            e.printStackTrace();
          }
        }

      }
    };
    loaderThread.start();
  }

  /**
   * The stack is last in, first out, so the cells painted most recently load first.
   */
  public final Stack<StackObject> fileStack = new Stack();

  public void addToStack(StackObject so){
    synchronized(fileStack){
      fileStack.push(so);
    }
  }

  public StackObject getFromStack(){
    synchronized(fileStack){
      try{
        return fileStack.pop();
      }catch(EmptyStackException e){
      }
    }
    return null;
  }

  public static class StackObject{
    LobFileRef lfr;
    Object pk;
    public StackObject(LobFileRef lfr, Object pk){
      this.lfr = lfr;
      this.pk = pk;
    }
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected, boolean hasFocus, int row, int column) {
    if(EntityTableModel.LOADING.equals(value)){
      setText(value+"");
      setIcon(null);
      return this;
    }

    // The entity key is read first because it is part of the cache key.
    Object pk = ee.getPk(row);

    // This call applies the selection colours and the focus border. Its text and icon are
    // overwritten below.
    super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
    Object cacheKey = ee.emd.clazz+" "+property+" "+pk;

    JLabel label = cache.get(cacheKey);
    // On a miss a label is stored at once, so later paints of the same cell do not queue the file
    // again while it loads.
    if(label==null){
      label = new JLabel();

      if(value==null){
        label.setIcon(null);
        label.setText("");
      }
      else if(value instanceof LobFileRef){
        try{
          LobFileRef lfr = (LobFileRef)value;
          label.setText("Cargando: "+lfr.name);
          if(isImage || (lfr.contentType!=null && lfr.contentType.startsWith("image"))){
            addToStack(new StackObject(lfr,pk));
          }
        }catch(Throwable t){
          System.err.println(t.toString());
          label.setIcon(null);
          label.setText("Error: "+t.getMessage());
        }
      }

      cache.put(cacheKey, label);
    }
    setIcon(label.getIcon());
    setText(label.getText());
    if(getIcon()!=null){
      // Rows only ever grow, to at least 15 pixels. A 120-pixel icon in a 16-pixel row sets the
      // row to 120, and a 10-pixel icon sets 15 only if the row is lower than that.
      int h = getIcon().getIconHeight()<15 ? 15 : getIcon().getIconHeight();
      if(table.getRowHeight(row)<h)
        table.setRowHeight(row,h);
    }
    return this;
  }
}
