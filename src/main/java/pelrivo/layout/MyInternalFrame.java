package pelrivo.layout;

import javax.swing.JInternalFrame;

/**
 * An internal frame on the application's desktop; showing it shows the
 * application's window.
 */
public class MyInternalFrame extends JInternalFrame {

	public MyInternalFrame(String title,boolean resizable,boolean closable,boolean maximizable,boolean iconifiable) {
		super(title,resizable,closable,maximizable,iconifiable);
		// Every frame goes onto the one desktop as soon as it is created.
		pelrivo.Application.desktop.add(this);
	}

	public void show() {
		// The main window is shown first, so the frame never appears on a hidden desktop.
		pelrivo.Application.show();
		super.show();
	}

}
