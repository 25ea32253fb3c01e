package es.brilezo.jee.entity;

import java.util.AbstractList;
import java.util.List;

/**
 * Key list computed on demand: every read asks getList() again, unless a fixed list is set.
 */
public abstract class PkList extends AbstractList {

    protected Object pk;
    protected List fixedList;

    public abstract List getList();

    public void setPk(Object pk) {
        this.pk = pk;
    }

    public void setFixedList(List fixedList) {
        this.fixedList = fixedList;
    }

    @Override
    public Object get(int index) {
        return getList().get(index);
    }

    @Override
    public int size() {
        return getList().size();
    }
}
