/*
 * Example customer entity whose fields carry both JPA mappings and the library's field
 * annotations, so a generic editor can show and check each column. It implements Activatable
 * through isActive, links to its Pedido rows and to a many-to-many set of Categoria, and
 * Ejemplo.datosDeMuestra fills it from strings keyed by field name.
 */
package es.brilezo.example;

import com.anahata.util.model.Activatable;

import es.brilezo.jee.ejb.request.DefaultEntityListener;
import es.brilezo.jee.entity.ConditionedRef;
import es.brilezo.jee.entity.CurrentDate;
import es.brilezo.jee.entity.DbFile;
import es.brilezo.jee.entity.DecimalFormat;
import es.brilezo.jee.entity.DisplayName;
import es.brilezo.jee.entity.File;
import es.brilezo.jee.entity.Image;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.Pattern;
import es.brilezo.jee.entity.Text;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Cliente del ejemplo: usa las anotaciones que lee la libreria.
 */
@Entity
@EntityListeners(DefaultEntityListener.class)
public class Cliente implements Serializable, Activatable {

    /**
     * Stored by constant name (see tipo), so reordering the constants leaves existing rows valid
     * but renaming one does not.
     */
    public enum Tipo { PARTICULAR, EMPRESA }

    /** Carpeta de los contratos (@File). */
    public static final String CONTRATOS = "target/contratos";

    @Id
    @GeneratedValue
    private Long id;

    /**
     * With uppercase set, input is upper-cased before matching, so the sample "María Pérez"
     * becomes "MARÍA PÉREZ", which the class accepts because Í and É are listed.
     */
    @Pattern(value = "[A-Z0-9ÁÉÍÓÚÜÑ .,]+", uppercase = true, description = "Solo letras, numeros y espacios")
    @Column(nullable = false)
    @DisplayName("Nombre")
    private String nombre;

    @Temporal(TemporalType.DATE)
    @CurrentDate
    @DisplayName("Alta")
    private Date alta;

    /**
     * Up to ten integer digits and two decimals; the pattern adds grouping and two decimals, so
     * the sample saldo 3400 reads 3,400.00 with English separators.
     */
    @DecimalFormat("#,##0.00")
    @Column(precision = 12, scale = 2)
    private BigDecimal saldo;

    @Enumerated(EnumType.STRING)
    private Tipo tipo;

    /**
     * A Boolean rather than a boolean, so it can be null; isActive treats null as active.
     */
    private Boolean activo;

    @Text
    @Column(length = 2000)
    private String notas;

    @DbFile
    @Image
    @Lob
    private LobFile foto;

    /**
     * Holds only a file name; the bytes live in the CONTRATOS folder, where Util.readFromDisc
     * looks for annotation.value() plus this name.
     */
    @File(CONTRATOS)
    @DisplayName("Contrato")
    private String contrato;

    /**
     * Inverse side: Pedido.cliente holds the foreign key, so only setting that field changes the
     * stored link.
     */
    @OneToMany(mappedBy = "cliente")
    private List<Pedido> pedidos = new ArrayList<Pedido>();

    @ManyToMany
    @DisplayName("Categorias")
    private List<Categoria> categorias = new ArrayList<Categoria>();

    /** Categoria principal, elegida entre las categorias del propio cliente. */
    @ManyToOne
    @ConditionedRef("categorias")
    @DisplayName("Principal")
    private Categoria principal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public Date getAlta() { return alta; }
    public void setAlta(Date alta) { this.alta = alta; }
    public BigDecimal getSaldo() { return saldo; }
    public void setSaldo(BigDecimal saldo) { this.saldo = saldo; }
    public Tipo getTipo() { return tipo; }
    public void setTipo(Tipo tipo) { this.tipo = tipo; }
    public Boolean getActivo() { return activo; }
    public void setActivo(Boolean activo) { this.activo = activo; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public LobFile getFoto() { return foto; }
    public void setFoto(LobFile foto) { this.foto = foto; }
    public String getContrato() { return contrato; }
    public void setContrato(String contrato) { this.contrato = contrato; }
    public List<Pedido> getPedidos() { return pedidos; }
    public void setPedidos(List<Pedido> pedidos) { this.pedidos = pedidos; }
    public List<Categoria> getCategorias() { return categorias; }
    public void setCategorias(List<Categoria> categorias) { this.categorias = categorias; }
    public Categoria getPrincipal() { return principal; }
    public void setPrincipal(Categoria principal) { this.principal = principal; }

    @Override
    public boolean isActive() {
        // Only an explicit FALSE deactivates; null and TRUE both give true.
        return !Boolean.FALSE.equals(activo);
    }

    @Override
    public String toString() {
        return nombre;
    }
}
