package dorviza;

import es.brilezo.util.Util;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Two starts of the crawler over the stand-in web (stubs/web/server.py), as the program runs them:
 * the first asks the search engine and fills "todos", the second pings and crawls those sites.
 */
public class NewMainTest {

    static Process web;
    static NewMain first;
    static NewMain second;

    @BeforeClass
    public static void twoStarts() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        web = new ProcessBuilder("python3", "stubs/web/server.py", "" + port).redirectErrorStream(true)
                .redirectOutput(new File("target/web-stub.log")).start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Left set after the test: late requests of the running workers stay on this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        deleteFiles();
        first = new NewMain();
        await(first.todos, 4);
        // the last site goes into the set before the file the second start reads is written
        for (int i = 0; i < 100 && Util.readSetFromFile(first.todosFile).size() < 4; i++) {
            Thread.sleep(100);
        }
        second = new NewMain();
        await(second.crawleados, 3);
    }

    @AfterClass
    public static void stop() throws Exception {
        deleteFiles();
        web.destroy();
        web.waitFor();
    }

    @Test
    public void searchesPingsAndCrawlsTheStandInWeb() throws Exception {
        Set<String> good = sites("www.buscaya.example", "www.directorio-hispano.example", "www.guia-web.example");
        Set<String> bad = sites("www.antiguo-directorio.example");
        Set<String> found = new HashSet<String>(good);
        found.addAll(bad);
        assertEquals(found, set(first.todos));
        assertEquals(bad, set(second.malos));
        assertEquals(good, set(second.buenos));
        assertEquals(good, set(second.crawleados));
        assertTrue(second.todos.containsAll(sites("www.enlaces-es.example", "www.lost-links.example")));
        assertEquals(set(second.todos), Util.readSetFromFile(second.todosFile));
        assertEquals(good, Util.readSetFromFile(second.buenosFile));
        assertEquals(bad, Util.readSetFromFile(second.malosFile));
        assertEquals(good, Util.readSetFromFile(second.crawleadosFile));
    }

    @Test
    public void knownSiteNotQueuedAgain() throws Exception {
        assertFalse(second.addATodos("http://www.buscaya.example"));
        assertFalse(second.addATodos(" "));
        assertEquals(set(second.todos), Util.readSetFromFile(second.todosFile));
    }

    static void await(Set<String> set, int size) throws Exception {
        for (int i = 0; i < 600 && set.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    static Set<String> set(Set<String> s) {
        synchronized (s) {
            return new HashSet<String>(s);
        }
    }

    static Set<String> sites(String... hosts) {
        Set<String> set = new HashSet<String>();
        for (String h : hosts) {
            set.add("http://" + h);
        }
        return set;
    }

    /** The program's c:\ file names are plain names in the working folder here. */
    static void deleteFiles() {
        for (File f : new File(".").listFiles()) {
            if (f.getName().startsWith("c:\\")) {
                f.delete();
            }
        }
    }
}
