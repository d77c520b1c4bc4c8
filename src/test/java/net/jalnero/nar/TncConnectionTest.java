package net.jalnero.nar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.junit.Test;

/** The collectors' messages go to the gateway framed as AVPs inside one type-19 AVP. */
public class TncConnectionTest {

    @Test
    public void messagesAreFramedForTheGateway() throws Exception {
        TncConnection connection = new TncConnection(null);
        connection.a(7L, new byte[] {1, 2, 3});
        AvpList outer = new AvpList(connection.buildHandshake());
        Avp handshake = outer.iterator().next();
        assertEquals(19, handshake.getType());

        Iterator<Avp> parts = new AvpList(handshake.getData()).iterator();
        Avp messages = parts.next();
        assertEquals(3300, messages.getType());
        assertEquals(3301, parts.next().getType());
        Avp message = new AvpList(messages.getData()).iterator().next();
        assertEquals(3303, message.getType());
        ByteBuffer data = ByteBuffer.wrap(message.getData());
        assertEquals(7, data.getInt());
        byte[] rest = new byte[3];
        data.get(rest);
        assertArrayEquals(new byte[] {1, 2, 3}, rest);

        connection.reset();
        assertEquals(0, new AvpList(new AvpList(new AvpList(connection.buildHandshake()).iterator().next()
                .getData()).iterator().next().getData()).toBytes().length);
    }

    @Test
    public void aLengthPastTheEndIsCorrupt() {
        byte[] bad = ByteBuffer.allocate(8).putInt(19).putInt(40).array();
        try {
            new AvpList(bad);
            fail();
        } catch (StreamCorruptedException expected) {
        }
    }
}
