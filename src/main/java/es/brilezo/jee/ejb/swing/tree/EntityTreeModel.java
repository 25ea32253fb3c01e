/*
 * Shows one entity class that refers to itself as a Swing tree. It is backed by a map from a
 * parent key (the string "root" for top-level nodes) to that parent's child EntityRef list. The
 * map is loaded lazily on the first child lookup, from the remote facade or the local one. The
 * navigation methods read that map, and getFather and getTreePath scan it to build a path upward.
 * Persistence events for the same class patch the map on create and delete, fire matching listener
 * events and then refresh the tree. reload clears the map so the next lookup fetches it again.
 */
package es.brilezo.jee.ejb.swing.tree;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.request.LocalFacade;
import es.brilezo.jee.ejb.swing.Clipboard;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Crea un treeModel sobre un mapa cargado desde un servidor JEE.
 */
public class EntityTreeModel implements TreeModel, Refreshable {

	Class c;
	String id;
	String displayName;
	String rp;
	String root = "root";
	String br = null;
	/**
	 * A null value means not loaded yet; getChildren fills it on demand. getEntityRef and
	 * getFather dereference it directly, so they need a prior load.
	 */
	Map<Object, List<EntityRef>> cache = null;
	/**
	 * When set, loads go through this facade, setClass skips the Refresher subscription, and load
	 * errors are not shown to the user.
	 */
	public static LocalFacade facadeLocal;
	EntityTree tree;
	Filter filter;

	public EntityTreeModel() {
		super();
	}

