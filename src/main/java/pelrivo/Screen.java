/*
 * Draws a stream of views of disks on a sphere into an offscreen image, and lets the user turn the
 * camera, follow a disk, zoom, drag disks and switch to full screen. open() registers the channels
 * and starts a session, view() swaps in each received View, and update() marks the image stale so
 * the next paint() rebuilds it through paintSphere and the four text overlays. The camera is the
 * matrix base: mouse drags rotate it directly, while the Follower eases it toward the followed
 * disk and applies held zoom keys. The Follower is stepped by arriving views, or by its own thread
 * while paused or complete. Messages leave through the single Listener, and per-channel debug
 * overlays queued by addDebug are drawn between the far and near halves of the globe.
 */
package pelrivo;

import pelrivo.debug.Debug;
import pelrivo.layout.Layout;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.net.Address;
import pelrivo.serial.CS;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.View;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shared fields are guarded by this panel's monitor: most entry points are synchronized, and the
 * mouse, key and follower code lock screen, which is this same object.
 */
class Screen extends JPanel { // displays view

public String getTitle() { return "Screen"; }

/**
 * At zoom 1 the sphere radius is 0.87 of half the shorter side, so a 600x400 panel gives a scale
 * of 0.87*400/2 = 174 pixels.
 */
static final private double SPHERE_RATIO    =  0.87;                                      // ratio of screen size used for zoom 1
/**
 * A drag of dx pixels turns the camera by 2*PI*dx/500, so 125 pixels is a quarter turn.
 */
static final private double MOUSE_SENSITIVE =  500.0;                                     // pixels of mouse drag for a full rotation
/**
 * Follower.step closes the fraction 1-exp(-ln2/0.1*delta) of the remaining angle, so a 0.1 s step
 * closes exactly half of it.
 */
static final private double FOLLOW_HALFWAY  =  0.1;                                       // seconds to half target angle difference
/**
 * This is 13.5 degrees about Y. target() premultiplies it onto a unit's orientation, so the camera
 * sits slightly off the unit's centre.
 */
static final private double FOLLOW_FRONT    =  3*Math.PI/40;                              // front offset when following a unit
/**
 * view() clamps larger or negative time steps to one frame of 1/frequency.
 */
static final private double FOLLOW_TOLERANCE=  0.2;                                       // largest time step used for following
static final private double ZOOM_MIN        =  1.0;                                       // minimum zoom factor
static final private double ZOOM_MAX        =  4.0;                                       // maximum zoom factor
/**
 * The factor is exp(ln2*delta), so zoom doubles for each second a zoom key is held. At 25 Hz each
 * 0.04 s step multiplies it by about 1.028.
 */
static final private double ZOOM_HALFWAY    =  1.0;                                       // seconds to double zoom factor
/**
 * These slots are filled by Ctrl plus digit keys 1 to 9 and shown by paintMemory.
 */
static final private int MEMORY                     =  9;                                       // number of memory positions in top right corner

/**
 * The highlight weight is exp(-0.004*ms): about 0.5 after 173 ms and about 0.018 after one second.
 */
static final private double SCOREHIGHLIGHTING_EXP_CONSTANT = 0.004;                       // fade rate per millisecond
static final private int FLAGS = 20*3;                                                    // number of flags
/**
 * 60 angle steps, but each circle stores only the first 30 (0 to 174 degrees), giving 90
 * directions. paintSphere also draws the screen antipode of each one, which completes every
 * circle.
 */
static final private Vector[] flags = new Vector [3*FLAGS/2];                             // flag unit vectors
static { for (int i=0; i<FLAGS/2; i++) { Complex exp=Complex.expi(2.0*Math.PI*i/FLAGS);
                                                                     // Circle in the plane x=0.
                                                                     flags[i+0*FLAGS/2]=new Vector(0,exp.x,exp.y);
                                                                     // Circle in the plane y=0.
                                                                     flags[i+1*FLAGS/2]=new Vector(exp.y,0,exp.x);
                                                                     // Circle in the plane z=0.
                                                                     flags[i+2*FLAGS/2]=new Vector(exp.x,exp.y,0); } }

    /**
     * The dnd flag turns on both disk dragging and the connection control keys. debugging maps
     * each Unit to a Boolean that paintDebugs reads.
     */
    public Screen(boolean dnd, Hashtable debugging, Listener listener) { // remember listener and Unit-to-Boolean debugging switches

this.debugging = debugging;
this.listener  = listener;

// The camera starts from random turns of up to PI about X, Y and Z, so each session opens at a
// different orientation.
base.mul(Matrix.rotX(Math.PI*Math.random()));
base.mul(Matrix.rotY(Math.PI*Math.random()));
base.mul(Matrix.rotZ(Math.PI*Math.random()));

// paint fills the whole area itself, and it copies its own offscreen image in a single drawImage,
// so Swing's buffer is switched off.
setOpaque(true);
setDoubleBuffered(false);

// dragAndDrop is not registered as a listener. MouseScroller forwards press, drag and release to
// it first.
dragAndDrop=new DragAndDrop(dnd);

MouseScroller mouse = new MouseScroller();
addMouseListener(mouse);
addMouseMotionListener(mouse);

// Listeners run in the order they are added. ControlKeys exists only when dragging is enabled.
if (dnd) addKeyListener(new ControlKeys(this));
         addKeyListener(new ViewKeys   (this));
         addKeyListener(Human.listener);

addFocusListener   (new FocusAdapter() { public void focusLost  (FocusEvent event) { Human.untype();                                  } } );
// Human.listener is cast to KeyboardListener, so it must be one. It is told whether the screen
// holds focus.
addFocusListener   (new FocusAdapter() { public void focusGained(FocusEvent event) { ((KeyboardListener)Human.listener).screen_active(true );
                                                                                     }
                                         public void focusLost  (FocusEvent event) { ((KeyboardListener)Human.listener).screen_active(false); } } );
// Clicking takes focus so the key listeners start receiving events.
addMouseListener   (new MouseAdapter() { public void mousePressed(MouseEvent event) {     requestFocus(); } } );

} // Screen

//
// interface to Application
//

    public synchronized void update() { // request screen update

// Applies the current mouse position to any dragged disk. Clearing updated makes the next paint
// rebuild the offscreen image instead of copying the old one.
dragAndDrop.update(); updated=false;
repaint();

} // update

    public synchronized boolean complete() { // has the view reached the end?

// Exact equality: complete only when the view time equals duration precisely.
return view!=null && view.time==duration;

} // complete

    public synchronized void setAntialiasing(boolean antialiasing) { // enable antialiasing

// Before the first paint graphics is null. paint applies the stored flag when it creates the
// buffer.
this.antialiasing=antialiasing; if (graphics!=null) applyAntialiasing(graphics,antialiasing);

} // setAntialiasing

    public synchronized void setFullScreen(boolean fullscreen) { // enable full screen mode

// Returns without change when Applet.applet is set, when the mode is already as asked, or when the
// device cannot go full screen.
if (Applet.applet!=null) return; // disabled in applet
if (this.fullscreen==fullscreen) return; // no changes

    GraphicsDevice device =        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();  if (!device.isFullScreenSupported()) return;
// The frame is built on first use. VIEWER_pane records the current parent so the panel can be
// moved back later.
if (FRAME==null) {
	FRAME      =new JFrame(device.getDefaultConfiguration()); FRAME.setTitle("Full Screen"); if (Layout.icon_png!=null) FRAME.setIconImage(new ImageIcon(Layout.icon_png).getImage());
	FRAME           .setUndecorated(true); FRAME.setResizable(false); FRAME_pane=new Container(); FRAME_pane.setLayout(new BorderLayout());
	FRAME.getContentPane().setLayout(new BorderLayout()); FRAME.getContentPane().add(FRAME_pane);
	VIEWER_pane=getParent(); }

// Nothing happens before the first paint creates graphics, and this.fullscreen then stays
// unchanged.
if (graphics!=null) {
	if (fullscreen) {
		FRAME_pane.setForeground(getParent().getForeground());
		FRAME_pane.setBackground(getParent().getBackground());

		Application.desktop.setVisible(false);

		// The panel itself is moved into the full-screen frame, so it keeps all its state and
		// listeners.
		VIEWER_pane.remove(this);
		FRAME_pane.add(this);

		device.setFullScreenWindow(FRAME);

// The panel is hidden and shown around validate, so the frame lays out the moved panel before it
// shows again.
setVisible(false);
FRAME      .validate();
setVisible(true );

		requestFocus();

		this.fullscreen=true;
		// The text overlays are scaled relative to a 512-pixel-wide reference: a 1920-pixel frame
		// gives 3.75.
		this.fullscreen_scale=FRAME.getWidth()*2.0/1024.0;
		// Dropping the buffer makes paint rebuild it at the new size.
		this.offscreen=null; }

	else {
		device.setFullScreenWindow(null);

		FRAME_pane .remove(this);
		VIEWER_pane.add   (this);

		Application.desktop.setVisible(true);

		// The frame is discarded, so the next switch to full screen builds a new one and records
		// VIEWER_pane again.
		FRAME.dispose(); FRAME=null;

		requestFocus();

		this.fullscreen=false;
		this.offscreen=null; } }

} // setFullScreen

