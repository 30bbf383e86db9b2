package it.chat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP link to a single peer. The constructor performs the nickname exchange, and run reads
 * incoming lines until the peer leaves or reading fails.
 */
public class Connection implements Runnable {
    
    //
    // Variabili
    //
    
    private Chat chat;
    private Options o;
    
    // Socket
    private Socket socket;
    private BufferedReader br;
    
    //
    // Codice
    //

    public Connection(Chat chat, Options o) throws Exception {
        this.chat = chat;
        this.o = o;
        
        // The roles mirror each other: the host writes first and the client reads first, so each
        // read pairs with the other side's write. If both sides read first, both block.
        if (o.getHost()) {
            // Host
            chat.print("Waiting for connection", "CONSOLLE", false);
            // Accepts exactly one peer, then stops listening.
            ServerSocket server = new ServerSocket(o.getPort());
            socket = server.accept();
            server.close();
            chat.print(socket.getInetAddress().getHostAddress() + " joined", "CONSOLLE", false);
            sendMessage(o.getNick());
            o.setPartnerNick(getMessage());
            chat.print("You are talking with " + o.getPartnerNick(), "CONSOLLE", true);
        } else {
            // Client
            chat.print("Connecting to " + o.getAddress() + ":" + o.getPort(), "CONSOLLE", false);
            socket = new Socket(o.getAddress(), o.getPort());
            chat.print("Connected to " + socket.getInetAddress().getHostAddress(), "CONSOLLE", false);
            o.setPartnerNick(getMessage());
            sendMessage(o.getNick());
            chat.print("You are talking with " + o.getPartnerNick(), "CONSOLLE", true);
        }
    }
    
    public void run() {
        while (true) {
            try {
                String message = getMessage();
                // readLine returns null at end of stream, when the peer has left: reading stops.
                if (message != null) {
                    chat.print(message, o.getPartnerNick(), true);
                    // Each message plays the sound on its own thread, so reading is not delayed.
                    new Thread(new AePlayWave("/sounds/MSN.wav")).start();
                } else {
                    return;
                }
            } catch (IOException e) {
                chat.print(e.toString(), "CONSOLLE", false);
                return;
            }
        }
    }
    
    private String getMessage() throws IOException {
        // Un solo reader, per non perdere righe già bufferizzate
        if (br == null)
            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        return br.readLine();
    }
    
    public void sendMessage(String message) {
        try {
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // Both sides write and read the lines as UTF-8.
            os.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            chat.print(e.toString(), "CONSOLLE", false);
        }
    }
    
    public void closeConnection() {
        try {
            socket.close();
        } catch (Exception e) {
            System.exit(1);
        }
    }
    
}
