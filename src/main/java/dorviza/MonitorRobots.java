/*
 * A small window that shows six live counts from a NewMain: all, good and bad sites, the ping
 * queue, crawled sites and the crawl queue. The constructor lays out caption and value labels,
 * starts a background thread that posts a refresh to the Swing event thread once a second, and
 * then shows the frame. Nothing ever stops that thread; the process ends when the window closes,
 * through EXIT_ON_CLOSE.
 */
package dorviza;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MonitorRobots extends JFrame {

    /**
     * nm is expected to be fully built. In NewMain.main its constructor has already started the
     * worker threads, so the counts change while they are shown.
     */
    public MonitorRobots(final NewMain nm) {
        super("Monitor Robots");
        initComponents();
        Thread t = new Thread() {

            @Override
            public void run() {
                // Each pass, on the event thread, reads the sizes straight from the synchronized
                // sets and blocking queues, without taking the NewMain lock. An exception is
                // printed and the loop carries on.
                while (true) {
                    try {
                        // The labels are changed only inside invokeLater, because Swing components
                        // may be touched only on the event dispatch thread; this thread just
                        // schedules the work.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                buenos.setText("" + nm.buenos.size());
                                malos.setText("" + nm.malos.size());
                                todos.setText("" + nm.todos.size());
                                cola.setText("" + nm.siteMapNotificationQueue.size());
                                crawleados.setText("" + nm.crawleados.size());
                                porCrawlear.setText("" + nm.crawlersQueue.size());
                            }
                        });
                        // The sleep comes after the post, so the first refresh is scheduled at
                        // once and later ones follow about a second apart.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
        // The frame is shown after the thread starts; an early refresh does no harm because the
        // labels already exist.
        super.setVisible(true);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        jLabel1 = new JLabel();
        todos = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        buenos = new JLabel();
        malos = new JLabel();
        crawleados = new JLabel();
        jLabel2 = new JLabel();
        porCrawlear = new JLabel();
        jLabel6 = new JLabel();
        cola = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        jLabel1.setText("Todos:");

        // The value labels start with placeholder text that the first refresh replaces.
        todos.setText("jLabel2");

        jLabel3.setText("Buenos:");

        jLabel4.setText("Malos:");

        jLabel5.setText("Crawleados:");

        buenos.setText("jLabel6");

        malos.setText("jLabel7");

        crawleados.setText("jLabel8");

        jLabel2.setText("Por Crawlear:");

        porCrawlear.setText("jLabel6");

        jLabel6.setText("Cola:");

        cola.setText("jLabel7");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, each pair sits on its own left-aligned row, caption then value. The
        // trailing container gap is at least 80 pixels and can grow without limit, which keeps the
        // rows on the left when the window widens.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(todos))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buenos))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(malos))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(crawleados))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(porCrawlear))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cola)))
                .addContainerGap(80, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(29, 29, 29)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(todos))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(buenos))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(malos))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(cola))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(crawleados))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(porCrawlear))
                .addGap(22, 22, 22))
        );

        // pack sizes the window from the placeholder texts, since it runs before any count is set.
        pack();
    }

    private JLabel buenos;
    private JLabel crawleados;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel malos;
    private JLabel porCrawlear;
    private JLabel cola;
    private JLabel todos;
}
