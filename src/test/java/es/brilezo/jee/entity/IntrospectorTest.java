/*
 * Checks the entity metadata that Introspector builds by reflection from JPA and library
 * annotations on one entity, Ficha. The entity covers plain, lazy, temporal, decimal, file, image,
 * stored-file and relation fields, plus one transient field. A single test compares each
 * EntityMetaData collection with the sets those annotations imply. The other test pins down
 * LobFile and EntityRef equality and ordering.
 */
package es.brilezo.jee.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.junit.Test;

public class IntrospectorTest {

    /**
     * Ficha refers to itself through padre, hijas and amigas, so one class covers many-to-one,
     * one-to-many and many-to-many metadata.
     */
    @Entity
    public static class Ficha {
        @Id @GeneratedValue Long id;
        @DisplayName("Nombre") @Pattern(value = "[A-Z]+", uppercase = true) @Column(unique = true, nullable = false) String nombre;
        @Text @Basic(fetch = FetchType.LAZY) String notas;
        @Temporal(TemporalType.DATE) @CurrentDate Date alta;
        @Temporal(TemporalType.TIMESTAMP) @Column(updatable = false, insertable = false) Date hora;
        @DecimalFormat("#,##0.00") BigDecimal saldo;
        @File(value = "docs", copies = "copia") String contrato;
        @DbFile @Image(maxSize = 64) LobFile foto;
        @ManyToOne(optional = false) @UseCombo @JoinColumn(updatable = false) Ficha padre;
        @OneToMany(mappedBy = "padre") List<Ficha> hijas;
        @ManyToMany List<Ficha> amigas;
        @Transient String temporal;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getNombre() { return nombre; }
        public void setNombre(String v) { nombre = v; }
        public String getNotas() { return notas; }
        public void setNotas(String v) { notas = v; }
        public Date getAlta() { return alta; }
        public void setAlta(Date v) { alta = v; }
        public Date getHora() { return hora; }
        public void setHora(Date v) { hora = v; }
        public BigDecimal getSaldo() { return saldo; }
        public void setSaldo(BigDecimal v) { saldo = v; }
        public String getContrato() { return contrato; }
        public void setContrato(String v) { contrato = v; }
        public LobFile getFoto() { return foto; }
        public void setFoto(LobFile v) { foto = v; }
        public Ficha getPadre() { return padre; }
        public void setPadre(Ficha v) { padre = v; }
        public List<Ficha> getHijas() { return hijas; }
        public void setHijas(List<Ficha> v) { hijas = v; }
        public List<Ficha> getAmigas() { return amigas; }
        public void setAmigas(List<Ficha> v) { amigas = v; }
        public String getTemporal() { return temporal; }
        public void setTemporal(String v) { temporal = v; }
    }

    @Test
    public void readsEveryAnnotation() throws Exception {
        EntityMetaData emd = Introspector.getEntityMetaData(Ficha.class);
        // Collection relations and the @Transient field are not columns, so hijas, amigas and
        // temporal are left out.
        assertEquals(new HashSet<String>(Arrays.asList("id", "nombre", "notas", "alta", "hora", "saldo", "contrato", "foto", "padre")),
                new HashSet<String>(emd.columnNames));
        assertEquals("Nombre", emd.columnDisplayNames.get("nombre"));
        // Without @DisplayName the display name falls back to the field name.
        assertEquals("notas", emd.columnDisplayNames.get("notas"));
        assertEquals(Arrays.asList("notas"), emd.text);
        assertTrue(emd.lazy.contains("notas"));
        assertTrue(emd.combos.containsKey("padre"));
        assertTrue(emd.pattern.get("nombre").uppercase());
        assertSame(TemporalFormat.DATE, emd.temporalFormat.get("alta"));
        assertSame(TemporalFormat.TIME_STAMP, emd.temporalFormat.get("hora"));
        // Only alta carries @CurrentDate; hora is a timestamp but is not listed as generated.
        assertEquals(Arrays.asList("alta"), emd.generatedDates);
        // The #,##0.00 pattern from @DecimalFormat comes back as a parser that yields a
        // BigDecimal.
        assertEquals(new BigDecimal("12"), emd.decimalFormat.get("saldo").parse("12"));
        assertEquals(Arrays.asList("contrato"), emd.file);
        assertEquals("copia", emd.files.get("contrato").copies()[0]);
        assertEquals(64, emd.images.get("foto").maxSize());
        assertEquals(LobFile.class, emd.dbFiles.get("foto"));
        assertEquals(Ficha.class, emd.fk.get("padre").targetEntity);
        // hijas is a one-to-many back reference that records padre, its mappedBy field, as the
        // foreign key on the other side.
        assertEquals(BackRef.Card.OTM, emd.br.get("hijas").card);
        assertEquals("padre", emd.br.get("hijas").sourceFK);
        assertEquals(BackRef.Card.MTM, emd.br.get("amigas").card);
        assertEquals(Arrays.asList("id"), emd.id);
        assertEquals(Arrays.asList("id"), emd.generated);
        // id is the key, nombre has nullable=false and padre has optional=false; nothing else is
        // required.
        assertEquals(new HashSet<String>(Arrays.asList("id", "nombre", "padre")), emd.notNull);
        // A list, so order counts: the id first, then the @Column(unique = true) field.
        assertEquals(Arrays.asList("id", "nombre"), emd.unique);
        // Both @Column and @JoinColumn with updatable=false count as non-updatable.
        assertEquals(new HashSet<String>(Arrays.asList("hora", "padre")), new HashSet<String>(emd.nonUpdatable));
        // id is here because it is generated, and hora because insertable=false.
        assertEquals(new HashSet<String>(Arrays.asList("id", "hora")), new HashSet<String>(emd.nonInsertable));
        // padre points back to Ficha, and hijas is the collection mapped by padre, so hijas is the
        // recursive child list.
        assertEquals("hijas", emd.getRecursibleChildren("padre"));
    }

    @Test
    public void lobFilesAndRefsKeepTheirContracts() throws Exception {
        // A LobFile built without a content type has no content family.
        assertEquals(null, new LobFile("a", new byte[0]).getContentFamily());
        LobFile a = new LobFile("a.txt", "text/plain", new byte[0]);
        LobFile b = new LobFile("b.txt", "text/plain", new byte[0]);
        // compareTo must be antisymmetric: swapping the operands flips the sign.
        assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
        // Two default EntityRef objects are equal with equal hash codes, so the set keeps one.
        assertEquals(1, new HashSet<Object>(Arrays.asList(new EntityRef(), new EntityRef())).size());
    }
}
