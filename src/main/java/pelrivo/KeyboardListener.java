/*
 * Turns held keys into unit actions. It keeps the set of pressed key codes and a map from each
 * registered unit to its Controls. After every press or release, it recomputes the action of each
 * unit whose mapping recognises the key. Each action is built only from the keys still held, so
 * releasing one key leaves the others in effect.
 */
package pelrivo;

import pelrivo.simulator.Constants;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects keystrokes and sends appropriate actions.
 *
 */
class KeyboardListener extends KeyAdapter
{
public boolean screen_active = false;

// Assigned keys:
private Hashtable assign = new Hashtable();
/**
 * Held key codes are stored as decimal strings, each at most once.
 */
private Vector pressed = new Vector();

private static final double TURN = 0.5;


public void screen_active(boolean active)
{
screen_active = active;
Enumeration keys = assign.keys();
while (keys.hasMoreElements()) ((Human)keys.nextElement()).main.repaint();
}


public void assign(Unit unit, Human.Controls control)
{
if (control != null) assign.put(unit, control);
else
	{
	if (! assign.containsKey(unit)) return;
	assign.remove(unit);
	// Sends an all-zero action so that a unit losing its mapping does not keep its last action.
	action(unit, null);
	}
}

public void untype()
{
pressed.removeAllElements();

Enumeration keys = assign.keys();
while (keys.hasMoreElements()) action((Unit)keys.nextElement(), null);
}

public void keyPressed(KeyEvent key)
{
// Auto-repeat presses of a key already held are dropped, so no action is resent.
if (pressed.contains("" + key.getKeyCode())) return;
pressed.addElement("" + key.getKeyCode());

Enumeration keys = assign.keys();
while (keys.hasMoreElements())
	{
	Unit unit = (Unit)keys.nextElement();
	Human.Controls control = (Human.Controls)assign.get(unit);
	if (control.check(key) == Human.Controls.NONE) continue;
	action(unit, control);
	}
}

public void keyReleased(KeyEvent key)
{
if (! pressed.contains("" + key.getKeyCode())) return;
// The key is removed before recomputing, so the new action reflects only the keys still held.
pressed.removeElement("" + key.getKeyCode());

Enumeration keys = assign.keys();
while (keys.hasMoreElements())
	{
	Unit unit = (Unit)keys.nextElement();
	Human.Controls control = (Human.Controls)assign.get(unit);
	if (control.check(key) == Human.Controls.NONE) continue;
	action(unit, control);
	}
}

/**
 * Engine values are summed over held keys, e.g. with engine limits -1 and 1, forward plus left
 * gives E1 = 1 - 0.5 = 0.5 and E2 = 1 + 0.5 = 1.5. Positive overrides negative when both are held,
 * and a null mapping sends all zeros.
 */
private void action(Unit unit, Human.Controls control)
{
double small_c = 0.025*unit.option(Constants.getKey(Constants.UNIT_CHARGE_MIN));
double large_C = 1.0*unit.option(Constants.getKey(Constants.UNIT_CHARGE_MAX));

double small_E = 1.0*unit.option(Constants.getKey(Constants.UNIT_ENGINE_MIN));
double large_E = 1.0*unit.option(Constants.getKey(Constants.UNIT_ENGINE_MAX));

double W = 0.0;
double E1 = 0.0;
double E2 = 0.0;
if (control != null)
	{
	if (pressed.contains("" + control.forward)) { E1 += large_E; E2 += large_E; }
	if (pressed.contains("" + control.back)) { E1 += small_E; E2 += small_E; }
	if (pressed.contains("" + control.left)) { E1 += TURN*small_E; E2 += TURN*large_E; }
	if (pressed.contains("" + control.right)) { E1 += TURN*large_E; E2 += TURN*small_E; }
	if (pressed.contains("" + control.negative)) W = small_c;
	if (pressed.contains("" + control.positive)) W = large_C;
	}
unit.action(W, E1, E2);
}


} // class KeyboardListener
