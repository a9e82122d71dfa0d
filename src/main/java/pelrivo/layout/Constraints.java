package pelrivo.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints in one call.  Without anchor and fill a component is
 * centred and fills its cell; null insets mean none.
 */
public class Constraints extends GridBagConstraints {

	public Constraints(int x,int y,int w,int h,double weightx,double weighty,Insets insets) {
		this(x,y,w,h,weightx,weighty,insets,CENTER,BOTH);
	}

	public Constraints(int x,int y,int w,int h,double weightx,double weighty,Insets insets,int anchor,int fill) {
		// The two trailing zeros are ipadx and ipady, so there is never internal padding.
		super(x,y,w,h,weightx,weighty,anchor,fill,insets==null?new Insets(0,0,0,0):insets,0,0);
	}

}
