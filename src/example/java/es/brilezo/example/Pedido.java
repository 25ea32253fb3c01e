/*
 * Order entity tied to one required Cliente, with an amount, a timestamp, a unique code that
 * cannot change, an optional PDF invoice stored in the database and an optional link to an earlier
 * order it replaces. Its toString gives the code, so an order appears as "P-001".
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.request.DefaultEntityListener;
import es.brilezo.jee.entity.DbFile;
import es.brilezo.jee.entity.DecimalFormat;
import es.brilezo.jee.entity.DisplayName;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.UseCombo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@EntityListeners(DefaultEntityListener.class)
public class Pedido implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * TIMESTAMP keeps both date and time, as in the sample input "03/02/2020 10:30:00".
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date fecha;

    /**
     * Same two-decimal display and column size as Cliente.saldo.
     */
    @DecimalFormat("#,##0.00")
    @Column(precision = 12, scale = 2)
    private BigDecimal importe;

    /**
     * updatable = false leaves the column out of UPDATE statements, so a changed code is not
     * written once the row exists.
     */
    @Column(unique = true, nullable = false, updatable = false)
    @DisplayName("Codigo")
    private String codigo;

    /**
     * Required: the join column is mapped non-null, so every order needs a client before it is
     * persisted.
     */
    @ManyToOne(optional = false)
    @UseCombo
    private Cliente cliente;

    /** Factura en PDF guardada en la base de datos (fichero que no es imagen). */
    @DbFile
    @Lob
    private LobFile factura;

    /** Pedido anterior al que este sustituye; cada pedido se sustituye una vez como mucho. */
    @OneToOne
    @DisplayName("Sustituye a")
    private Pedido sustituye;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Date getFecha() { return fecha; }
    public void setFecha(Date fecha) { this.fecha = fecha; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public Cliente getCliente() { return cliente; }
    public void setCliente(Cliente cliente) { this.cliente = cliente; }
    public LobFile getFactura() { return factura; }
    public void setFactura(LobFile factura) { this.factura = factura; }
    public Pedido getSustituye() { return sustituye; }
    public void setSustituye(Pedido sustituye) { this.sustituye = sustituye; }

    @Override
    public String toString() {
        return codigo;
    }
}
