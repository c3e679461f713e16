/*
 * Shows a map image fetched from a WMS server over HTTP, which the user can pan and zoom, and
 * draws the crosshair position and a distance ruler over it. The view is held as a left/top corner
 * (cornerX, cornerY) in degrees, degrees per pixel (cx, cy), a half-extent (sx, sy) and a pixel
 * pan offset (clipx, clipy) into the current image im. Commands and the fire key compute a centre
 * point on the event thread, then refetch on a new thread through one of the f_ methods, which
 * rebuild the bounding box, reset the pan and repaint. A timer task shifts the pan offset while a
 * direction key is held. getLogin sets up the overview view midlet.gl from a login response, and
 * f_fire keeps the overview's marker in step with this view.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.MathFP;

class MapCanvas extends Canvas implements CommandListener {
  Command
          cmdFind = new Command("Find", Command.SCREEN, 1),
          cmdChat = new Command("Chat", Command.SCREEN, 1),
          cmd3D = new Command("3D", Command.SCREEN, 1);
  /**
   * Chooses which request the Chat command sends: false asks ChatServlet with an empty message,
   * true asks refreshChaterServlet for the area around the view centre.
   */
  boolean flagChat=false;
  String wmsUrl = "http://maps.example/servlet/mapsUSA";

  Command 
          DOQ = new Command("DOQ", Command.SCREEN, 1),
          DRG = new Command("DRG", Command.SCREEN, 1),
          down = new Command(" + ", Command.SCREEN, 1),
          up = new Command(" - ", Command.SCREEN, 1),
          back = new Command("Back",Command.BACK,1);
  /**
   * Earth radius in metres as a MathFP value, used by earthResolution to turn degrees into ground
   * distance.
   */
  long EarthRadius=MathFP.toFP(6378137L);
  /**
   * Layer name used by zoom, fire and load fetches, either "drg" or "doq"; the DOQ and DRG
   * commands switch it.
   */
  String layers="drg";
  mEarth midlet;
  /**
   * Current map image; null while a fetch runs or after one fails, and paint then draws no map.
   */
  Image im=null;
  /**
   * Pan offset in pixels: the image is drawn shifted left and up by these, so the screen shows the
   * image from (clipx, clipy).
   */
  int clipx=0;
  int clipy=0;
  /**
   * Screen size taken once when the canvas is built; requests ask for images of this size, so one
   * image fills the view.
   */
  int clipw = getWidth();
  int cliph = getHeight();

  /**
   * Degrees per pixel in x and y for the current image.
   */
  long cx;
  long cy;
  /**
   * Initial and current half-extent in degrees; each requested box spans twice this around its
   * centre.
   */
  long sx_0;
  long sy_0;
  long sx;
  long sy;
  /**
   * Longitude of the image's left edge and latitude of its top edge.
   */
  long cornerX;
  long cornerY;
  Timer tm;
  TestTimerTask tt;
  /**
   * Game action of the last key pressed; flag is 1 while a direction key is held and 0 after
   * release, and the timer task reads both.
   */
  int action;
  int flag;
  // Tile level of the view (a bigger zl is coarser); 4 at the start scale.
  int zl=4;
  int flagOperations=0;
    
  public MapCanvas(mEarth midlet) {
    this.midlet = midlet;
    flag=0;
    // Starting half-extent of 0.02 degrees, so the first box is 0.04 degrees wide and tall.
    sx_0 = MathFP.toFP("0.02");
    sy_0 = MathFP.toFP("0.02");
    sx = sx_0;
    sy = sy_0;
    // DRG is not added here because layers starts as "drg", so only DOQ is offered until the layer
    // is switched.
    addCommand(DOQ);
    addCommand(down);
    addCommand(up);
    addCommand(cmdChat);
    addCommand(cmdFind);
    addCommand(cmd3D);
    addCommand(back);
    setCommandListener(this);
    tm=new Timer();
    tt=new TestTimerTask(this);
    // Ticks every 50 ms from now on; while a direction key is held the view pans one pixel per
    // tick, 20 pixels a second.
    tm.schedule(tt,0,50);
  }
  /**
   * GETs the url and decodes the body as an image; returns null when the status is not 200, and
   * errors from connecting, reading or decoding propagate after the streams are closed.
   */
  Image getImage(String p_url) throws IOException{
    HttpConnection c = null;
    InputStream is = null;
    Image im=null;
    try{
      // initialize connection
      c = (HttpConnection) Connector.open(p_url);
      c.setRequestMethod(HttpConnection.GET);
      // no data sent. Get data after HTTP header has been returned OK
      if(c.getResponseCode()==HttpConnection.HTTP_OK){
        is = c.openDataInputStream();
        // read into bytearray, with no knowledge of size beforehand
        ByteArrayOutputStream bos= new ByteArrayOutputStream();
        // Reads one byte at a time into a growing buffer because the body length is not known up
        // front.
        int val=-1;
        while((val=is.read())!=-1){
          bos.write(val);
        }
        byte[] buffer=bos.toByteArray();
        bos.close();
        im= Image.createImage(buffer, 0, buffer.length);
      }
    }
    finally{
      // Closing in finally releases the stream and the connection even when reading or decoding
      // throws.
      if(is!=null) is.close();
      if(c!=null) c.close();
    }
    return im;
  }

  /**
   * Logs in: the session id from Set-Cookie goes to midlet.cookie and the body is the overview
   * for gl, whose top-left is tile pixel (lon, lat) at level zl of the request.
   */
  void getLogin(String url) throws IOException{
    HttpConnection c = (HttpConnection) Connector.open(url);
    InputStream is = null;
    try{
      String cookie=c.getHeaderField("Set-Cookie");
      // Takes the text between the first '=' and the first ';', e.g. "JSESSIONID=abc; Path=/"
      // gives "abc"; later requests pass it as ;jsessionid=.
      midlet.cookie=cookie.substring(cookie.indexOf('=')+1,cookie.indexOf(';'));
      is = c.openInputStream();
      midlet.gl.im=Image.createImage(is);
    }
    finally{
      if(is!=null) is.close();
      c.close();
    }
    // Reads zl, lon and lat back out of the request url; the tile pixel coordinates are scaled by
    // 2^zl (zl=3 gives 8) before Height converts them to degrees.
    int z=1<<Integer.parseInt(param(url,"zl"));
    int x=Integer.parseInt(param(url,"lon"));
    int y=Integer.parseInt(param(url,"lat"));
    int w=midlet.gl.im.getWidth();
    int h=midlet.gl.im.getHeight();
    // Top-left corner of the overview image in degrees.
    midlet.gl.cornerX=MathFP.toFP(Double.toString(Height.XToLon((double)x*z)));
    midlet.gl.cornerY=MathFP.toFP(Double.toString(Height.YToLat((double)y*z)));
    // Degrees per pixel: the span from the left edge to the right edge (x+w) divided by width w;
    // cy does the same from top to bottom, top minus bottom, so it is positive while latitude
    // falls downward.
    midlet.gl.cx=MathFP.div(MathFP.toFP(Double.toString(Height.XToLon((double)(x+w)*z)))-midlet.gl.cornerX,MathFP.toFP(w));
    midlet.gl.cy=MathFP.div(midlet.gl.cornerY-MathFP.toFP(Double.toString(Height.YToLat((double)(y+h)*z))),MathFP.toFP(h));
    // The overview marker starts at the image centre.
    midlet.gl.xPos=w/2;
    midlet.gl.yPos=h/2;
    midlet.display.setCurrent(midlet.gl);
  }

  // value of a query parameter of url
  static String param(String url,String name){
    int i=url.indexOf(name+"=",url.indexOf('?'))+name.length()+1;
    int j=url.indexOf('&',i);
    return url.substring(i,j<0?url.length():j);
  }
 
  /**
   * Ground metres per pixel when 2*scale degrees fill clipw pixels at latitude lat:
   * cos(lat)*R*2*scale(rad)/clipw; with lat 40, scale 1 degree and clipw 200 that is
   * 4885955*0.0349/200, about 852.
   */
  int earthResolution(long lat,long scale){
     return (int)MathFP.toLong(
         MathFP.div(
             MathFP.mul(
                 MathFP.mul(
                     MathFP.cos(DegToRad(lat)),EarthRadius),
                 MathFP.mul(
                     MathFP.toFP(2),DegToRad(scale))),
             MathFP.toFP(clipw)));
  }
  /**
   * Degrees to radians, both in fixed point: deg times pi/180.
   */
  long DegToRad(long deg){
      return MathFP.mul(deg,MathFP.div(MathFP.PI,MathFP.toFP(180)));
  }
  
  protected void paint(Graphics g) {
    // the image as it is now, since a fetch on another thread may clear the field meanwhile
    Image im=this.im;
    if (im!=null){
            
      // Only the image's area is cleared and the clip is set to it; the cross is drawn at the
      // screen centre, the point whose coordinates are printed.
      g.setColor(255,255,255);
      g.fillRect(0,0,im.getWidth(),im.getHeight());        
      g.setClip(0,0,im.getWidth(),im.getHeight());
      g.setColor(0,0,0);
      g.drawImage(im,-clipx,-clipy,Graphics.LEFT| Graphics.TOP);      
      g.drawLine(clipw/2,cliph/2-5,clipw/2,cliph/2+5);
      g.drawLine(clipw/2-5,cliph/2,clipw/2+5,cliph/2);    
      
    }
    // The screen centre is pixel (clipx+clipw/2, clipy+cliph/2) of the image, turned into degrees
    // from the corner; latitude subtracts because rows go down.
    long _60=MathFP.toFP(60);    
    long lon=MathFP.mul(MathFP.toFP(clipx+clipw/2),cx)+cornerX;
    long lat=MathFP.mul(MathFP.toFP(clipy+cliph/2),-cy)+cornerY;
    String dx;    
    // Degrees, minutes and seconds come from taking the integer part and multiplying the fraction
    // by 60, twice; longitude uses absolute values, so -105.5 gives 105, then -30 minutes, then 0,
    // printed as 105°30'0" and followed by W.
    String x1=Integer.toString((int) MathFP.toLong(MathFP.abs(manFP(lon))));
    long tempx2=MathFP.mul(lon-manFP(lon),_60);
    long tempx3=manFP(tempx2);
    long tempx4=manFP(MathFP.mul(tempx2-tempx3,_60));
    dx=x1+'\u00b0'+
              Integer.toString((int) MathFP.toLong(MathFP.abs(tempx3))) +"'"+
              Integer.toString((int) MathFP.toLong(MathFP.abs(tempx4)))+'"';
    // Latitude uses the same split without absolute values, so the printed value keeps its sign
    // ahead of N.
    long t1=manFP(lat);        
    long t2=MathFP.mul(lat-t1,_60);
    long t3=manFP(t2);
    long t4=manFP(MathFP.mul(t2-t3,_60));
    String dy;    
    dy=Integer.toString((int) MathFP.toLong(t1))+'\u00b0'+
              Integer.toString((int) MathFP.toLong(t3)) +"'"+
              Integer.toString((int) MathFP.toLong(t4))+'"';
    // A white 14-pixel strip at the bottom holds the coordinate text.
    g.setColor(255,255,255);
    g.fillRect(0,cliph-14,clipw,14);
    g.setColor(0,0,0);
    g.drawString( dx+"W"+" "+
                  dy+"N",1,cliph-14,Graphics.LEFT| Graphics.TOP);
    // Metres along the 50-pixel ruler, i.e. per pixel of a box 50 times as wide, at the latitude of
    // the ruler row, 20 pixels above the bottom, since metres per pixel shrink with cos(latitude).
    int ruler_scale=earthResolution(MathFP.mul(
                     MathFP.toFP(clipy+cliph-20),-cy)+cornerY,MathFP.mul(sx,MathFP.toFP(50)));
    // Below 1000 the ruler length prints in whole metres, otherwise in km with one truncated
    // decimal, e.g. 1234 gives "1.2km".
    String ruler_scale_s=null;
    if (ruler_scale<1000) ruler_scale_s=Integer.toString(ruler_scale)+"m";
    if (ruler_scale>=1000) ruler_scale_s=
        Integer.toString(ruler_scale/1000)+"."+
        Integer.toString((ruler_scale%1000)/100)+"km" ;
    // A 50-pixel ruler from x=10 to x=60 with 3-pixel end ticks and the label just above it.
    g.drawLine(10,cliph-20,60,cliph-20);
    g.drawLine(10,cliph-20,10,cliph-23);    
    g.drawLine(60,cliph-20,60,cliph-23);
    g.drawString(ruler_scale_s,11,cliph-21,Graphics.BOTTOM|Graphics.LEFT);
  }  
  // integer part of a fixed-point value
  long manFP(long fp){
    return MathFP.toFP(MathFP.toString(fp).substring(0,
            MathFP.toString(fp).indexOf('.')));
  }
  
  /**
   * Runs on the worker thread started by the up command; (lon, lat) becomes the new centre, e.g.
   * sx 0.02 becomes 0.04 and the box 0.08 degrees wide.
   */
  void f_up(long lon,long lat){
          // Doubling scale and half-extent zooms out around (lon, lat), keeping the same pixel
          // size for the request.
          cx = MathFP.mul(cx,MathFP.toFP(2));
          cy = MathFP.mul(cy,MathFP.toFP(2));
          sx = MathFP.mul(sx,MathFP.toFP(2));
          sy = MathFP.mul(sy,MathFP.toFP(2));
          // One step coarser per zoom out; f_down undoes it.
          zl++;
          // Box centred on (lon, lat); its left and top edges become the new corner so paint's
          // conversions match the new image.
          long sxL = lon - sx;
          long sxH = lon + sx;
          long syL = lat - sy;
          long syH = lat + sy;
          cornerX=sxL;
          cornerY=syH;
          // Exceptions are caught and ignored, so a failed fetch leaves im null but still resets
          // the pan and repaints.
          try {
            // Cleared before the request so paint shows no stale map under the new corner and
            // scale.
            im=null;
            // BBOX is minx,miny,maxx,maxy with longitude first, as EPSG:4326 takes under WMS
            // 1.1.1; width and height equal the screen, so each pixel spans cx by cy degrees.
            String
            sBBOX = "BBOX=" + MathFP.toString(sxL)
            + "," + MathFP.toString(syL)
            + "," + MathFP.toString(sxH)
            + "," + MathFP.toString(syH);            
            if (layers.equals("drg"))im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=drg&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");
            if (layers.equals("doq")) im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=doq&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");
            
          } catch (Exception e) {
          }
          // The new image is centred on (lon, lat), so zero pan puts that point under the cross.
          clipx=0;clipy=0;    
  repaint();
  }
  
  /**
   * Zoom-in counterpart of f_up, also run from a worker thread: sx 0.02 becomes 0.01 and cx, cy
   * halve so pixels still match the box.
   */
  void f_down(long lon,long lat){
          // Halving scale and half-extent zooms in around (lon, lat).
          cx = MathFP.div(cx,MathFP.toFP(2));
          cy = MathFP.div(cy,MathFP.toFP(2));
          sx = MathFP.div(sx,MathFP.toFP(2));
          sy = MathFP.div(sy,MathFP.toFP(2));
          // One tile level finer.
          zl--;
          long sxL = lon - sx;
          long sxH = lon + sx;
          long syL = lat - sy;
          long syH = lat + sy;
          cornerX=sxL;
          cornerY=syH;
          try {
            im=null;
            String
            sBBOX = "BBOX=" + MathFP.toString(sxL)
            + "," + MathFP.toString(syL)
            + "," + MathFP.toString(sxH)
            + "," + MathFP.toString(syH);            
            if (layers.equals("drg"))im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=drg&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");        
            if (layers.equals("doq")) im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=doq&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");                                    
          } catch (Exception e) {
          } 
          clipx=0;clipy=0;
          repaint();
  }
  
  /**
   * Recentres at the current scale without touching cx, cy or zl; the pan reset sits inside the
   * try, so a failed fetch keeps the old clipx, clipy while im is null.
   */
  void f_doq(long lon,long lat){
          try {
          long sxL = lon - sx;
          long sxH = lon + sx;
          long syL = lat - sy;
          long syH = lat + sy;
          cornerX=sxL;
          cornerY=syH;          
          im=null;
            String
            sBBOX = "BBOX=" + MathFP.toString(sxL)
            + "," + MathFP.toString(syL)
            + "," + MathFP.toString(sxH)
            + "," + MathFP.toString(syH);                        
            // Requests the doq layer, matching the layers value set by the DOQ command before this
            // call.
            im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=doq&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");            
            clipx=0;clipy=0;
          } catch (Exception e) {
          }
  repaint();
  }
  
  /**
   * Same as f_doq for the drg layer.
   */
  void f_drg(long lon,long lat){
          try {
            long sxL = lon - sx;
            long sxH = lon + sx;
            long syL = lat - sy;
            long syH = lat + sy;            
            cornerX=sxL;
            cornerY=syH;          
            im=null;
            String
            sBBOX = "BBOX=" + MathFP.toString(sxL)
            + "," + MathFP.toString(syL)
            + "," + MathFP.toString(sxH)
            + "," + MathFP.toString(syH);                        
            // Requests the drg layer, matching the layers value set by the DRG command before this
            // call.
            im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=drg&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");                        
            clipx=0;clipy=0;
          } catch (Exception e) {
          }
  repaint();
  }
  
  /**
   * Recentres on the point that was under the cross, with the pan offset counted by keyPressed,
   * refetches the current layer and then moves the overview marker.
   */
  void f_fire(long lon,long lat){
          long sxL = lon - sx;
          long sxH = lon + sx;
          long syL = lat - sy;
          long syH = lat + sy;
          cornerX=sxL;
          cornerY=syH;
          try {
            im=null;
            String
            sBBOX = "BBOX=" + MathFP.toString(sxL)
            + "," + MathFP.toString(syL)
            + "," + MathFP.toString(sxH)
            + "," + MathFP.toString(syH);            
            if (layers.equals("drg"))im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=drg&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");
            if (layers.equals("doq")) im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=doq&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");            
          } catch (Exception e) {
          }
          clipx=0;clipy=0;
  repaint();
          
  // Pixel position of (lon, lat) in the overview image, from the corner and degrees per pixel set
  // in getLogin; y divides by -gl.cy since latitude falls downward.
  midlet.gl.xPos=(int)MathFP.toLong(MathFP.div(lon-midlet.gl.cornerX,midlet.gl.cx));
  midlet.gl.yPos=(int)MathFP.toLong(MathFP.div(lat-midlet.gl.cornerY,-midlet.gl.cy));  
  midlet.gl.repaint();  
  }
  
  /**
   * Takes (lat, lon) in that order and sets the view from scratch: cx, cy are recomputed from the
   * half-extent, e.g. sx 0.02 and clipw 200 give 0.04/200 = 0.0002 degrees per pixel, which the
   * zoom methods then double or halve.
   */
  public  void f_load(long lat, long lon) {

        long sxL = lon - midlet.mapcanvas.sx;
        long sxH = lon + midlet.mapcanvas.sx;
        long syL = lat - midlet.mapcanvas.sy;
        long syH = lat + midlet.mapcanvas.sy;        
        cx = MathFP.div(sxH - sxL,MathFP.toFP(clipw));        
        cy = MathFP.div(syH - syL,MathFP.toFP(cliph));
        cornerX=sxL;
        cornerY=syH;      
        clipx=0;clipy=0;
        String
        sBBOX = "BBOX=" + MathFP.toString(sxL)
        + "," + MathFP.toString(syL)
        + "," + MathFP.toString(sxH)
        + "," + MathFP.toString(syH);        
        im=null;
        try{
            if (layers.equals("drg"))im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=drg&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_inimage");
            if (layers.equals("doq")) im=getImage(wmsUrl+";jsessionid="+midlet.cookie+"?version=1.1.1&request=GetMap&Layers=doq&Styles=&SRS=EPSG:4326"
                    +"&"+sBBOX+"&width="+Integer.toString(clipw)+"&height="+Integer.toString(cliph)+"&format=image/jpeg&Exceptions=se_xml");
          } catch (Exception e) {
          }        
        repaint();
    }
  
  /**
   * Runs on the UI event thread; branches that use the network start a new Thread so the event
   * thread is not held, showing midlet.load meanwhile.
   */
  public void commandAction(Command c, Displayable d) {
  if( c == cmdFind ){
      midlet.display.setCurrent(midlet.mearthFind.formFind);
  }  
  
  if( c == cmdChat ){
      if (flagChat==false) {
          // Sends "message=" with no text; the worker thread parses the reply into
          // midlet.mearthChat while the chat form is shown at once.
          final String url=
        "http://maps.example/servlet/ChatServlet;jsessionid="+midlet.cookie+"?"+
          "message="+"";
          Thread t=new Thread(){
              public void run(){
                  try{
                            
                  HttpConnection c = (HttpConnection) Connector.open(url);
                  InputStream is = c.openInputStream();
                  QDParser p = new QDParser();
                  p.parse(midlet.mearthChat,is);
                  if(is!=null) is.close();
                  if(c!=null) c.close();                  
                  } catch (Exception ex){
                  }  
              }
          };t.start();
          midlet.display.setCurrent(chat.formChat);
      }
      if (flagChat==true) {
          Thread t=new Thread(){
              public void run(){
                  // Centre of the loaded image, without the pan offset, turned into grid
                  // coordinates at level 8 by dividing Height's x and y by 2^8 = 256.
                  long lon=MathFP.mul(MathFP.toFP(midlet.mapcanvas.clipw/2),midlet.mapcanvas.cx)+
                              midlet.mapcanvas.cornerX;
                  long lat=MathFP.mul(MathFP.toFP(midlet.mapcanvas.cliph/2),-midlet.mapcanvas.cy)+
                              midlet.mapcanvas.cornerY;
                  int z1=8;
                  int gx=(int)(Height.LonToX(Double.parseDouble(MathFP.toString(lon)))/(1<<z1));
                  int gy=(int)(Height.LatToY(Double.parseDouble(MathFP.toString(lat)))/(1<<z1));
                  final String url=
                 "http://maps.example/servlet/refreshChaterServlet;jsessionid="+midlet.cookie+"?"+
                 "&x="+Integer.toString(gx)+"&y="+Integer.toString(gy)+"&zl="+Integer.toString(z1);                                    
                  try{
                  HttpConnection c = (HttpConnection) Connector.open(url);
                  InputStream is = c.openInputStream();
                  QDParser p = new QDParser();
                  p.parse(midlet.mearthChat,is);
                  if(is!=null) is.close();
                  if(c!=null) c.close();                  
                  } catch (Exception ex){
                  }  
              }
          };t.start();
          midlet.display.setCurrent(chat.formChat);          
      }
  }
  
  if( c == up ){    
      midlet.display.setCurrent(midlet.load);      
      // The zoom centre is the middle of the loaded image and ignores clipx, clipy, unlike the
      // fire key; it is fixed here in finals for the thread.
      final long lon=MathFP.mul(MathFP.toFP(clipw/2),cx)+cornerX;                    
      final long lat=MathFP.mul(MathFP.toFP(cliph/2),-cy)+cornerY;            
      Thread t=new Thread(){
          public void run(){
            f_up(lon,lat);  
            // After the fetch the map replaces the loading screen.
            midlet.display.setCurrent(midlet.mapcanvas);
          }
      };t.start();
  }
  if( c == down ){      
      midlet.display.setCurrent(midlet.load);
      final long lon=MathFP.mul(MathFP.toFP(clipw/2),cx)+cornerX;            
      final long lat=MathFP.mul(MathFP.toFP(cliph/2),-cy)+cornerY;
      Thread t=new Thread(){
          public void run(){
            f_down(lon,lat);
            midlet.display.setCurrent(midlet.mapcanvas);
          }
      };t.start();
  }
  if (c==DOQ) {
      midlet.display.setCurrent(midlet.load);
      // Swaps the command so only the other layer is offered; layers is set before the thread
      // starts, so later zoom and fire fetches use it too.
      removeCommand(DOQ);
      addCommand(DRG);
      layers="doq";      
      final long lon=MathFP.mul(MathFP.toFP(clipw/2),cx)+cornerX;            
      final long lat=MathFP.mul(MathFP.toFP(cliph/2),-cy)+cornerY;      
      Thread t=new Thread(){
       public void run(){
         f_doq(lon,lat);
         midlet.display.setCurrent(midlet.mapcanvas);
       }      
      };t.start();
  }
  if (c==DRG) {
      midlet.display.setCurrent(midlet.load);
      removeCommand(DRG);
      addCommand(DOQ);
      layers="drg";      
      final long lon=MathFP.mul(MathFP.toFP(clipw/2),cx)+cornerX;                  
      final long lat=MathFP.mul(MathFP.toFP(cliph/2),-cy)+cornerY;            
      Thread t=new Thread(){
       public void run(){
         f_drg(lon,lat);
         midlet.display.setCurrent(midlet.mapcanvas);
       }      
      };t.start();
  }
  if( c == cmd3D ){
      midlet.display.setCurrent(midlet.load);
      Thread t=new Thread(){
          public void run(){
            // A new M3GCanvas is built on each use, on the worker thread, then started and shown.
            midlet.canvas=new M3GCanvas(midlet);
            midlet.canvas.start();
            midlet.display.setCurrent(midlet.canvas);
          }
      };t.start();
  }
  if( c == back ){
      // Back shows the overview, repainted first so its marker reflects the last fire.
      midlet.gl.repaint();            
      midlet.display.setCurrent(midlet.gl);         
  }
      }
  
  
  /**
   * Releasing any key stops the timer's panning.
   */
  protected void keyReleased(int keyCode) {
      flag=0;
  }
  
  protected void keyPressed(int keyCode) {
      // Direction keys only set flag and the timer moves the view; FIRE recentres on the point
      // under the cross, pan offset included.
      action=getGameAction(keyCode);      
                 switch (action) {                     
                 case UP:  flag=1;break;
                 case DOWN:flag=1;break;
                 case LEFT:flag=1;break;
                 case RIGHT:flag=1;break;
                 case FIRE:  midlet.display.setCurrent(midlet.load);
                             final long lon=MathFP.mul(MathFP.toFP(clipx+clipw/2),cx)+cornerX;                    
                             final long lat=MathFP.mul(MathFP.toFP(clipy+cliph/2),-cy)+cornerY;            
                             Thread t=new Thread(){
                              public void run(){
                                f_fire(lon,lat);  
                                midlet.display.setCurrent(midlet.mapcanvas);
                              }
                             };t.start();				                    
                             break;
            }        
  }
    /**
     * Runs on the Timer thread, reading flag and action written by the key handlers and moving
     * clipx or clipy one pixel per tick; UP lowers clipy, so the image is drawn lower and more of
     * the map to the north comes into view.
     */
    static class TestTimerTask extends TimerTask {
        private final MapCanvas canvas;        
        TestTimerTask(MapCanvas c) {
            canvas = c;
        }
        public final void run() {
            if (canvas.flag==1){                
                switch (canvas.action) {
                    case UP: canvas.clipy--; break;
                    case LEFT: canvas.clipx--; break;
                    case DOWN: canvas.clipy++; break;
                    case RIGHT: canvas.clipx++; break;
                }
                
                canvas.repaint();
            }
        }
    } 
}
