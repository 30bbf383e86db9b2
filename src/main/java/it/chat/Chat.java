/*
 * Runs one two-person chat session in a window: a read-only log of coloured lines above an input
 * box with a Send button. The constructor builds and shows the window, then a background thread
 * starts a LoadLogs replay and creates the Connection, which blocks until the handshake ends and
 * then reads incoming lines on its own thread. Every line, whether typed, received, replayed or a
 * status notice, goes through print, which styles it, appends it to the document and may append it
 * to log.txt. The field c stays null until the handshake completes, so sending is ignored before
 * then.
 */
package it.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class Chat extends JFrame implements WindowListener {
    
    //
    // Variabili
    //
    
    private Connection c;
    /**
     * Shared with Connection, which stores the partner's nickname in it after the handshake; print
     * compares nicks against its own nickname.
     */
    private Options o;
    
    // GUI
    private JPanel contentPane;
    /**
     * Read-only display; text is only added through print, at the end of its styled document.
     */
    private JTextPane chatLog;
    private JScrollPane logPane; 
    private JButton sendBtn;
    
    // Colori
    private Style consolle;
    /**
     * Blue for "CONSOLLE", red for the local nick and green for everyone else; print picks one per
     * line.
     */
    private Style user;
    private Style others;
    private StyledDocument doc;
    
    //
    // Codice
    //
    
    public Chat(final Options o) {
        super(o.getNick() + "@" + o.getAddress() + ":" + o.getPort());
        this.o = o;
        
        // Closing the window must go through windowClosing, which closes the socket before
        // exiting, so the default action is disabled.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        setBounds(100, 100, 450, 300);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));    
        
        JPanel inputPanel = new JPanel();      
        // The huge width lets BoxLayout stretch the input row across the window while its height
        // stays fixed at 32 pixels.
        Dimension d = new Dimension(9999, 32);

        chatLog = new JTextPane();
        chatLog.setBackground(Color.BLACK);
        chatLog.setEditable(false);        
        logPane = new JScrollPane(chatLog, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);      
        contentPane.add(logPane);                        
        inputPanel.setPreferredSize(d);
        inputPanel.setMaximumSize(d);
        contentPane.add(inputPanel);
        inputPanel.setLayout(new BorderLayout(0, 0));
        
        final JTextArea input = new JTextArea();
        input.setWrapStyleWord(true);
        input.setLineWrap(true);
        input.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                // Enter fires the Send button's action, which trims one trailing newline from the
                // text before sending it.
                if (e.getKeyChar() == '\n') {
                    sendBtn.doClick();
                }
            }
            public void keyPressed(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
        });
        JScrollPane scrollPane = new JScrollPane(input, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        inputPanel.add(scrollPane, BorderLayout.CENTER);
        
        sendBtn = new JButton("Send");
        sendBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Tolgo l'a capo lasciato dall'invio
                if (input.getText().endsWith("\n"))
                    input.setText(input.getText().substring(0, input.getText().length() - 1));
                // Until the handshake has finished there is no peer: the text stays in the box.
                if (c == null)
                    return;
                // The local nick is passed so the line gets the red user style, and log is true so
                // it can be saved.
                print(input.getText(), o.getNick(), true);
                c.sendMessage(input.getText());
                input.setText("");
            }
        });
        inputPanel.add(sendBtn, BorderLayout.EAST);
        
        // Colori
        doc = chatLog.getStyledDocument();
        consolle = chatLog.addStyle("Consolle", null);
        StyleConstants.setForeground(consolle, Color.blue);
        user = chatLog.addStyle("User", null);
        StyleConstants.setForeground(user, Color.red);
        others = chatLog.addStyle("Others", null);
        StyleConstants.setForeground(others, Color.green);
        
        // The window is shown before connecting so that status lines such as "Waiting for
        // connection" are visible while the connection thread waits.
        setVisible(true);        
        
        // Creo una connessione
        // N.B. Uso un thread separato per non fare bloccare l'AWT
        new Thread(new Runnable() {
            // Creating a Connection blocks in accept or connect and in the nickname exchange, so
            // it runs here rather than on the event thread.
            public void run() {
                // Carico i logs
                new Thread(new LoadLogs(getThis())).start();
                
                // Apro connessione
                try {
                    // c is assigned only after the constructor's handshake has returned.
                    c = new Connection(getThis(), o);
                    new Thread(c).start();
                } catch (Exception e) {
                    // A failed connection attempt, such as a refused connection, is reported only
                    // in the window and never written to the log.
                    print(e.toString(), "CONSOLLE", false);
                }                
            }
        }).start();   
    }
    
    /**
     * Style is chosen by comparing nick without regard to case: with the local nick "Bob", a nick
     * of "bob" is red, "consolle" is blue and "Ann" is green. The line is formatted as "[dd/MM/yy
     * HH:mm:ss] nick> line" plus a newline. It is appended to log.txt only when both the logging
     * option and the log argument are true; the file is created if it is missing.
     */
    public void print(String line, String nick, boolean log) {
        Style style = null;
        if (nick.equalsIgnoreCase(o.getNick()))
            style = user;
        else if (nick.equalsIgnoreCase("CONSOLLE"))
            style = consolle;
        else
            style = others;
        
        try {
            String text = "[" + Main.time("dd/MM/yy HH:mm:ss") + "] " + nick + "> " + line + "\n";
            doc.insertString(doc.getLength(), text, style);
            if (o.getLog() && log)
                Files.write(Paths.get("log.txt"), text.getBytes(), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (Exception e) {
            // Errors are shown as console lines with log set to false, so they never reach the log
            // file.
            print(e.toString(), "CONSOLLE", false);
        }
    }
    
    /**
     * Gives the anonymous Runnable a reference to the enclosing Chat, the same object as
     * Chat.this.
     */
    private Chat getThis() {
        return this;
    }

    /**
     * Exits with status 0 after the socket closes. Any exception, including one raised because c
     * is still null before the handshake ends, exits with status 1.
     */
    public void windowClosing(WindowEvent e) {
        // Chiudo socket
        try {
            c.closeConnection();
        } catch (Exception ex) {
            System.exit(1);
        }
        System.exit(0);
    }
    /**
     * The remaining window events need no handling.
     */
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
}
