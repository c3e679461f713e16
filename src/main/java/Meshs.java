/*
 * Builds the M3G pieces for one terrain cell: createQuad makes a square mesh whose four corner
 * heights come from the caller, and createTexture cuts a 16 by 16 pixel tile from a map image to
 * lay over it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Meshs {

    public static Mesh createQuad(short[] h, int culling, Texture2D t2d){
        
		// The quad spans -255 to 255 in x and z, 510 units wide, with vertices listed around the
		// edge in the corner order Height.setQuadHeights fills into h.
		final short height = 510;
		final short size = (short)(height/2);
        // create the vertex locations
        short[] vertices = {
            -size, h[0], -size,
             size, h[1], -size,
             size, h[2],  size,
            -size, h[3],  size,
        };

        // create the texture coordinates
        float fraction = 255.0f;
        // Texture coordinates are stored as 0 or 255 and scaled by 1/255 in setTexCoords, giving 0
        // to 1 across the tile.
        short texSize = (short)(255.0f);
        short[] texCoords = {
            0,        texSize,
            texSize, texSize,
            texSize,0,
            0,        0
        };

        VertexArray vertArray = new VertexArray(vertices.length/3, 3, 2);
        vertArray.set(0, vertices.length/3, vertices);

        VertexArray texArray = new VertexArray(texCoords.length/2, 2, 2);
        texArray.set(0, texCoords.length/2, texCoords);

        VertexBuffer vertBuf = new VertexBuffer();
        vertBuf.setPositions(vertArray, 1.0f, null);
        vertBuf.setTexCoords(0, texArray, 1.0f/fraction, null);

        int[] stripSize = {4};
		// As a strip, 0,1,3,2 forms triangles (0,1,3) and (1,3,2), splitting the square along the
		// 1-3 diagonal.
		int[] strip = {0,1,3,2};
        TriangleStripArray triStrip = new TriangleStripArray(strip, stripSize);

        Appearance appearance = new Appearance();

        PolygonMode polyMode = new PolygonMode();
        polyMode.setCulling(culling);
        polyMode.setPerspectiveCorrectionEnable(true);
        polyMode.setShading(PolygonMode.SHADE_SMOOTH);
        appearance.setPolygonMode(polyMode);

        appearance.setTexture(0, t2d);

        // create the ground mesh
        Mesh mesh = new Mesh(vertBuf, triStrip, appearance);

        return mesh;
    } // End of createQuad method
	
	public static Texture2D createTexture(Image image, int x, int y) throws IOException {

		// Mirror plus 180-degree rotation flips the tile vertically; 16 is a power of two, as M3G
		// texture images require.
		Image nImg = Image.createImage(image,x,y,16,16,Sprite.TRANS_MIRROR_ROT180);
		Image2D img2D = new Image2D(Image2D.RGBA, nImg);
		
		Texture2D texture = new Texture2D(img2D);
		texture.setBlending(Texture2D.FUNC_MODULATE);
		texture.setWrapping(Texture2D.WRAP_CLAMP,
                            Texture2D.WRAP_CLAMP);
		texture.setFiltering(Texture2D.FILTER_NEAREST,
                             Texture2D.FILTER_NEAREST);

		return texture;
	}
    
} // End of class definition
