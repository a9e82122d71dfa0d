package pelrivo;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.Serial;

/** A bare client of a server: it connects with a hello and collects the commands it receives. */
public class Probe extends NetAgent {

    private final LinkedBlockingQueue<Serial> commands = new LinkedBlockingQueue<>();
    private final Function<String, Serial> protocol;

    /** Connects to address with hello; protocol reads what the server sends (SU or SC). */
    public Probe(String address, Serial hello, Function<String, Serial> protocol) throws IOException {
        super(new Address(address));
        this.protocol = protocol;
        // Throwing here makes a test fail at construction when the server never answers the hello.
        if (!connect(new Address(address), hello)) throw new IOException("no reply from " + address);
    }

    public void receive(Address sender, String data) {
        // One message may carry a chain of commands linked by next, and each is queued on its own.
        for (Serial s = protocol.apply(data); s != null; s = s.next) commands.add(s);
    }

    /** The next received command of the type, skipping others; fails after 5 s. */
    public <T> T next(Class<T> type) throws InterruptedException {
        // Commands of other types are dropped. The 5 s wait restarts after each dropped command,
        // so the total wait can exceed 5 s.
        for (Serial s; (s = commands.poll(5, TimeUnit.SECONDS)) != null; )
            if (type.isInstance(s)) return type.cast(s);
        throw new AssertionError("no " + type.getSimpleName() + " received");
    }
}
