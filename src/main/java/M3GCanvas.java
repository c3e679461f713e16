/*
 * Shows the height grid in 3D on a full-screen GameCanvas driven by its own thread. Each pass of
 * run polls the keys, renders the grid through Height with the camera, and moves the camera or
 * changes an angle according to the pressed arrow and the map canvas's flagOperations mode. It
 * then draws a text and compass overlay, flushes, and sleeps 30 ms. Changes made after rendering
 * show in the next frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class M3GCanvas extends GameCanvas implements Runnable{
	/**
	 * Rotation angles in degrees passed to Height.render; angleY also turns the compass needle.
	 */
	float angleY = 0, angleX = 0, angleZ = 0;
	Height hm;	
	Transform t = new Transform();
	mEarth midlet;
	/**
	 * Volatile so the loop in run sees a stop() made from another thread.
	 */
	volatile boolean running = false;
	boolean done = true;

    public static final int STRONG_RENDERING_HINTS = 
        Graphics3D.TRUE_COLOR | Graphics3D.DITHER;
	
    public static int RENDERING_HINTS = STRONG_RENDERING_HINTS;
	
	/**
	 * Indexed by the game-action constants UP, DOWN, LEFT, RIGHT and FIRE, the largest of which,
	 * FIRE, is 8.
	 */
	boolean[] key = new boolean[9];  		
	
	/** Graphics3D instance is stored as a field */
    Graphics3D g3d = null;
    /** Background instance is stored as a field */
    Background back = null;
    /** Camera instance is stored as a field */
    Camera cam = null;
    /** Camera transformation that's stored as a transformation.*/
    Transform camTrans = new Transform();
    
	/**
	 * Full-screen mode is set first so loadCamera's aspect ratio uses the full-screen size;
	 * createScene fetches the heights over the network on the calling thread.
	 */
	public M3GCanvas(mEarth midlet) {
		// Suppress key events; keys are polled with getKeyStates().
		super(true);
		setFullScreenMode(true);
		this.midlet = midlet;		
		createScene();                           
		loadCamera();
		loadBackground();
		setUp();
	}

	private void setUp() {
		// Getting the instance of Graphics3D class
		g3d = Graphics3D.getInstance();
	}

	private void loadCamera() {
		cam = new Camera();
		cam.setPerspective(60.0f, (float) getWidth() / getHeight(),
							0.1f, 150.0f);
	}

	private void loadBackground() {
        // create a background for Mesh
		back = new Background();
		// put a blue color for the background
		back.setColor(0xFF94A6DD);
	}

	/**
	 * The label matches draw's key mapping: mode 0 moves along Z and turns about Y, mode 1 moves
	 * along Y and turns about Z, mode 2 moves along X and turns about X.
	 */
	void draw2D(Graphics g) { 
		if(!hm.flagLatLon){	
			if(midlet.mapcanvas.flagOperations == 0) 
				g.drawString("Operations: trZ , rotY", 0, 0, 0);
			if(midlet.mapcanvas.flagOperations == 1)
				g.drawString("Operations: trY , rotZ", 0, 0, 0);
			if(midlet.mapcanvas.flagOperations == 2)
				g.drawString("Operations: trX , rotX", 0, 0, 0);

			g.drawImage(Compass(), midlet.mapcanvas.clipw-32, 0, 0);
		}
		if(hm.flagLatLon) g.drawString("  DEM data overflow!", 0, 0, 0); 
	}
	
	Image Compass(){
		Image image = Image.createImage(32, 32);
		Graphics  g = image.getGraphics();
		
		Image imageV = null;
		
		try
		{ 
			imageV = Image.createImage("/compass.png");
		} 
		catch (Exception e){}
		
		g.drawImage(imageV, 0,0, 0);
		
        g.setColor(0, 0, 255);
		// The blue tip lies 16 pixels from the centre (16, 16) toward angleY and the red tip on
		// the opposite side, sharing a base 4 pixels to each side; at angleY 0, blue points to
		// (16, 0), red to (16, 32), base (12, 16) to (20, 16).
		g.fillTriangle((int)(16-16*Math.sin(angleY*Math.PI/180)), (int)(16-16*Math.cos(angleY*Math.PI/180)),
						 (int)(16-4*Math.sin((angleY+90)*Math.PI/180)),  (int)(16-4*Math.cos((angleY+90)*Math.PI/180)),
						 (int)(16-4*Math.sin((angleY+270)*Math.PI/180)), (int)(16-4*Math.cos((angleY+270)*Math.PI/180)));
        
        g.setColor(255, 0, 0);        
		g.fillTriangle((int)(16+16*Math.sin(angleY*Math.PI/180)), (int)(16+16*Math.cos(angleY*Math.PI/180)),
						 (int)(16-4*Math.sin((angleY+90)*Math.PI/180)),  (int)(16-4*Math.cos((angleY+90)*Math.PI/180)),
						 (int)(16-4*Math.sin((angleY+270)*Math.PI/180)), (int)(16-4*Math.cos((angleY+270)*Math.PI/180)));
        
		return image;
	}
	
	private void createScene(){ 
		try{
			/* Create the height map */
			hm = new Height(midlet);
			// Vertices are scaled by 0.01 before this shift; with render's 5-unit steps, the 16
			// columns centre on x = 0 and the grid drops 15 units.
			t.postTranslate(-37.5f, -15.0f, 37.5f);
			t.postScale(0.01f, 0.01f, 0.01f);
				            
			// The camera sits 35 units along +Z, looking down -Z toward the grid.
			camTrans.postTranslate(0.0f, 0.0f, 35.0f);
		}catch (Exception e){}
	}
	
	private void draw(Graphics g){
		try{				
			g3d = Graphics3D.getInstance();
			//Bind a target the to get things rendering
			// BindTarget starts things
			g3d.bindTarget(g, true, RENDERING_HINTS);
			// Background "wipes" screen clean
			g3d.clear(back);
			//Camera must be set! Bad things happen if it isn't
			g3d.setCamera(cam, camTrans);
			//Draw the map
			hm.render(g3d, t, angleY, angleX, angleZ); 
						
			// Each held key moves the camera 1 unit or changes an angle by 1 degree per frame.
			if(key[UP]){ 
			  if(midlet.mapcanvas.flagOperations == 0) 
			    camTrans.postTranslate(0, 0, -1);
			  if(midlet.mapcanvas.flagOperations == 1)
			    camTrans.postTranslate(0, -1, 0);
			  if(midlet.mapcanvas.flagOperations == 2)
			  angleX = angleX+1;
			}
			
			if(key[DOWN]){ 
			  if(midlet.mapcanvas.flagOperations == 0)
			    camTrans.postTranslate(0, 0, 1);
			  if(midlet.mapcanvas.flagOperations == 1)
			    camTrans.postTranslate(0, 1, 0);
			  if(midlet.mapcanvas.flagOperations == 2)
			  angleX = angleX-1;				
			}
			
			if(key[LEFT]){ 
			  if(midlet.mapcanvas.flagOperations == 0)
			  angleY = angleY+1;
			  if(midlet.mapcanvas.flagOperations == 1)
			  angleZ = angleZ+1;
			  if(midlet.mapcanvas.flagOperations == 2)
			    camTrans.postTranslate(-1, 0, 0);
			}
			
			if(key[RIGHT]){ 
			  if(midlet.mapcanvas.flagOperations == 0)
			  angleY = angleY-1;
			  if(midlet.mapcanvas.flagOperations == 1)
			  angleZ = angleZ-1;
			  if(midlet.mapcanvas.flagOperations == 2)
			    camTrans.postTranslate(1, 0, 0);
			}
		
			if(key[FIRE]){ 
			}
			
		}catch (Exception e) {}
		finally {
            // Runs even when rendering throws, since a bound target must be released before the
            // next bindTarget.
            g3d.releaseTarget();
        }
	}	
	
	/**
	 * To set the game running, and create and start a new thread.
	 */
	public void start(){
		Thread thread = new Thread(this);
		running = true;
		// Cleared before the thread starts and set when run leaves its loop, so after stop it
		// tells whether the loop has finished.
		done = false;
		thread.start();
	}

	public void run() 
	{	   
		while(running)
		{
			try {
				process();
				draw(getGraphics());
				draw2D(getGraphics());
				flushGraphics();
				try{
					Thread.sleep(30);
				}catch (Exception e){} 
			} catch (Exception ex) {
			}
		}
		done = true;
	}	
	
	public void pause(){}
		
	public void stop(){ 
		running = false;
	}
		
	protected void process() {

		// getKeyStates also reports keys pressed since the last call, so a short press between
		// frames is not lost; every key entry is rewritten each frame.
		int bitmap = getKeyStates();		
		if ((bitmap & FIRE_PRESSED) != 0){
			key[FIRE] = true;}
		else
		key[FIRE] = false;
		
		if ((bitmap & UP_PRESSED) != 0){
			key[UP] = true;}
		else
			key[UP] = false;

		if ((bitmap & DOWN_PRESSED) != 0){
			key[DOWN] = true;}
		else
			key[DOWN] = false;

		if ((bitmap & LEFT_PRESSED) != 0){
			key[LEFT] = true;}
		else
			key[LEFT] = false;

		if ((bitmap & RIGHT_PRESSED) != 0){
			key[RIGHT] = true;}
		else
			key[RIGHT] = false;
	}
}
