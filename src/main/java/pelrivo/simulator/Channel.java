package pelrivo.simulator;

import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.net.Socket;
import pelrivo.serial.Serial;
import pelrivo.serial.US;

import java.util.Vector;

/**
 * A connected unit client: unit <code>n</code> of team <code>t</code>.  Each
 * command the unit sends is handed to the simulator.
 * @see Channel.Manager
 */
class Channel extends NetAgent {

    final int t, n;
    final String team, name;
    final int color;

    /**
     * Host name of the unit's address.
     */
    final String host;

    /**
     * True while the channel takes part in the checked-in game.
     */
    boolean active = false;

    /**
     * True while the unit waits for a look.
     */
    boolean looking = false;

    /**
     * Version of the view of the last look sent.
     */
    int version = 0;

    private final Simulator simulator;

    private Channel(Simulator simulator, Address address, int t, int n, String team, String name, int color, Socket socket)
    {
        super(socket);
        this.simulator = simulator;
        this.t = t;
        this.n = n;
        this.team = team;
        this.name = name;
        this.color = color;
        this.host = address.getHostName();
    }

    public void receive(Address sender, String data)
    {
        // One data string can chain several commands, and they are handled in order. Kinds not
        // listed below are ignored.
        for (Serial message = US.deserialize(data); message != null; message = message.next)
        {
            if (message instanceof US.Look) simulator.look(this);
            else if (message instanceof US.Action) simulator.action(this, (US.Action) message);
            else if (message instanceof US.Ping) simulator.ping(this);
            else if (message instanceof US.Bye) simulator.bye(this);
        }
    }

    /**
     * Numbers the units: a team name keeps its number t, a new name takes the
     * lowest free t from 1, and a unit takes the lowest free n in its team.
     */
    static class Manager {

        private final Simulator simulator;
        private final Vector channels = new Vector();

        Manager(Simulator simulator) { this.simulator = simulator; }

        /**
         * Synchronized so that two units connecting at once cannot take the same t or n. The
         * nested get call reenters the same lock.
         */
        synchronized Channel create(Address address, String team, String name, int color, Socket socket)
        {
            // Team numbers start at 1, so t of 0 means that no channel has this team name yet.
            int t = 0;
            for (int i = 0; i < channels.size() && t == 0; i++)
                if (((Channel) channels.elementAt(i)).team.equals(team))
                    t = ((Channel) channels.elementAt(i)).t;
            if (t == 0)
                for (t = 1; teamOf(t) != null; t++) ;
            // Takes the lowest free n from 1 within team t. With units 1 and 3 left, the next unit
            // gets 2.
            int n = 1;
            while (get(t, n) != null) n++;
            Channel channel = new Channel(simulator, address, t, n, team, name, color, socket);
            channels.addElement(channel);
            return channel;
        }

        private String teamOf(int t)
        {
            for (int i = 0; i < channels.size(); i++)
                if (((Channel) channels.elementAt(i)).t == t)
                    return ((Channel) channels.elementAt(i)).team;
            return null;
        }

        synchronized Channel get(int t, int n)
        {
            for (int i = 0; i < channels.size(); i++)
            {
                Channel channel = (Channel) channels.elementAt(i);
                if (channel.t == t && channel.n == n) return channel;
            }
            return null;
        }

        synchronized void remove(Channel channel) { channels.removeElement(channel); }

        synchronized Channel[] toArray()
        {
            Channel[] array = new Channel[channels.size()];
            channels.copyInto(array);
            return array;
        }

        synchronized Channel[] toArray(boolean active)
        {
            Vector selected = new Vector();
            for (int i = 0; i < channels.size(); i++)
                if (((Channel) channels.elementAt(i)).active == active)
                    selected.addElement(channels.elementAt(i));
            Channel[] array = new Channel[selected.size()];
            selected.copyInto(array);
            return array;
        }

        /**
         * Sends to a snapshot taken under the lock. Sending does not hold the lock, and channels
         * added or removed meanwhile do not change this round.
         */
        void send(Serial serial, boolean active)
        {
            Channel[] channels = toArray(active);
            for (int i = 0; i < channels.length; i++) channels[i].send(serial);
        }
    }
}
