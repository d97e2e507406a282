/*
 * Stand-in for Apple's push notification gateway. It is not Apple's service: it accepts the TLS
 * connections of the web application's messenger and prints each notification it receives
 * (device token and payload), in the binary form that the messenger writes:
 * command 0: token length (2), token, payload length (2), payload
 * command 1: identifier (4), expiry (4), then as command 0
 *
 * Run: java stubs/ApnsGatewayStub.java <port> <PKCS#12 key store> <password>
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ApnsGatewayStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("APNS gateway stand-in listening on TLS 127.0.0.1:" + port);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    static void serve(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                int command = in.readUnsignedByte();
                if (command == 1) {
                    in.readInt(); // identifier
                    in.readInt(); // expiry
                } else if (command != 0) {
                    System.out.println("Unknown command " + command);
                    return;
                }
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                StringBuilder hex = new StringBuilder();
                for (byte b : token) {
                    hex.append(String.format("%02x", b));
                }
                System.out.println("device " + hex + " payload " + new String(payload, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            // the messenger closed the connection
        } catch (IOException e) {
            System.out.println("Connection ended: " + e);
        }
    }
}
