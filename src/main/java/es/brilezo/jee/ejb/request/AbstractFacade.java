/*
 * An abstract EJB facade that runs generic persistence operations on any entity class through the
 * JPA EntityManager that a subclass supplies via getEntityManager. Queries are built as JPQL
 * strings from the class's simple name and property names, with the identifier taken as the first
 * entry of the Introspector metadata's id list. Write operations (create, paste, unbind,
 * addChildren) use that metadata's back references (br) and foreign keys (fk) to find both sides
 * of a relationship, and they update both sides through reflective getters and setters.
 * Remote-facing methods delegate to their Local counterparts. Most entities passed in are first
 * reloaded through refreshAndCopy, so changes land on managed instances.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.swing.tree.Filter;
import es.brilezo.jee.entity.BackRef;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.util.Util;

import java.awt.Image;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.swing.ImageIcon;

/**
 * Subclasses only provide getEntityManager; the query and write methods here call it afresh for
 * each operation.
 */
public abstract class AbstractFacade implements RemoteFacade,LocalFacade {
    private static final long serialVersionUID = 1L;
    
    public AbstractFacade(){}
    
    /******************** QUERYING **********************/
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object doQuery(RemoteQuery remoteQuery){ return this.doQueryLocal(remoteQuery); }
    /**
     * The query logic lives in the caller-supplied RemoteQuery, which receives this facade's
     * EntityManager and returns whatever its own doQuery produces.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object doQueryLocal(RemoteQuery remoteQuery){ return remoteQuery.doQuery(this.getEntityManager()); }
    
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List executeQuery(String query)throws Exception{ return executeQueryLocal(query);}
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List executeQueryLocal(String query)throws Exception{ return getEntityManager().createQuery(query).getResultList(); }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List executeQueryLocal(String select , int start , int maxResults)throws Exception{
    	// start is a zero-based offset, so start 20 with maxResults 10 returns the 21st to 30th
    	// rows of the result.
    	return getEntityManager().createQuery(select).setFirstResult(start).setMaxResults(maxResults).getResultList();
    }
    
    
    /******************** BACKREFS **********************/
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object getBackRef(Class clazz,Object id,String property,int idx)throws Exception{
    	// Only the first id property is used, so an entity with a composite key is matched on that
    	// property alone.
    	String pkName = Introspector.getEntityMetaData(clazz).id.get(0);
    	try{
    		// Joins entity x to the members y of its collection property, fixes x by primary key,
    		// skips idx members and returns one. For example, idx 0 gives the first member. Any
    		// failure, including no member at that position, prints the stack and yields null.
    		return getEntityManager().createQuery("Select y FROM "+clazz.getSimpleName()+ " x JOIN x."+property+" y WHERE x."+pkName+"=:id").setParameter("id",id).setFirstResult(idx).setMaxResults(1).getSingleResult();
    	}catch(Exception e){ 
    		e.printStackTrace();
    		return null;  
    	}
    }
    
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Number getBackRefCount(Class clazz,Object id,String property)throws Exception{
    	String pkName = Introspector.getEntityMetaData(clazz).id.get(0);
    	try{
    		// Counts the members of the collection property for one owner; unlike getBackRef,
    		// errors here are rethrown to the caller.
    		return  (Number)getEntityManager().createQuery("Select count (y) FROM "+clazz.getSimpleName()+ " x JOIN x."+property+" y WHERE x."+pkName+"=:id").setParameter("id",id).getSingleResult();
    	}catch(Exception e){ 
    		e.printStackTrace();
    		throw e;  
    	}
    }
    
    
    /************************* TREES *****************************/
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List getRoot(Class c,String p)throws Exception{  return getEntityManager().createQuery("Select x From "+c.getSimpleName()+ " x WHERE x."+p+" is NULL").getResultList();}
    
