/*
 * Builds a unit steered from the keyboard. Each unit registers its key mapping with one shared
 * KeyboardListener and places a Display panel in its main container. The panel takes focus on a
 * mouse press and passes key events to that listener. It draws the unit's icon and the key for
 * each action. Losing focus releases all held keys. Controls maps six actions to key codes, either
 * given up front or bound from letters when a matching key first arrives. main starts a one-unit
 * program whose team ends the JVM when its window is closed.
 */
package pelrivo;

import pelrivo.layout.Layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;

/**
 * Base class, can be used to generate a user controlled unit.
 *
 */
public class Human extends Unit
{
private static final int padx = Layout.padx;
private static final int tabx = 2*padx + 6;
private static final Dimension iconsize = new Dimension(20, 11);


/**
 * Creates and executes a simple program.
 *
 */
public static void main(String arg[])
{
// With no arguments the team and the unit are both named "Human"; with one argument the unit takes
// the team name.
String application = (arg.length > 0) ? arg[0] : "Human";
String unit = (arg.length > 1) ? arg[1] : application;

Application.setTitle(unit);
Application.setBounds();

Team team = new Humans(application);
Human human = new Human(null, unit);
team.add(human);
human.show();
}


/**
 * One listener is shared by every Human, so all keyboard-driven units see one set of held keys.
 */
public static final KeyListener listener = new KeyboardListener();
public static final void assign(Unit unit, Controls control) { ((KeyboardListener)listener).assign(unit, control); }
public static final void untype() { ((KeyboardListener)listener).untype(); }


/**
 * Default constructor, sets team name "Human" and unit title "Human".
 *
 */
public Human()
	{ this("Human"); }

/**
 * Creates a new unit with a specified team name and unit title.
 *
 */
public Human(String team)
	{ this(team, team); }

/**
 * Creates a new unit with a specified team name and unit title.
 *
 */
public Human(String team, String unit)
	{ this(team, unit, Unit.hashColor(unit)); }

/**
 * Creates a new unit with a specified team name, unit title, and team color.
 *
 */
public Human(String team, String unit, int color)
	{ this(team, unit, color, Controls.CRSR); }

/**
 * Creates a new unit with a specified team name, unit title, and team color.
 *
 */
public Human(String team, String unit, int color, Controls control)
{
super(team, unit, color);
// With a null mapping the unit is never registered, and its Display shows "null" instead of keys.
if (control != null) assign(this, control);
main.add(new Display(this, control), BorderLayout.CENTER);
}


protected void loop()
	{ }



/**
 * A simple class for mapping keys to communication actions.
 *
 */
public static class Controls
{
// Arrow keys and ctrl/shift:
public static final Controls CRSR =
	new Controls(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT);

/**
 * These are the results of check; NONE means the key matched no action.
 */
static final int NONE = 0;
static final int FORWARD = 1;
static final int BACK = 2;
static final int LEFT = 3;
static final int RIGHT = 4;
static final int NEGATIVE = 8;
static final int POSITIVE = 9;

/**
 * Key codes per action; 0 means unbound, so check may still bind it from the matching letter in
 * controls.
 */
int forward = 0;
int back = 0;
int left = 0;
int right = 0;
int negative = 0;
int positive = 0;

/**
 * One filler character per action, in the order forward, back, left, right, negative, positive.
 */
private String controls = "\0\0\0\0\0\0";


/**
 * Constructs a controls mapping for requested key codes.
 * The numerical codes refer to those in KeyEvent class.
 *
 * @see <code>KeyEvent</code>
 *
 */
public Controls(int forward, int back, int left, int right, int negative, int positive)
{
this.forward = forward;
this.back = back;
this.left = left;
this.right = right;
this.negative = negative;
this.positive = positive;
}


/**
 * Creates a default controls map associating first 4 characters to movement and options for shooting.
 *
 */
public Controls(String controls)
{
if (controls == null) return;
// Upper-cases the letters and pads or cuts them to six, e.g. "wsad" fills the first four places
// and keeps filler in the last two; a null argument keeps the default.
this.controls = (controls.toUpperCase() + this.controls).substring(0, 6);
}


/**
 * Index 0 to 5 follows the action order: a bound key gives its KeyEvent name, an unbound one gives
 * its letter, and any other index gives null.
 */
public String getKeyText(int what)
{
if (what == 0)
	{
	if (forward != 0) return KeyEvent.getKeyText(forward);
	return "" + controls.charAt(0);
	}
else if (what == 1)
	{
	if (back != 0) return KeyEvent.getKeyText(back);
	return "" + controls.charAt(1);
	}
else if (what == 2)
	{
	if (left != 0) return KeyEvent.getKeyText(left);
	return "" + controls.charAt(2);
	}
else if (what == 3)
	{
	if (right != 0) return KeyEvent.getKeyText(right);
	return "" + controls.charAt(3);
	}
else if (what == 4)
	{
	if (negative != 0) return KeyEvent.getKeyText(negative);
	return "" + controls.charAt(4);
	}
else if (what == 5)
	{
	if (positive != 0) return KeyEvent.getKeyText(positive);
	return "" + controls.charAt(5);
	}
else return null;
}

/**
 * Binds every unbound action whose letter equals this key to the key's code, so a letter mapping
 * learns codes from real keystrokes; the letter is the key name when that is one character long,
 * otherwise the typed character. The first action with that code, checked from forward to
 * positive, wins, e.g. pressing W against "WSAD" binds forward and returns FORWARD.
 */
int check(KeyEvent key)
{
String text = KeyEvent.getKeyText(key.getKeyCode()).toUpperCase();
char letter = ((text.length() == 1) ? text : ("" + key.getKeyChar()).toUpperCase()).charAt(0);

if ((forward == 0) && (letter == controls.charAt(0))) forward = key.getKeyCode();
if ((back == 0) && (letter == controls.charAt(1))) back = key.getKeyCode();
if ((left == 0) && (letter == controls.charAt(2))) left = key.getKeyCode();
if ((right == 0) && (letter == controls.charAt(3))) right = key.getKeyCode();
if ((negative == 0) && (letter == controls.charAt(4))) negative = key.getKeyCode();
if ((positive == 0) && (letter == controls.charAt(5))) positive = key.getKeyCode();

if (key.getKeyCode() == forward) return FORWARD;
if (key.getKeyCode() == back) return BACK;
if (key.getKeyCode() == left) return LEFT;
if (key.getKeyCode() == right) return RIGHT;
if (key.getKeyCode() == negative) return NEGATIVE;
if (key.getKeyCode() == positive) return POSITIVE;
return NONE;
}


} // class Human.Controls



static class Display extends JPanel
{
final String CONTROL = "Controls:";
final String SEPARATE = "  -  ";
final String[] MOVE = { "Move forward", "Move back", "Turn left", "Turn right", "Attract ball", "Shoot ball" };

final Controls controls;
boolean active = false;

// Layout:
final Dimension icon = iconsize;
final int padx = Human.padx;
final int tabx = Human.tabx;
int tab2 = 0;
int tab3 = 0;
final int pady = 16;
final int taby = 18;
final int insy = 8;

private final Human human;


public boolean isFocusTraversable() { return true; }

public Display(final Human human, Controls control)
{
this.human = human;
this.controls = control;

setOpaque(false);
addKeyListener(listener);

addFocusListener(new FocusAdapter()
	{
	public void focusGained(FocusEvent e)
		{ active = true; repaint(); }

	// Losing focus releases every held key through untype, so no unit keeps acting on a key whose
	// release this panel never sees.
	public void focusLost(FocusEvent e)
		{ active = false; repaint(); untype(); }
	});

addMouseListener(new MouseAdapter()
{ 
	// A click is how the panel gains focus and starts feeding keys to the listener.
	public void mousePressed(MouseEvent e) { requestFocus(); }
});

FontMetrics font = human.main.getFontMetrics(Layout.fontMain);
FontMetrics bold = human.main.getFontMetrics(Layout.fontMainBold);
// Key names start 14 pixels past the heading; tab3, the widest bold key name, lines up all
// descriptions in one column.
tab2 = font.stringWidth(CONTROL) + 14;
if (control != null) for (int n = 0; n < MOVE.length; n++)
	tab3 = Math.max(tab3, bold.stringWidth(control.getKeyText(n)));
else tab3 = 0;
}


public void paintComponent(Graphics g)
{
super.paintComponent(g);
Dimension a = getSize();

// The highlight also shows while the listener's screen_active flag is set, but never for a null
// mapping.
boolean active = this.active || ((KeyboardListener)listener).screen_active;
Color background = active && (controls != null) ? Layout.colorBackgroundActive : getBackground();
Color foreground = active && (controls != null) ? Layout.colorForegroundActive : getForeground();

if (active && (controls != null))
	{
	g.setColor(background);
	// The band starts at y = 48 and spans 18*5 + 11 + 16 = 117 pixels, covering the icon and all
	// six rows.
	g.fillRect(0, 3*pady, a.width, taby*(MOVE.length - 1) + icon.height + pady);
	}

g.setColor(foreground);
Layout.drawIcon(g, padx, 3*pady + insy, icon.width, icon.height, new Color(human.connect.color));

Font bold = Layout.fontMainBold;
Font font = Layout.fontMain;
// The first baseline is 48 + 8 + 11 - 1 = 66, lining up with the icon; each row is 18 lower, so
// the last is at 156.
int y = 3*pady + insy + icon.height - 1;

g.setFont(font);
g.drawString(CONTROL, padx + tabx, y);

if (controls != null) for (int n = 0; n < MOVE.length; n++)
	{
	g.setFont(bold);
	g.drawString(controls.getKeyText(n), padx + tabx + tab2, y + n*taby);
	g.setFont(font);
	g.drawString(SEPARATE + MOVE[n], padx + tabx + tab2 + tab3, y + n*taby);
	}
else
	{
	g.setFont(bold);
	g.drawString("null", padx + tabx + tab2, y);
	}
}
} // Human.Display


/**
 * Container for multiple human units in an embedded application.
 *
 */
static class Humans extends Team
{
public Humans(String team) { super(team, null, null, null); }

/**
 * Ends the JVM once the screen frame has been closed and disposed.
 */
public void browse(Frame screen)
{
screen.addWindowListener(new WindowAdapter()
	{ public void windowClosed(WindowEvent e) { System.exit(0); } 
	} );
}
} // Human.Humans


} // class Human
