package pelrivo.simulator;

import pelrivo.layout.About;
import pelrivo.net.Address;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.SC;
import pelrivo.serial.SU;
import pelrivo.serial.Serial;
import pelrivo.serial.Team;
import pelrivo.serial.US;
import pelrivo.serial.View;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class Simulator
{
    static ThreadGroup group = new ThreadGroup("simulator");
    
    // The server for units and control; created in constructor.
    private Server server = null;
    
    // The managers for unit clients (team names, ids, etc.)
    // and control clients; channels (units) created upon units connect, 
    // deleted upon units quit; controls created on control connect, 
    // deleted upon control quit.
    private Channel.Manager channels = new Channel.Manager(this);
    private Control.Manager controls = new Control.Manager(this);

    // The constants as currently set.
    private Constants constants = new Constants();

    // Copy of the constants taken at checkin; null while no game is
    // initialized.
    private Constants constants1 = null;
    
    // The game simulation; created on each checkin, destroyed on each
    // checkout.
    private Terrain terrain = null;
    
    // The simulation timer; created on each checkin.
    private Timer timer = null;

    // The last computed execution hertz, occassionally 0.
    private double hertz = 0.;

    // History for calculating execution hertz, measured from 
    // timer time.
    private Vector history = new Vector();

    // Simulator constants copied at checkin.
    private double frequency, timeratio, duration;

    // The state (0 = no game, 1 = paused, 2 = running), the current
    // view of the game, and the version of that view, so that units
    // only get a new look once the view has changed.
    private int state = 0;
    private View view = null;
    private int version = 0;

    // Time of the last score per disk, to ignore repeated scores
    // within the score timeout.
    private Hashtable timeouts = new Hashtable();

    // The frame showing the simulator; null if the server could not be created.
    public final SimulatorFrame frame;

    // The address of the server, as frame graphically displays it.
    public final String address;

    public Simulator() { this(About.DEFAULT_PORT); }
    public Simulator(int port)
    {
	try { server = new Server(this, port);
	} catch (IOException ex) { /* Address not available. */ }

	if (server != null)
	{
	    address = ""+server.getAddress();

	    frame = new SimulatorFrame(""+server.getAddress(), this);
	    frame.updateChannels(channels.toArray());
	    frame.updateControls(controls.toArray());
	    frame.updateLabel(0, 0.,0.);
	    frame.duration = constants.getConstant(Constants.GAME_DURATION);
	}
	else
	{
	    address = "";
	    frame = null;
	}
    }

    public void close() 
    {
	// Closing first pauses a running game, then kills it, walking the two allowed transitions in
	// order, since setState never goes from 2 to 0 directly. The closed flag is set under the same
	// lock, so no concurrent state change can run after it.
	synchronized (CLOSE_SETSTATE)
	{
	    if (closed) return;
	    else
	    {
		if (state == 2) setState(1);
		if (state == 1) setState(0);
		// Don't allow any more intake.
		closed = true;
	    }
	}
	// Clients are told Bye before their sockets close, so each peer learns the shutdown was
	// deliberate. This assumes a server exists; with no server, frame is null too.
	synchronized (this)
	{
	    server.close();
	    channelGuard.timer.cancel();

	    Control[] controls = this.controls.toArray();

	    for (int i=0; i!=controls.length; ++i)
	    {
		controls[i].send(new SC.Bye());
		controls[i].close();
	    }

	    Channel[] channels = this.channels.toArray();

	    for (int i=0; i!=channels.length; ++i)
	    {
		channels[i].send(new SU.Bye());
		channels[i].close();
	    }

	    frame.removeAll();
	}
    }
    
    // Locates frame.
    public void locate(int x, int y)
    {
	frame.setLocation(x, y);
    }

    // Sets or removes a constant and tells the controls.
    public synchronized void set(String key, String value)
    {
	// Set or remove.
	if (value != null)
	{
	    constants.put(key, value);
	    controls.send(new SC.Set(key, value));
	}
	else
	{
	    constants.remove(key);
	    controls.send(new SC.Set(key, value));
	}
    }

    public synchronized String get(String key)
    {
	return constants.get(key);
    }
    
    public synchronized double option(String key)
    {
	int index = Constants.indexOf(key);
	if (index < 0) return 0.;
	else return constants.getConstant(index);
    }

    public synchronized void state(int newState)
    {
	setState(newState);
    }
    
    public synchronized int state()
    {
	return state;
    }

    /**
     * Only four transitions act: 0 to 1 checkin, 1 to 0 checkout, 1 to 2 start, 2 to 1 stop. Any
     * other request, such as 0 to 2 or a repeat of the current state, is silently ignored.
     */
    private void setState(int newState)
    {
	// Once closed, no more state changes.
	if (closed) 
	{
	}
	else
	// Initialize.
	if (state == 0 && newState == 1) checkin();
	else
	// Kill.
	if (state == 1 && newState == 0) checkout();
	else
	// Start.
	if (state == 1 && newState == 2) start();
	else
	// Pause.
	if (state == 2 && newState == 1) stop();
	else
	// Nothing.
	{
	}
    }

    // Returns the execution hertz averaged over the history.
    private double hertz()
    {
	// Simple average... very low filtering.
	return
	    (history.size() - 1) /
	    ((Double) history.lastElement() - 
	     (Double) history.firstElement());
    }

    // Instantiates and initializes with everything neccessary.
    private void checkin()
    {
	// The game runs on a snapshot, so constants set while a game is initialized only take effect
	// at the next checkin.
	constants1 = (Constants) constants.clone();

	frequency = constants1.getConstant(Constants.SIMULATOR_FREQUENCY);
	timeratio = constants1.getConstant(Constants.SIMULATOR_TIME);
	duration = constants1.getConstant(Constants.GAME_DURATION);
	timeouts.clear();
	frame.duration = duration;

	Channel[] channels = this.channels.toArray();

	for (int i=0; i!=channels.length; ++i)
	    channels[i].active = true;

	terrain = new Terrain(constants1, channels);
	    
	// The timer runs one simulation step per tick.
	Runnable runnable = new Runnable()
	    {
		public void run()
		{
		    simulate();
		}
	    };
	timer = new Timer(runnable, frequency);
	history.removeAllElements();
	history.addElement(new Double(timer.get()));
	hertz = 0.;

	// Keying by the team number as a string gives one Team per distinct t, however many channels
	// share it. Team order in the array follows the hashtable, not channel order.
	Hashtable hashtable = new Hashtable();

	for (int i=0; i!=channels.length; ++i)
	    hashtable.put(""+channels[i].t, new Team(channels[i].t, 0));
	
	Team[] teams = new Team[hashtable.size()];

	Enumeration elements = hashtable.elements();

	for (int index=0; elements.hasMoreElements(); )

	    teams[index++] = 
		(Team) elements.nextElement();

	view = new View(terrain.getTime(), terrain.getDiskAbsolutes(), teams);

	++version;

	// The state field is assigned inside the call, so the label and the controls see 1 together.
	frame.updateLabel(state = 1, view.time, hertz);

	controls.send(new SC.State(state).next(new View(view.time, view.disks, view.teams)));

	// options holds one entry per constant marked for units, in index order, and is sized by
	// IS_FOR_UNIT, which must equal the count of such constants.
	String[] options = new String[Constants.IS_FOR_UNIT];

	for (int i=0, index=0; index!=Constants.CONSTANTS; ++index)
	    if (Constants.isForUnit(index))
		options[i++] = "" + constants1.getConstant(index);

	for (int i=0; i!=channels.length; ++i)
	    channels[i].send(new SU.Checkin(options));
    }

    // Checks out / destroys temporal objects and nullifies environment.
    private void checkout()
    {
	terrain = null;
	timer = null;
	hertz = 0.;
	view = null;

	frame.updateLabel(state = 0,0.,0.);

	controls.send(new SC.State(state));

	Channel[] channels = this.channels.toArray();

	for (int i=0; i!=channels.length; ++i)
	    channels[i].active = false;

	constants1 = null;
    }

    private void start()
    {
	timer.start();
    }

    /**
     * Stop waits on SIMULATION until the timer thread reports it has left its final step. The
     * attention_stopped flag makes a step in progress skip its look and view updates, so no update
     * lands after the pause.
     */
    private void stop()
    {
	synchronized (SIMULATION)
	{
	    timer.stop();
	    terrain.interrupt();
	    attention_stopped = true;

	    // If simulate has already finished its last-tick block and notified, waiting here would
	    // never return, so the wait is skipped.
	    if (simulate_still_notifies)
		try { SIMULATION.wait(); } catch (Exception ex) {}

	    attention_stopped = false;
	}
    }

    // The simulator's own lock, which updateLook and updateView take too: the wait in stop()
    // releases it, so the timer thread can finish its step while a control pauses.
    private final Object SIMULATION = this;
    private final Object CLOSE_SETSTATE = new Object();
    private boolean attention_stopped = false;
    private boolean simulate_still_notifies = true;
    
    private void simulate()
    {
	// Marks this step as owing a final notification; only the last-tick block clears it.
	simulate_still_notifies = true;

	if (timer.first())
	{
	    // If this is first cycle, force look.
	    Channel[] channels = this.channels.toArray();
	    
	    for (int i=0; i!=channels.length; ++i)
		channels[i].looking = true;
	    
	    frame.updateLabel(state = 2, view.time, hertz);

	    controls.send(new SC.State(state));
	}
	
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

	simulation:
	if (!timer.last()) 
	{
	    synchronized (SIMULATION)
	    {
		// A pending stop skips this step.
		if (attention_stopped) break simulation;
		else updateLook();
	    }

	    Thread.yield();

	    // Once the terrain reaches the game duration, no further time is simulated.
	    if (terrain.getTime() != duration)
	    {
		double time = timer.get();

		history.addElement(new Double(time));

		// Keeps at least two entries so hertz() stays defined, and drops those older than
		// TIME_HISTORY seconds of timer time.
		while (history.size() > 2 &&
			((Double)history.firstElement()).doubleValue() <
			time - TIME_HISTORY)
		    history.removeElementAt(0);

		// Advances game time by timeratio divided by the measured rate, capped at duration: with
		// timeratio 1 and 20 hertz, each step adds 0.05.
		time = Math.min(terrain.getTime() + timeratio / (hertz = hertz()),
				duration); // Just in case.

		terrain.simulate(time);

		synchronized (SIMULATION)
		{
		    if (attention_stopped) 
		    {
		    }
		    else updateView();
		}
	    }
	}

	// On the timer's last tick the game returns to paused, the terrain time is fed back to the
	// timer, and the history restarts. Stop waiting on SIMULATION is then woken.
	if (timer.last())
	{
	    timer.put(terrain.getTime());

	    history.removeAllElements();
	    history.addElement(new Double(timer.get()));

	    frame.updateLabel(state = 1, view.time, hertz);
	    
	    controls.send(new SC.State(state));
	    channels.send(new SU.Break(), true);

	    Channel[] channels = this.channels.toArray();
	    
	    for (int i=0; i!=channels.length; ++i)
		channels[i].looking = false;

	    synchronized (SIMULATION)
	    {
		simulate_still_notifies = false;
		SIMULATION.notifyAll();
	    }
	}
    }

    private synchronized void updateLook()
    {
	Channel[] channels = this.channels.toArray(true);

	for (int i=0; i!=channels.length; ++i)
	    updateLook(channels[i]);
    }

    private synchronized void updateLook(Channel channel)
    {
	// A unit gets a look only when it asked and the view changed since its previous look, as
	// recorded by its version.
	if (channel.looking && channel.version != version)
	{
	    // Get disk.
	    // Get relatives for disk.
	    // Send.

	    Unite disque = (Unite) terrain.getDisque(3, channel.t, channel.n);
	    channel.send(new SU.Look(disque.E, disque.py, terrain.getDiskRelatives(disque.t, disque.n)));
	    channel.looking = false;
	    channel.version = version;
	}
    }

    private synchronized void updateView()
    {
	if (state == 0) return;

	view.time = terrain.getTime();
	view.disks = terrain.getDiskAbsolutes();

	// Get latest events.
	Event[] events = terrain.popEvents();

	// For each scoring event, increment that team's count.
	for (int i=0; i!=events.length; ++i)
	{
	    if (events[i].what == 1)
	    {
		DiskAbsolute first = view.disks[events[i].i];
		DiskAbsolute second = view.disks[events[i].j];
		DiskAbsolute target = null;

		// A score target is a disk of kind 2 with nonzero t meeting one with t 0, or a kind 3 disk
		// meeting a kind 2 disk with nonzero t. Only kind 2 targets raise the score; kind 3
		// targets still restart the timeout.
		if (first.what == 2 && first.t == 0 &&
		    second.what == 2 &&
		    second.t != 0)
		    target = second;
		else
		if (second.what == 2 && second.t == 0 &&
		    first.what == 2 &&
		    first.t != 0)
		    target = first;
		else
		if (first.what == 2 && first.t != 0 &&
		    second.what == 3)
		    target = second;
		else
		if (second.what == 2 && second.t != 0 &&
		    first.what == 3)
		    target = first;

		if (target != null)
		{
		    Double timeout = (Double) timeouts.get(target.what+" "+target.t+" "+target.n);

		    // Repeat scores by the same disk within SCORE_TIMEOUT of game time are ignored. The
		    // key is its kind, t and n.
		    if (timeout == null || view.time - timeout.doubleValue() >= terrain.SCORE_TIMEOUT)
		    {
			for (int j=0; j!=view.teams.length; ++j)
			{
			    if (view.teams[j].t == target.t)
			    {
				if (target.what == 2) 
				    ++view.teams[j].score;
				
				timeouts.put(target.what+" "+target.t+" "+target.n,
					     new Double(view.time));
				break;
			    }
			}
		    }
		}
	    }
	}
	
	// Bumping version lets every looking unit receive the new view.
	++version;

	frame.updateLabel(state, view.time, hertz);

	controls.send(new View(view.time, view.disks, view.teams));
    } 

    synchronized void connect(US.Connect connectus, Address address, pelrivo.net.Socket socket)
    {
	Channel channel = channels.create(address, connectus.team, connectus.name, connectus.color, socket);
	
	// A null channel from create means the unit was refused; nothing is sent and no guard entry is
	// made.
	if (channel == null) return;
	
	channelGuard.ping(channel);
	
        {
	    channel.send(new SU.Connect(channel.t, channel.n, 
					channel.team, channel.name, channel.color));
	    
	    controls.send(new pelrivo.serial.Channel(channel.t, channel.n, channel.team, 
						       channel.name, channel.color, channel.host));
	    
	    frame.updateChannels(channels.toArray());
        }
    }

    synchronized void look(Channel channel)
    {
	if (state == 2 && channel.active) // If running and channel is active.
	{
	    channel.looking = true;
	    updateLook(channel);
	}
    }

    synchronized void action(Channel channel, US.Action action)
    {
	if (terrain != null && channel.active)
	    terrain.addAction(new Action(channel.t, channel.n, 
					 action.polarize, action.left, action.right,
					 action.message));
    }

    synchronized void ping(Channel channel)
    {
	channelGuard.ping(channel);
    }

    synchronized void bye(Channel channel)
    {
	// Kill any actions, in case live.
	action(channel, new US.Action(0., 0., 0., ""));

	// Remove channel from manager, guard, destruct socket.
	channelGuard.cancel(channel);
	channel.close();
	channels.remove(channel);

	// Tell them
	frame.updateChannels(channels.toArray());

	// Interface.
	controls.send(new pelrivo.serial.Channel(channel.t, channel.n));
    }

    synchronized void connect(CS.Connect connectcs, Address address, pelrivo.net.Socket socket)
    {
	Control control = controls.create(address, socket);

	channelGuard.ping(control);

	// Catch the new control up to the current state: constants,
	// channels and, if a game is initialized, the current view.
	Serial first, last;

	first = last = new SC.Connect(connectcs.name);

        {
	    // Constants in use: those of the game, if one is initialized.

	    Constants constants = this.constants;

	    // While a game is initialized, the new control first gets the checkin snapshot. The
	    // constants changed since checkin follow after the view, so the control sees both.
	    if (state != 0) constants = constants1;

	    for (int i=0; i!=Constants.CONSTANTS; ++i)
	    {
		String key = Constants.getKey(i);
		String  gn = constants.get(key);
		last = (last.next = new SC.Set(key, gn));
	    }

	}

	if (state != 0)
	{
	    // Active channels.
	    Channel[] channels = this.channels.toArray(true);
	    
	    for (int i=0; i!=channels.length; ++i)
	    {
		Channel channel = channels[i];
		last = (last.next = new pelrivo.serial.Channel(channel.t, channel.n, 
								 channel.team, channel.name, channel.color, channel.host));
	    }

	    // State; view...
	    last = (last.next = new SC.State(1)); // paused
	    last = (last.next = new View(view.time, view.disks, view.teams));

	    // If game running.
	    if (state == 2)
		last = (last.next = new SC.State(2)); // start

	    // Finally send the constants changed since checkin.
	    {
		for (int i=0; i!=Constants.CONSTANTS; ++i)
		{
		    String key = Constants.getKey(i);
		    String  ge = constants1.get(key);
		    String  gn = constants.get(key);
		    
		    // Sends a key only when its current value differs from the snapshot, treating null as
		    // its own value, so both-null keys are skipped.
		    if ((ge != null || gn != null) && (ge == null || !ge.equals(gn)))
			last = (last.next = new SC.Set(key, gn));
		}
	    }
	}

	// Inactive channels.
	Channel[] channels = this.channels.toArray(false);
	
	for (int i=0; i!=channels.length; ++i)
	{
	    Channel channel = channels[i];
	    last = (last.next = new pelrivo.serial.Channel(channel.t, channel.n, 
							     channel.team, channel.name, channel.color, channel.host));
	}

	// Send all of these.
	control.send(first);
	
	frame.updateControls(controls.toArray());
    }

    synchronized void set(CS.Set set)
    {
	set(set.key, set.value);
    }

    synchronized void channel(CS.Channel channel)
    {
	Channel channel1 = channels.get(channel.t, channel.n);

	if (channel1 != null)
	{
	    channel1.send(new SU.Bye());
	    bye(channel1);
	}
    }

    synchronized void state(CS.State state)
    {
	setState(state.state);
    }

    synchronized void view(Control control, View view)
    {
	// Edits from a control apply only while paused. A NaN time, empty disks or empty teams each
	// leave that part unchanged.
	if (state != 1) { }
	else
	{
	    boolean something = false;

	    if (!Double.isNaN(view.time)) 
	    {
		timer.put(view.time);
		terrain.setTime(timer.get());
		history.removeAllElements();
		history.addElement(new Double(timer.get()));
		something = true;
	    }
	    if (view.disks.length > 0)
	    {
		terrain.setDiskAbsolutes(view.disks);
		something = true;
	    }
	    if (view.teams.length > 0)
	    {
		for (int i=0; i!=view.teams.length; ++i)
		{
		    for (int j=0; j!=this.view.teams.length; ++j)
		    {
			if (this.view.teams[j].t == view.teams[i].t)
			    this.view.teams[j].score = view.teams[i].score;
		    }
		}
		something = true;
	    }

	    if (something) updateView();
	}
    }

    synchronized void ping(Control control)
    {
	channelGuard.ping(control);
    }

    synchronized void bye(Control control)
    {
	channelGuard.cancel(control);
	control.close();
	controls.remove(control);
	frame.updateControls(controls.toArray());
    }

    private static class Server extends pelrivo.net.Server
    {
	private final Simulator simulator;

	public Server(Simulator simulator, int port) throws IOException
	{ 
	    super(port); 
 	    this.simulator = simulator;
	}

	public void connection(Address source, String whole, Socket socket)
	{
	    // The same message is tried as a unit connect and then as a control connect.
	    Serial us = US.deserialize(whole); 
	    if (us instanceof US.Connect) simulator.connect((US.Connect) us, source, socket);

	    Serial cs = CS.deserialize(whole); 
	    if (cs instanceof CS.Connect) simulator.connect((CS.Connect) cs, source, socket);
	}
    }

    // Drops channels and controls that have not pinged for LIFETIME ticks.
    private static class ChannelGuard extends TimerTask
    {
	private final int LIFETIME;

	private Hashtable table;
	
	private java.util.Timer timer;

	private final Simulator simulator;

	private ChannelGuard(Simulator simulator)
	{ 
	    this.simulator = simulator;
	    LIFETIME = 10;
	    table = new Hashtable();
	    timer = new java.util.Timer();
	    // Every 500 ms each entry counts down. One not pinged for LIFETIME 10 ticks, about 5
	    // seconds, is told Bye and removed.
	    timer.scheduleAtFixedRate(this, 0, 500);
	}

	public void run() 
	{ 
	    Enumeration keys = table.keys();

	    while (keys.hasMoreElements())
	    {
		Object object =  keys.nextElement();
		int    count = ((Integer) table.get(object)).intValue();

		if (count == 0)
		{
		    if (object instanceof Channel)
		    {
			Channel channel = (Channel) object;

			channel.send(new SU.Bye());

			simulator.bye(channel);
		    }
		    else
		    if (object instanceof Control)
		    {
			Control control = (Control) object;
			control.send(new SC.Bye());
			simulator.bye(control);
		    }
		}
		else
		    table.put(object, new Integer(count - 1));
	    }
	}
	
	void ping(Object object)
	{
	    table.put(object, new Integer(LIFETIME));
	}

	void cancel(Object object)
	{
	    table.remove(object);
	}
    }
    
	// Span of timer time kept in the history for the execution hertz.
	private static final double TIME_HISTORY = 2.0;

    private ChannelGuard channelGuard = new ChannelGuard(this);
    private boolean closed = false;
}