    public synchronized void open(Address server, Channel[] channels, double frequency, double duration, double radius) { // open connection

// Runs on the event thread, where Swing properties are set.
SwingUtilities.invokeLater(new Runnable () { public void run() { setBackground(getParent().getBackground()); } } );

for (int i=0; i<channels.length; i++) { Channel channel=channels[i]; if (channel==null) continue;
	// Channels are keyed "t n", for example "2 5" for team 2, unit 5. n=0 is reserved for the team
	// average built by updateTeamChannel.
	this.channels.put(channel.t+" "+channel.n,channel);
	// The average is recomputed after each channel is added, so it includes every member added so
	// far.
	updateTeamChannel(channel.t);
}

this.server   =server;
this.frequency=frequency;
this.duration =duration;
this.sphere   =new Sphere(radius);
this.opened   =true;
// Because paused has just been set, the follower thread starts here. Its timer moves the camera
// and zoom while no views arrive to step it.
this.paused   =true;
if (paused || complete()) follower.start();
// With view still null, a preset only sets follow. The first view then turns it into a real
// target.
followDefault();

} // open

    public synchronized void remove(int t, int n) {

Channel channel=(Channel)channels.get(t+" "+n);
if (channel==null) return;

// debuglist is keyed by the Channel object itself, so its entry goes before the key entry is
// removed.
debuglist.remove(channel);
channels.remove(t+" "+n);

// Recomputes the team average. If this was the team's last member, the average entry is gone.
updateTeamChannel(t);

update();

} // remove

private void updateTeamChannel(int t) {

// The old average has the same t, so it has to be removed first, or it would be counted in its own
// average.
channels.remove(t+" "+0); // remove old average

int _n=0; String _team=null; int _r=0; int _g=0; int _b=0;
for (Enumeration enumeration=channels.elements(); enumeration.hasMoreElements();) { Channel element=(Channel)enumeration.nextElement();
	if (element.t!=t) continue;
	// Members are summed per RGB component. Red 0xFF0000 and blue 0x0000FF average to (127,0,127).
	_r+=new Color(element.color).getRed  ();
	_g+=new Color(element.color).getGreen();
	_b+=new Color(element.color).getBlue ();
	_n++;
	// The team name comes from whichever member the Hashtable enumerates last.
	_team=element.team;
} // for

// With no members left, no average entry is put back.
if (_n>0) {
	int color=new Color(_r/_n,_g/_n,_b/_n).getRGB();
	channels.put(t+" "+0,new Channel(t,0,_team,null,color,null)); } // put new average

} // updateTeamChannel

    public synchronized void view(View view) { // receive view

// A new view replaces the disk being dragged, so the drag is dropped without telling the listener.
dragAndDrop.release(false);

boolean initial=this.view==null;
// A gap longer than FOLLOW_TOLERANCE (0.2 s), such as a seek or resume, counts as a single frame
// of 1/frequency, so the camera does not jump at once; so does a step back in time.
double delta=initial ? 0.0 : view.time-this.view.time; if (delta>FOLLOW_TOLERANCE || delta<0) delta=1.0/frequency;

// Each team is matched to the old team with the same t; index 0 is used when there is none. A
// changed score records the team and time, and paintSphere fades the highlight from them.
if (!initial) for (int i=0; i<view.teams.length; i++) {
	int n=0; for (int j=0; j<this.view.teams.length; j++) if (view.teams[i].t==this.view.teams[j].t) n=j;
	if (view.teams[i].score!=this.view.teams[n].score) {
		scorehighlighting_t=view.teams[i].t;
		scorehighlighting_hitTimeMillis=System.currentTimeMillis(); } }

this.view=view;

// count free balls and the balls of the first team (what: 2 ball, 3 unit)
if (initial) { int t=0; for (int i=0; i<view.disks.length; i++) { DiskAbsolute disk=view.disks[i]; if (disk.t!=0 && t==0) t=disk.t;
	// Counted only from the first view. getName uses shotballs and teamballs to decide whether
	// ball names carry a number.
	if (disk.what==2 && disk.t==0 ) shotballs++;
	if (disk.what==2 && disk.t==t && t!=0) teamballs++;
} }

// Follow is matched by what, t and n. If that disk has left the view, following ends; otherwise
// the follower is given its new orientation.
if (follow!=null) {
	if (getDisk(follow.what,follow.t,follow.n)==null) follow_leave();
	else target(getDisk(follow.what,follow.t,follow.n)); }

    // When complete, the thread takes over stepping. Otherwise each view after the first steps the
    // follower by delta. update() runs in both cases.
    if  (complete()) follower.start();
else if (!initial  ) follower.step(delta); update();

} // view

    public synchronized void pause(boolean pause) { // pause view

// While paused the follower needs its own thread, and on resume arriving views step it instead. A
// complete view leaves the thread as it is.
if (!complete()) {
	if (pause) follower.start();
	else       follower.stop (); }

dragAndDrop.release(false);

this.paused=pause;

update();

} // pause

    public synchronized void close() { // close connection

// Like open, the background is set on the event thread.
SwingUtilities.invokeLater(new Runnable () { public void run() { setBackground(Layout.colorBackground); } } );

if (paused || complete()) follower.stop();
// When nothing is followed, clearing the target stops the follower from turning the camera toward
// an old position.
if (follow==null) target(null);

dragAndDrop.release(false);

debuglist.clear();

server=null;
channels.clear();
opened=false;
view=null;
shotballs=0;
teamballs=0;
follower.suspend=false;
// scale is set again by the next paint that has a view.
scale=0.0;

update();

} // close

//
// private methods
//

static private Matrix secure_mul(Matrix a, Matrix b) { // controls orthogonalization of a matrix multiple
Vector ax=Vector.mul(a.a,b).norm();
Vector bx=Vector.vec(ax,Vector.mul(a.b,b)).norm();
Vector cx=Vector.vec(bx,ax);
return new Matrix(ax,cx,bx);
} // secure_mul

static private double   angle(Vector a, Vector b, Vector norm) { // scalar rotation angle

// Rounding can push the ratio just past plus or minus 1, which would make acos return NaN.
double cos = Vector.dot(a,b) / a.abs() / b.abs(); if (cos> 1) cos=  1;
                                                  if (cos<-1) cos= -1;

// Without norm the result is in [0, PI]. With norm the angle is negative unless Vector.vec(a,b)
// points along norm, and a zero dot also counts as negative.
return norm!=null   &&      !(Vector.dot(Vector.vec(a,b),norm)>0)
             ? -Math.acos(cos)
             :  Math.acos(cos);

} // angle

static private Vector secure_axis(Vector a, Vector b, Vector default_) { // secure rotation axis

// Parallel or opposite vectors give a zero axis, for example a target exactly opposite base.c. The
// given default is used instead.
Vector axis=Vector.vec(a,b); if (axis.zero()) axis=new Vector(default_);

return axis.norm();

} // secure_axis

