package it.chat;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A setup window that must be able to read settings.json when it is created.
 */
public class Start extends JFrame {
    
    private JPanel contentPane;
    private JTextField ipInput;
    private JTextField nickInput;
    
    /**
     * Throws if settings.json is missing or unreadable, is not valid JSON, or lacks any of the
     * keys host, log, ip and nick, because getBoolean and getString throw on a missing key.
     */
    public Start() throws JSONException, IOException {
        super("Chatter");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 250, 160);
        setResizable(false);
        
        // Costruisco JSONObject delle impostazioni
        Path p = Paths.get("settings.json");
        // The same JSONObject is captured by the Connect listener, which updates it and writes it
        // back.
        final JSONObject config = new JSONObject(new String(Files.readAllBytes(p)));
        
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        
        JPanel checkBtnPanel = new JPanel();
        contentPane.add(checkBtnPanel);
        checkBtnPanel.setLayout(new BorderLayout());
        
        JPanel hostPanel = new JPanel();
        // A new JPanel's default layout is a FlowLayout, so this cast holds.
        FlowLayout fl_hostPanel = (FlowLayout) hostPanel.getLayout();
        fl_hostPanel.setAlignment(FlowLayout.LEFT);
        checkBtnPanel.add(hostPanel, BorderLayout.WEST);
        
        final JCheckBox hostCheckbox = new JCheckBox("Host");   
        hostCheckbox.setSelected(config.getBoolean("host"));
        hostPanel.add(hostCheckbox);
        
        JPanel logPanel = new JPanel();
        FlowLayout fl_logPanel = (FlowLayout) logPanel.getLayout();   
        fl_logPanel.setAlignment(FlowLayout.RIGHT);
        checkBtnPanel.add(logPanel, BorderLayout.EAST);
        
        final JCheckBox logCheckBox = new JCheckBox("Log");     
        logCheckBox.setSelected(config.getBoolean("log"));
        logPanel.add(logCheckBox);
        
        JPanel ipPanel = new JPanel();
        contentPane.add(ipPanel);
        ipPanel.setLayout(new BorderLayout(0, 0));
        
        JPanel ipTextPanel = new JPanel();
        FlowLayout fl_ipTextPanel = (FlowLayout) ipTextPanel.getLayout();
        fl_ipTextPanel.setAlignment(FlowLayout.LEFT);
        ipPanel.add(ipTextPanel, BorderLayout.WEST);
        
        JLabel ipText = new JLabel("Ip:port");
        ipTextPanel.add(ipText);
        
        JPanel ipInputPanel = new JPanel();
        FlowLayout fl_ipInputPanel = (FlowLayout) ipInputPanel.getLayout();
        fl_ipInputPanel.setAlignment(FlowLayout.RIGHT);
        ipPanel.add(ipInputPanel, BorderLayout.CENTER);
        
        ipInput = new JTextField();
        ipInputPanel.add(ipInput);
        ipInput.setColumns(20);
        // Expected to hold "address:port". The text is split on ":" when Connect is pressed.
        ipInput.setText(config.getString("ip"));
        
        JPanel nickPanel = new JPanel();
        contentPane.add(nickPanel);
        nickPanel.setLayout(new BorderLayout(0, 0));
        
        JPanel nickTextPanel = new JPanel();
        FlowLayout fl_nickTextPanel = (FlowLayout) nickTextPanel.getLayout();
        fl_nickTextPanel.setAlignment(FlowLayout.LEFT);
        nickPanel.add(nickTextPanel, BorderLayout.WEST);
        
        JLabel nickText = new JLabel("Nickname");
        nickTextPanel.add(nickText);
        
        JPanel nickInputPanel = new JPanel();
        FlowLayout fl_nickInputPanel = (FlowLayout) nickInputPanel.getLayout();
        fl_nickInputPanel.setAlignment(FlowLayout.RIGHT);
        nickPanel.add(nickInputPanel, BorderLayout.EAST);
        
        nickInput = new JTextField();
        nickInput.setText(config.getString("nick"));
        nickInputPanel.add(nickInput);
        nickInput.setColumns(20);
        
        JPanel connectPanel = new JPanel();
        contentPane.add(connectPanel);
        connectPanel.setLayout(new BorderLayout(0, 0));
        
        JButton connectBtn = new JButton("Connect");
        connectBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Aggiorno JSONObject delle impostazioni
                config.put("host", hostCheckbox.isSelected());
                config.put("log", logCheckBox.isSelected());
                config.put("ip", ipInput.getText());
                config.put("nick", nickInput.getText());
                
                // Salvo su file
                try {
                    // The file is overwritten with the updated settings. If writing fails, the
                    // stack trace is printed and the chat still opens.
                    Files.write(p, config.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                
                String[] address = ipInput.getText().split(":");
                // The Chat constructor shows its window and starts connecting on a background
                // thread, so this call returns without waiting for the peer.
                new Chat(new Options(logCheckBox.isSelected(), hostCheckbox.isSelected(), Integer.parseInt(address[1]), address[0], nickInput.getText()));
                // dispose does not fire the user-close event, so EXIT_ON_CLOSE does not end the
                // program, and the Chat window keeps it running.
                dispose();
            }
        });
        connectPanel.add(connectBtn, BorderLayout.EAST);

        setVisible(true);
    }
    
}
