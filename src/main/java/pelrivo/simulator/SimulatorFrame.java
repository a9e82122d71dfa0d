/*
 * Builds the simulator's status window: a banner, the server address, counts of connected unit and
 * control clients, and a strip showing game state, time and execution hertz. The Simulator pushes
 * changes through updateLabel, updateChannels and updateControls, which it calls from its own
 * threads. Each method works out its text inputs on the calling thread and hands the label change
 * to the Swing event thread with invokeLater. Disposing the frame closes the owning Simulator
 * first. The Simulator sets duration so that the state label can report completion.
 */
package pelrivo.simulator;

import pelrivo.layout.About;
import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyInternalFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SimulatorFrame extends MyInternalFrame
{
    private JLabel labelChannels = null;
    private JLabel labelControls = null;

    // Also show states.
	private JLabel labelState = null,
		       labelTime = null;
		       
    /**
     * Game duration in simulated time, set by the simulator at construction and at each checkin;
     * updateLabel shows "Complete" only when the time equals it exactly.
     */
    public double duration = 0.;

    /**
     * Simulator that is closed when this frame is disposed.
     */
    private final Simulator to_close;

    SimulatorFrame(String address, Simulator to_close) 
    {
	super(Layout.getTitle("Simulator"), false, false, false, false);
	    
	this.setSize(Layout.BROWSER_WIDTH, Layout.SIMULATOR_HEIGHT);

	this.to_close = to_close;

	Container pane = getContentPane();

	pane.setLayout(new GridBagLayout());
	
	final int gapX = Layout.padx, indentX = Layout.tabx, gapS = 8;
	    
/* (A) */   JPanel panelA = new JPanel() 
	    {
		public Dimension getPreferredSize() 
		{ return new Dimension(0, Layout.BANNER); }

		public void paintComponent(Graphics graphics)
		{
		    super.paintComponent(graphics);

		    Layout.drawBanner(graphics, this.getSize(),
				      "Simulator", "Pelrivo " + About.VERSION, false);
		}
	    };
	panelA.setSize(panelA.getPreferredSize());

	pane.add(panelA, 
		 new Constraints(0, 0, 2, 1, 1., 0., new Insets(0,0,10,0)));
	
/* (B) */   JLabel labelC;
	
		    pane.add(new JLabel("Server Address:"),
			     new Constraints(0, 2, 1, 1, 0., 0., new Insets(0, gapX + indentX, 6, 0)));
	                    
		    pane.add(   labelC = new JLabel(address),
			       new Constraints(1, 2, 1, 1, 0., 0., new Insets(0, gapX, 6, 0)));
		    
		    labelC.setFont(Layout.fontUser);
		    
		    
		    pane.add(   new JLabel("Connected:"),
			     new Constraints(0, 3, 1, 1, 0., 0., new Insets(0, gapX + indentX, 0, 0)));
	                    
		    pane.add(  labelChannels =
				new JLabel(""),
			       new Constraints(1, 3, 1, 1, 1., 0., new Insets(0, gapX, 0, 0)));

		    pane.add( labelControls = 
				new JLabel(""),
			       new Constraints(1, 4, 1, 1, 1., 0., new Insets(0, gapX, 0, 0)));
		    
		    labelChannels.setFont(Layout.fontUser);
		    labelControls.setFont(Layout.fontUser);
			
		// This filler row takes all vertical weight, so the rows above stay packed at the top and
		// the state strip in row 6 sits at the bottom.
		pane.add(new JLabel(),   // Filler at bottom.
			 new Constraints(0, 5, 3, 1, 0., 1., new Insets(0, 0, 0, 0)));

/* (C) */   JPanel panelCZ = new JPanel(new GridBagLayout());
	    panelCZ.setOpaque(false);

		pane.add(  panelCZ, 
			 new Constraints(0, 6, 3, 1, 0., 0., new Insets(0, 0, 0, 0)));

		panelCZ.add(  labelState =
		    new JLabel(), 
			    new Constraints(0,0,1,1, 1., 0., new Insets(0, 0, gapS, 0)));
			
		panelCZ.add(  labelTime =
		    new JLabel(), 
			    new Constraints(1,0,1,1, 1., 0., new Insets(0, 0, gapS, 0)));

		labelState.setBackground(getBackground().darker());
		labelState.setForeground(Layout.colorForeground);
		labelState.setOpaque(true);
		labelState.setFont(Layout.fontBold);
		labelState.setHorizontalAlignment(SwingConstants.RIGHT);
		// Both labels have a preferred width of 0 and equal weight, so the strip's width is split
		// evenly between them.
		labelState.setPreferredSize(new Dimension(0, 20));

		labelTime.setBackground(getBackground().darker());
		labelTime.setForeground(Layout.colorForeground);
		labelTime.setOpaque(true);
		labelTime.setFont(Layout.fontBold);
		labelTime.setHorizontalAlignment(SwingConstants.LEFT);
		labelTime.setPreferredSize(new Dimension(0, 20)); 
    }

    public void dispose()
    {
	// Simulator.close ends with frame.removeAll, so it must run before the frame itself is
	// disposed.
	to_close.close();
	super.dispose();
    }

    public void updateLabel(final int state, final double time, final double hertz)
    {
	javax.swing.SwingUtilities.invokeLater(new Runnable()
	    {
		public void run()
		{
		    // The "Complete" test comes after state 0 and before paused or running, so a finished
		    // game shows "Complete" in state 1 or 2. For example, state 1 at time 120 with
		    // duration 120 gives "Complete   -   ".
		    labelState.setText((state == 0? "Initialized" :
					time == duration? "Complete" :
					state == 1? "Paused" :
					state == 2? "Running" : "???") + "   -   ");
		    labelTime.setText(state == 0? "Game open" : (Layout.getTimeString(time) + "    " + Layout.getHertzString(hertz)));
		}
	    });
    }
    
    public void updateChannels(Channel[] channels)
    {
	Vector       teams = new Vector();
	int       c_teams = 0;

	for (int i=0; i!=channels.length; ++i)
	{
	    // Teams are counted by distinct t values, compared as strings. For example, channels with
	    // t values 1, 1 and 2 give 3 unit clients and 2 teams.
	    if (!teams.contains(""+channels[i].t))
	    {
		teams.addElement(""+channels[i].t);
		++c_teams;
	    }
	}

	// This final copy lets the anonymous Runnable read the team count.
	final int f_c_teams = c_teams;

	javax.swing.SwingUtilities.invokeLater(new Runnable()
	    {
		public void run()
		{
		    labelChannels.setText(Layout.getNumbered(channels.length, "Unit Client")
					  + "  -  " +
					  Layout.getNumbered(f_c_teams, "Team"));
		}
	    });
    }

    public void updateControls(Control[] controls)
    {
	javax.swing.SwingUtilities.invokeLater(new Runnable()
	    {
		public void run()
		{
		    labelControls.setText(Layout.getNumbered(controls.length, "Control Client"));
		}
	    });
    }
}
