/*
 * Builds a 16 by 16 grid of textured 3D quads over the area shown on the map canvas, with heights
 * fetched from a server. The constructor converts the canvas corner to pixel coordinates at the
 * current zoom. It then finds the whole-degree cells and in-cell offsets of edges 256 pixels
 * apart. Only when both spans stay within adjacent degree cells does it request a 17 by 17 height
 * grid into the static altitudes array and turn it into meshes, which render draws each frame. The
 * atan, exp and log helpers serve the projection formulas, using series and argument reduction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import net.jscience.math.MathFP;

public class Height {
	/**
	 * Set when the area spans two or more degrees in longitude or latitude; then no heights are
	 * fetched, map stays null, and the 3D canvas shows an overflow message instead.
	 */
	boolean flagLatLon = false;
    mEarth midlet;
    int cornerX, cornerY, zl;  
    /**
     * Static, so each new Height overwrites them; LonA and LonB are the whole-degree longitudes of
     * the right and left edges, LatA and LatC the latitudes of the top and bottom edges.
     */
    static int LonA, LatA, LonB, LatC; 
    /**
     * Offsets inside those degree cells, in 1200ths of a degree, counted back from the cell's far
     * edge.
     */
    int xA, yA, xB, yC; 
    /**
     * Indexed [column][row]: 17 by 17 corner heights for the 16 by 16 quads, filled by getDem and
     * read by setQuadHeights.
     */
    static short[][] altitudes; 
    // An instance of the grounds map.
    private int mapWidth  = 16;
    private int mapHeight = 16;
    private Mesh[][] map;
    private Transform localTransform = new Transform();

    /**
     * Used with radius by the four projection helpers; LonToX and XToLon are inverses of each
     * other, as are LatToY and YToLat.
     */
    static int offset = 16777216;
    static int radius = 5340354;
    
    public static final double LOGdiv2 = -0.6931471805599453;
    public static final double SQRT3 = 1.7320508075688772;
    
    public Height(mEarth midlet) throws IOException{
		this.midlet = midlet;	
		// The MathFP fixed-point corner becomes a double through its string form, is projected,
		// then divided by 2^zl to give pixels at the current zoom; the int cast drops the
		// fraction.
		cornerX = (int)(LonToX(Double.parseDouble(MathFP.toString(midlet.mapcanvas.cornerX)))/(1<<midlet.mapcanvas.zl));
		cornerY = (int)(LatToY(Double.parseDouble(MathFP.toString(midlet.mapcanvas.cornerY)))/(1<<midlet.mapcanvas.zl));
		zl = midlet.mapcanvas.zl;
 
		double LonB1 = XToLon(cornerX*(1<<zl));
		double LatC1 = YToLat(cornerY*(1<<zl));
		// Wraps the longitude into [-180, 180] before the whole-degree cell is taken.
		if (LonB1 > 180) LonB1 = -360 + LonB1; 
		if (LonB1 < -180) LonB1 = 360 + LonB1; 
		LonB = (int)LonB1;
		// For positive longitudes the cell is the truncated degree; e.g. 12.25 gives LonB 12 and
		// xB = 1200 - 0.25*1200 = 900.
		xB = (int)(1200 - Math.abs(LonB1 - (int)LonB1)*1200);
		// Truncation rounds negatives toward zero, so the cell moves one degree down: -12.25 gives
		// (int)(-13.25) = -13, a fraction of 0.75, xB 300 and LonB -13.
		if(LonB1 < 0){
			xB = (int)(1200 - Math.abs(LonB1 - (int)(LonB1-1)) * 1200);
			LonB--;
		}
		
		// 256 pixels to the right, the span covered by 16 quads of 16-pixel texture tiles.
		double LonA1 = XToLon((cornerX+256)*(1<<zl));		
		double LatA1 = YToLat(cornerY*(1<<zl));
		
		if (LonA1 > 180) LonA1 = -360 + LonA1; 
		if (LonA1 < -180) LonA1 = 360 + LonA1; 
		xA = (int)(1200 - Math.abs(LonA1 - (int)LonA1) * 1200);
		yA = (int)(1200 - Math.abs(LatA1 - (int)LatA1) * 1200);		
		LonA = (int)LonA1;
		LatA = (int)LatA1;
		
		if(LonA1 < 0){
			xA = (int)(1200 - Math.abs(LonA1 - (int)(LonA1-1)) * 1200);
			LonA--;
		}
		if(LatA1 < 0){
			yA = (int)(1200 - Math.abs(LatA1 - (int)(LatA1-1)) * 1200);
			LatA--;
		}
		
		LatC1 = YToLat((cornerY+256)*(1<<zl));	
		yC = (int)(1200 - Math.abs(LatC1 - (int)LatC1) * 1200);
		LatC = (int)LatC1;
		
		if(LatC1 < 0){
			yC = (int)(1200 - Math.abs(LatC1 - (int)(LatC1-1)) * 1200);
			LatC--;
		}
	
		if((Math.abs(LonA-LonB) < 2) && (Math.abs(LatA-LatC) < 2)){ 
			String url = "http://app-server.example/servlet/demEarth;jsessionid="+midlet.cookie+
					"?xA="+Integer.toString(xA)+"&yA="+Integer.toString(yA)+
					"&xB="+Integer.toString(xB)+"&yC="+Integer.toString(yC)+
					"&LonA="+Integer.toString(LonA)+"&LatA="+Integer.toString(LatA)+
					"&LonB="+Integer.toString(LonB)+"&LatC="+Integer.toString(LatC);	
			
			altitudes = new short[17][17];
			
			try
			{	
				// Errors here are swallowed, including the exception that ends getDem's read loop,
				// so quads are still built from whatever heights arrived, with zeros elsewhere.
				getDem(url);
			}
			catch (Exception e){}
			createQuads();
		}
		else flagLatLon = true;
	}

	/**
	 * Builds one mesh per cell, texturing cell (x, y) with the 16-pixel tile at pixel (x*16, y*16)
	 * of the map image; if a tile fails, texture keeps the previous cell's tile, or null for the
	 * first cell.
	 */
	private void createQuads(){
        // mapWidth and mapHeight are # of quads.
        map = new Mesh[mapWidth][mapHeight];
        short[] heights = new short[4]; 
        Texture2D texture = null;
        
        for(int x=0; x<mapWidth; x++){
            for(int y=0; y<mapHeight; y++){
                setQuadHeights(heights, x, y);
                try{ 
                	texture = Meshs.createTexture(midlet.mapcanvas.im, x*16, y*16);
                }catch(Exception e){}                
                map[x][y] = Meshs.createQuad(heights, PolygonMode.CULL_NONE, texture);
            }
        }
            }
    /**
     * Corners go around the quad, (col,row), (col+1,row), (col+1,row+1), (col,row+1), the vertex
     * order Meshs.createQuad uses; col+1 and row+1 reach 16, hence the 17 by 17 grid.
     */
    private void setQuadHeights(short[] heights, int col, int row){
	heights[0] = altitudes[col][row];
        heights[1] = altitudes[col+1][row];
	heights[3] = altitudes[col][row+1];
        heights[2] = altitudes[col+1][row+1];
    }
	
	static double LonToX(double LonE){return offset + radius * Math.toRadians(LonE);}
	
	/**
	 * Spherical Mercator: latitude 0 maps to offset, and northern latitudes give smaller Y because
	 * of the minus sign.
	 */
	static double LatToY(double LatE){
		return offset - (radius/2) * log((1 + Math.sin(Math.toRadians(LatE))) / (1 - Math.sin(Math.toRadians(LatE))));
	}
	
	static double XToLon(double X){return Math.toDegrees((X - offset)/radius);}
	
	/**
	 * exp((Y - offset)/radius) equals tan(pi/4 - lat/2) here, so pi/2 minus twice its atan
	 * recovers the latitude.
	 */
	static double YToLat(double Y){
		return Math.toDegrees(Math.PI / 2 - 2 * atan(exp((Y - offset) / radius)));	
	}
	
	/**
	 * Negative arguments use atan(-v) = -atan(v), values above 1 use pi/2 - atan(1/v), and the
	 * rest are reduced before a rational approximation.
	 */
	public static double atan(double v) {
		int neg = 0;
		int inv = 0;
		int k = 0;

		if (v < 0.0) {
			v = -v;
			neg = 1;
		}

		if (v > 1.0) {
			v = 1.0 / v;
			inv = 1;
		}

		// reduce the argument in steps of 30 degrees
		while (v > 0.2617993877991494) {
			k++;
			// By the tangent subtraction identity, for v = tan(a) the new v is tan(a - pi/6); the
			// second loop adds pi/6 back once per step.
			v = (v * SQRT3 - 1.0) * (1.0 / (v + SQRT3));
		}

		double vv = v * v;
		double f = (0.55913709 / (vv + 1.4087812)) + 0.60310579 - (vv * 0.05160454);
		f *= v;

		while (k > 0) {
			f += 0.5235987755982988;
			k--;
		}

		if (inv == 1) {
			f = Math.PI / 2.0 - f;
		}

		if (neg == 1) {
			f = -f;
		}

		return f;
	}
	
	/**
	 * Sums the Taylor series 1 + v + v^2/2! + ... up to the v^48/48! term, evaluating a negative
	 * argument as 1/exp(-v); with v = 1 the sum approaches e, about 2.71828.
	 */
	public static double exp(double v) {
		if (v == 0.0)
			return 1.0;

		double f = 1.0;
		long k = 1;
		boolean neg = v < 0.0;

		if (neg)
			v = -v;

		double l = v / k;

		for (long i = 2; i < 50; i++) {
			f += l;
			k++;
			l = l * v / k;
		}

		if (neg)
			return 1.0 / f;
		else
			return f;
	}

    /**
     * Maps every positive input into (0, 1] for _log, using log(v) = -log(1/v) above 1; zero and
     * negatives give NaN.
     */
    public static double log(double v) {
	if (v > 0) {
            if (v == 1.0) return 0.0;
            else if (v > 1.0) return -_log(1.0 / v);
            else return _log(v);
	} else 
            return Double.NaN;
    }
    
    private static double _log(double v) {
	if (v > 0) {
            double f = 0.0;
            int k = 0;

            // After the k-- below, v/2 lies in (0.5, 1] and the input equals (v/2)*2^-k; e.g. 0.25
            // doubles to 2.0 with k = 3, k becomes 2, y is 0, and the result is 2*ln(1/2) = ln
            // 0.25.
            while ((v > 0.0) && (v <= 1.0)) {
		v *= 2.0;
		k++;
            }
            k--;

            double y = (v / 2.0 - 1.0) / (v / 2.0 + 1.0); 
            double w = y;
            double x2 = y * y;
            // Series ln x = 2(y + y^3/3 + y^5/5 + ...) with y = (x-1)/(x+1) and x = v/2, using odd
            // powers up to 49.
            for (long i = 1; i < 50; i += 2) {
		f += w / i;
		w *= x2;
            }

            f *= 2.0;
            for (int i = 0; i < k; i++) {
		f += LOGdiv2; /* loge(1/2) = -loge(2) */
            }
            return f;
	} else 
            return Double.NaN;
    }
	
	/**
	 * Reads big-endian shorts into altitudes, i as column and j as row, 17 per row. The loop ends
	 * only when a read throws, normally EOFException at end of stream; the exception reaches the
	 * constructor after finally closes everything.
	 */
	void getDem(String url) throws java.io.IOException
	{
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		DataInputStream datIn  = null; 
		int i=0, j=0;

		try{			
	      httpConnection = (HttpConnection) Connector.open(url);
	      httpConnection.setRequestMethod(HttpConnection.GET);
	             
	      // Sends the request; the status code itself is not checked.
	      httpConnection.getResponseCode();		       
	         
	      inputStream = httpConnection.openDataInputStream();
	      datIn = new DataInputStream(inputStream);   
		    	      	    
		  // read shorts until the stream ends
		  while(true){
		    altitudes[i][j] = datIn.readShort();
			i++;
			if(i==17){
				i=0; 
				j++;
			}
		  }
		}
		finally{
			if (datIn != null){
				datIn.close();
			}
	        
			if (inputStream != null){
	           inputStream.close();
	        }                                
			if (httpConnection != null){
	           httpConnection.close();
	        }                                
		}		
	}  
    
    /**
     * This will render the auto-generated meshes into M3GCanvas's graphics (g3d) 
     * @param g3d
     * @param toWorld  This is a scene world transform..
     * @param y is an angle for rotation around Y coordinate.
     * @param x is an angle for rotation around X coordinate.
     * @param z is an angle for rotation around Z coordinate.
     */
    public void render(Graphics3D g3d, Transform toWorld, float y, float x, float z){
        for(int i=0; i<map.length; i++){
            for(int j=0; j<map[i].length; j++){
                // we can reuse the identity matrix.
                localTransform.setIdentity();

				// rotate it
				localTransform.postRotate(x, 1.0f, 0.0f, 0.0f);
				localTransform.postRotate(y, 0.0f, 1.0f, 0.0f);
				localTransform.postRotate(z, 0.0f, 0.0f, 1.0f);
				// With post-multiplication a vertex gets toWorld first, then this grid offset,
				// then the Z, Y and X rotations, so the grid turns as one body about the origin;
				// after the 0.01 scale and -37.5 shift, quad i spans x = i*5 - 37.5 ± 2.55.
				localTransform.postTranslate(i*5, 0, (mapHeight-j)*-5);
				
                // We will set it at origin, specified by toWorld.
                localTransform.postMultiply(toWorld);
                // Then we can render!
                g3d.render(map[i][j], localTransform);
            }
        }
    }
} // End of class Height