    /**
     * Roots are the entities whose parent property p is null; this counts them and rethrows any
     * failure.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Number getRootCount(Class c,String p)throws Exception{
    	try{
    		return (Number) getEntityManager().createQuery("Select count (x) From "+c.getSimpleName()+ " x WHERE x."+p+" is NULL").getSingleResult();
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<EntityRef> getRootAsEntityRef(Class c,String displayName,String rp) throws Exception{ 
    	List<EntityRef> ret = new ArrayList<EntityRef>();
    	String id = Introspector.getEntityMetaData(c).id.get(0);
    	// Each row is an Object[] of {id, display value}, which the loop wraps into an EntityRef.
    	List<Object[]>l = getEntityManager().createQuery("Select x."+id+", x."+displayName+" From "+c.getSimpleName()+ " x WHERE x."+rp+" IS NULL").getResultList(); 
    	for(Object[] o : l){ ret.add(new EntityRef(o[0],o[1]));}
    	return ret;    	
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List getRootIds(Class c,String rp)throws Exception{
    	String id = Introspector.getEntityMetaData(c).id.get(0);
    	return getEntityManager().createQuery("Select x."+id+" From "+c.getSimpleName()+ " x WHERE x."+rp+" IS NULL").getResultList();
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public HashMap<Object,List<EntityRef>> getTree(Class c,String displayName,String rp)throws Exception{ return this.getTreeLocal(c, displayName, rp,null); }
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public HashMap<Object,List<EntityRef>> getTree(Class c,String displayName,String rp,Filter filter)throws Exception{ return this.getTreeLocal(c, displayName, rp,filter); }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public HashMap<Object,List<EntityRef>> getTreeLocal(Class c,String displayName,String rp)throws Exception{ return getTreeLocal(c, displayName, rp, null); }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public HashMap<Object,List<EntityRef>> getTreeLocal(Class c,String displayName,String rp,Filter filter)throws Exception{
    	// The map is keyed by parent primary key, and the top level uses the string "root". Each
    	// value is that node's children, ordered by display value.
    	HashMap<Object,List<EntityRef>> ret = new HashMap<Object,List<EntityRef>>();
    	long ts = System.currentTimeMillis();
    	// The filter is initialised once, before the traversal, and is then asked about each row.
    	if(filter!=null)filter.init(getEntityManager());
		this.fillNode(c, displayName, rp, null, ret,filter);
		ts=System.currentTimeMillis()-ts;
		return ret;
    }
    
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void fillNode(Class c,String displayName,String rp,Object fatherPk,HashMap<Object,List<EntityRef>> map)throws Exception{
    	fillNode(c,displayName,rp,fatherPk,map,null);
    }
    
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void fillNode(Class c,String displayName,String rp,Object fatherPk,HashMap<Object,List<EntityRef>> map,Filter filter)throws Exception{
    	String id = Introspector.getEntityMetaData(c).id.get(0);
    	ArrayList ret = new ArrayList<EntityRef>();
    	List<Object[]>l = null;
    	// Top-level rows are those with a null parent; otherwise it selects rows whose parent's id
    	// equals fatherPk. Both are sorted by the display property.
    	if(fatherPk==null){  l = getEntityManager().createQuery("Select x."+id+", x."+displayName+" From "+c.getSimpleName()+ " x WHERE x."+rp+" IS NULL ORDER BY x."+displayName).getResultList();  }
    	else{                l = getEntityManager().createQuery("Select x."+id+", x."+displayName+" From "+c.getSimpleName()+ " x WHERE x."+rp+"."+id+" = :fatherPk ORDER BY x."+displayName).setParameter("fatherPk",fatherPk).getResultList(); }
    	// A row the filter rejects is skipped together with its whole subtree, because recursion
    	// only happens for accepted rows.
    	for(Object[] o : l){ 
    	    //if there's a filter, check if this row is valid
    		if(filter!=null && filter.isValid(getEntityManager(),o[0])==false)continue;
    		ret.add(new EntityRef(o[0],o[1]));
    		// Depth-first recursion gives every accepted node its own map entry, even a leaf,
    		// which gets an empty list. For a root A with one child B the result is {"root":[A],
    		// A.pk:[B], B.pk:[]}.
    		fillNode(c,displayName,rp,o[0],map,filter);
    	}
    	// The entry for this parent is stored only after all its descendants have been visited.
    	map.put((fatherPk==null?"root":fatherPk),ret);
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object getRoot(Class c,String p,int indx)throws Exception{
    	try{
    		// Returns the root at position indx, or null when there is none or the query fails.
    		return getEntityManager().createQuery("Select x From "+c.getSimpleName()+ " x WHERE x."+p+" is NULL").
           	                setFirstResult(indx).setMaxResults(1).getSingleResult();
        }catch(Exception e){ e.printStackTrace(); return null;}
    }
    
    /**
     * Pastes entities into a relationship. With pk set, the items are linked into property of the
     * entity c/pk, and the branch taken depends on the back reference's cardinality. With pk null,
     * each item is detached from its current parent through property. isCut together with the
     * cuttedFrom* arguments tells which many-to-many owner loses the items.
     */
    @Override
    public void paste(Class c,Object pk,String property,List<Object> toBeAdded , 
    		   boolean isCut , Class cuttedFromType,Object cuttedFromPk,String cuttedFromProperty)throws InvalidParameterException{
    	EntityManager em = this.getEntityManager();
    	// Any failure inside, including reflection errors from invoke, is printed and rethrown
    	// wrapped in InvalidParameterException.
    	try{
			EntityMetaData emd = Introspector.getEntityMetaData(c);
			//crosschecks 
			if(pk!=null && property!=null){
			    BackRef br = emd.br.get(property);
			    // A non many-to-many back reference allows each child only one owner, so copying
			    // is refused and only a cut may move it.
			    if(br.card != BackRef.Card.MTM && isCut==false){
				throw new InvalidParameterException(br.source.getSimpleName()+" can belong to one "+c.getSimpleName()+" only. If you are trying to move the selected "+br.source.getSimpleName()+"(s) from one "+c.getSimpleName()+" to another "+c.getSimpleName()+" you can use 'Cut' instead of 'Copy'");
			    }
			    // An empty list is rejected only when both pk and property are given.
			    if(toBeAdded.size()==0) throw new InvalidParameterException("There is nothing to paste");
			}
			for(Object o : toBeAdded){
			    // Each item's class must equal the back reference's source class exactly; a
			    // subclass instance fails this Class.equals test.
			    if(o.getClass().equals(emd.br.get(property).source)==false){
					if(property!=null) throw new InvalidParameterException("Can't paste "+o.getClass().getSimpleName()+" "+o+" as a "+emd.columnDisplayNames.get(property)+" of "+c.getSimpleName()+" "+em.find(c, pk));
					else throw new InvalidParameterException("Can't paste "+o.getClass().getSimpleName()+" "+o+" in "+c.getSimpleName()+"s. Propety has not been specified");
			    }
			}
			//POSIBILITY 1.
			//PASTE SOMETHING INTO ANOTHER ELEMENT
			if(pk!=null){
				// target is the entity being pasted into, and emd2 describes the pasted items'
				// type.
				Object target = em.find(c, pk);
				BackRef br = emd.br.get(property);
				EntityMetaData emd2 = Introspector.getEntityMetaData(br.source);
				//EXCLUSIVE
				if(br.card.equals(BackRef.Card.OTO)){
					// One-to-one accepts a single item; a list of two or more is rejected before
					// anything changes.
					if(toBeAdded.size()>1) throw new InvalidParameterException("A "+emd.clazz.getSimpleName()+" can only have one "+br.sourceFK+" . You are attempting to paste "+toBeAdded.size()+" "+br.sourceFK+"s.");
				    Object copy = refreshAndCopy(toBeAdded.get(0));
					//link A-> B
				    Method m = emd.getWriteMethod(property);
					// Both directions are set, so the in-memory graph is consistent before the
					// flush.
					m.invoke(target,copy);
					// link B-> A
					Method m2 = emd2.getWriteMethod(br.sourceFK);
					m2.invoke(copy,target);
					// Flushes and returns early, skipping the collection handling below, which
					// applies only to one-to-many and many-to-many.
					em.flush();
					return;
				}
				// The target's current collection is read, the reloaded items are appended, and
				// the collection is written back through the setter.
				Collection currentList = (Collection) emd.getReadMethod(property).invoke(target);
				Collection fresh = new ArrayList();
				for(Object o : toBeAdded){ fresh.add(refreshAndCopy(o)); }
				currentList.addAll(fresh);       //link A->B
				emd.getWriteMethod(property).invoke(target,currentList);       
				if(br.card.equals(BackRef.Card.OTM)){
					for(Object oo : fresh){
						// For one-to-many, an item that already has a parent is removed from that
						// parent's collection before it is pointed at the new target, so it never
						// belongs to two owners.
						Object currentDad =emd2.getReadMethod(br.sourceFK).invoke(oo);
						if(currentDad!=null){   //if we are moving from one parent to another
							Collection currentDadKids = (Collection)emd.getReadMethod(property).invoke(currentDad);
							currentDadKids.remove(oo);
						}
						Method m = emd2.getWriteMethod(br.sourceFK);
						m.invoke(oo,target); //link B->A
					}
				}
				else if(br.card.equals(BackRef.Card.MTM)){  
					// On a many-to-many cut, the items are also removed from the source owner's
					// collection, which is found by cuttedFromType, cuttedFromPk and
					// cuttedFromProperty.
					if(isCut){
					    Object cuttedFrom = em.find(cuttedFromType, cuttedFromPk);
					    Collection col =(Collection) Introspector.getEntityMetaData(cuttedFromType).getReadMethod(cuttedFromProperty).invoke(cuttedFrom);
					    col.removeAll(fresh);
					}
					for(Object oo : fresh){
						String sourceFk = br.getSourceFk();
						// The item's own collection of owners gains the target, and on a cut it
						// loses the source owner, keeping both sides of the many-to-many in step.
						Collection currentDads = (Collection)emd2.getReadMethod(sourceFk).invoke(oo);
						currentDads.add(target);  //link  B->A...
						if(isCut) currentDads.remove(em.find(cuttedFromType, cuttedFromPk));
					}
				}
				em.flush();
			}
			//POSIBILITY 2.
			//PASTE ANYTHING INTO A DEFAULT OBJECT
			else{             
				// The getter and setter come from c's metadata but are invoked on the pasted
				// items. childrenProperty is the matching children property on the parent side, as
				// given by getRecursibleChildren.
				Method getter = emd.getReadMethod(property);
				Method setter = emd.getWriteMethod(property);     
				String childrenProperty = emd.getRecursibleChildren(property);
				for(Object _o : toBeAdded){
				    Object o = refreshAndCopy(_o);
					Object currentDad = getter.invoke(o);
					// remove currrentDad as children
					if(currentDad!=null && childrenProperty!=null){
						// The old parent is detached in one of three ways: remove the item when
						// the parent value is itself a collection, clear a one-to-one children
						// property, or remove the item from the parent's children collection.
						if(currentDad instanceof Collection) ((Collection)currentDad).remove(o);
						else if(emd.br.get(childrenProperty).card==BackRef.Card.OTO){
							Method m = emd.getWriteMethod(childrenProperty);
							m.invoke(currentDad,(Object)null);
						}
						else{
							Method m = emd.getReadMethod(childrenProperty);
							Collection currentDadKids = (Collection)m.invoke(currentDad);
							currentDadKids.remove(o);
						}
					}
					// The item's own side is then cleared: a foreign-key property is set to null,
					// and a back-reference property goes through removeDad.
					if(emd.fk.containsKey(property)) setter.invoke(o,(Object)null);  
					else if(emd.br.containsKey(property)){
						removeDad(emd.br.get(property).getSourceFk(),null,o);
					}
				}
			}   
		}catch(Throwable t){ t.printStackTrace(); throw new InvalidParameterException(t);}
  }
    
