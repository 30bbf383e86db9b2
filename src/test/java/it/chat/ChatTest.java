/*
 * Drives the real launcher and chat windows end to end. It writes settings.json and log.txt in the
 * working directory, finds Swing components by walking the container tree, and polls the chat pane
 * and log file until the expected text appears. Colours read from the pane check who wrote each
 * line: red for your own lines, green for the peer's, blue for CONSOLLE.
 */
package it.chat;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Runs the launcher and the chat windows for real, under Xvfb, in target/.
 */
public class ChatTest {

    @Test
    public void launcherFillsFieldsAndConnectSavesAndOpensChat() throws Exception {
        int port = freePort();
        // The launcher must load these values into its fields, so the file is written before Start
        // is built.
        Files.write(Paths.get("settings.json"), ("{\"host\":false,\"log\":true,\"ip\":\"localhost:" + port + "\",\"nick\":\"ann\"}").getBytes());
        Start start = new Start();
        List<JTextField> fields = find(start, JTextField.class);
        assertEquals("localhost:" + port, fields.get(0).getText());
        assertEquals("ann", fields.get(1).getText());
        assertFalse(button(start, "Host").isSelected());
        assertTrue(button(start, "Log").isSelected());

        // Senza porta: le impostazioni sono salvate, poi Connect lancia
        fields.get(0).setText("localhost");
        // An ip without ":port" must make Connect throw, yet settings.json must already hold the
        // new ip.
        try {
            button(start, "Connect").doClick();
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("localhost", new JSONObject(new String(Files.readAllBytes(Paths.get("settings.json")))).getString("ip"));
        }

        fields.get(0).setText("localhost:" + port);
        fields.get(1).setText("bob");
        // Clicking Log flips it from the loaded true to false, which the saved file must then
        // show.
        button(start, "Log").doClick();
        button(start, "Connect").doClick();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(Paths.get("settings.json"))));
        assertEquals("bob", saved.getString("nick"));
        assertFalse(saved.getBoolean("log"));
        assertFalse(start.isDisplayable());
        Chat chat = null;
        // The chat window is found by its title, nick@ip.
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && f.getTitle().equals("bob@localhost:" + port))
                chat = (Chat) f;
        // Nessuno in ascolto: l'errore appare come riga CONSOLLE blu
        int at = waitFor(chat, "CONSOLLE> java.net.ConnectException");
        assertEquals(Color.blue, colour(chat, at));
    }

    @Test
    public void hostAndClientChatLogAndReplay() throws Exception {
        Files.write(Paths.get("log.txt"), new byte[0]);
        int port = freePort();
        // The second flag picks host (true) or client (false); the port is shared so the client
        // reaches this host.
        Chat host = new Chat(new Options(true, true, port, "localhost", "ann"));
        waitFor(host, "Waiting for connection");
        // Send prima che arrivi il peer: il testo resta nella casella
        JTextArea input = find(host, JTextArea.class).get(0);
        input.setText("early");
        button(host, "Send").doClick();
        // With no peer yet, Send must leave the text in the box.
        assertEquals("early", input.getText());
        Chat client = new Chat(new Options(true, false, port, "localhost", "bob"));
        waitFor(host, "You are talking with bob");
        waitFor(client, "You are talking with ann");

        find(client, JTextArea.class).get(0).setText("hello è €");
        button(client, "Send").doClick();
        assertEquals(Color.green, colour(host, waitFor(host, "bob> hello è €")));
        assertEquals(Color.red, colour(client, waitFor(client, "bob> hello è €")));
        // Invio nella casella: toglie l'a capo finale e invia
        input.setText("hi\n");
        // A typed '\n' sends the message and must empty the input.
        input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
        waitFor(client, "ann> hi\n");
        assertEquals("", input.getText());

        String log = waitForLog("ann> hi");
        // Every log line must have the form "[dd/dd/dd hh:mm:ss] word> text" and end with a
        // newline.
        assertTrue(log.matches("(?s)(\\[\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\w+> [^\\n]*\\n)+"));
        assertTrue(log.contains("] CONSOLLE> You are talking with bob\n"));
        // log.txt usa il charset della piattaforma
        assertTrue(log.contains(new String("] bob> hello è €\n".getBytes())));
        // Status messages before the peer joins must not reach the log.
        assertFalse(log.contains("Waiting") || log.contains("Connected"));

        // Il peer chiude: la lettura finisce da entrambe le parti
        Field c = Chat.class.getDeclaredField("c");
        c.setAccessible(true);
        ((Connection) c.get(client)).closeConnection();
        // Polls for up to 10 s (100 × 100 ms) until no thread is inside Connection.run.
        for (int i = 0; i < 100 && reading(); i++)
            Thread.sleep(100);
        assertFalse(reading());

        // With both flags false, the chat replays log.txt, keeping each line's colour by its
        // nickname.
        Chat replay = new Chat(new Options(false, false, freePort(), "localhost", "ann"));
        waitFor(replay, "-----------------");
        assertEquals(Color.green, colour(replay, text(replay).indexOf("bob> hello")));
        assertEquals(Color.red, colour(replay, text(replay).indexOf("ann> hi")));
        assertEquals(Color.blue, colour(replay, text(replay).indexOf("CONSOLLE> You are talking")));
    }

    @Test
    public void getNicknameReadsLogLines() {
        // indexOf stops at the first "> " after "] ", so the later "a > b" stays out of the
        // nickname.
        assertEquals("bob", Main.getNickname("[16/12/26 10:00:00] bob> a > b"));
        assertEquals("", Main.getNickname("second line of a message"));
        // "] " is present but no "> " follows, so the result is "".
        assertEquals("", Main.getNickname("[no nick] here"));
    }

    @Test
    public void soundPlaysWithoutErrors() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // AePlayWave reports failures only through printStackTrace, so an empty stderr means
        // playback succeeded.
        System.setErr(new PrintStream(err));
        try {
            new AePlayWave("/sounds/MSN.wav").run();
        } finally {
            System.setErr(old);
        }
        assertEquals("", err.toString());
    }

    /**
     * Scans every live thread's stack for a frame in Connection.run, the sign that a reader is
     * still active.
     */
    private static boolean reading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("it.chat.Connection") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is read and then released before use.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Searches depth first in component order, so get(0) is the first match in the window's tree.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (b.getText().equals(text))
                return b;
        // Fails the test with the missing button's label as the message.
        throw new AssertionError(text);
    }

    private static String text(Chat chat) throws Exception {
        StyledDocument doc = find(chat, JTextPane.class).get(0).getStyledDocument();
        return doc.getText(0, doc.getLength());
    }

    private static Color colour(Chat chat, int at) {
        StyledDocument doc = find(chat, JTextPane.class).get(0).getStyledDocument();
        // Reads the foreground colour of the character run at offset "at".
        return StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
    }

    private static int waitFor(Chat chat, String s) throws Exception {
        // Polls up to 10 s; on failure, the assertion message is the whole pane text.
        for (int i = 0; i < 100 && !text(chat).contains(s); i++)
            Thread.sleep(100);
        assertTrue(text(chat), text(chat).contains(s));
        return text(chat).indexOf(s);
    }

    private static String waitForLog(String s) throws Exception {
        String log = "";
        // Reads log.txt with the platform charset. If s never appears, it returns the last read,
        // and the caller's assertions then fail.
        for (int i = 0; i < 100 && !log.contains(s); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(Paths.get("log.txt")));
        }
        return log;
    }
}
