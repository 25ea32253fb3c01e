/*
 * Self-referencing category entity that forms a tree through padre, with hijas as the mirrored
 * child list and clientes as the inverse of Cliente.categorias. Its key has no generator, so every
 * create must supply it, as datosDeMuestra does with keys 1 to 4.
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.request.DefaultEntityListener;
import es.brilezo.jee.entity.DisplayName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Arbol de categorias; su clave se asigna a mano, asi una clave ajena a una categoria que no
 * existe la crea.
 */
@Entity
@EntityListeners(DefaultEntityListener.class)
public class Categoria implements Serializable {

    @Id
    @DisplayName("Codigo")
    private Long id;

    private String nombre;

    /**
     * Owning side of the tree link; hijas only mirrors it and is not written on its own.
     */
    @ManyToOne
    private Categoria padre;

    @OneToMany(mappedBy = "padre")
    private List<Categoria> hijas = new ArrayList<Categoria>();

    @ManyToMany(mappedBy = "categorias")
    private List<Cliente> clientes = new ArrayList<Cliente>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public Categoria getPadre() { return padre; }
    public void setPadre(Categoria padre) { this.padre = padre; }
    public List<Categoria> getHijas() { return hijas; }
    public void setHijas(List<Categoria> hijas) { this.hijas = hijas; }
    public List<Cliente> getClientes() { return clientes; }
    public void setClientes(List<Cliente> clientes) { this.clientes = clientes; }

    @Override
    public String toString() {
        // For example, a row with id 7 and no name renders as "7".
        return nombre != null ? nombre : String.valueOf(id); // a category created from a key has no name
    }
}