  @Override
  public void createDeleteUpdateLocal(List created,List deleted,List updated)throws InvalidParameterException{
	  for(Object o : created) createLocal(o);
	  for(Object o : deleted) removeLocal(o);
	  for(Object o : updated) editLocal(o);
	  
  }
    

    /***********************************************/
    /*             CREATE - DELETE - EDIT          */
    /***********************************************/
   @Override
   public void create(Object entity)throws InvalidParameterException{ createLocal(entity); }
   
   
   @Override
   public void pasteRemote(Class c, Object pk,String property, Class toBeAddedType,List toBeAddedPks,boolean isCut , Class cuttedFromType, Object cuttedFromPk,String cuttedFromProperty)throws InvalidParameterException{
	   // Primary keys that match no entity are dropped by findManyLocal, so paste receives only
	   // the entities that exist.
	   List toBeAdded=  this.findManyLocal(toBeAddedType, toBeAddedPks);
	   this.paste(c,pk, property,toBeAdded,isCut,cuttedFromType,cuttedFromPk,cuttedFromProperty);
   }
   
   
   @Override
   public void unbindRemote(Class fatherType, Object fatherPk,String property, Class childrenType,List childrenPks) throws Exception,InvalidParameterException{
	 // Loads the father by key and the children by their keys, then unlinks them through unbind.
	 Object father = getEntityManager().find(fatherType,fatherPk);
	 List _children = this.findManyLocal(childrenType, childrenPks);
	 unbind(father,property,_children);
   }
   
   
   @Override
   public void unbind(Object father,String property,List _children) throws Exception,InvalidParameterException{
	   // An empty child list returns at once without touching the database.
	   if(_children.size()==0) return;
	   //refresh the two parts
	   father  = refreshAndCopy(father);
	   List children = new ArrayList();
	   for(Object o : _children){  children.add(refreshAndCopy(o)); }
	   
	   EntityMetaData emd = Introspector.getEntityMetaData(father.getClass());
	   try{
	   		Object currentKidsObj = emd.getReadMethod(property).invoke(father);
	   		// A collection property loses the given children; a single-valued property is set to
	   		// null.
	   		if(currentKidsObj instanceof Collection){
	   			// remove children
	   			Collection currentKidsCol = (Collection)currentKidsObj;
	   			currentKidsCol.removeAll(children);
	   		}else{
	   			emd.getWriteMethod(property).invoke(father,(Object)null);
	   		}
	   		
	   		// remove parent
	   		for(Object kid : children){
				// For each child, the back reference names the child-side property that points
				// back at the father.
				String sourceFk = emd.br.get(property).getSourceFk();
				//if there is a foreign key...
				removeDad(sourceFk,father,kid);
	   		}
	   }catch(Exception e){
		   e.printStackTrace();
		   throw new InvalidParameterException(e);
	   }
   }
   
   
   /**
    * Clears the child-to-parent side of a link. A null sourceFk means the child holds no such
    * property, so nothing is done. A collection of parents loses father, and a single reference is
    * set to null.
    */
   private void removeDad(String sourceFk,Object father,Object kid)throws Exception{
	   if(sourceFk==null) return;
	   EntityMetaData emd2 = Introspector.getEntityMetaData(kid.getClass());
	   Object childCurrentParents = emd2.getReadMethod(sourceFk).invoke(kid);
	   if(childCurrentParents instanceof Collection){
    	   Collection childCurrentParentsCol = (Collection)childCurrentParents;
    	   childCurrentParentsCol.remove(father);
       }
	   else{
		   //set the foreign key to null
		   emd2.getWriteMethod(sourceFk).invoke(kid,(Object)null); 
	   }
   }
   
