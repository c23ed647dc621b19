/*
 * Drives the real MIDlet inside the headless emulator against a local HTTP server, pressing
 * commands as a user would. It checks screens, alerts, listed URLs and saved files. The server
 * returns either a fixed page or a 256-byte file. JUnit runs the tests by name, and state such as
 * the save folder and saved files carries over from one test to the next.
 */
package com.ev.evgetme;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** The MIDlet in the headless emulator, used as a user does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    /**
     * Upper case, a single-quoted value, an a tag without href, a newline before href and a
     * self-closed img test the parser; three links and two images are expected.
     */
    static final String PAGE = "<A HREF=\"next.html\"><a x href='/top.html'><a name=z><a\n"
            + "href=http://other.example/x><IMG SRC=\"pic.png\"><img src='/logo.gif'/>";
    static byte[] file = new byte[256];
    static String site;
    static File saved;
    static getMidlet midlet;
    static DownloadForm main;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending ".bin" get the byte file as image/png, all else the page as text/html;
            // only paths under /dir/ get 200, so /top.html answers 404.
            byte[] body = path.endsWith(".bin") ? file : PAGE.getBytes();
            exchange.getResponseHeaders().set("Content-Type", body == file ? "image/png" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/dir/") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < 256; i++) {
            file[i] = (byte) i;
        }
        // The emulator keeps its file system under the home folder, so a fresh temp home starts
        // empty and its root c is the folder checked below.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "com.ev.evgetme.getMidlet"});
        midlet = (getMidlet) MIDletBridge.getCurrentMIDlet();
        main = midlet.downloadForm;
        waitFor(() -> current() == main);
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 250 times 20 ms, about 5 s, then fails if the condition still does not hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // On the event thread, then kept busy, as on a slow phone, past a loopback fetch.
    static void press(String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                midlet.display.callSerially(() -> {
                    access.commandAction(c, current());
                    LockSupport.parkNanos(200000000);
                });
                return;
            }
        }
        // Reached only when the current screen has no command with this label.
        fail(label);
    }

    static void getFile(String url, Displayable next) throws Exception {
        waitFor(() -> current() == main);
        main.urlField.setString(url);
        press("Get File");
        waitFor(() -> current() == next);
    }

    static void alert(String text, Displayable next) throws Exception {
        waitFor(() -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().startsWith(text));
        press(Alert.DISMISS_COMMAND.getLabel());
        waitFor(() -> current() == next);
    }

    static void list(String command, Vector<?> found, String... entries) throws Exception {
        // The query holds a '/', so links resolved against ".../dir/page.html?q=a/" instead of
        // ".../dir/" would fail the comparison.
        getFile(site + "/dir/page.html?q=a/b", midlet.contentFoundForm);
        press(command);
        waitFor(() -> current() == main && main.choices.size() == entries.length);
        assertEquals(Arrays.asList(entries), found);
    }

    @Test
    public void helpAndItsOkComeBackToTheMainForm() throws Exception {
        press("Get Help");
        waitFor(() -> "Help/About...".equals(current().getTitle()));
        press("Ok");
        waitFor(() -> current() == main);
    }

    @Test
    public void linksAndImagesAreListedAbsoluteAndAPickedOrEmptyUrlIsFetched() throws Exception {
        list("Images", midlet.images, site + "/dir/pic.png", site + "/logo.gif");
        list("Links", midlet.links, site + "/dir/next.html", site + "/top.html", "http://other.example/x");
        // Run on the event thread as the UI would; picking the second link is expected to copy it
        // into the URL field.
        midlet.display.callSerially(() -> {
            main.choices.setSelectedIndex(1, true);
            main.itemStateChanged(main.choices);
        });
        waitFor(() -> main.urlField.getString().equals(site + "/top.html"));
        getFile(main.urlField.getString(), main);
        alert("Can't get " + site + "/top.html", main);
        // An empty URL makes Connector.open throw, which openUrl also turns into a "Can't get"
        // alert.
        getFile("", main);
        alert("Can't get", main);
    }

    @Test
    public void aFileAndAPageAreSavedButNotWithoutAName() throws Exception {
        getFile(site + "/dir/all.bin?v=1", midlet.saveForm);
        // Name order runs this test first, so the save folder must still be empty after the
        // refused save.
        midlet.saveForm.nameField.setString("");
        press("Save");
        alert("Enter a file name", midlet.saveForm);
        assertEquals(0, saved.list().length);
        press("Back");
        getFile(site + "/dir/all.bin?v=1", midlet.saveForm);
        press("Save");
        // The name comes from the URL without "?v=1", and the folder from root c.
        alert("Saved to file:///c/all.bin", main);
        assertArrayEquals(file, Files.readAllBytes(new File(saved, "all.bin").toPath()));

        getFile(site + "/dir/page.html", midlet.contentFoundForm);
        press("Save");
        // The content screen's Save is expected to lead to the same form, with folder kept and
        // name page.html.
        waitFor(() -> current() == midlet.saveForm);
        press("Save");
        alert("Saved", main);
        assertEquals(PAGE, new String(Files.readAllBytes(new File(saved, "page.html").toPath())));
    }

    // Last by name: Exit ends the emulator's one MIDlet.
    @Test
    public void whenDoneExitDestroysTheMidlet() throws Exception {
        press("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
