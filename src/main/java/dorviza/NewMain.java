package dorviza;

import es.brilezo.util.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NewMain {

    /**
     * Each set is wrapped so that single calls lock the set itself. A check followed by an add and
     * a file write relies instead on the NewMain lock held by the synchronized methods below.
     */
    Set<String> buenos = Collections.synchronizedSet(new HashSet<String>());
    Set<String> malos = Collections.synchronizedSet(new HashSet<String>());
    Set<String> todos = Collections.synchronizedSet(new HashSet<String>());
    Set<String> crawleados = Collections.synchronizedSet(new HashSet<String>());
    LinkedBlockingQueue<String> siteMapNotificationQueue = new LinkedBlockingQueue<String>();
    /**
     * Holds site addresses waiting to be crawled. It is fed by the constructor and addBueno and
     * drained by the ten crawler threads.
     */
    public LinkedBlockingQueue crawlersQueue = new LinkedBlockingQueue();
    File buenosFile = new File("c:\\motorRobots\\buenos.txt");
    File malosFile = new File("c:\\motorRobots\\malos.txt");
    File todosFile = new File("c:\\motorRobots\\todos.txt");
    File crawleadosFile = new File("c:\\motorRobots\\crawleados.txt");

    public NewMain() throws Exception {
        // The same queries serve as search terms for GoogleSearcher and as the queries
        // GenericCrawler sends to each good site.
        List<String> queries = new ArrayList<String>();
        queries.add("Directorios en español");
        queries.add("Lista de directorios ");
        queries.add("Directorios en castellano");
        queries.add("Spanish directory list");
        queries.add("Spanish search engine list");
        queries.add("Lista de buscadores en castellano");
        queries.add("Lista de buscadores en español");
        queries.add("Buscadores español");

        todos.addAll(Util.readSetFromFile(todosFile));
        buenos.addAll(Util.readSetFromFile(buenosFile));
        malos.addAll(Util.readSetFromFile(malosFile));
        crawleados.addAll(Util.readSetFromFile(crawleadosFile));

        File dir = new File("c:\\buscadores");
        File dir2 = new File("c:\\downloads");
        Set<String> urls = Util.getUrls(dir, true);
        Set<String> urls2 = Util.getUrls(dir2, true);
        urls.addAll(urls2);
        for (String s : urls) {
            String url = s;
            if (!s.startsWith("http://")) {
                url = "http://" + s;
            }
            addATodos(url.trim());
        }
        // addATodos already rewrites the file for each new address; this write saves the set even
        // when none was new.
        Util.writeSetToFile(todos, todosFile);


        // Only sites in neither buenos nor malos are queued for a ping, so sites classified in
        // earlier runs are not pinged again.
        for (String site : todos) {
            if (!buenos.contains(site) && !malos.contains(site)) {
                siteMapNotificationQueue.add(site);
            }
        }



        // Good sites whose address contains buscar, busq or search are queued ahead of the rest.
        // The queue is first in, first out, so they are crawled first.
        List<String> masProbable = new ArrayList<String>();
        List<String> menosProbable = new ArrayList<String>();

        for (String s : buenos) {
            if (s.indexOf("buscar") != -1 || s.indexOf("busq") != -1 || s.indexOf("search") != -1) {
                masProbable.add(s);
            } else {
                menosProbable.add(s);
            }
        }
        for (String s : masProbable) {
            if (!crawleados.contains(s)) {
                crawlersQueue.offer(s);
            }
        }
        for (String s : menosProbable) {
            if (!crawleados.contains(s)) {
                crawlersQueue.offer(s);
            }
        }

        WorkerThread wt = new WorkerThread();
        wt._queue = new LinkedBlockingQueue<String>();
        for (String s : queries) {
            wt._queue.offer(s);
        }

        wt.dispatcher = new GoogleSearcher();
        wt.start();

        // Ten crawler threads share crawlersQueue. Each gets its own GenericCrawler, and so its
        // own Browser window.
        for (int i = 0; i < 10; i++) {
            wt = new WorkerThread();
            wt.dispatcher = new GenericCrawler(queries);
            wt._queue = crawlersQueue;
            wt.start();
        }

        Dispatcher siteMapDispatcher = new SiteMapNotifier();
        for (int i = 0; i < 10; i++) {
            WorkerThread smdt = new WorkerThread();
            smdt._queue = siteMapNotificationQueue;
            smdt.dispatcher = siteMapDispatcher;
            smdt.start();
        }


    }

    public synchronized boolean isBueno(String s) {
        return buenos.contains(s);
    }

    public synchronized boolean yaVisto(String s) {
        return todos.contains(s);
    }

    /**
     * A site not yet crawled is queued each time this runs, even when it was already good, so two
     * calls made before it is crawled queue it twice.
     */
    public synchronized void addBueno(String s) throws Exception {
        if (!buenos.contains(s)) {
            buenos.add(s);

            Util.writeSetToFile(buenos, buenosFile);
        }
        if (!crawleados.contains(s)) {
            crawlersQueue.offer(s);
        }
    }

    public synchronized void addMalo(String s) throws Exception {
        if (!malos.contains(s)) {
            malos.add(s);
            System.err.println(s + "      " + Thread.currentThread());
            Util.writeSetToFile(malos, malosFile);
        }
    }

    synchronized boolean addATodos(String s) throws Exception {
        if (todos.contains(s) || s == null || s.trim().isEmpty()) {
            return false;
        }
        todos.add(s);
        Util.writeSetToFile(todos, todosFile);
        return true;
    }

    /**
     * Follows the same rule as addATodos, for crawleados. GenericCrawler calls it after all
     * queries for a site, so a good site left half done when the process stops is queued again on
     * the next start.
     */
    synchronized boolean addCrawleado(String s) throws Exception {
        if (crawleados.contains(s) || s == null || s.trim().isEmpty()) {
            return false;
        }
        crawleados.add(s);
        Util.writeSetToFile(crawleados, crawleadosFile);
        return true;
    }

    /**
     * Read and incremented by each WorkerThread constructor. All of them are created one after
     * another in the NewMain constructor, so the 21 threads are numbered 0 to 20.
     */
    static volatile int ThreadId = 0;

    public interface Dispatcher {

        public void dispatch(String item);
    }

    public class GoogleSearcher implements Dispatcher {

        int MAX_RESULTS = 1000;
        int step = 100;
        Browser b = new Browser();

        GoogleSearcher() {
            b.setVisible(true);
            b.setTitle("Gooooooooooooogle");
        }

        /**
         * Fetches up to ten pages, at offsets 0 to 900 in steps of 100. Each request asks for 100
         * results, the first one without an offset.
         */
        @Override
        public void dispatch(String unencoded) {
            // The one-argument encode uses the platform's default charset and turns spaces into +.
            // The encoded form also names the saved files.
            String query = URLEncoder.encode(unencoded);
            b.setTitle("Gooooooooooooogle: " + query);
            String htmlPage = "";
            for (int pos = 0; pos < MAX_RESULTS; pos += step) {
                try {
                    String str = pos == 0 ? "http://www.google.es/search?num=100&hl=es&q=" + query + "&btnG=Buscar+con+Google&meta="
                            : "http://www.google.es/search?num=100&hl=es&q=" + query + "&start=" + pos + "&sa=N";
                    URL url = new URL(str);

                    // Keeping the previous page lets a repeat be caught: when an offset returns
                    // exactly the same HTML as the one before, the query stops. htmlPage starts
                    // empty, so the first fetch stops it only if it returns an empty string.
                    String lastpage = htmlPage;
                    htmlPage = Util.getTextFromUrl(url);
                    if (htmlPage.equals(lastpage)) {
                        b.jep.setText("Páginas idénticas");
                        return;
                    }
                    File f = null;
                    try {
                        f = Util.writeStringToFile(htmlPage, "c:\\buscadores\\autogoogle\\" + query + "_" + System.currentTimeMillis() + ".html");
                        b.jep.setPage(f.toURI().toURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Set<String> urls = Util.getUrls(htmlPage);
                    ArrayList<Integer> goodOnes = new ArrayList<Integer>();
                    int idx = 0;

                    for (String s : urls) {
                        if (addATodos(s)) {
                            goodOnes.add(idx);
                        }
                        idx++;
                    }
                    int[] good = new int[goodOnes.size()];
                    idx = 0;
                    for (Integer i : goodOnes) {
                        good[idx++] = i;
                    }
                    b.setUrls(urls, good);
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public class GenericCrawler implements Dispatcher {

        int MAX_RESULTS = 30;
        int step = 10;
        Browser b = new Browser();
        List<String> queries;

        GenericCrawler(List<String> queries) {
            b.setVisible(true);
            this.queries = queries;
        }

        /**
         * {0} is the site, {1} the encoded query, {2} the offset and {3} the page size; query and
         * offset each fill two parameter names. For site S, query a+b and offset 10 this gives
         * S/search?q=a+b&p=a+b&start=10&b=10&n=10&num=10.
         */
        public String getFirstQuery() {
            return "{0}/search?q={1}&p={1}&start={2}&b={2}&n={3}&num={3}";
        }

        @Override
        public void dispatch(String site) {
            b.setTitle(site);
            for (String s : queries) {
                doQuery(URLEncoder.encode(s), site);
            }
            try {
                addCrawleado(site);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void doQuery(String query, String site) {

            // args holds strings, so MessageFormat inserts the numbers as written instead of
            // formatting them with locale grouping such as 1,000.
            String[] args = new String[4];
            args[0] = site;
            args[1] = query;
            args[3] = "" + step;
            int pos = 0;
            int errores = 0;
            // With MAX_RESULTS at 30 and step at 10, each query asks for offsets 0, 10 and 20.
            while (pos < MAX_RESULTS) {
                String title = site + " " + query + " pos=" + pos + " errores=" + errores;
                b.setTitle(title);
                try {

                    args[2] = "" + pos;
                    String pattern = getFirstQuery();

                    String str = MessageFormat.format(pattern, (Object[]) args);
                    b.setTitle(title + " ...1");
                    long startMillis = System.currentTimeMillis();
                    URL url = new URL(str);
                    String htmlPage = Util.getTextFromUrl(url);
                    long endMillis = System.currentTimeMillis();
                    b.setTitle(title + " ...2(" + htmlPage.length() + ")");

                    File f = null;
                    try {
                        f = Util.writeStringToFile(htmlPage, "c:\\buscadores\\crawler\\" + query + "_" + System.currentTimeMillis() + ".html");
                        b.setTitle(title + " ...3 ");
                        b.jep.setText(htmlPage);
                        b.setTitle(title + " ...4 ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Short pages count as errors; the same position is retried until too many errors
                    if (htmlPage.length() < 300) {
                        errores++;
                        // errores is not reset when pos advances, so the fourth short page
                        // anywhere in this query ends it.
                        if (errores > 3) {
                            return;
                        } else {
                            continue;
                        }
                    }
                    b.setTitle(title + " ...5 ");
                    Set<String> urls = Util.getUrls(htmlPage);
                    ArrayList<Integer> goodOnes = new ArrayList<Integer>();
                    int idx = 0;

                    for (String s : urls) {
                        if (addATodos(s)) {
                            goodOnes.add(idx);
                        }
                        idx++;
                    }
                    int[] good = new int[goodOnes.size()];
                    idx = 0;
                    for (Integer i : goodOnes) {
                        good[idx++] = i;
                    }
                    b.setUrls(urls, good);
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pos += step;
            }
        }
    }

    public class SiteMapNotifier implements Dispatcher {

        // Pings the site's sitemap endpoint; a 200 answer marks it as good, anything else as bad
        @Override
        public void dispatch(String s) {
            if (buenos.contains(s) || malos.contains(s)) {
                return;
            }
            try {
                URL url = new URL(s + "/ping?sitemap=http://shop.example/shop-war/sitemap.xml");
                URLConnection urlc = url.openConnection();
                // A connection that is not HTTP leaves the site in neither set.
                if (urlc instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) urlc;
                    int responseCode = h.getResponseCode();
                    h.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        addBueno(s);
                    } else {
                        addMalo(s);
                    }
                }
            } catch (Exception e) {
                // Any failure, whether a malformed address or a failed connection, marks the site
                // bad. A failure inside addMalo itself is only printed.
                try {
                    addMalo(s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.err.println(e.getClass().getName() + ":" + e.getMessage() + " for:" + s);
            }
        }
    }

    public class WorkerThread extends Thread {

        Dispatcher dispatcher;
        LinkedBlockingQueue<String> _queue;

        WorkerThread() {
            super("WokerThread " + ThreadId++);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // poll returns null after ten idle seconds and the loop simply waits again, so
                    // these threads never end.
                    String s = _queue.poll(10, TimeUnit.SECONDS);
                    if (s != null) {
                        dispatcher.dispatch(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * NewMain's constructor starts every worker before the monitor window opens. An exception from
     * it ends main before MonitorRobots is created.
     */
    public static void main(String[] args) throws Exception {
        new MonitorRobots(new NewMain());
    }
}