    /**
     * Before persisting, every related object reachable through back references and foreign keys
     * is replaced by a managed reloaded instance. The opposite side of each link is also made to
     * point at the new entity.
     */
    @Override
    public Object createLocal(Object entity)throws InvalidParameterException{
    	try{
    		EntityMetaData emd = Introspector.getEntityMetaData(entity.getClass());
    		//crosscheck for back references
    		for(String s : emd.br.keySet()){
    			Object o  =emd.getReadMethod(s).invoke(entity);
    			if(o!=null){
    				if(o instanceof Collection){
    					Collection col = (Collection)o;
    					Collection refreshedCollection = new ArrayList();
    					for(Object oo : col){
    						Object ooo = refreshAndCopy(oo);
    						// Related objects that cannot be reloaded, such as those without an
    						// id, are left out of the rebuilt collection and are not linked.
    						if(ooo!=null){ 
    							refreshedCollection.add(ooo); 
    					    	addToFather(emd, s, ooo, entity);
    						}
    					  	//check if all the objects have been refeshed successfully
    						if(refreshedCollection.size()>=col.size()){col.clear(); col.addAll(refreshedCollection);}
    					}
    				} 
    				else{
    					  // A single-valued back reference is reloaded, written back onto the
    					  // entity, and linked to it from the other side.
    					  o = refreshAndCopy(o); 
    					  if(o!=null) { 
    						  emd.getWriteMethod(s).invoke(entity,o);
    						  addToFather(emd, s, o, entity);
    					  }
    				}
    			}
    		}
    		//cross check for Foreing Keys
    		for(String s : emd.fk.keySet()){
    			// Foreign keys get the same treatment: a null or non-reloadable target is skipped,
    			// and otherwise the managed target replaces it.
    			Object otherEntity  = emd.getReadMethod(s).invoke(entity);
    			if(otherEntity==null) continue;
    			otherEntity = refreshAndCopy(otherEntity);
    			if(otherEntity==null) continue;
    			emd.getWriteMethod(s).invoke(entity,otherEntity);
    			ForeignKey fk = emd.fk.get(s);
    			EntityMetaData emd2 = Introspector.getEntityMetaData(otherEntity.getClass());
    			// When the foreign key names a back reference on the other entity, the new entity
    			// is added there. The contains check keeps a collection free of duplicates, and a
    			// single-valued back reference is simply overwritten.
    			if(fk.getBackRef()!=null){
    				Object o = emd2.getReadMethod(fk.getBackRef()).invoke(otherEntity);
    				if(o!=null){ 
    					if(o instanceof Collection){
    						Collection col =(Collection)o;
    						if(col.contains(entity)==false) col.add(entity);
    					}
    					else{  emd2.getWriteMethod(fk.getBackRef()).invoke(otherEntity,entity); }
    				}
    			}
    		}
    	// Persist runs only after every link has been redirected to managed instances.
    	getEntityManager().persist(entity);
    	return entity;
    	}catch(Exception e){e.printStackTrace(); throw new InvalidParameterException(e);}
    }
   
