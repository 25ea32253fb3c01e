/*
 * A panel that shows a JTree of one entity class, backed by EntityTreeModel, beside a tab of
 * editors for each back-reference property in emd.br. Selecting a node or switching tabs calls
 * updateSelection, which points the visible tab's list at the node's children or at its key. A
 * right-click popup offers cut and paste: cut stores the node and its former place in the
 * Clipboard, and paste calls the remote facade and then either moves the node in the model or
 * refreshes the source tab. refresh rebuilds the view while keeping expansion, selection and
 * scroll positions. setData must run before the tree is used; the class-taking constructors call
 * it.
 */
package es.brilezo.jee.ejb.swing.tree;

import es.brilezo.jee.ejb.swing.Clipboard;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.ejb.swing.EntityEditorPopup;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class EntityTree extends JPanel {
    /**
     * Class shown in the tree; also the paste target class and the type recorded on cut.
     */
    Class c;
    EntityMetaData emd;
    /**
     * One editor per back-reference property, keyed by property name; paste looks up here which
     * tab to refresh.
     */
    public Map<String, EntityEditor> editors = new HashMap<String, EntityEditor>();
    /**
     * Built only to supply the per-property editors through getBrEE; it is never added to the
     * panel itself.
     */
    EntityEditor fakeEE = null;
    /**
     * Cut state shared by cut and paste; paste empties it only after a successful remote call.
     */
    Clipboard cb = new Clipboard();
    EntityTreeModel treeModel = new EntityTreeModel();
    final Object treeModelLock = new Object();

    /** Creates new form EntityTree */
    public EntityTree() {
        // Must run first, since it creates the tree and the popup used below.
        initComponents();
        this.tree.add(treePopup);
        tree.setEditable(true);
        // Single selection, so cut and paste always act on one node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public EntityTree(Class c, String displayName) throws Exception {
        this(c, displayName, null);
    }
    
    public EntityTree(Class c, String displayName, Filter f) throws Exception {
        this();
        // The filter and the tree back-reference reach the model before setData sets its class and
        // installs it in the JTree.
        treeModel.setFilter(f);
        treeModel.setTree(this);
        setData(c, displayName);
    }

    public Clipboard getClipBoard() {
        return cb;
    }

    public Class getClazz() {
        return c;
    }

    public JTree getTree() {
        return tree;
    }

    public EntityTreeModel getTreeModel() {
        return treeModel;
    }

    public void setData(Class c, String displayName) throws Exception {
        this.c = c;
        // The model gets its class and name before it is installed, so the JTree reads a
        // configured model.
        treeModel.setClass(c);
        treeModel.setDisplayName(displayName);
        tree.setModel(treeModel);
        emd = Introspector.getEntityMetaData(c);
        fakeEE = new EntityEditor(c, true, true, true, true, true, true, true, null, new ArrayList());
        // Each back-reference gets its own editor with a popup and a tab titled with the
        // property's display name.
        for (String s : emd.br.keySet()) {
            EntityEditor ee = fakeEE.getBrEE(s);
            ee.setHorizontalScrollBars(false);
            new EntityEditorPopup(this, ee);
            editors.put(s, ee);
            tabs.add(emd.columnDisplayNames.get(s), ee);
        }
        try {
            // Selecting the root fires treeValueChanged, which loads the first tab for it;
            // failures are only printed.
            tree.setSelectionRow(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        treePopup = new javax.swing.JPopupMenu();
        cortar = new javax.swing.JMenuItem();
        pegar = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        tree = new javax.swing.JTree();
        tabs = new javax.swing.JTabbedPane();

        ResourceBundle bundle = ResourceBundle.getBundle("es/brilezo/jee/ejb/swing/tree/Bundle"); // NOI18N
        cortar.setText(bundle.getString("EntityTree.cortar.text")); // NOI18N
        cortar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cortarActionPerformed(evt);
            }
        });

        treePopup.add(cortar);

        pegar.setText(bundle.getString("EntityTree.pegar.text")); // NOI18N
        pegar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pegarActionPerformed(evt);
            }
        });

        treePopup.add(pegar);

        setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        add(jPanel1, java.awt.BorderLayout.PAGE_START);

        tree.setEditable(true);
        tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                treeMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                treeMouseReleased(evt);
            }
        });
        tree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                treeValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(tree);

        jSplitPane1.setLeftComponent(jScrollPane1);

        tabs.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabsStateChanged(evt);
            }
        });

        jSplitPane1.setRightComponent(tabs);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * Puts only the selected node in the clipboard. The parent path and the node's index among its
     * parent's children let postPasteUpdate remove it from the old place. The root is not cut.
     */
    private void cortarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cortarActionPerformed
        TreePath tp = tree.getSelectionPath();
        if (tp != null && tp.getLastPathComponent() instanceof EntityRef) {
            EntityRef er = (EntityRef) tp.getLastPathComponent();
            // The clipboard holds a single entry, so any earlier content is dropped.
            cb.content.clear();
            cb.content.add(er);
            cb.clipboardType = this.c;
            Object parent = tp.getParentPath().getLastPathComponent();
            // Under the root the parent is not an EntityRef, so fromPk stays null and the index is
            // taken among the root's children; a third child gives {2}.
            EntityRef cutFromEr = parent instanceof EntityRef ? (EntityRef) parent : null;
            if (cutFromEr != null) {
                cb.fromPk = cutFromEr.pk;
                cb.cutFromTp = tp.getParentPath();
                cb.cutChildIdxs = new int[]{treeModel.getChildren(cutFromEr).indexOf(er)};
            } else {
                cb.fromPk = null;
                cb.cutFromTp = tp.getParentPath();
                cb.cutChildIdxs = new int[]{treeModel.getChildren(parent).indexOf(er)};
            }
            cb.fromType = this.c;
            // This back-reference property is later passed to the facade as both target and source
            // property.
            cb.fromPropterty = treeModel.getBackrefProperty();
            cb.isCut = true;
        }
    }//GEN-LAST:event_cortarActionPerformed

    private void treeValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_treeValueChanged 
        updateSelection(evt.getNewLeadSelectionPath());
    }//GEN-LAST:event_treeValueChanged

    private void updateSelection(TreePath newSelection) {
        if (newSelection != null) {
            Object o = newSelection.getLastPathComponent();
            // The visible tab's list is a BrList, either directly or wrapped in a SearchList.
            EntityEditor ee = (EntityEditor) tabs.getSelectedComponent();
            EntityEditor.BrList l = null;
            if (ee.pKs instanceof EntityEditor.BrList) {
                l = (EntityEditor.BrList) ee.pKs;
            } else if (ee.pKs instanceof EntityEditor.SearchList) {
                l = (EntityEditor.BrList) ((EntityEditor.SearchList) ee.pKs).getCompleteList();
            }
            Object pk = null;
            if (o instanceof EntityRef) {
                pk = ((EntityRef) o).pk;
            } else if (o == treeModel.getRoot()) {
                pk = o;
            }
            // On the tab for the tree's own back-reference the list is fixed to the node's
            // children ids; on other tabs the root shows an empty list, and any other node clears
            // the fixed list and follows its key.
            if (l.getProperty().equals(treeModel.br)) {
                l.setFixedList(treeModel.getChildrenIds(pk));
            } else if (o == treeModel.getRoot()) {
                l.setFixedList(Collections.emptyList());
            } else {
                l.setFixedList(null);
                l.setPk(pk);
            }
            // Reloads the editor so the new list contents appear.
            ee.refresh(null);
       }
    }

    /**
     * The paste runs remotely first. A cut within this class is then mirrored in the tree model. A
     * paste from another class refreshes the matching editor tab. The clipboard is cleared only on
     * success, so a failed paste can be retried. Nothing is pasted on the root.
     */
    private void pegarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pegarActionPerformed
        if (cb.content.size() > 0) {
            TreePath tp = tree.getSelectionPath();
            if (tp != null && tp.getLastPathComponent() instanceof EntityRef) {
                EntityRef target = (EntityRef) tp.getLastPathComponent();
                try {
                    // Target class and key first, then the clipboard class and keys, the cut flag
                    // and the source type, key and property.
                    EntityEditor.facade.pasteRemote(c, target.pk, cb.fromPropterty, getClipboardType(), getClipboardPks(), cb.isCut, cb.fromType, cb.fromPk, cb.fromPropterty);
                    if (cb.isCut && getClipboardType().equals(c)) {
                        treeModel.postPasteUpdate(cb, tp, target);
                    } else if (!getClipboardType().equals(c)) {
                        EntityEditor ee = editors.get(cb.fromPropterty);
                        // The editor found by property is refreshed only when its class matches
                        // the pasted class.
                        if (ee.emd.clazz.equals(getClipboardType())) {
                            ee.refresh(null);
                        }
                    }
                    cb.content.clear();
                } catch (Exception e) {
                    Util.show(tree, e);
                }
            }
        } else {
            // An empty clipboard only produces a message.
            Util.show(tree, "No hay que pegar");
        }
    }//GEN-LAST:event_pegarActionPerformed

    private Class getClipboardType() {
        return cb.clipboardType;
    }

    private List getClipboardPks() {
        // Keys are kept in clipboard order.
        List l = new ArrayList(cb.content.size());
        for (EntityRef er : cb.content) {
            l.add(er.pk);
        }
        return l;
    }

    private void treeMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_treeMouseReleased
        maybeShowTreePopup(evt);
    }//GEN-LAST:event_treeMouseReleased

    /**
     * Checked on both press and release, because the platform decides which one is the popup
     * trigger.
     */
    private void treeMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_treeMousePressed
        maybeShowTreePopup(evt);
    }//GEN-LAST:event_treeMousePressed

    private void tabsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabsStateChanged
        // Switching tabs reloads the new tab for the current lead selection.
        updateSelection(tree.getLeadSelectionPath());
    }//GEN-LAST:event_tabsStateChanged

    private void maybeShowTreePopup(java.awt.event.MouseEvent evt) {
        // If the triggering event was a right click, display the popup menu
        if (evt.isPopupTrigger() && evt.getSource() == tree) {
            // Right-clicking a row selects it first, so cut and paste act on that node; paste is
            // enabled only with clipboard content.
            TreePath tp = tree.getPathForRow(tree.getRowForLocation(evt.getX(), evt.getY()));
            if (tp != null) {
                tree.setSelectionPath(tp);
                if (cb.content.size() > 0) {
                    pegar.setEnabled(true);
                } else {
                    pegar.setEnabled(false);
                }
            }
            // Clicking outside any row still shows the popup, with the menu states left as before.
            treePopup.show(tree, evt.getX(), evt.getY());
        }
    }

    public void refresh(boolean flushModel) {
        Set visibleNodes = new HashSet();
        HashSet expandedNodes = new HashSet();
        // Expanded nodes are remembered by their last path component, since paths are rebuilt
        // below.
        Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
        while (e != null && e.hasMoreElements()) {
            TreePath tp = e.nextElement();
            expandedNodes.add(tp.getLastPathComponent());
        }
        TreePath selectionPath = tree.getSelectionPath();
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath tp = tree.getPathForRow(i);
            tree.isExpanded(tp);
            visibleNodes.add(tp.getLastPathComponent());
        }
        int h = jScrollPane1.getHorizontalScrollBar().getValue();
        int v = jScrollPane1.getVerticalScrollBar().getValue();

        if (flushModel)
            treeModel.reload();

        // Clearing the model first makes the next call a real model change, so the tree drops its
        // cached rows and reads the model afresh.
        tree.setModel(null);
        tree.setModel(treeModel);
        // getRowCount is read on every pass, so rows added by expanding a parent are reached and
        // nested expanded nodes reopen too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath tp = tree.getPathForRow(i);
            if (expandedNodes.contains(tp.getLastPathComponent())) {
                tree.expandPath(tp);
            }
        }
        tree.setSelectionPath(selectionPath);
        // Scroll positions are restored last, after expansion has changed the tree's size.
        jScrollPane1.getHorizontalScrollBar().setValue(h);
        jScrollPane1.getVerticalScrollBar().setValue(v);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem cortar;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JMenuItem pegar;
    private javax.swing.JTabbedPane tabs;
    private javax.swing.JTree tree;
    private javax.swing.JPopupMenu treePopup;
    // End of variables declaration//GEN-END:variables
}
