/*
 * Connects controller clients to the simulator: each Control decodes the text it receives into a
 * chain of commands and hands each recognised one to the Simulator, skipping any other. Its
 * Manager keeps the connected controls in a list guarded by its own lock. create adds a control,
 * remove drops it, and send broadcasts to a copy taken by toArray.
 */
package pelrivo.simulator;

import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.Serial;
import pelrivo.serial.View;

import java.util.Vector;

/**
 * A connected controller client.  Each command the controller sends is
 * handed to the simulator.
 * @see Control.Manager
 */
class Control extends NetAgent {

    private final Simulator simulator;

    private Control(Simulator simulator, Socket socket)
    {
        super(socket);
        this.simulator = simulator;
    }

    public void receive(Address sender, String data)
    {
        // CS.deserialize yields the head of a linked chain, and following next handles every
        // command of one message in the order it was sent.
        for (Serial message = CS.deserialize(data); message != null; message = message.next)
        {
            if (message instanceof CS.Set) simulator.set((CS.Set) message);
            else if (message instanceof CS.Channel) simulator.channel((CS.Channel) message);
            else if (message instanceof CS.State) simulator.state((CS.State) message);
            else if (message instanceof View) simulator.view(this, (View) message);
            else if (message instanceof CS.Ping) simulator.ping(this);
            else if (message instanceof CS.Bye) simulator.bye(this);
        }
    }

    /**
     * Holds the connected controls so that one command can reach all of them.
     */
    static class Manager {

        private final Simulator simulator;
        private final Vector controls = new Vector();

        Manager(Simulator simulator) { this.simulator = simulator; }

        synchronized Control create(Address address, Socket socket)
        {
            Control control = new Control(simulator, socket);
            controls.addElement(control);
            return control;
        }

        synchronized void remove(Control control) { controls.removeElement(control); }

        synchronized Control[] toArray()
        {
            Control[] array = new Control[controls.size()];
            controls.copyInto(array);
            return array;
        }

        /**
         * Not synchronized: the list is copied under the lock and sent to afterwards, so the lock
         * is not held during sends, and a control added or removed meanwhile does not change this
         * broadcast.
         */
        void send(Serial serial)
        {
            Control[] controls = toArray();
            for (int i = 0; i < controls.length; i++) controls[i].send(serial);
        }
    }
}