    /**
     * children holds primary keys of childrenClass, not entities; each key is looked up before it
     * is linked.
     */
    @Override
	public void addChildren(Class fatherClass,Object fatherPk,String propertyOnFather,Class childrenClass,List children)throws InvalidParameterException{
    	Object father= getEntityManager().find(fatherClass,fatherPk);
    	try{
    	EntityMetaData emd = Introspector.getEntityMetaData(fatherClass);
    	// A null propertyOnChild means the child has no property pointing back, so only the
    	// father's collection is updated.
    	String propertyOnChild = emd.br.get(propertyOnFather).getSourceFk();
    	Collection currentChildren = (Collection)Introspector.readProperty(father,propertyOnFather);
	    for(Object childPk : children){
	    	Object child= getEntityManager().find(childrenClass,childPk);
	    	currentChildren.add(child);
	    	if(propertyOnChild!=null){
	    		//link the child back to the father
	    		if(Collection.class.isAssignableFrom(Introspector.getEntityMetaData(childrenClass).getReadMethod(propertyOnChild).getReturnType())){
	    		     Collection currentFathers = (Collection)Introspector.readProperty(child,propertyOnChild);
	    		     currentFathers.add(father);
	    		}else{
	    			Introspector.getEntityMetaData(childrenClass).getWriteMethod(propertyOnChild).invoke(child,father);
	    		}
	    	}
	    }
    	}catch(Exception e){ e.printStackTrace(); throw new InvalidParameterException(e);}
    }
    
