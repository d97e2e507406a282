/*
 * Helpers that hex-encode text and exchange a camera name and plate with a UDP listener. sendTroad
 * joins the name and plate, hex-encodes them with asciiToHex and sends one datagram. It then waits
 * up to the timeout for a reply of at most six bytes, decodes it with hexToAscii and compares the
 * result with "Ok!". Timeouts, parse errors and IO errors are logged and give false. The socket is
 * closed in finally whenever it was opened.
 */
package com.pelrafen.lpr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * Each char becomes its hex code without padding, so "A1" gives "4131". Only chars from 0x10
     * to 0xFF give exactly two digits.
     */
    public static String asciiToHex(String asciiValue) {

        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder(asciiValue.length() * 2);

        for (char ch : chars) {
            hex.append(Integer.toHexString(ch));
        }

        return hex.toString();
    }

    /**
     * Decodes the bytes with the platform default charset. Null or empty input gives null.
     */
    public static String hexToAscii(byte[] byteArr) {
        if ((byteArr != null) && (byteArr.length != 0)) {
            return hexToAscii(new String(byteArr));
        }
        return null;
    }

    /**
     * Reads two hex digits per char, so "4f6b21" gives "Ok!". An odd length makes substring throw
     * IndexOutOfBoundsException, and a non-hex pair throws NumberFormatException; sendTroad
     * catches both.
     */
    public static String hexToAscii(String hexValue) {

        if (StringUtils.isEmpty(hexValue)) {
            return null;
        }
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    // Sends camera name and plate hex-encoded over UDP; true when the broker answers Ok or there
    // is nothing to send
    public static boolean sendTroad(String plate, String cam_name, String host, int port, int timeout) {

        // Nothing is sent when the plate or camera name is empty, and this counts as success.
        if (StringUtils.isEmpty(plate) || StringUtils.isEmpty(cam_name)) {
            return true;
        }
        log.debug("Start sending to " + host + ":" + port);

        DatagramSocket socket = null;
        String messageSnd = cam_name + plate;
        String okMarker = "Ok!";
        try {

            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();

            byte[] buffSnd = asciiToHex(messageSnd).getBytes();
            // Six bytes hold exactly "Ok!" in hex, 3 chars × 2 digits. A longer datagram is cut to
            // six bytes on receive.
            byte[] buffRcv = new byte[6];

            DatagramPacket packetSnd = new DatagramPacket(buffSnd, buffSnd.length, address, port);
            DatagramPacket packetRcv = new DatagramPacket(buffRcv, buffRcv.length);

            socket.send(packetSnd);

            log.debug("Sent: " + messageSnd + ", Hex: " + asciiToHex(messageSnd));

            // The timeout is set before receive; a value of 0 would make receive block
            // indefinitely.
            socket.setSoTimeout(timeout);
            socket.receive(packetRcv);

            // Only the received length is kept, because a shorter reply leaves the rest of the
            // buffer unfilled.
            byte[] reply = Arrays.copyOf(packetRcv.getData(), packetRcv.getLength());
            log.debug("Received Hex: " + new String(reply));

            String messageRcv = hexToAscii(reply);
            log.debug("Received: " + messageRcv);
            // The constant is the receiver, so a null decode gives false instead of an exception.
            return okMarker.equals(messageRcv);
        } catch (SocketTimeoutException ste) {
            log.error("No response from server in " + timeout + "ms. ", ste);
        } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
            log.error("Can not parse response ms. ", nfe);
        } catch (IOException ioe) {
            log.error("IO error ", ioe);
        } finally {
            try {
                if (socket != null && !socket.isClosed()) {
                    log.debug("Closing UDP socket");
                    socket.close();
                }
            } catch (Exception e) {}
        }
        return false;
    }
    
    /**
     * Sends one sample plate and camera name with a 2000 ms timeout and ignores the result.
     */
    public static void main(String[] params) {
        sendTroad("CEN1010", "001", "192.168.0.88", 1015, 2000);
        System.out.println("Aaa");
    }
}
