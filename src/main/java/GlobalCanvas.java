import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.MathFP;

/**
 * The overview map that Login shows: its image and a marker at xPos/yPos. cornerX/cornerY are
 * the degrees of the image's top-left pixel and cx/cy the degrees per pixel, as in MapCanvas.
 */
class GlobalCanvas extends Canvas {
  mEarth midlet;
  Image im=null;
  int xPos;
  int yPos;
  long cornerX;
  long cornerY;
  long cx;
  long cy;

  public GlobalCanvas(mEarth midlet) {
    this.midlet = midlet;
  }

  protected void paint(Graphics g) {
    g.setColor(255,255,255);
    g.fillRect(0,0,getWidth(),getHeight());
    if (im!=null) g.drawImage(im,0,0,Graphics.LEFT| Graphics.TOP);
    g.setColor(255,0,0);
    g.drawRect(xPos-3,yPos-3,6,6);
  }

  /**
   * Arrow keys move the marker one pixel; FIRE loads the map around the marker.
   */
  protected void keyPressed(int keyCode) {
    switch (getGameAction(keyCode)) {
      case UP:   yPos--;break;
      case DOWN: yPos++;break;
      case LEFT: xPos--;break;
      case RIGHT:xPos++;break;
      case FIRE: midlet.display.setCurrent(midlet.load);
                 final long lat=cornerY-MathFP.mul(MathFP.toFP(yPos),cy);
                 final long lon=cornerX+MathFP.mul(MathFP.toFP(xPos),cx);
                 Thread t=new Thread(){
                   public void run(){
                     midlet.mapcanvas.f_load(lat,lon);
                     midlet.display.setCurrent(midlet.mapcanvas);
                   }
                 };t.start();
                 break;
    }
    repaint();
  }
}