    /**
     * Makes the related object ooo point back at entity through the source-FK property named by
     * back reference s. It adds to that property when it is a collection and sets it otherwise,
     * and does nothing when the back reference names no source FK.
     */
    private static void addToFather(EntityMetaData emd,String s,Object ooo,Object entity)throws Exception{
    	String sourceFK = emd.br.get(s).getSourceFk();
    	if(sourceFK!=null){
    		EntityMetaData emd2 = Introspector.getEntityMetaData(ooo.getClass());
    		Object currentVal = emd2.getReadMethod(sourceFK).invoke(ooo);
    		if (currentVal instanceof Collection) {
    			Collection c =(Collection)currentVal;
    			c.add(entity);
    		}else{
    			emd2.getWriteMethod(sourceFK).invoke(ooo,entity);
    		}
    	}
    }
    
    @Override
    public Object edit(Object entity){ return editLocal(entity); }
    @Override
    public Collection editMany(Collection entity)throws InvalidParameterException{ return editManyLocal(entity); }
    @Override
    public Collection removeMany(Collection entity)throws InvalidParameterException{ return removeManyLocal(entity); }
    @Override
    public Collection editManyLocal(Collection entity)throws InvalidParameterException{ for(Object o : entity)editLocal(o); return entity;}
	@Override
	public Collection removeManyLocal(Collection entity)throws InvalidParameterException{ for(Object o : entity)remove(o); return entity; }
	
