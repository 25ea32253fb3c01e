package dorviza;

import es.brilezo.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The rules the crawler rests on: the site roots taken from a page or a folder of pages, and the
 * sets kept in text files.
 */
public class SiteRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String PAGE = "<a href=\"http://WWW.Uno.example/a/b.html\">1</a> <a href=\"ayuda.html\">2</a>"
            + " texto https://dos.example:8080/x?q=1 y http://www.uno.example/c";

    @Test
    public void siteRootsTakenFromPageAndFolder() throws Exception {
        Set<String> roots = new TreeSet<String>(Arrays.asList("http://www.uno.example", "https://dos.example:8080"));
        assertEquals(roots, Util.getUrls(PAGE));
        File dir = tmp.getRoot();
        new File(dir, "sub").mkdir();
        Util.writeStringToFile(PAGE, new File(dir, "sub/p.html").getPath());
        assertEquals(roots, Util.getUrls(dir, true));
        assertTrue(Util.getUrls(dir, false).isEmpty());
        assertTrue(Util.getUrls(new File(dir, "falta"), true).isEmpty());
    }

    @Test
    public void setsWrittenAndReadBack() throws Exception {
        File f = new File(tmp.getRoot(), "todos.txt");
        assertTrue(Util.readSetFromFile(f).isEmpty());
        Set<String> set = new TreeSet<String>(Arrays.asList("http://www.uno.example", "http://año.example"));
        Util.writeSetToFile(set, f);
        assertEquals(set, Util.readSetFromFile(f));
        Util.writeStringToFile("http://a.example\n\n  http://b.example  \n", f.getPath());
        assertEquals(new TreeSet<String>(Arrays.asList("http://a.example", "http://b.example")), Util.readSetFromFile(f));
    }
}