    private java.util.Vector/*DiskAbsolute*/getDisks() { // get disk list sorted by team, balls first, number

// Insertion sort on the key (t<<16)+(ball?0:1)<<8+n. Team 1 ball 2 gives 65538 and team 1 unit 3
// gives 65795. The order holds while n stays below 256.
java.util.Vector disks=new java.util.Vector(view.disks.length); int n=0;
for (int i=0; i<view.disks.length; i++) { DiskAbsolute disk=view.disks[i]; int j;
	// The search walks back to the last element with a strictly smaller key. Equal keys are placed
	// in front of the ones already there.
	for (j=n; j!=0; j--) { DiskAbsolute disk_=(DiskAbsolute)disks.elementAt(j-1); if ((disk_.t<<16)+((disk_.what==2 ? 0 : 1)<<8)+disk_.n<
				                                                                                          (disk.t <<16)+((disk .what==2 ? 0 : 1)<<8)+disk .n) break; }
	disks.insertElementAt(disk,j); n++; }

return disks;

} // getDisks

private DiskAbsolute getDisk(int what,int t,int n) { // get disk

    // Linear search. Returns null when no disk matches all three fields.
    for (int i=0; i<view.disks.length; i++) { DiskAbsolute disk=view.disks[i]; if (disk.what==what && disk.t==t && disk.n==n) return disk; }

return null;

} // getDisk

private String getName(int what,int t,int n) {

// Free balls (t 0) are named "Ball", with a number only when there is more than one.
if (what==2 && t==0) return "Ball"+(shotballs==1 ? "" : " "+n);
// Balls use their team's average channel and units use their own. A missing channel yields "???".
Channel channel=(Channel)channels.get(t+" "+(what==2 ? 0 : n)); if (channel==null) channel=new Channel(t,n,"???","???",0,null);
if (n==0) return channel.team;
// Team balls are numbered only when the first team counted had more than one ball.
if (what==2) return "Ball"+(teamballs==1 ? "" : " "+n);
                    return channel.name;

} // getName

private Color getColor(int what,int t,int n) {

// Free disks are white, units use their own channel colour and balls the team average. Without a
// channel the result is null, which paintScore and paintFollow replace with Layout.colorGlobe.
if (t==0) return Color.white;
Channel channel=(Channel)channels.get(t+" "+(what==3 ? n : 0));
if (channel!=null) return new Color(channel.color); else return null;

} // getColor

private void drawUnit(Sphere sphere, Matrix matrix, double r, Color color, Color colorSphere) {

// Radii are in sphere-surface units divided by sphere.rad. rk leaves a black rim 0.1 units wide.
double rb=r/sphere.rad;
double rk=rb-0.1/sphere.rad;

    Shape b=new Ellipse2D.Double(-rb,-rb,2*rb,2*rb);
    Shape k=new Ellipse2D.Double(-rk,-rk,2*rk,2*rk);
    // The wedge spans -30 to +30 degrees and marks the unit's front.
    Shape c=new Arc2D.Double(-rb,-rb,2*rb,2*rb, -30.0,60.0,Arc2D.PIE);

// A copy is used so the scale and per-disk transform do not carry over to the shared graphics. The
// scale maps the unit sphere to pixels.
Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.scale(scale,scale);

graphics.transform(Layout.transform(matrix));
graphics.setColor(Color.black); graphics.fill(b); graphics.setColor(Layout.color(color,colorSphere,matrix.c.z)); graphics.fill(k); graphics.setColor(Color.black); graphics.fill(c);

} // drawUnit

private void drawBall(Sphere sphere, Matrix matrix, double r, Color color, Color colorSphere) {

double rb=r/sphere.rad;
double rk=rb-0.1/sphere.rad;

    Shape b=new Ellipse2D.Double(-rb,-rb,2*rb,2*rb);
    Shape k=new Ellipse2D.Double(-rk,-rk,2*rk,2*rk);
    // Two opposite quarter wedges, 0 to 90 and 180 to 270 degrees, mark a ball.
    Shape c1=new Arc2D.Double(-rb,-rb,2*rb,2*rb,   0,90,Arc2D.PIE);
    Shape c2=new Arc2D.Double(-rb,-rb,2*rb,2*rb, 180,90,Arc2D.PIE);

Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.scale(scale,scale);

graphics.transform(Layout.transform(matrix));
graphics.setColor(Color.black); graphics.fill(b); graphics.setColor(Layout.color(color,colorSphere,matrix.c.z)); graphics.fill(k); graphics.setColor(Color.black); graphics.fill(c1); graphics.fill(c2);

} // drawBall

private void applyAntialiasing(Graphics2D graphics, boolean antialiasing) { // set rendering hints and drop the cached background

// Text antialiasing is always on. Only shape antialiasing follows the flag.
graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

if (antialiasing) graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON );
else              graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);

