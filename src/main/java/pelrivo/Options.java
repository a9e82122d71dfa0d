/*
 * Builds a panel with one text field per simulator constant, grouped by key prefix, plus Defaults,
 * Get and Set buttons. Fields stay empty and disabled until connected(true) loads them from the
 * Constants store, falling back to each constant's default. Every edit runs change, which makes a
 * field bold while its text differs from the stored value and then refreshes the buttons and
 * status label through update. Set, or Enter in a field, sends a CS.Set message through the
 * Listener for each changed field.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyButton;
import pelrivo.serial.CS;
import pelrivo.simulator.Constants;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Collection of graphical components, updates controls for distant units.
 *
 *
 */
class Options
{
public final JPanel panel;

private boolean connected = false;
private boolean updated = false;

private Listener listener;
private Constants constants;

private final JScrollPane scroll;
private final JButton defaults;
private final JLabel label;
private final JButton reset;
private final JButton apply;

private JTextField[] textfield = new JTextField[Constants.CONSTANTS];
private boolean[] changed = new boolean[Constants.CONSTANTS];


public Options(Constants constants, Listener listener)
{
this.constants = constants;
this.listener = listener;
panel = new JPanel();

JPanel options = new JPanel(new GridBagLayout());
String group = null;
for (int n = 0; n < Constants.CONSTANTS; n++)
	{
	String descr = Constants.getExplanation(n);
	String hint = "";
	int i;

	// Text after the first colon becomes the italic hint, e.g. "Mass: kg" gives description "Mass"
	// and hint "kg".
	if ((i = descr.indexOf(':')) >= 0)
		{
		hint = descr.substring(i + 1).trim();
		descr = descr.substring(0, i).trim();
		}
	JLabel hintLabel = new JLabel(hint);
	hintLabel.setFont(Layout.fontItalic);

	textfield[n] = new JTextField(6);
	TextfieldListener text = new TextfieldListener(n);
	textfield[n].getDocument().addDocumentListener(text);
	textfield[n].addActionListener(text);
	textfield[n].setEnabled(false);
	textfield[n].setFont(Layout.fontPlain);

	JLabel keyLabel = new JLabel(Constants.getKey(n));
	keyLabel.setFont(Layout.fontFixed);
	// Keys that share the text before their first dot form a group; a key without a dot would make
	// substring throw.
	String prefix = keyLabel.getText().substring(0, keyLabel.getText().indexOf('.'));
	
	if (! prefix.equals(group))
		{
		// Separators go on even rows 2n and entries on odd rows 2n+1, with no separator above the
		// first group.
		if (group != null) options.add(new JSeparator(SwingConstants.HORIZONTAL),
			new Constraints(0,2*n,4,1, 1.0,0.0, new Insets(2,0,2,0)));
		group = prefix;
		}

	options.add(keyLabel, new Constraints(0,2*n+1,1,1, 0.0,0.0, new Insets(1,16,1,8+48)));
	options.add(textfield[n], new Constraints(1,2*n+1,1,1, 0.0,0.0, new Insets(1,0,1,8)));
	options.add(hintLabel, new Constraints(2,2*n+1,1,1, 0.0,0.0, new Insets(1,0,1,16)));

	keyLabel.setToolTipText(descr);
	}
JPanel optionPanel = new JPanel(new GridBagLayout());
optionPanel.add(options, new Constraints(0,0,1,1, 0.0,0.0, new Insets(5,0,5,0)));
scroll = new JScrollPane(optionPanel,
	ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);


JPanel buttons = new JPanel(new GridBagLayout());
buttons.add(defaults = new MyButton("Defaults", false, 70), new Constraints(0,0,1,1, 0.0,0.0, new Insets(0,0,0,8)));

// The label takes all spare width, pushing Get and Set to the right.
buttons.add(label = new JLabel(), new Constraints(1,0,1,1, 1.0,0.0, new Insets(0,0,0,8)));
label.setFont(Layout.fontPlain);

buttons.add(reset = new MyButton("Get", false, 60), new Constraints(3,0,1,1, 0.0,0.0, new Insets(0,0,0,4)));
buttons.add(apply = new MyButton("Set", false, 60), new Constraints(4,0,1,1, 0.0,0.0, null));

defaults.addActionListener(new ActionListener()
{
	public void actionPerformed(ActionEvent e) { defaults(); }
});

reset.addActionListener(new ActionListener()
{
	public void actionPerformed(ActionEvent e) { read(); }
});

apply.addActionListener(new ActionListener()
{
	public void actionPerformed(ActionEvent e) { apply(); }
});
// All three buttons stay disabled until update finds something to do while connected.
defaults.setEnabled(false);
reset.setEnabled(false);
apply.setEnabled(false);

panel.setLayout(new GridBagLayout());
panel.add(scroll, new Constraints(0,0,1,1, 1.0,1.0, new Insets(0,0,0,0)));
panel.add(buttons, new Constraints(0,1,1,1, 1.0,0.0, new Insets(4,8,2,8)));
}


/**
 * Runs on the Swing event thread. An unknown key is ignored; otherwise the field is refilled from
 * the store, which clears its bold mark when it matches.
 */
public void set(final String str, final String value)
{
SwingUtilities.invokeLater(new Runnable()
{
	public void run()
	{
	int n = Constants.indexOf(str);
	if (n < 0) return;
	textfield[n].setText(read(n));
	change(n); update();
	}
});
}


public void connected(boolean connect)
{
// A repeated call with the same state does nothing; clearing updated forces update to recompute.
if (connected == connect) return;
connected = connect;
for (int n = 0; n < textfield.length; n++)
	textfield[n].setEnabled(connect);

updated = false;
if (! connect)
	{
	// Texts are cleared after connected is false, so read(n) returns "" and no field counts as
	// changed.
	for (int n = 0; n < textfield.length; n++)
		textfield[n].setText("");
	update();
	}
else read();
}


private void change(int n)
{
// The font is swapped only when the changed state flips; every call clears updated so that update
// recounts.
boolean changed = ! read(n).equals(textfield[n].getText());
if (changed != this.changed[n])
	textfield[n].setFont(changed ? Layout.fontBold : Layout.fontPlain);
this.changed[n] = changed;
updated = false;
update();
}


private String read(int n)
{
if (! connected) return "";
String value = constants.get(Constants.getKey(n));
if (value != null) return value;
return Constants.getDefault(n);
}


private void read()
{
for (int n = 0; n < Constants.CONSTANTS; n++)
	{
	textfield[n].setText(read(n));
	change(n);
	}
update();
}


private void defaults()
{
for (int n = 0; n < textfield.length; n++)
	{
	textfield[n].setText(Constants.getDefault(n));
	change(n);
	}
update();
}


/**
 * Marks are not cleared here; a field stays bold until its new value is loaded.
 */
private void apply()
{
for (int n = 0; n < changed.length; n++)
	apply(n);
}


private void apply(int n)
{
if (! changed[n]) return;
String value = textfield[n].getText().trim();
// A blank field sends null for its key.
if (value.equals("")) value = null;
if (connected) listener.listen(new CS.Set(Constants.getKey(n), value));
}


private void update()
{
// Skipped until change or connected clears the flag.
if (updated) return;
int count = 0;
for (int n = 0; n < changed.length; n++) if (changed[n]) count++;

apply.setEnabled(connected && (count != 0));
reset.setEnabled(connected && (count != 0));

// Defaults is enabled only when some non-blank field differs from its default.
int count2 = 0;
for (int n = 0; n < textfield.length; n++)
	{
	String value = textfield[n].getText().trim();
	if (value.equals("")) continue;
	if (value.equals(Constants.getDefault(n))) continue;
	count2++;
	}
defaults.setEnabled(connected && (count2 != 0));

label.setText(! connected ? "" : (
	(count == 0) ? "Options up to date." : "Options changed:  " + count));
updated = true;
}


private class TextfieldListener implements ActionListener, DocumentListener
{
private final int n;

public TextfieldListener(int n) { this.n = n; }

public void actionPerformed(ActionEvent e)
	{ apply(n); }

public void insertUpdate(DocumentEvent e)
	{ change(n); }

public void changedUpdate(DocumentEvent e)
	{ change(n); }

public void removeUpdate(DocumentEvent e)
	{ change(n); }
} // class Options.TextfieldListener


interface Listener
{
public void listen(Object msg);
}

} // class Options