	public EntityTreeModel(EntityTree tree, Class c, String displayName) throws Exception {
		this();
		this.tree = tree;
		setClass(c);
		setDisplayName(displayName);
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public EntityTree getTree() {
		return tree;
	}

	public void setTree(EntityTree tree) {
		this.tree = tree;
	}

	/**
	 * Linear scan over every child list, returning the first ref whose pk equals the argument, or
	 * null if none matches.
	 */
	public synchronized EntityRef getEntityRef(Object pk) {

		for (Map.Entry<Object, List<EntityRef>> e : cache.entrySet()) {
			List<EntityRef> l = e.getValue();
			for (EntityRef er : l) {
				if (er.pk.equals(pk)) {
					return er;
				}
			}
		}

		return null;
	}

	/**
	 * Finds the list that holds o, matched either as a ref or by pk, and resolves that list's key
	 * back to a ref. So the parent is only found if it is itself listed as someone's child.
	 */
	public synchronized EntityRef getFather(Object o) {
		if (o.equals(root))
			return null;
		for (Map.Entry<Object, List<EntityRef>> e : cache.entrySet()) {
			List<EntityRef> l = e.getValue();
			for (int i = 0; i < l.size(); i++) {
				EntityRef er = l.get(i);
				// compara las siguientes condiciones:
				// 1. que el candidato i-esimo hijo no sea nulo
				// 2. que el Pk no sea nulo
				// 3. que el candidato i-esimo hijo sea igual al nodo buscado
				// 4. lo mismo pero entre los Pk

				if (er != null && er.pk != null
						&& (er.equals(o) || er.pk.equals(o))) {
					return getEntityRef(e.getKey());
				}
			}
		}
		return null;
	}

	/**
	 * Prepends each ancestor, so the path runs from the highest ancestor getFather can reach down
	 * to o. For example, node C under B under A gives [A, B, C] when A has no resolvable father.
	 */
	public TreePath getTreePath(Object o) {
		List tp = new ArrayList();
		while (o != null) {
			tp.add(0, o);
			o = getFather(o);
		}
		return new TreePath(tp.toArray());
	}

	@Override
	public synchronized void refresh(PersistenceEvent pe) throws Exception {
		if (pe == null) {
			reload();

		} else if (pe.clazz.equals(c)) {
			if (cache == null) {
				// Nothing cached to patch: the refresh below loads the whole tree again.
			} else if (pe.type.equals(PersistenceEvent.Type.CREATE)) {
				Object pk = pe.pk;
				List propertiesWeWant = new ArrayList();
				propertiesWeWant.add(id);
				propertiesWeWant.add(displayName);
				propertiesWeWant.add(rp); // la referencia al padre
				// The values come back in request order: l[0] is the id, l[1] the display text and
				// l[2] the parent ref.
				Object l[] = EntityEditor.ac.get(c, pk, propertiesWeWant);
				// creamos un nodo nuevo con el campo displayName que se muestra en el arbol
				EntityRef newNode = new EntityRef(l[0], "" + l[1]);
				EntityRef father = (EntityRef) l[2];
				if (father == null)
					father = new EntityRef(root, root);
						List kids = cache.get(father.pk);
						if (kids == null) {
							kids = new ArrayList();
							cache.put(father.pk, kids);
				}
				// el nuevo nodo empieza sin hijos
				cache.put(pk,new ArrayList());

				kids.add(newNode);
				// This index is the one reported to listeners. It is the first position equal to
				// newNode, which is normally the end of the list.
				int childIdx = kids.indexOf(newNode);
				TreePath fatherTreePath = getTreePath(father);
				for (TreeModelListener tml : listeners) {
					TreeModelEvent tme = new TreeModelEvent(this, fatherTreePath, new int[]{childIdx},
							new Object[]{newNode});
					tml.treeNodesInserted(tme);
				}
			} else if (pe.type.equals(PersistenceEvent.Type.DELETE)) {
				Object pk = pe.pk;
				// If the father cannot be found, the node is dropped from the root key without an
				// event, and the tree is still refreshed below.
				EntityRef father = getFather(pk);
				EntityRef deleted = getEntityRef(pk);
				if (father != null) {
					// The index is found by matching the pk and is taken before removal, so the
					// event reports the node's old position.
					int childIdx = getIndexOfChild(father, new EntityRef(pk, pk));
					TreePath fatherTreePath = getTreePath(father);
					cache.get(father.pk).remove(childIdx);
					for (TreeModelListener tml : listeners) {
						tml.treeNodesRemoved(new TreeModelEvent(this, fatherTreePath, new int[]{childIdx},
								new Object[]{deleted}));
					}
				} else {
					// Removes the ref found by pk from the root list, without notifying listeners.
					cache.get(root).remove(deleted);
				}

			} else if (pe.type.equals(PersistenceEvent.Type.UPDATE)) {
			}
			// Runs for every event of this class, including UPDATE and the uncached case.
			tree.refresh(false);
		}

	}

	public synchronized void reload() {
		cache = null;
	}

	public synchronized void setClass(Class c) throws Exception {
		// The subscription moves only when the class actually changes and no local facade is used.
		// On the first call the unsubscribe is for a null class.
		if (!c.equals(this.c)&&facadeLocal==null) {
			Refresher.getInstance().unsubscribe(this.c, this);
			Refresher.getInstance().subscribe(c, this);
		}
		this.c = c;
		// The first id property and the first recursive (parent) property are taken. The
		// back-reference property is derived from that parent property.
		id = Introspector.getEntityMetaData(c).id.get(0);
		rp = Introspector.getEntityMetaData(c)
				.getRecursibleProperties().get(0);
		br = Introspector.getEntityMetaData(c).getRecursibleChildren(rp);
	}

	// propiedad con los hijos de la relacion recursiva
	public synchronized String getBackrefProperty() {
		return br;
	}

	public synchronized String getId() {
		return id;
	}

	public synchronized String getRecursedProperty() {
		return rp;
	}

	public synchronized void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public synchronized Object getChild(Object parent, int index) {
		return getChildren(parent).get(index);
	}

	/**
	 * Announces a full structure change at the root, so listeners re-read the whole tree.
	 */
	public synchronized void fireChanges() {
		for (TreeModelListener l : listeners) {
			l.treeStructureChanged(new TreeModelEvent(this,new Object[]{getRoot()}));
		}
	}

	public List<Object> getChildrenIds(Object parent) {
		List<EntityRef> children = getChildren(parent);
		List ids = new ArrayList();
		for (EntityRef o : children) {
			ids.add(o.pk);
		}
		return ids;
	}
	
	/**
	 * The root is matched by identity with the root string, and an EntityRef parent uses its pk.
	 * Any other object must be a map key, or else IllegalArgumentException is thrown. Any
	 * exception, including a failed load, yields an empty list. An EntityRef whose pk has no entry
	 * yields null.
	 */
	public synchronized List<EntityRef> getChildren(Object parent) {
		List<EntityRef> ret = new ArrayList<EntityRef>();
		try {

			if (cache == null) {
				long ts = System.currentTimeMillis();
				if(facadeLocal==null){
					cache = EntityEditor.facade.getTree(c, displayName, rp,filter);					
				}else{
					cache = facadeLocal.getTreeLocal(c, displayName, rp,filter);					
				}
				ts = System.currentTimeMillis() - ts;

			}
			if (parent == getRoot()) {
				return cache.get(getRoot());
			} else if (parent instanceof EntityRef) {
				return cache.get(((EntityRef) parent).pk);
			} else {
				if (!cache.containsKey(parent)) {
					throw new IllegalArgumentException("Unknown parent: "
							+ parent);
				}

				return cache.get(parent);
			}
		} catch (Exception e) {
			if(facadeLocal==null)
			Util.show(null, e);
			return ret;
		}
	}

	@Override
	public synchronized int getChildCount(Object parent) {
		List kids = getChildren(parent);
		// A null list (a pk with no entry) counts as zero children.
		if (kids != null)
			return kids.size();
		else
			return 0;

	}

	@Override
	public synchronized int getIndexOfChild(Object parent, Object child) {
		List<EntityRef> children = getChildren(parent);
		int ret = children.indexOf(child);
		int idx = 0;
		for (EntityRef er : children) {
			if (child instanceof EntityRef) {
				EntityRef childEr = (EntityRef) child;
				if (er.equals(childEr))
					return idx;
			} else {
				if (er.pk.equals(child)) {
					return idx;
				}
			}
			idx++;
		}

		return ret;

	}

	@Override
	public synchronized Object getRoot() {
		return root;
	}

	@Override
	public synchronized boolean isLeaf(Object node) {
		List kids = getChildren(node);
		// A node with no map entry is reported as not a leaf and logged.
		if (kids == null) {
			System.err.println(" isLeaf got null kids for " + node);
			return false;
		}
		return kids.size() == 0;
	}

	/**
	 * The firing methods iterate this list while holding the model's lock.
	 */
	List<TreeModelListener> listeners = Collections
			.synchronizedList(new ArrayList<TreeModelListener>());

	@Override
	public synchronized void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	@Override
	public synchronized void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public synchronized void valueForPathChanged(TreePath path, Object newValue) {
		EntityRef er = (EntityRef) path.getLastPathComponent();
		try {
			EntityEditor.ac.set(c, er.pk, displayName, newValue);
			er.desc = String.valueOf(newValue);
			for (TreeModelListener tml : listeners) {
				tml.treeNodesChanged(new TreeModelEvent(this, path));
			}
		} catch (Exception e) {
			Util.show(tree, e);
		}

	}

	/**
	 * Handles only a cut from the same entity class: matching refs from the source list (the root
	 * key for a top-level node) are moved to the target's list. Each listener gets a removal at
	 * the old path, then an insertion at tp with indexes looked up under the target.
	 */
	public synchronized void postPasteUpdate(Clipboard cb, TreePath tp,
			EntityRef target) {
		EntityTreeModel treeModel = this;

		if (//
		cb.isCut //
				&& cb.fromType.equals(c)) {

			// The source list is keyed by the cut origin's pk, or by the root key when the origin
			// had none.
			List<EntityRef> ler = treeModel.cache.get(cb.fromPk == null ? root : cb.fromPk);
			List<EntityRef> toBeAddedToOtherBranch = new ArrayList<EntityRef>();
			for (EntityRef er : ler) {
				if (cb.content.contains(er)) {
					toBeAddedToOtherBranch.add(er);
				}
			}

			ler.removeAll(toBeAddedToOtherBranch);
			// The target's list must already exist in the cache; the moved refs are appended to
			// its end.
			treeModel.cache.get(target.pk).addAll(toBeAddedToOtherBranch);

			// removemos todo el grupo
			for (TreeModelListener tml : treeModel.listeners) {
				tml.treeNodesRemoved(new TreeModelEvent(this, cb.cutFromTp, cb.cutChildIdxs,
						cb.content.toArray()));
				int idxs[] = new int[cb.content.size()];
				int i = 0;
				for (Object o : cb.content) {
					// These are looked up after the move, so they are positions inside the
					// target's list.
					idxs[i++] = treeModel.getIndexOfChild(target, o);
				}

				// reinsertamos todo el grupo que se haya trasladado
				tml.treeNodesInserted(new TreeModelEvent(this, tp, idxs,
						cb.content.toArray()));
			}
		} else if (!cb.fromType.equals(c)) {
		}

	}
}