// The cached background was drawn with the old hints, so it is dropped.
this.template      =null;
this.template_space=null;
this.template_globe=null;
this.template_zoom =0.0;
this.template_count=0;

} // applyAntialiasing

    public synchronized void paint(Graphics graphics) { // repainter

// A panel that is not yet laid out has zero size and draws nothing.
final Dimension size=getSize(); if (size.width<=0 || size.height<=0) return;

// The buffer is rebuilt on the first paint, on resize, or after setFullScreen cleared it.
if (offscreen==null || offscreen.getWidth()!=size.width || offscreen.getHeight()!=size.height) { // recreate buffer on resize

offscreen=getGraphicsConfiguration().createCompatibleImage(size.width,size.height);
this.graphics=offscreen.createGraphics(); applyAntialiasing(this.graphics,antialiasing);
this.graphics.setBackground(getBackground());
this.graphics.clearRect(0,0,size.width,size.height);
this.graphics.setFont(Layout.fontViewer);
this.graphics.setClip(0,0,size.width,size.height);
// Everything drawn to the sphere uses the panel centre as origin. The overlays find the corners
// through the clip bounds.
this.graphics.translate(size.width/2,size.height/2); // center origin

this.template      =null;
this.template_space=null;
this.template_globe=null;
this.template_zoom =0.0;
this.template_count=0;

this.scale=0.0;
this.updated=false; }

// Without a view the visible area is filled with the background and the offscreen image is left
// untouched.
if (view==null) { graphics.setColor(getBackground()); Rectangle c=graphics.getClipBounds(); graphics.fillRect(c.x,c.y,c.width,c.height); return; }

// Repaints that Swing asks for without an update() only copy the finished image.
if (!updated) {

            // min is kept at least 1. An 800x600 panel at zoom 2 gives 2*0.87*600/2 = 522 pixels.
            int min=Math.max(1,Math.min(size.width,size.height)); scale=zoom*SPHERE_RATIO*min/2.0;

// The sphere is drawn first so the text overlays land on top of it.
paintSphere(); paintTime(); paintMemory(); paintScore(); paintFollow();

updated=true; }

graphics.drawImage(offscreen,0,0,null); // simply draw image

} // paint

    private void paintSphere() {

// The inverse of base turns absolute orientations into camera ones. The sign of each row c.z then
// tells the near side (positive) from the far side.
Matrix base_=Matrix.inv(base);
Matrix [] mm=new Matrix [view.disks.length]; for (int i=0; i<view.disks.length; i++) { mm[i]=Sphere.euler(view.disks[i].x).mul(base_); }
Vector[] dd=new Vector [flags.length]; for (int i=0; i<dd.length; i++) { dd[i]=Vector.mul(new Vector(flags[i]),base_); } // direction absolute to relative

Color colorSpace         = getParent().getBackground();
Color colorGlobe         = getParent().getForeground();

        // The weight is 1 right after a score change and falls toward 0. Before any change the
        // time is 0, so the weight is about 0.
        double           scorehighlighting_e=Math.exp(-SCOREHIGHLIGHTING_EXP_CONSTANT*(System.currentTimeMillis()-scorehighlighting_hitTimeMillis));
            Color  colorScorehighlighting=             getColor(2,scorehighlighting_t,0);
Color colorSpaceFaded=Layout.fade(colorSpace,colorScorehighlighting,scorehighlighting_e);
Color colorGlobeFaded=Layout.fade(colorGlobe,colorScorehighlighting,scorehighlighting_e);

// template_count counts consecutive paints with the same unfaded colours and zoom. Any change
// resets it and drops the cached image.
if (  colorSpace         .equals(template_space)
   && colorGlobe         .equals(template_globe)
                            && zoom==template_zoom) template_count++;
else //                         if colour or zoom has been changed
{ template=null; template_space=colorSpace; template_globe=colorGlobe; template_zoom=zoom; template_count=0; }

// The cache is reused only while the faded colours equal the stored plain ones. It is centred
// because the origin is the panel centre.
if (  template!=null
   && colorSpaceFaded.equals(template_space)      // cached background only fits without score highlighting
   && colorGlobeFaded.equals(template_globe)) graphics.drawImage(template,-template.getWidth()/2,-template.getHeight()/2,template.getWidth(),template.getHeight(),null);
else                                          {
                                                   Rectangle c=graphics.getClipBounds(); graphics.setColor(colorSpaceFaded); graphics.fillRect(c.x,c.y,c.width,c.height); // fill background
            int r=(int)scale; graphics.setColor(colorGlobeFaded); graphics.fillOval(-r,-r,2*r,2*r); // paint sphere

        // After 10 stable paints, with no highlight showing, a copy is taken at this point. It
        // holds only the background and globe, because no disk has been drawn yet.
        if (colorSpace .equals(colorSpaceFaded) // do not cache if currently scored
         && colorGlobe .equals(colorGlobeFaded) // do not cache if currently scored
         &&                       template_count>=TEMPLATE_COUNT_CREATE)
            { template = new BufferedImage(offscreen.getWidth(),offscreen.getHeight(),BufferedImage.TYPE_INT_ARGB);
              template_space=colorSpaceFaded;
              template_globe=colorGlobeFaded;
              template_zoom =zoom;
 template.getGraphics().drawImage(offscreen,0,0,offscreen.getWidth(),offscreen.getHeight(),null); } }

// Drawing order is far disks, far flags, far debug items, near flags, near disks, near debug
// items, so the near half always covers the far half.
for (int i=0; i<view.disks.length; i++) { Matrix m=mm[i]; if (m.c.z>0) continue; DiskAbsolute disk=view.disks[i]; // paint each disk on the far side of globe (z<=0)

Color color=getColor(disk.what,disk.t,disk.n);

             if (disk.what==3) drawUnit(sphere, m, disk. r,  color,colorGlobeFaded);
        else if (disk.what==2) drawBall(sphere, m, disk. r,  color,colorGlobeFaded); }

// Each direction is projected to pixels by Layout.scale2. Its screen antipode k is shaded with -z.
// A direction with z exactly 0 is drawn in both passes.
for (int i=0; i<dd.length; i++) { if (dd[i].z>0) continue; // paint each flag on the far side of globe (z<=0)
    // The dot radius is in pixels, since this graphics is only translated and not scaled.
    double dot=0.7; // radius of circle flags
    Point2D b=Layout.scale2(scale,dd[i]);
    Point2D k=new Point2D.Double( -b.getX(),
                                 -b.getY());
    Shape b_=new Ellipse2D.Double(b.getX()-dot,b.getY()-dot,2*dot,2*dot);
    Shape k_=new Ellipse2D.Double(k.getX()-dot,k.getY()-dot,2*dot,2*dot);
    graphics.setColor(Layout.color(Color.white,colorGlobeFaded,dd[i].z)); graphics.fill(b_);
    graphics.setColor(Layout.color(Color.white,colorGlobeFaded,-dd[i].z)); graphics.fill(k_); }

// Debug items behind the globe are drawn under the near flags and disks.
paintDebugs(colorGlobeFaded,false);

for (int i=0; i<dd.length; i++) { if (dd[i].z<0) continue; // paint each flag on the near side of globe (z>=0)
    double dot=0.7; // radius of circle flags
    Point2D b=Layout.scale2(scale,dd[i]);
    Point2D k=new Point2D.Double( -b.getX(),
                                 -b.getY());
    Shape b_=new Ellipse2D.Double(b.getX()-dot,b.getY()-dot,2*dot,2*dot);
    Shape k_=new Ellipse2D.Double(k.getX()-dot,k.getY()-dot,2*dot,2*dot);
    graphics.setColor(Layout.color(Color.white,colorGlobeFaded,dd[i].z)); graphics.fill(b_);
    graphics.setColor(Layout.color(Color.white,colorGlobeFaded,-dd[i].z)); graphics.fill(k_); }

for (int i=0; i<view.disks.length; i++) { Matrix m=mm[i]; if (m.c.z<0) continue; DiskAbsolute disk=view.disks[i]; // paint each disk on the near side of globe (z>=0)

Color color=getColor(disk.what,disk.t,disk.n);

             if (disk.what==3) drawUnit(sphere, m, disk. r,  color,colorGlobeFaded);
        else if (disk.what==2) drawBall(sphere, m, disk. r,  color,colorGlobeFaded); }

paintDebugs(colorGlobeFaded,true);

} // paintSphere

    private void paintTime() {

// In full screen the text is scaled. The clip bounds are read after scaling, so the text still
// lands at the top-left corner.
Graphics2D graphics=(Graphics2D)this.graphics.create(); if (fullscreen) graphics.scale(this.fullscreen_scale,this.fullscreen_scale);

String time=Layout.getTimeString(view.time); if (complete()) time+="      Complete";
              else if   (paused )             time+="      Paused"  ;

// The baseline sits INSET plus one font ascent below the top edge.
Rectangle c=graphics.getClipBounds(); graphics.setColor(Color.white); graphics.drawString(time,c.x+INSET,c.y+INSET+FONT_HEIGHT);

} // paintTime

    private void paintMemory() {

// The translate, scale and translate back, together with the clip bounds, keep the text at the
// top-right corner at the scaled size.
Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.translate(-getWidth(),0);
if (fullscreen) graphics.scale(this.fullscreen_scale,this.fullscreen_scale);
graphics.translate(getWidth(),0);

// Nothing is drawn until a view has been stored with Ctrl plus a digit.
if (views.isEmpty()) return;

Rectangle c=graphics.getClipBounds(); graphics.setColor(Color.white);

// Slot n is drawn 15*(9-n) pixels left of the right inset, so slot 9 is nearest the edge. Empty
// slots show "-".
for (int n=1; n<=MEMORY; n++) { String s=views.get(""+n)==null ? "-" : ""+n; int w=metrics.stringWidth(s);
                     graphics.drawString(s,c.x+c.width-INSET-w-15*(MEMORY-n),c.y+INSET+FONT_HEIGHT); }

} // paintMemory

    private void paintScore() {

// Same anchoring as paintMemory, here for the bottom-left corner.
Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.translate(0,-getHeight());
if (fullscreen) graphics.scale(this.fullscreen_scale,this.fullscreen_scale);
graphics.translate(0,getHeight());

pelrivo.serial.Team[] teams;

{ // sort
java.util.Vector teams_ = new java.util.Vector(); for (int i=0; i<view.teams.length; i++) {
    // Insertion sort by t, ascending. A team moves back only past strictly greater t, so equal t
    // keep their arrival order.
    pelrivo.serial.Team t = view.teams[i]; int n=teams_.size(); while (n>0 && ((pelrivo.serial.Team)teams_.elementAt(n-1)).t>t.t) n--;
    teams_.insertElementAt(t,n); }
teams = new pelrivo.serial.Team[teams_.size()]; teams_.copyInto(teams); }

Rectangle clip=graphics.getClipBounds(); int longest=0;

// The last team sits on the bottom line and each earlier one is a row of FONT_HEIGHT+PAD_Y higher.
// With 3 teams, l=0 is two rows up.
for (int l=0; l<teams.length; l++) { int y=clip.y+clip.height-INSET-(teams.length-1-l)*(FONT_HEIGHT+PAD_Y);

// The 20-pixel swatch uses the team-average channel. Without one, a placeholder named "???" and
// the globe colour are used.
Channel channel = (Channel)channels.get(teams[l].t+" "+0); if (channel==null) channel = new Channel(teams[l].t,0,"???","???",0,null);
Color color = getColor(2,channel.t,0); if (color==null) color = Layout.colorGlobe;
graphics.setColor(color); graphics.fillRect(clip.x+INSET,y-FONT_HEIGHT+2,20,FONT_HEIGHT-2);
graphics.setColor(Color.black); graphics.drawRect(clip.x+INSET,y-FONT_HEIGHT+2,20,FONT_HEIGHT-2);

graphics.setColor(Color.white); graphics.drawString(channel.team,clip.x+INSET+20+PAD_X,y);
// The widest name sets a common score column for all teams.
longest = Math.max(longest,metrics.stringWidth(channel.team));
} // for l

graphics.setColor(Color.white);

for (int l=0; l<teams.length; l++) { int y=clip.y+clip.height-INSET-(teams.length-1-l)*(FONT_HEIGHT+PAD_Y);

// The right edge of the score column: swatch, padding, longest name, padding, and room for "000".
int x=clip.x+INSET+20+PAD_X+longest+PAD_X+FONT_WIDTH000;
String s=""+teams[l].score; int w=metrics.stringWidth(s); graphics.drawString(s,x-w,y);

// get team disks in order
java.util.Vector disks = new java.util.Vector(); for (int j=0; j<view.disks.length; j++)
    if (view.disks[j].what==3 &&
        view.disks[j].t==teams[l].t &&
        view.disks[j].py>0) {
        // Insertion sort of the positive py values of the team's units, ascending.
        double p = view.disks[j].py; int n=disks.size(); while (n>0 && ((Double)disks.elementAt(n-1)).doubleValue()>p) n--;
        disks.insertElementAt(new Double(p),n);
} // for j

// convert disks
Double[] of = new Double[disks.size()]; disks.copyInto(of);

// Values are rounded up and placed right of the score, (count-j)*3*PAD_X pixels out. With 2
// values, j=0 is at x+84 and j=1 at x+42, so the smallest is furthest right.
for (int j=0; j<of.length; j++)
    graphics.drawString(Layout.getTimeStringInteger(Math.ceil(of[j].doubleValue())),x+(of.length-j)*(3*PAD_X),y);
} // for l

} // paintScore

    private void paintFollow() {

// Anchored to the bottom-right corner in the same way as the other overlays.
Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.translate(-getWidth(),-getHeight());
if (fullscreen) graphics.scale(this.fullscreen_scale,this.fullscreen_scale);
graphics.translate(getWidth(),getHeight());

Rectangle c=graphics.getClipBounds(); int y=c.y+c.height-INSET;
String s=Layout.getZoomString(zoom); int w=metrics.stringWidth(s);
                                // The zoom text sits one row above the bottom line, and the
                                // followed disk's name uses the bottom line.
                                graphics.setColor(Color.white); graphics.drawString(s,c.x+c.width-INSET-w,y-PAD_Y-FONT_HEIGHT);

if (follow==null) return;

// The swatch is at the right edge and the name is right-aligned just left of it.
Color color = getColor(follow.what,follow.t,follow.n); if (color==null) color = Layout.colorGlobe;
graphics.setColor(color);
graphics.fillRect(c.x+c.width-20-INSET,y-FONT_HEIGHT+2,20,FONT_HEIGHT-2);
graphics.setColor(Color.black);
graphics.drawRect(c.x+c.width-20-INSET,y-FONT_HEIGHT+2,20,FONT_HEIGHT-2);

graphics.setColor(Color.white);
String name = getName(follow.what,follow.t,follow.n);
w = metrics.stringWidth(name);
graphics.drawString(name,c.x+c.width-INSET-20-PAD_X-w,y);

} // paintFollow