	@Override
	public Object editLocal(Object entity){
	    // merge returns a managed instance separate from the argument, so callers must use the
	    // return value for further changes.
	    return getEntityManager().merge(entity);
	}
	
	
	@Override
	public Object remove(Object entity)throws InvalidParameterException{ return removeLocal(entity); }
	@Override
	public Object removeLocal(Object entity)throws InvalidParameterException{
		// Removing through getReference lets a detached instance be deleted by its id; the object
		// passed in is returned unchanged.
		getEntityManager().remove(getManagedReference(entity));
		return entity;
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Object find(Class c,Object id)throws Exception{return findLocal(c,id);}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object findLocal(Class c,Object id){ return this.findLocal(c,id,false); }
	
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object findLocalProperty(Class c,Object id,String property)throws Exception{
    	long ts = System.currentTimeMillis();
    	Object ret = null;
    	try{
    		// JPQL cannot select a collection path directly, so a back reference other than
    		// one-to-one is joined. For property items this gives "Select y from C x JOIN x.items
    		// y WHERE x.id=:id", while a plain property gives "Select x.name from C x WHERE
    		// x.id=:id".
    		boolean many = Introspector.getEntityMetaData(c).br.containsKey(property) && Introspector.getEntityMetaData(c).br.get(property).card!=BackRef.Card.OTO; // JPQL selects no collection
    		List l = getEntityManager().createQuery("Select "+(many?"y":"x."+property)+" from "+c.getSimpleName()+" x "+(many?"JOIN x."+property+" y ":"")+"WHERE x."+Introspector.getEntityMetaData(c).id.get(0)+"=:id").setParameter("id",id).getResultList();
    		// No rows gives null, a collection property returns the whole list, and anything else
    		// returns the single first value.
    		if(l.size()==0)ret = null; 
    		else{
    			//back references other than one-to-one yield the whole list
    			EntityMetaData emd = Introspector.getEntityMetaData(c);
    			if(emd.br.containsKey(property) && emd.br.get(property).card!=BackRef.Card.OTO) ret = l;
    			else ret = l.get(0);
    		}
    	}catch(NoResultException e){}
    	ts = System.currentTimeMillis()-ts;
    	return ret; 
    }
    
    @Override
    public Object setLocalProperty(Class c, Object id,String property , Object value)throws Exception{
    	 long ts = System.currentTimeMillis();
    	 String pk =Introspector.getEntityMetaData(c).id.get(0);
    	 // The bulk update bypasses the persistence context, so managed instances already loaded
    	 // keep their old value. executeUpdate returns the number of rows changed.
    	 Object ret = getEntityManager().createQuery("Update "+c.getSimpleName()+" x Set x."+property+"=:value WHERE x."+pk+"=:pk").setParameter("value",value).setParameter("pk",id).executeUpdate();
    	 ts = System.currentTimeMillis()-ts;
    	 return ret;
     }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object findLocalPropertyAndResizeIfImageLob(Class c,Object id,String property,int size)throws Exception{
    	Object o = findLocalProperty(c,id,property);
    	if(o instanceof LobFile){
    		LobFile lf = (LobFile)o;
    		//empty file
    		if(lf.data==null || lf.data.length==0) return null;
    		//not an image
    		if(lf.contentType==null || lf.contentType.indexOf("image")==-1) return o;
    		ImageIcon photo = new ImageIcon(lf.data);
			if(photo.getIconHeight()<=0 || photo.getIconWidth()<=0) return null;
			Image image = Util.getScaledImage(photo,size);
			photo.setImage(image);
			return photo;
    	}else return o;
    }
    
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object findLocal(Class c,Object id  ,boolean refresh){
    	Object ret = null;
		long ts = System.currentTimeMillis();
    	// Plain EntityManager.find, which returns null when no entity has that id.
    	ret  = getEntityManager().find(c, id);
		ts = System.currentTimeMillis()-ts;
		return ret;
    }
    
    
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List findMany(Class c,List pks)throws Exception{return findManyLocal(c,pks);}
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List findManyLocal(Class c,List pks){ return this.findManyLocal(c,pks,false);}
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List findManyLocal(Class c,List pks  ,boolean refresh){
    	List ret = new ArrayList();
		for(Object pk : pks){
			Object o = this.findLocal(c,pk);
			if(o!=null)ret.add(o);
		}
		return ret;
    }
    
	@Override
	public Object remove(Class c,int idx)throws InvalidParameterException{ return removeLocal(c,idx); }
	@Override
	public Object removeLocal(Class c,int idx)throws InvalidParameterException{ 
	// Loads every row from position idx onward and removes the first one. The query has no ORDER
	// BY, so the position follows whatever order the database returns.
	List l = getEntityManager().createQuery("select x from "+c.getSimpleName()+" x").setFirstResult(idx).getResultList();
	if(l.size()>0){  Object o = l.get(0); getEntityManager().remove(o); return o;}
	return null;
	}
	
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public List findAll(Class c) throws InvalidParameterException{ return findAllLocal(c); }
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public List findAllLocal(Class c) throws InvalidParameterException {
		try{
		     long ts = System.currentTimeMillis();
		     List l = getEntityManager().createQuery("select x from "+c.getSimpleName()+" x").getResultList();
		     ts = System.currentTimeMillis()-ts;
		     return l;
		}catch(Exception e){ e.printStackTrace(); throw new InvalidParameterException(e);	}
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Object get(Class c,int idx){ return this.getLocal(c,idx); }
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Object getLocal(Class c,int idx){
		// Same positional lookup as removeLocal(Class,int), without the delete: null when idx is
		// past the last row.
		List l =  getEntityManager().createQuery("select x from "+c.getSimpleName()+" x").setFirstResult(idx).getResultList();
		return l.size()>0?l.get(0):null;
	}

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean isEmpty(Class c){ return isEmptyLocal(c);}
    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean isEmptyLocal(Class c){
		Number n = (Number) getEntityManager().createQuery("select count(o) from "+c.getSimpleName()+" o").getSingleResult();
		// A null or zero count both mean the table is empty.
		return (n==null || n.intValue()==0);
	}
	
	@Override
	public boolean addAll(Collection entities)throws InvalidParameterException{ return addAllLocal(entities); }
	
	@Override
	public boolean addAllLocal(Collection entities)throws InvalidParameterException{
		// Each entity goes through create and so through createLocal's relationship handling; the
		// method returns true whenever no exception is thrown.
		for(Object o :entities)create(o);
		return true;
	}
	@Override
	public boolean addAll(int idx, Collection entities)throws InvalidParameterException{ return addAllLocal(idx,entities);}
	@Override
	public boolean addAllLocal(int idx, Collection entities) throws InvalidParameterException{
		return addAll(entities);
		
	}
	@Override
	public long count(Class c){ return countLocal(c);}
	@Override
	public long countLocal(Class c){
			Number n = (Number)getEntityManager().createQuery("Select count(o) from "+c.getSimpleName()+" o").getSingleResult(); 
			return n!=null?n.intValue():0;
	}
	@Override
	public void clear(Class c){ clearLocal(c);  }
	@Override
	public void clearLocal(Class c){  
		// A JPQL bulk delete removes every row of c without loading the entities, so entity
		// cascades and lifecycle callbacks do not run.
		getEntityManager().createQuery("Delete From "+c.getSimpleName()+" o").executeUpdate();
	
	}
	
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Object refreshLocal(Object o)throws InvalidParameterException{
		getEntityManager().refresh(o);
		return o;
	}
	
	@Override
    public Object refreshAndCopy(Object o) throws Exception {
        // Returns the managed instance found by the object's id, reloaded from the database, so
        // unsaved changes on the argument are not carried over. An object without an id yields
        // null.
        Object pk= Introspector.getId(o);
        if (pk!=null) {
            o =getEntityManager().find(o.getClass(),pk);
            getEntityManager().refresh(o);
            return o;
        } else return null;
    }
	
	public Object getManagedReference(Object o)throws InvalidParameterException{
		try{
		Object pk = Introspector.getId(o);
		if(pk==null) return null;
		// getReference may return an uninitialised proxy without querying the database; an object
		// without an id yields null.
		return getEntityManager().getReference(o.getClass(), pk);
		}catch(Exception e){e.printStackTrace(); throw new InvalidParameterException(e);}
	}
	
	@Override
	public List searchLocal(Class c,String property ,String query){
		try{
			// Loads every entity of c and filters them in memory through SearchUtil.search; any
			// failure is rethrown unchecked.
			List l = findAllLocal(c);
			return SearchUtil.search(c, l,property, query);
		}catch(Exception e){e.printStackTrace();throw new RuntimeException(e);}
		
	}
	
	/**
	 * Supplies the persistence context that every query and write in this facade runs against.
	 */
	public abstract EntityManager getEntityManager();
    
}
