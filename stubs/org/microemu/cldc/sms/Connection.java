// Stand-in written for this project: the billing side of SMS. MicroEmulator's Connector.open
// loads org.microemu.cldc.<protocol>.Connection, so this class answers "sms://" URLs.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Test-only switch: when true, send succeeds. Nothing in the game sets it. */
    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * Every send is refused unless paid is set. The refusal is the SecurityException that JSR-120
     * throws when sending is not allowed, so callers that retry on IOException stop at once.
     */
    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new SecurityException("SMS refused: billing stand-in");
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
