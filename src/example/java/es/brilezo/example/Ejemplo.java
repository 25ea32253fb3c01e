package es.brilezo.example;

import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.ejb.swing.tree.EntityTree;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Programa de ejemplo: arranca el contenedor, mete unas filas de muestra y abre una ventana con
 * un editor por entidad y el arbol de categorias.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        Servidor.arranca();
        EntityEditor.ac = Servidor.ac;
        EntityEditor.facade = Servidor.facade;
        Refresher.cf = Servidor.cf;
        Refresher.topic = Servidor.topic;
        if (Servidor.facade.isEmpty(Cliente.class)) {
            datosDeMuestra();
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    JTabbedPane tabs = new JTabbedPane();
                    tabs.add("Clientes", new EntityEditor(Cliente.class));
                    tabs.add("Pedidos", new EntityEditor(Pedido.class, true, true, true, true, true, true, true, null, null));
                    tabs.add("Categorias", new EntityEditor(Categoria.class));
                    tabs.add("Arbol de categorias", new EntityTree(Categoria.class, "nombre"));
                    JFrame f = new JFrame("Ejemplo");
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    f.add(tabs);
                    f.setSize(1000, 650);
                    f.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    static void datosDeMuestra() throws Exception {
        String[] cat = { "id", "nombre", "padre" };
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(1L, "Alimentacion", null));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(2L, "Fruta", 1L));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(3L, "Verdura", 1L));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(4L, "Bebidas", null));
        String[] cli = { "nombre", "alta", "saldo", "tipo", "activo", "notas" };
        Object c1 = Servidor.ac.create(Cliente.class, Arrays.asList(cli),
                Arrays.asList("María Pérez", "01/02/2020", "120.50", "PARTICULAR", "true", "Cliente de siempre"));
        Object c2 = Servidor.ac.create(Cliente.class, Arrays.asList(cli),
                Arrays.asList("Frutas del Sur SL", "15/06/2021", "3400", "EMPRESA", "true", ""));
        String[] ped = { "codigo", "fecha", "importe", "cliente" };
        Servidor.ac.create(Pedido.class, Arrays.asList(ped), Arrays.asList("P-001", "03/02/2020 10:30:00", "45.10", c1));
        Servidor.ac.create(Pedido.class, Arrays.asList(ped), Arrays.asList("P-002", "20/06/2021 09:00:00", "980", c2));
    }
}