//
// zoom and follow
//

    public synchronized void zoom(double zoom) { // set zoom factor

// Clamped to [1, 4], so zoom(5) sets 4.
if (zoom>ZOOM_MAX) zoom=ZOOM_MAX;
if (zoom<ZOOM_MIN) zoom=ZOOM_MIN;
this.zoom=zoom;

update();

} // zoom

private void zooming(int zooming) { // start (+1, -1) or stop (0) continuous zooming

// A new direction is ignored while another is active, and only 0 stops it. Holding + while - is
// held does nothing until a release.
if (zooming!=0 && this.zooming!=0) return;
this.zooming=zooming;

} // zooming

private void target(DiskAbsolute disk) { // let the follower catch a disk

// A null target stops the camera from being pulled anywhere.
if (disk==null) follower.target(null,false);
else {
	Matrix matrix=Sphere.euler(disk.x); boolean unit=disk.what==3;
	// Units are also followed by heading, offset by FOLLOW_FRONT. Balls are followed by position
	// only.
	if (unit) matrix.mulL(Matrix.rotY(FOLLOW_FRONT));
	follower.target(matrix,unit); }

} // target

    public synchronized void followDefault() { // follow the preset unit, team ball or ball

// With no preset this ends following: the disk is kept in followed for follow_enter, and the
// listener is told false.
if (followDefaultUnit==null && followDefaultTeam==null && followDefaultBall==0) {
	if (follow==null) return;
	followed=follow; follow=null;
	if (listener!=null) listener.listen(new Boolean(false)); }

else {
	// Presets are resolved through channels, so they need an open session.
	if (!opened) return;

	// A ball number with no team means a free ball. These DiskAbsolute objects only carry what, t
	// and n for the lookup.
	if (followDefaultTeam==null && followDefaultBall!=0) follow=new DiskAbsolute(2,0,followDefaultBall,null,null,0.0,0.0,0.0,0.0,0.0,0.0,0.0,null);
	else if (followDefaultTeam!=null) {
		Channel channel=null;
		for (Enumeration enumeration=channels.elements(); enumeration.hasMoreElements();) { Channel element=(Channel)enumeration.nextElement();
			// The first channel the Team owns in Hashtable order wins, and a team-average entry
			// can be that channel.
			if (followDefaultTeam.owns(server,element)) { channel=element; break; } }
		if (channel==null) return;
		follow=new DiskAbsolute(2,channel.t,followDefaultBall,null,null,0.0,0.0,0.0,0.0,0.0,0.0,0.0,null); }
	else if (followDefaultUnit!=null) {
		Channel channel=null;
		for (Enumeration enumeration=channels.elements(); enumeration.hasMoreElements();) { Channel element=(Channel)enumeration.nextElement();
			// The unit preset follows the unit disk with the owning channel's t and n.
			if (followDefaultUnit.owns(server,element)) { channel=element; break; } }
		if (channel==null) return;
		follow=new DiskAbsolute(3,channel.t,channel.n,null,null,0.0,0.0,0.0,0.0,0.0,0.0,0.0,null); }

	// With a view, follow becomes the real disk, or null if none matches. target(null) then stops
	// the camera.
	if (view!=null) target(follow=getDisk(follow.what,follow.t,follow.n));
	if (listener!=null) listener.listen(new Boolean(true)); }

} // followDefault

    public synchronized void follow_enter() {

if (view==null) return;

// The disk followed before is preferred. Otherwise the first disk of the view is copied. The
// listener hears whether anything is followed.
if (follow==null && followed!=null) target(follow=getDisk(followed.what,followed.t,followed.n));
if (follow==null && view.disks.length>0) target(follow=new DiskAbsolute(view.disks[0]));
followed=null;

if (listener!=null) listener.listen(new Boolean(follow!=null));

} // follow_enter

    public synchronized void follow_up() {

if (view==null) return;

if (follow==null) follow_enter();
else {
	// Steps back in getDisks order, wrapping: with 5 disks, index 0 goes to 4.
	java.util.Vector disks=getDisks(); int i=disks.indexOf(getDisk(follow.what,follow.t,follow.n)); int n=disks.size();
	target(follow=(DiskAbsolute)disks.elementAt((n+i-1)%n)); }

update();

} // follow_up

    public synchronized void follow_down() {

if (view==null) return;

if (follow==null) follow_enter();
else {
	java.util.Vector disks=getDisks();
	// Steps forward and wraps from the last to index 0. A disk that is not found gives indexOf -1,
	// and so index 0.
	target(follow=(DiskAbsolute)disks.elementAt((disks.indexOf(getDisk(follow.what,follow.t,follow.n))+1)%disks.size())); }

update();

} // follow_down

    public synchronized void follow_leave() {

if (view==null) return;
if (follow==null) return;

// Kept so follow_enter can return to the same disk.
followed=follow; follow=null;

update();

if (listener!=null) listener.listen(new Boolean(false));

} // follow_leave

    public synchronized void follow_home() {

if (view==null) return;

// Home is free ball 1, and nothing happens when it is absent. follow_enter runs first so the
// listener is told following started.
DiskAbsolute disk=getDisk(2,0,1); if (disk==null) return;
if (follow==null) follow_enter();
follow=disk; target(disk);

} // follow_home

