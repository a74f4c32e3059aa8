import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Draws the pitch, players and ball. setKitColors must run before load, which builds the player
 * images from kitColors.
 */
public class MatchRenderer{
    /** Límite horizontal del la zona visible.*/
    private int maxX;
    private int maxY;
    
    /** Capa contiene el campo de juego.*/
    private TiledLayer pitchLayer;

    /** Pelota.*/
    public Ball ball = new Ball(128, 192);
    private Image ballImage; //imagenes de la pelota

    /** Colores de la ropa de los equipos.*/
    public int[] kitColors;

    /** Imagenes de los jugadores.*/
    private Image[] playerImages;

    /** Jugadores en el campo.*/
    public Actor[] players;
    
    
	/** Datos de los frames de los jugadores.*/
    private byte[] spriteData;

    /** Paleta de colores de la ropa.*/
    public static final int[] palette = {0xFFFFFF, 0x0000FF, 0xFF0000, 0xFFFF88, 0x808080, 0x00FF00};    
    /** Índice del color de la ropa de cada equipo.*/
    public static final byte[] kitIndexA = {1, 0, 1, 0, 5, 1, 2, 2};
    /** Índice del color alternativo si los dos equipos coinciden.*/
    public static final byte[] kitFallbackIndex = {3, 2, 0, 4, 0, 0, 0, 0};
    
    /**
     * libera las imagenes del jugador que no se van a utilizar.
     */
    public void unload()
    {
        pitchLayer = null;
        ballImage = null;
        spriteData = null;
        playerImages = null;
    }

    public void load() throws Exception
    {
        Image tileSet = Image.createImage("/pitch.png");
        // 32x48 tiles of 8 pixels make a 256x384 pixel pitch; the 384 is used to mirror y in
        // drawPlayers.
        pitchLayer = new TiledLayer(MapColumnWidth, MapRowHeight, tileSet, MapTileWidth, MapTileHeight);

        // pitch.dat holds 152 shorts of tile types, then 48 rows of 32 shorts, each an index into
        // that table.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pitch.dat"));

        //cargar la tabla de tipos de tile
        
        short[] tileTypes = new short[BigTileCount];
        for(int i = 0; i < BigTileCount; i++)
            tileTypes[i] = stream.readShort();

        // cargar el layout del mapa
        short[] rawMap = new short[MapRowHeight * MapColumnWidth];
        for(int i = 0; i < rawMap.length; i++)
            rawMap[i] = stream.readShort();
        
        int s = 0;
        //Seleccionar los tiles apropiados para cada parte de campo.
        for(int y = 0; y < MapRowHeight; y++)
        {
            for(int x = 0; x < MapColumnWidth; x++)
            {
                short type = tileTypes[rawMap[s + x]];
                // The high bits of a type pick a block of 80 tiles and the low 7 bits pick the
                // tile within it. Example: type 133 gives 1 + 80 + 5 = 86.
                pitchLayer.setCell(x, y,
                                   1 +
                                   (80 * (type >> 7)) + //skip 0
                                   (type & 0x007F));
            }
            s += MapColumnWidth;
        }
        stream.close();

        ballImage = Image.createImage("/ball.png");

        stream = new DataInputStream(getClass().getResourceAsStream("/players.dat"));//datos de los frames de los jugadores
        // Six bytes per frame: 390 bytes cover 65 frames.
        spriteData = new byte[195 << 1];
        for(int i = 0; i < 195 << 1; i++)
            spriteData[i] = stream.readByte();
        
        stream.close();
        loadPlayerImages();
    }

	
    /**
     * Dibuja el pitch en el Canvas.
     * @param g
     * @param posX
     * @param posY
     */
    public void drawPitch(Graphics g, int posX, int posY, boolean revert)
    {
        pitchLayer.setPosition(posX, posY);
        pitchLayer.paint(g);
    }

    /**
     * Pinta la posición de cada jugador.
     * El punto de pivote del jugador es justo en la mitad de la sombra.
     * @param g
     */
    public void drawPlayers(Graphics g, int posX, int posY, boolean revert)
    {
        for(int i = 0; i < players.length; i++)
        {
            int x = players[i].getPosition().getTileX() + posX - 12;
            int y;
            // The mirrored view flips y around the 384-pixel pitch height.
            if(revert)
                y = (384 - players[i].getPosition().getTileY()) + posY - 12;
            else
                y = players[i].getPosition().getTileY() + posY - 12;
            
            // Skips players whose 24x24 box lies fully outside 0..maxX by 0..maxY.
            if(x > maxX || y > maxY || x + 24 < 0 || y + 24 < 0)
                continue;

            int index;
            if(revert)
                index = players[i].getMirroredFrameIndex();
            else
                index = players[i].getFrameIndex();
            // This computes index * 6. In the order drawRegion takes them, record bytes 0-1 are
            // the size, 2-3 the draw offset and 4-5 the source position.
            index = (index << 2)+(index << 1);

            // Image 0 is used for reversed players and image 1 otherwise.
            Resources.drawRegion(g, x + spriteData[index + 2], y + spriteData[index + 3], playerImages[(players[i].isReversed() ? 0 : 1)], spriteData[index + 4], spriteData[index + 5], spriteData[index], spriteData[index + 1]);
            
        }

        int x = ball.getPosition().getTileX() + posX - (BallImageWidth >> 1);
        int y;

        if(revert)
            y = (384 - ball.getPosition().getTileY()) + posY - (BallImageHeight >> 1);
        else
            y = ball.getPosition().getTileY() + posY - (BallImageHeight >> 1);
        
        // Ball frames are 8x8 and stacked vertically, so frame n starts at y = n*8.
        Resources.drawRegion(g, x, y, ballImage, 0, ball.getFrame() << 3, BallImageWidth, BallImageHeight);
    }

    /**
     * Fija los límites de la zona visible.
     */
    public void setBounds(int maxX, int maxY)
    {
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Asigna los colores de los equipos.
     */
    public void setKitColors(int kitA, int kitB)
    {
        kitColors = new int[2];
        // Team indices 0 to 7 pick a palette colour; if both colours match, team B takes its
        // fallback. Example: teams 0 and 5 are both blue, so team 5 wears white.
        kitColors[0] = palette[kitIndexA[kitA]];
        kitColors[1] = palette[kitIndexA[kitB]];
        if(kitColors[1] == kitColors[0])
            kitColors[1] = palette[kitFallbackIndex[kitB]];//asignar color alternativo si los dos equipos coinciden
    }

    /** 
     * Carga las imagenes de los jugadores.
     * @throws Exception
     */
    public void loadPlayerImages() throws Exception
    {
        playerImages = new Image[2];
        Resources.loadImages(playerImages, "/player.png", kitColors);
    }

    
    /** Ancho del mapa en tiles.*/
    private static final int MapColumnWidth = 32; 
    /** Altura del mapa en tiles.*/
    private static final int MapRowHeight = 48;

    /** Número de tipos de tile en la tabla.*/
    private static final int BigTileCount = 152;

    /** Ancho de cada tile en pixeles.*/
    private static final int MapTileWidth = 8;
   
    /** Altura de cada tile en pixeles.*/
    private static final int MapTileHeight = 8;
	

    /** Dimensiones en pixeles de la pelota.*/
    private static final int BallImageWidth = 8;
    private static final int BallImageHeight = 8;
}
