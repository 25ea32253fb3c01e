/*
 * Exercises Util's file, URL, scaling and disc helpers on files under a JUnit temporary folder.
 * The tests write a set of strings and read it back, collect site roots from HTML text and from a
 * folder tree, check the scaling arithmetic, and store a ServerFile through an
 * es.brilezo.jee.entity.File annotation built in code.
 */
package es.brilezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.brilezo.jee.entity.ServerFile;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsWrittenAndReadBack() throws Exception {
        // The file does not exist yet, and reading it is expected to give an empty set instead of
        // an error.
        File f = new File(tmp.getRoot(), "todos");
        assertTrue(Util.readSetFromFile(f).isEmpty());
        Set<String> set = new TreeSet<String>(Arrays.asList("http://a.es", "http://b.com"));
        Util.writeSetToFile(set, f);
        assertEquals(set, Util.readSetFromFile(f));
    }

    @Test
    public void siteRootsFromTextAndFolders() throws Exception {
        String page = "<a href=\"http://a.es/x/y.html?q=1\">a</a> <a href=\"/relativo\">r</a> HTTP://A.ES/z https://b.com:8080/p mailto:c@d.es";
        assertEquals(new HashSet<String>(Arrays.asList("http://a.es", "https://b.com:8080")), Util.getUrls(page));

        File dir = tmp.newFolder("paginas");
        Util.writeStringToFile("<a href='http://uno.es/'>1</a>", new File(dir, "1.html").getPath());
        new File(dir, "sub").mkdir();
        Util.writeStringToFile("<a href='http://dos.es/'>2</a>", new File(dir, "sub/2.html").getPath());
        // With true the search also reads sub/2.html; with false only 1.html at the top level is
        // read.
        assertEquals(new HashSet<String>(Arrays.asList("http://uno.es", "http://dos.es")), Util.getUrls(dir, true));
        assertEquals(new HashSet<String>(Arrays.asList("http://uno.es")), Util.getUrls(dir, false));
        // A folder that does not exist is expected to give an empty set.
        assertTrue(Util.getUrls(new File(tmp.getRoot(), "no-existe"), true).isEmpty());
    }

    @Test
    public void scalingKeepsProportions() {
        // The expected numbers fit a factor of target over the longer side: 50/200 = 0.25, and
        // 100x200 with 50 gives 0.25, so 25x50; a target of -1 keeps the factor at 1.
        assertEquals(0.25f, Util.getScaledFactor(200, 100, 50), 0.0001f);
        assertEquals(1f, Util.getScaledFactor(200, 100, -1), 0f);
        assertEquals(new Dimension(25, 50), Util.getScaledDimension(100, 200, 50));
        ImageIcon icon = new ImageIcon(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB));
        // A 200x100 icon scaled to 40 gives a factor of 0.2, so 40x20.
        assertEquals(new Dimension(40, 20), new Dimension(new ImageIcon(Util.getScaledImage(icon, 40)).getIconWidth(),
                new ImageIcon(Util.getScaledImage(icon, 40)).getIconHeight()));
    }

    @Test
    public void writeToDiscKeepsCopiesAndReadsBack() throws Exception {
        final String dir = new File(tmp.getRoot(), "docs").getPath();
        final String copy = new File(tmp.getRoot(), "copia").getPath();
        // Builds the annotation in code: value names the docs folder and copies names one extra
        // folder, both under tmp.
        es.brilezo.jee.entity.File annotation = new es.brilezo.jee.entity.File() {
            public String value() { return dir; }
            public String[] copies() { return new String[] { copy }; }
            public Class<? extends Annotation> annotationType() { return es.brilezo.jee.entity.File.class; }
        };
        ServerFile sf = new ServerFile();
        sf.name = "contrato.txt";
        sf.data = "hola".getBytes("UTF-8");
        Util.writeToDisc(annotation, sf);
        // The copy folder is expected to hold the same bytes under the file's name.
        assertArrayEquals(sf.data, Util.readFileToByteArr(new File(copy, "contrato.txt")));
        // readFromDisc is given only the annotation and the name, and must return both the name
        // and the bytes.
        ServerFile back = Util.readFromDisc(annotation, "contrato.txt");
        assertEquals("contrato.txt", back.name);
        assertArrayEquals(sf.data, back.data);
    }
}