//
// debugging
//

private void paintDebugs(Color colorGlobe, boolean front) {

Matrix base_=Matrix.inv(base);
Graphics2D graphics=(Graphics2D)this.graphics.create(); graphics.setFont(Layout.fontDebug);
// Debug items are always drawn without antialiasing, whatever the panel setting.
graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

for (Enumeration enumeration=debuglist.keys(); enumeration.hasMoreElements();) { Channel channel=(Channel)enumeration.nextElement();
	java.util.Vector debugs=(java.util.Vector)debuglist.get(channel);
	if (debugs.isEmpty()) return;

	// The first Unit in debugging that owns the channel decides. A missing or false entry leaves
	// the items stored but not drawn.
	Boolean on=null;
	for (Enumeration units=debugging.keys(); units.hasMoreElements();) { Unit unit=(Unit)units.nextElement();
		if (unit.owns(server,channel)) { on=(Boolean)debugging.get(unit); break; } }
	boolean enabled=on!=null && on.booleanValue();

	Origin origin=null; Matrix matrix=null;
	// Each frame is an Origin followed by its items. first is the nearest Origin before the last
	// element, so a trailing Origin with nothing after it is not yet a frame.
	int first=searchOrigin(debugs,debugs.size()-1);
	int start=first;
	// Drawing starts at the Painted marker or Origin before first, with origin taken from the
	// Origin before that. For [O1,d,d,P,O2,d,d], first is 4, start is 3 and origin is O1, so O2's
	// items are drawn next.
	if (!(debugs.lastElement() instanceof Origin)) { // paint the last completed frame
		start=searchPainted(debugs,start);
		Debug debug=(Debug)debugs.elementAt(searchOrigin(debugs,start+1));
		if (debug instanceof Origin) { origin=(Origin)debug; matrix=Sphere.euler(origin.disk.x).mul(base_); } }

	if (enabled) for (int i=start; i<debugs.size(); i++) { Debug debug=(Debug)debugs.elementAt(i);
		if (debug instanceof Origin) {
			origin=(Origin)debug; matrix=Sphere.euler(origin.disk.x).mul(base_);
			// When the view arrived after the Origin was made, its disk snapshot is refreshed, so
			// the items move with the unit.
			if (view.arrival<origin.created) { DiskAbsolute disk=getDisk(3,origin.disk.t,origin.disk.n); if (disk!=null) origin.disk=new DiskAbsolute(disk); } }
		else if (!(debug instanceof Painted) && origin!=null) paintDebug(debug,new Color(channel.color),colorGlobe,graphics,front,scale,sphere,matrix); }

	// In the example the four leading entries are dropped, leaving [O2,d,d]. A Painted marker is
	// appended so the next paint knows where new items begin.
	for (int i=0; i<first; i++) debugs.removeElementAt(0); // drop outdated frames
	if (!(debugs.lastElement() instanceof Origin) && !(debugs.lastElement() instanceof Painted)) debugs.addElement(new Painted());
} // for

} // paintDebugs

static private void paintDebug(Debug debug, Color color, Color colorGlobe, Graphics2D graphics, boolean front, double scale, Sphere sphere, Matrix matrix) {

// A group's colour replaces the inherited one, and its children are drawn recursively in that
// colour.
if (debug.color!=null) color=debug.color;
graphics.setColor(color);
debug.paint(graphics,color,colorGlobe,scale,sphere,matrix,front);

if (debug.debugs==null) return;
for (int i=0; i<debug.debugs.length; i++) paintDebug(debug.debugs[i],color,colorGlobe,graphics,front,scale,sphere,matrix);

} // paintDebug

static private int searchOrigin(java.util.Vector debugs, int i) { // index of the previous origin, or 0

// Returns the nearest Origin strictly before i. It returns 0 when none is found, even if element 0
// is not an Origin.
while (i>0) { i--; if (debugs.elementAt(i) instanceof Origin) break; }
return i;

} // searchOrigin

static private int searchPainted(java.util.Vector debugs, int i) { // index of the previous painted marker or origin, or 0

// Like searchOrigin, but a Painted marker also stops the search.
while (i>0) { i--; Debug debug=(Debug)debugs.elementAt(i); if (debug instanceof Painted || debug instanceof Origin) break; }
return i;

} // searchPainted

    synchronized void addDebug(int t, int n, Debug debug, Color color) { // null debug starts a new frame

Channel channel=(Channel)channels.get(t+" "+n);
// Items are kept only for known channels while a view exists.
if (channel==null || view==null) return;

if (debug==null) {
	DiskAbsolute disk=getDisk(3,t,n); if (disk==null) return;
	// A null item opens a new frame: an Origin holding a copy of the unit's current disk and the
	// time in milliseconds. Nothing happens if the unit is not in the view.
	addDebug(t,n,new Origin(new DiskAbsolute(disk),System.currentTimeMillis()),null); }

else if (color!=null) {
	// A coloured item is wrapped in an anonymous group that carries the colour, then stored
	// through the plain branch.
	Debug group=new Debug() { };
	group.color=color==null ? Color.black : color;
	group.debugs=new Debug[] { debug };
	addDebug(t,n,group,null); }

else {
	java.util.Vector debugs=(java.util.Vector)debuglist.get(channel);
	if (debugs!=null) {
		// Two Origins in a row mean an empty frame, so the newer Origin replaces it.
		if (debug instanceof Origin && debugs.size()>0 && debugs.lastElement() instanceof Origin) debugs.removeElementAt(debugs.size()-1);
		// At most DEBUG_LIMIT (1000) entries are kept. Later items are dropped until paintDebugs
		// trims the list.
		if (debugs.size()<DEBUG_LIMIT) debugs.addElement(debug); }
	else {
		debugs=new java.util.Vector(); debugs.addElement(debug);
		debuglist.put(channel,debugs); }
	// While paused or complete no views arrive to trigger a repaint, so one is asked for here.
	if (paused || complete()) update(); }

} // addDebug

//
// helper classes
//

private class MouseScroller implements MouseListener, MouseMotionListener { // handles screen drawing

/**
 * The last drag position. It is null when no camera drag is in progress.
 */
private Point mouse=null;
public void mousePressed(MouseEvent event) { dragAndDrop.mousePressed(event);

// A press that grabbed a disk drags the disk, not the camera.
if (dragAndDrop.active()) return;

// Suspending stops the follower from turning the camera while the user does.
synchronized(screen) { follower.suspend=true; mouse=new Point(event.getX(),event.getY()); } }
public void mouseReleased(MouseEvent event) { if (dragAndDrop.active()) { dragAndDrop.mouseReleased(event); return; }
                                              if (mouse==null) return ;
synchronized(screen) { follower.suspend=false; mouse= null            ; } }
public void mouseDragged (MouseEvent event) { if (dragAndDrop.active()) { dragAndDrop.mouseDragged(event); return; }
                                              if (mouse==null) return ;
synchronized(screen) {
 // If the view vanished during the drag, the drag is abandoned and following resumes.
 if (view==null) { follower.suspend=false; mouse=null            ; return; }

// dy is flipped, and horizontal motion turns about X, vertical about Y. A 50-pixel move gives
// 2*PI*50/500, about 0.63 rad.
int dx=mouse.x-event.getX(); mouse.x=event.getX();
int dy=mouse.y-event.getY(); mouse.y=event.getY(); dy=-dy;

Matrix mx=Matrix.rotX(2.0*Math.PI*dx/MOUSE_SENSITIVE);
Matrix my=Matrix.rotY(2.0*Math.PI*dy/MOUSE_SENSITIVE);
// The new turn is premultiplied onto base. When nothing is followed the target is cleared, so the
// follower does not pull the camera back.
base=secure_mul(Matrix.mul(mx,my),base); if (follow==null) target(null);

update(); } }
public void mouseClicked (MouseEvent event) { }
public void mouseEntered (MouseEvent event) { }
public void mouseExited (MouseEvent event) { }
public void mouseMoved  (MouseEvent event) { } } // MouseScroller

