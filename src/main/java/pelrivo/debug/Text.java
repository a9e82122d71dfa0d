package pelrivo.debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/*
	Draw a text string at position p on the sphere. You can use the
	align constants < 0, = 0 or > 0 to align the text right, centered
	or left, respectively.
*/
public class Text extends Debug {

	private final pelrivo.math.Vector p;
	private final String text;
	private final double line;
	private final int align;

	public Text(pelrivo.math.Vector p,String text) {
		this(p,text,0,0);
	}

	public Text(pelrivo.math.Vector p,String text,double line) {
		this(p,text,line,0);
	}

	public Text(pelrivo.math.Vector p,String text,double line,int align) {
		this.p=Debug.vector(p);
		// A null text becomes an empty string, which still paints as one empty line.
		this.text=(text==null?"":""+text);
		this.line=line;
		this.align=align;
	}

	public void paint(Graphics g,Color fore,Color back,double scale,pelrivo.math.Sphere s,pelrivo.math.Matrix N,boolean front) {
		pelrivo.math.Vector q=pelrivo.math.Vector.mul(this.p,N);
		// The whole text is skipped when its anchor lies on the other hemisphere.
		if(front^q.z>0) return;
		Point p=Debug.scale(scale,q);
		int w=0;
		int h=g.getFontMetrics().getAscent();
		int lineHeight=g.getFontMetrics().getHeight();
		g.setColor(Debug.color(fore,back,q.z));
		String lines[]=pelrivo.layout.Layout.lines(this.text);
		for(int i=0;i<lines.length;i++) {
			// With align>0 the text starts at the anchor, with align<0 it ends there, and with 0
			// it is centred on it.
			w=(this.align>0?0:
			(this.align<0?g.getFontMetrics().stringWidth(lines[i]):g.getFontMetrics().stringWidth(lines[i])/2));
			// h/2 centres the first row's ascent on the anchor. Each row, plus the line offset,
			// moves down by one font height, so line=1 starts one row lower.
			g.drawString(lines[i],p.x-w,p.y+h/2+(int)((this.line+i)*lineHeight)-1);
		}
	}

}
