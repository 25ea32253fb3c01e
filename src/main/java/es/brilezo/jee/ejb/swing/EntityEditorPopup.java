package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.swing.tree.EntityTree;
import es.brilezo.jee.entity.BackRef;
import es.brilezo.jee.entity.EntityRef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** EntityRefListEditor mouse popup
 *  Permite copiar y pegar elementos de la lista espcial
 *  de las relaciones N a N
 * 
 */
public class EntityEditorPopup extends MouseAdapter implements ActionListener {
	private boolean supportsCopy = false;
	EntityEditor ee = null;
	EntityTree et;
	// Clipboard del arbol
	Clipboard cb = null;
	
	/**
	 * Requires ee.pKs to be an EntityEditor.BrList, or the cast throws ClassCastException. Cortar
	 * is always in the menu, and Copiar only for MTM back references. The popup listens on the
	 * editor's table.
	 */
	public EntityEditorPopup(EntityTree tree, EntityEditor ee) {
		this.ee = ee;
		cb = tree.getClipBoard();
		this.et = tree;
		// El ee puede estar mostrando en la tabla las entidades actuales
		// por ejemplo en la relacion maestro p en la jerarquia
		// o las entidades a las que hay que ponerles una FK
		EntityEditor.BrList brList = (EntityEditor.BrList) ee.pKs;
		// The Copiar item is added to the popup only in this constructor, so a later
		// setSupportsCopy(true) changes its enabled state but cannot add it.
		supportsCopy =brList.getBackRef().card.equals(BackRef.Card.MTM);
		cortar.addActionListener(this);
		copiar.addActionListener(this);
		pegar.addActionListener(this);
		popup.add(cortar);		
		// Copiar es valido en referencias muchos a muchos
		// por ejemplo cuando un padre tiene varios hijos
		// por hablar trivialmente cuando cada hijo es independiente
		// de su padre. En tal caso se puede copiar elementos de la lista
		// a otro elemento padre (por ejemplo desplegado en el arbol)
		// y asi crear duplicidad de una misma relacion por ejemplo
		// una persona es hijo de dos padres (muy clintoniano)
		if(supportsCopy)
			popup.add(copiar);
		ee.getEntityTable().addMouseListener(this);
	}
	/**
	 * Es la relacion copiable mediante un clipboard de elementos independientes
	 * @return true si la copia es valida
	 */
	public boolean isSupportsCopy() {
		return supportsCopy;
	}
	
    @SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent  e) {
    	if(e.getSource()==pegar) {
    	}
    	else {
    		List l = ee.getSelectedPks();
    		List<EntityRef> l2 = new ArrayList<EntityRef>(l.size());
    		for(Object o:l)
    			l2.add(new EntityRef(o, ""));
    		
    		// Copiamos lo seleccionado con independencia de si es o no corte
    		cb.clipboardType = ee.emd.clazz;
    		cb.content = new ArrayList<EntityRef>();
    		List pks = ee.getSelectedPks();
    		for(Object o: pks)
    			cb.content.add(new EntityRef(o, ""));
    		
    		// De igual modo la info del from se pone independientemente
    		cb.fromPk = getBrList().getPk();
    		cb.fromPropterty = getBrList().getBackRef().onProperty;
    		cb.fromType = getBrList().getBackRef().onClass;
    		
    		if(e.getSource()==cortar) {
    			// Cortar
    			cb.isCut = true;
    			// Si el origen es del tipo del arbol se guardan la ruta y los indices de los hijos cortados
    			if(cb.fromType.equals(et.getClazz())) {
    				cb.cutFromTp = et.getTree().getSelectionPath();
    				// The rows are listed under the selected node, so the cut comes from it (null for the root)
    				Object from = cb.cutFromTp.getLastPathComponent();
    				cb.fromPk = from instanceof EntityRef ? ((EntityRef) from).pk : null;
    				cb.cutChildIdxs = new int[cb.content.size()];
    				for(int i=0; i<cb.cutChildIdxs.length; i++) {
    					// Each cut ref is looked up under the selected tree node. A ref that is
    					// not a child of that node gets -1.
    					EntityRef wrapper = cb.content.get(i);
    					cb.cutChildIdxs[i]=
    						et.getTreeModel().getIndexOfChild(cb.cutFromTp.getLastPathComponent(), wrapper);
    				}
    			}
    		}
    		else if(e.getSource().equals(copiar)){
    			// Copiar
    			cb.isCut = false;
    			// Copy drops any cut path and indices left from an earlier cut.
    			cb.cutFromTp = null;
    			cb.cutChildIdxs = null;
    		}
    	}
    }
    
	private EntityEditor.BrList getBrList() {
		return (EntityEditor.BrList) ee.pKs;
	}
	/** Indica si la relacion admite copia
	 * @param supportsCopy
	 */
	public void setSupportsCopy(boolean supportsCopy) {
		this.supportsCopy = supportsCopy;
	}
	
	JPopupMenu popup = new JPopupMenu();
	JMenuItem cortar = new JMenuItem("Cortar");
	JMenuItem copiar = new JMenuItem("Copiar");
	JMenuItem pegar = new JMenuItem("Pegar");
	
    @Override
	public void mousePressed(MouseEvent e){
        maybeShowPopup(e);
    }

    @Override
	public void mouseReleased(MouseEvent e){
        maybeShowPopup(e);
    }

    /**
     * Called on both press and release because the popup trigger arrives on different events
     * depending on the platform. Cut and copy need a selection, copy also needs supportsCopy, and
     * paste needs non-empty clipboard content.
     */
    private void maybeShowPopup(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
        	if(ee.pKs instanceof EntityEditor.BrList) {
            	EntityEditor.BrList brList = (EntityEditor.BrList) ee.pKs;
            	if(ee.getSelectedPks().size()>0) {
            		cortar.setEnabled(true);
            		copiar.setEnabled(supportsCopy);
            	}
            	else
            	{
            		cortar.setEnabled(false);
            		copiar.setEnabled(false);
            	}
            	if(cb.content.size()>0)
                	pegar.setEnabled(true);
                else
                	pegar.setEnabled(false);
        
            	popup.show(ee.getEntityTable(), evt.getX(), evt.getY());
        	}
        	else System.err.println("Not a back ref ee");
        }
    }
}