private class DragAndDrop implements MouseListener, MouseMotionListener { // handles disk dragging

private final boolean enabled; public DragAndDrop(boolean enabled) { this.enabled=enabled; }

public boolean active() { return disk!=null; }

public void mousePressed (MouseEvent event) {
if (!enabled) return;
synchronized(screen) {

if (view==null) return;
// Disks can be grabbed only while paused and not complete.
if (!paused) return; if (complete()) return;

mouse=new Point(event.getX(),event.getY());
// where with 0 returns null for a click outside the globe disc.
Vector b=where(mouse,0);if (b==null) return; disk=null;
// The first disk whose centre lies within r/sphere.rad of the click, measured as a straight
// distance on the unit sphere, is grabbed.
for (int i=0; i<view.disks.length; i++) { DiskAbsolute disk_=view.disks[i]; if (Vector.sub(b,Sphere.euler(disk_.x).c).abs()<disk_.r/sphere.rad) { disk=disk_; break; } }

if      (disk==null) { mouse=null; return; }

// Setting arrival to now makes paintDebugs refresh debug origins from the dragged unit.
view.arrival=System.currentTimeMillis();
disk.v=new Vector();
diskBase=Sphere.euler(disk.x);
// diskBase and anchor fix the disk orientation and the grab point. cc is the grab point in the
// disk's own frame.
anchor=new Vector(b); Complex cc=new Complex(Vector.sub(b,diskBase.c).mul(Matrix.inv(diskBase)));
// For example cc.arg() = 0.7 rad (40 degrees) is over PI/6, about 0.52, so the unit is moved.
// Inside the wedge it is turned in place.
moving=disk.what==2 || cc.zero() || Math.abs(cc.arg())>Math.PI/6; // outside a 30 degree front sector: move instead of turn

screen.update();
}} // MouseListener.mousePressed

public void mouseDragged (MouseEvent event) {
        if (disk==null) return;
        mouse=new Point(event.getX(),event.getY());
        // Screen.update() calls DragAndDrop.update, which applies the new position.
        screen.update(); }

public void mouseReleased(MouseEvent event) {
        if   (disk==null) return; release(true); }

public void mouseEntered (MouseEvent event) { }
public void mouseExited  (MouseEvent event) { }
public void mouseClicked (MouseEvent event) { }
public void mouseMoved   (MouseEvent event) { }

public void update() {
        if (disk==null                ) return;
synchronized(screen) {
        // Moving carries the grab point to the mouse by turning the disk about the axis between
        // them. A wrap-around where lets a drag go past the rim.
        if (moving) { Vector b=where(mouse,-1);
                      Vector axis=secure_axis(        anchor,b,diskBase.b);
                      double  ang=      angle(        anchor,b,null      );

                                      disk.x=Sphere.euler(       Matrix.mul(diskBase,Matrix.rot(axis,ang)));
                    } else {
                      // Turning clamps the mouse to the rim. It then rotates the disk about its
                      // own centre, by the signed angle between its b row and the axis toward the
                      // mouse, measured around c.
                      Vector b=where(mouse, 1);
                      Vector axis=secure_axis(        diskBase.c,b,diskBase.b);
                      double  ang=      angle(        diskBase.b,axis  ,diskBase.c);

                              disk.x=Sphere.euler(Matrix.mul(Matrix.rotZ(ang),diskBase));
                    }
}} // DragAndDrop.update

public void release(boolean notify) {
        if (disk==null                     ) return;
synchronized(screen) {
        // The listener gets a View with NaN time holding only the dragged disk.
        if (notify && listener!=null) listener.listen(new View(Double.NaN,new DiskAbsolute [] { disk },null));
                      disk=null;
                      diskBase=null;
                      anchor=null;
                      mouse   =null;
}} // DragAndDrop.release

    private Vector where(Point p, int dos) { // determine clicking place on ball; dos: 0 inside only, >0 clamp to rim, <0 wrap around

// The point is made relative to the panel centre, and a copy is used so the caller's Point is
// unchanged.
p=new Point(p.x,p.y); p.x-=getSize().width/2; p.y-=getSize().height/2;

// Pixels become unit-disc coordinates, with x and y swapped and negated to suit the sphere axes.
Complex c=new Complex(-p.y,-p.x).mul(1.0/scale);

// Outside the disc: mode 0 gives null, a positive mode clamps onto the rim, and a negative mode
// keeps the value for wrapping.
if (c.abs2()>1) { if (dos==0) return null;
                      if ( dos >0) c.norm(); }

    Vector tan = new Vector(-c.y,c.x,0);
    Vector dir = new Vector(0,0,1);

if (tan.abs2()!=0.0) { double mod=c.abs();
    while(mod>1)    {      mod-=2.0; dir.z*=-1.0; }
dir.mul(Matrix.rot(tan,Math.asin(mod)));
    }

// Turns the camera direction into absolute coordinates.
return dir.mul(base);

} // DragAndDrop.where

    private Point mouse=null;
    private boolean moving=false; private Matrix diskBase=null; private Vector anchor=null;
    private DiskAbsolute disk=null;

} // DragAndDrop

private static class ControlKeys extends KeyAdapter { // handles keyboard control functions

private Screen screen; public ControlKeys(Screen screen) { this.screen=screen; }
public void keyPressed(KeyEvent event) { synchronized(screen) {
                // Delete, Insert and Space map to actions 1, 2 and 3. Pause sends play when paused
                // and pause when playing.
                if      (event.getKeyCode()==KeyEvent.VK_DELETE) control(1);
                else if (event.getKeyCode()==KeyEvent.VK_INSERT) control(2);
                else if (event.getKeyCode()==KeyEvent.VK_SPACE  ) control(3);
                else if (event.getKeyCode()==KeyEvent.VK_PAUSE  ) { if (screen.opened) state(screen.paused ? 2 : 1); }
                else if (event.getKeyCode()>='1' && event.getKeyCode()<='9')
                                                                    { int i=event.getKeyCode()-'0';
                                // Ctrl and a digit stores a copy of the current view in that memory slot. A
                                // plain digit is passed to the listener. Key codes '1' to '9'
                                // equal VK_1 to VK_9.
                                if (                               event.isControlDown ()) { if (screen.view!=null) screen.views.put(""+i,screen.view.clone()); }
                                else { if (screen.listener!=null) screen.listener.listen(new Integer(i)); }
}}} // keyPressed
private void control(int number) { // control action casing
// The session state: 0 closed, 1 open and paused, 2 playing. Each action sends the state changes
// needed to get from the present state to its goal.
int  server=!screen.opened ? 0 : screen.paused ? 1 : 2;
if  (number==1) { if        (server==0) { } // already
                  else if   (server==1) { state(0); } // disconnect
                  else if   (server==2) { state(1); state(0); } } // pause, disconnect
else if     (number==2) { if        (server==0) { state(1); } // connect
                  else if   (server==1) { state(0); state(1); } // disconnect, connect
                  else if   (server==2) { state(1); state(0); state(1); } } // pause, disconnect, connect
else if     (number==3) { if ( screen.complete() ) { } // can't
                  else if   (server==0) { state(1); state(2); } // connect, play
                  else if   (server==1) { state(2); } // play
                  else if   (server==2) { state(1); } } // pause
} // control
/**
 * CS.State values 0, 1 and 2 are disconnect, connect or pause, and play, as the comments in
 * control show.
 */
private void state(int state) { if (screen.listener!=null) screen.listener.listen(new CS.State(state)); }
} // ControlKeys

private static class ViewKeys extends KeyAdapter { // handles keyboard view functions

private Screen screen; public ViewKeys(Screen screen) { this.screen=screen; }
public void keyPressed (KeyEvent event) { synchronized(screen) {
                // Zoom runs on the numeric keypad + and - keys while they are held. Enter toggles
                // full screen and Escape leaves it.
                if      (event.getKeyCode()==KeyEvent.VK_PAGE_UP  ) screen. follow_up   ();
                else if (event.getKeyCode()==KeyEvent.VK_PAGE_DOWN) screen. follow_down ();
                else if (event.getKeyCode()==KeyEvent.VK_END      ) screen. follow_leave();
                else if (event.getKeyCode()==KeyEvent.VK_HOME     ) screen. follow_home ();
                else if (event.getKeyCode()==KeyEvent.VK_ADD      ) screen. zooming     (+1);
                else if (event.getKeyCode()==KeyEvent.VK_SUBTRACT ) screen. zooming     (-1);
                else if (event.getKeyCode()==KeyEvent.VK_ENTER    ) screen. setFullScreen(!screen.fullscreen);
                else if (event.getKeyCode()==KeyEvent.VK_ESCAPE   ) screen. setFullScreen(false);
}} // keyPressed
public void keyReleased(KeyEvent event) { synchronized(screen) {
                if      (event.getKeyCode()==KeyEvent.VK_ADD      ) screen. zooming     (0);
                else if (event.getKeyCode()==KeyEvent.VK_SUBTRACT ) screen. zooming     (0);
}} // keyReleased
} // ViewKeys

private class Follower implements Runnable { // smoothly catches base

/**
 * Set during a camera drag so step changes only the zoom.
 */
public boolean suspend=false; // follow switch
/**
 * A copy of the target is kept, so later changes to the caller's matrix do not move it.
 */
public void target(Matrix target, boolean rotate) { this.target=target==null ? null : new Matrix(target); this.rotate=rotate; } // follow target, optionally also its rotation
/**
 * Any running thread is interrupted before a new one starts in Hovlet.group.
 */
public void start() { if (runner!=null) runner.interrupt();
                                        runner = new Thread(Hovlet.group,this,"Follower");
                            runner.start(); }
public void stop () { if (runner==null) return ;
            // If the security manager refuses the interrupt, runner is still cleared, and the old
            // thread stops after its next sleep because it is no longer runner.
            try { if (System.getSecurityManager()!=null) System.getSecurityManager().checkAccess(runner); runner.interrupt(); } catch(SecurityException e) { }
                                        runner=null; }
/**
 * At frequency 25 each tick sleeps 40 ms and steps 0.04 s. The loop ends when interrupted or
 * replaced.
 */
public void run  () { for(Thread thread=Thread.currentThread();thread==runner;) { try { Thread.sleep((int)Math.round(1000.0/frequency)); } catch(InterruptedException e) { return; }
                        if(thread!=runner) break;
                step(1.0/frequency); update(); }
} // run

public void step(double delta) { // one step

        double factor=Math.exp(Math.log(2.0)/ZOOM_HALFWAY*delta);
synchronized(screen) { // zoom() and painting read and set the zoom under the same lock
// Zoom moves even while suspended or without a target.
double zoom=zooming>0 ? Screen.this.zoom*factor
           :zooming<0 ? Screen.this.zoom/factor
           :            Screen.this.zoom;

if (zoom>ZOOM_MAX) zoom=ZOOM_MAX; if (zoom<ZOOM_MIN) zoom=ZOOM_MIN; Screen.this.zoom=zoom;
}

if (suspend || target==null) return;
synchronized(screen) {
    // With delta 0.04 s the speed is about 0.24, so a 0.4 rad gap shrinks by about 0.097 rad this
    // step.
    double speed=1.0-Math.exp(-Math.log(2.0)/FOLLOW_HALFWAY*delta);

    // base.c is turned toward target.c about their common axis.
    Vector   axis=secure_axis(base.c,target.c ,base.b);
    Matrix rotxy=Matrix.rot (      axis,                    angle(base.c,target.c,null)*speed);
    base=secure_mul(base,rotxy);
    if     (!rotate) return;


// The heading gap is the angle of target.a from axis around target.c, minus the same for base.a.
// It is wrapped into [-PI, PI], so 3.5 rad becomes -2.78.
double angz = angle(axis,target.a,target.c)
             -angle(axis,base.a,base.c);

while (angz>+Math.PI) angz -= 2.0*Math.PI;
while (angz<-Math.PI) angz += 2.0*Math.PI;

    Matrix rotz=Matrix.rot (target.c,angz*speed);
base=secure_mul(base,rotz);

}} // step

private Matrix target=null;
private boolean rotate=false;
private Thread runner=null;

} // Follower

private static class Origin extends Debug { // debug-related time and disk markers

/**
 * created is compared with view.arrival in paintDebugs. disk is the unit snapshot the items are
 * drawn against.
 */
public long created=0; public DiskAbsolute disk=null;

public Origin(DiskAbsolute disk, long created) { super(); this.created=created; this.disk=disk; }

} // Origin

/**
 * Appended after the newest items once painted, so paintDebugs knows where the next draw starts.
 */
private static class Painted extends Debug { } // debug-related painted marker

//
// knowledge
//

private final Screen screen=this;

        /**
         * FONT_HEIGHT is the ascent of the viewer font. FONT_WIDTH000 reserves room for three
         * score digits.
         */
        private FontMetrics metrics=this.getFontMetrics(Layout.fontViewer);
        private int FONT_HEIGHT  =metrics.getAscent()     ;
        private int FONT_WIDTH000=metrics.stringWidth("000");

private boolean antialiasing=true;

private boolean fullscreen = false;
private double fullscreen_scale=1.0;

/**
 * Receives Boolean follow states, Integer digit keys, CS.State requests and a View of a dropped
 * disk.
 */
interface Listener { void listen(Object message); }

private Listener listener=null;

private Address server=null;

/**
 * Keyed "t n". Entries with n=0 are team averages.
 */
private Hashtable channels=new Hashtable();
private double frequency=0.0;
private double duration=0.0;

private Sphere sphere=null;
/**
 * Memory slots keyed "1" to "9", each holding a clone of a view.
 */
public Hashtable views = new Hashtable();

private boolean opened=false;

private boolean paused=false;

//

private View view=null; // null means no connection
/**
 * The buffer and its graphics are replaced together in paint, and all drawing goes to them.
 */
private BufferedImage offscreen = null; private Graphics2D graphics=null;

private boolean updated=false; // paint state flag
private double  scale=0.0; // sphere radius in pixels
private double  zoom=ZOOM_MIN;
/**
 * -1, 0 or +1: the direction of held zoom.
 */
private int     zooming=0;

/**
 * Camera orientation. paintSphere and paintDebugs draw through its inverse.
 */
private Matrix  base=new Matrix();
private Follower follower=new Follower();
/**
 * The followed disk, matched to each new view by what, t and n.
 */
private DiskAbsolute follow=null;

private int shotballs=0;
private int teamballs=0;

private static final int DEBUG_LIMIT=1000;

/**
 * Maps each Channel to a Vector of frames, each an Origin followed by its debug items.
 */
private Hashtable debuglist=new Hashtable();
private Hashtable /*<Unit,Boolean>*/debugging;

/**
 * The team whose score last changed, and when, in milliseconds.
 */
private int scorehighlighting_t=0; private long scorehighlighting_hitTimeMillis=0L;

private final DragAndDrop dragAndDrop;

/**
 * Set while full screen is in use: the frame, its pane, and the panel's normal parent.
 */
JFrame FRAME=null; Container FRAME_pane=null; Container VIEWER_pane=null;

private BufferedImage template=null;
private Color template_space=null;
private Color template_globe=null;
private double template_zoom=0;
/**
 * TEMPLATE_COUNT_CREATE is the number of stable paints needed before the background is cached.
 */
private int template_count=0; private final int TEMPLATE_COUNT_CREATE=10;

/**
 * Pixel spacings for the overlays: edge inset, horizontal gap and row gap.
 */
private int INSET=14;
private int PAD_X=14;
private int PAD_Y=6;

/**
 * followDefault checks these in order: a ball number with no team gives a free ball, a team gives
 * that team's ball, and otherwise the unit.
 */
Unit followDefaultUnit=null;
Team followDefaultTeam=null;
int  followDefaultBall=0;
/**
 * The last disk followed before following stopped. follow_enter returns to it.
 */
private DiskAbsolute followed=null;

} // Screen
