/*
 * Keeps a 3D grid of bubbles indexed [row][column][layer] in static state, plus a frame of wall
 * quads drawn around the grid. The constructor stores the dimensions and either creates the grid
 * or refills the existing one. It then computes the bottom-left corner that centres the grid on
 * the origin, positions the bubbles, builds the walls, and leaves both groups hidden. Every
 * placement goes through voxelToCoordinates. addLayer pushes bubbles one layer deeper and fills
 * layer 0. Bubble ids are three 1-based digits (row, column, layer), which getBubble and the get*
 * helpers parse back into indices.
 */
package beltador;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.VertexArray;

public class Puzzle {
    
    /**
     * These values are static, so they outlive a single Puzzle, and each new Puzzle overwrites
     * them.
     */
    public static int nRows = 0, nColumns = 0, nLayers = 0, nBubbles = 0;
    public static float bottomLeftX = 0.0f, bottomLeftY = 0.0f, bottomLeftZ = 0.0f;
    public Group bubbleGroup = new Group(), _containerGroup = new Group();
    private Group parent = null;
    // [row][column][layer]
    public static AbstractBubble[][][] iBubbles;
    public static final int MAX_ROWS = 8;
    public static final int MAX_LAYERS = 8;

    public static final float INTER_BUBBLE_DISTANCE = 0.2f;
    float wallX = 0f;
    float wallY = 0f;
    
    BubbleGunGame _game = null;

    Mesh[] walls;
    
    public Puzzle(int rows, int columns, int layers, BubbleGunGame game) {
        
        _game = game;
        
        nRows = rows;
        nColumns = columns;
        nLayers = layers;
        
        // Only the first puzzle allocates the grid. Later puzzles refill the same array using the
        // new nRows and nColumns, so those must not exceed the sizes it was first created with.
        if(iBubbles == null) {
            initBubblesRandomly();
        } else {
            resetPuzzleForNewLevel();
        }
        
        float radius = AbstractBubble.getRadius();
        
        // The total width is columns * 2r + (columns - 1) * gap, halved and negated. For example,
        // 4 columns of radius 0.3 give 2.4 + 0.6 = 3.0, so bottomLeftX is -1.5.
        bottomLeftX = -((nColumns * radius  * 2 + (nColumns - 1) * INTER_BUBBLE_DISTANCE) / 2);
        bottomLeftY = -((nRows * radius  * 2+ (nRows - 1) * INTER_BUBBLE_DISTANCE) / 2);
        bottomLeftZ = 0.0f;
        // Must come after the corner is computed. resetPuzzleForNewLevel placed its new bubbles
        // using the previous puzzle's corner, and this call moves them to the right positions.
        organizeBubbles();
        buildPuzzleContainer();
        wallX = (nColumns / 2) + 0.5f;
        wallY = (nRows / 2) + 0.5f;
        
        // Both groups start hidden; the caller turns rendering on.
        setRenderingEnabled(false);
    }
   
    public void setRenderingEnabled(boolean enabled) {
        bubbleGroup.setRenderingEnable(enabled);
        _containerGroup.setRenderingEnable(enabled);
    }

    
    /**
     * Writes four (s,t) pairs from index i: (tx1,ty1), (tx2,ty1), (tx2,ty2), (tx1,ty2). This needs
     * 8 free slots and returns the same array.
     */
    private short[] setTexel(short tx1, short ty1, short tx2, short ty2, short[] texCoords, int i) {
        
        texCoords[i] = tx1; i++;
        texCoords[i] = ty1; i++;
        texCoords[i] = tx2; i++;
        texCoords[i] = ty1; i++;
        texCoords[i] = tx2; i++;
        texCoords[i] = ty2; i++;
        texCoords[i] = tx1; i++;
        texCoords[i] = ty2;
        
        return texCoords;
    }

    private void buildPuzzleContainer() {

        // Nine slots, but index 1 is never filled. Because children are added starting with
        // walls[0], that quad becomes child 0 of the container.
        walls = new Mesh[9];
        for (int i = 0; i < walls.length; i++) {
            walls[i] = null;
        }

        short[] texCoords = {0, 1, 1, 1,
            1, 0,
            0, 0

        };
        
        walls[0] = MeshFactory.createQuad(new short[]{
                    0, 0, 0,
                    0
                }, PolygonMode.CULL_BACK, Serv.loadTransparentImage2D("/backblock1.png"), false, 1.0f, 0xFFAF0000);

        // Gives texture coordinates (0,5), (3,5), (3,0), (0,0) for the quad's four corners.
        texCoords = setTexel((short) 0, (short) 5, (short) 3, (short) 0, texCoords, 0);

        // Four vertices of two 2-byte (short) components each.
        VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
        texArray.set(0, texCoords.length / 2, texCoords);

        walls[0].getVertexBuffer().setTexCoords(0, texArray, 1.0f, null);

        // Stretched 5 units along z and turned 90 degrees about z. Its position uses integer
        // division: with 5 columns, -5 / 2 is -2, so x is -3.
        walls[0].scale(1.0f, 1.0f, 5.0f);
        walls[0].postRotate(90.0f, 0.0f, 0.0f, 1.0f);
        Serv.setObjectLocation(walls[0], -nColumns / 2 - 1, -nRows / 2, 0.0f);

        // walls 0, 2, 4 and 3 sit at the four corners (±x, ±y). Each of walls 5 to 8 duplicates
        // one of them, turns it a further 90 degrees and offsets it by one unit.
        walls[5] = (Mesh) walls[0].duplicate();
        walls[5].postRotate(90.0f, 0.0f, 0.0f, 1.0f);
        walls[5].translate(1.0f, -1.0f, 0.0f);

        walls[2] = (Mesh) walls[0].duplicate();
        walls[2].postRotate(-180.0f, 0.0f, 0.0f, 1.0f);
        Serv.setObjectLocation(walls[2], nColumns / 2 + 1, -nRows / 2, 0.0f);

        walls[6] = (Mesh) walls[2].duplicate();
        walls[6].postRotate(-90.0f, 0.0f, 0.0f, 1.0f);
        walls[6].translate(-1.0f, -1.0f, 0.0f);

        walls[4] = (Mesh) walls[0].duplicate();
        walls[4].postRotate(-180.0f, 0.0f, 0.0f, 1.0f);
        Serv.setObjectLocation(walls[4], nColumns / 2 + 1, nRows / 2, 0.0f);

        walls[7] = (Mesh) walls[4].duplicate();
        walls[7].postRotate(90.0f, 0.0f, 0.0f, 1.0f);
        walls[7].translate(-1.0f, 1.0f, 0.0f);

        walls[3] = (Mesh) walls[0].duplicate();
        Serv.setObjectLocation(walls[3], -nColumns / 2 - 1, +nRows / 2, 0.0f);

        walls[8] = (Mesh) walls[3].duplicate();
        walls[8].postRotate(-90.0f, 0.0f, 0.0f, 1.0f);
        walls[8].translate(1.0f, 1.0f, 0.0f);

        _containerGroup.addChild(walls[0]);
        _containerGroup.addChild(walls[2]);
        _containerGroup.addChild(walls[3]);
        _containerGroup.addChild(walls[4]);

        _containerGroup.addChild(walls[5]);
        _containerGroup.addChild(walls[6]);
        _containerGroup.addChild(walls[7]);
        _containerGroup.addChild(walls[8]);
        
        // Moves the whole frame 5 units along z, the same length the quads were stretched to.
        _containerGroup.translate(0.0f, 0.0f, 5.0f);                
    }
    
    /**
     * Fills four vertices with the first three bytes of Serv.IntToBytes(color). Only child 0,
     * walls[0], receives the colours.
     */
    public void setContainerColor(int color) {
        
        byte[] ccol = new byte[12];
        int j = 0;

        for (int i = 0; i < 4; i++) {
            j = i * 3;
            byte[] col = Serv.IntToBytes(color);
            ccol[j] = col[0];
            ccol[j + 1] = col[1];
            ccol[j + 2] = col[2];
        }

        VertexArray colorArray = new VertexArray(ccol.length / 3, 3, 1);
        colorArray.set(0, ccol.length / 3, ccol);

        ((Mesh) _containerGroup.getChild(0)).getVertexBuffer().setColors(colorArray);
    }
    
    /*
     * Keeps the first nLayers layers (respawning or recolouring their bubbles) and removes all the others.
     */
    public void resetPuzzleForNewLevel() {
        
        // The colour count grows with difficulty: 0 gives 3 colours, 1 gives 5, 2 gives 7.
        int[] colorArray = new int[(BubbleGunGame.difficulty + 1) * 2 + 1];
        
        for(int i = 0; i < colorArray.length; i++) {
            colorArray[i] = AbstractBubble.getColor(i);
        }
        
        // Runs over all MAX_LAYERS. Layers below nLayers are filled or recoloured, and deeper
        // layers are destroyed.
        for(int i = 0; i < nRows; i++) {
            for(int j = 0; j < nColumns; j++) {
                for(int k = 0; k < MAX_LAYERS; k++) {
                    // Called once for every cell visited, including the cells being cleared.
                    _game.updateLoaderMesh();
                    // Cells at or beyond nLayers are destroyed. This also removes bubbles that
                    // addLayer pushed deeper in the previous level.
                    if(k >= nLayers) {
                        if(iBubbles[i][j][k] != null) {
                            iBubbles[i][j][k].destroy();
                            iBubbles[i][j][k] = null;
                        }
                    } else {
                        // An empty cell gets a new random bubble at its cell position. An occupied
                        // cell keeps its bubble but gets a new random colour.
                        if(iBubbles[i][j][k] == null) {
                            int color = colorArray[Serv.Rand(colorArray.length)];
                            // Row 0, column 1, layer 2 gives id "123". Each index must stay
                            // single-digit for getBubble to parse the id.
                            String id = "" + (i + 1) + "" + (j + 1) + "" + (k + 1);

                            try {
                                iBubbles[i][j][k] = new BillboardBubble(color, id);
                                iBubbles[i][j][k].addToGroup(bubbleGroup);
                                float[] voxel = voxelToCoordinates(new int[]{i, j, k});
                                iBubbles[i][j][k].setLocation(voxel[0], voxel[1], voxel[2]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            int color = colorArray[Serv.Rand(colorArray.length)];
                            ((BillboardBubble)iBubbles[i][j][k]).changeColor(color);
                        }
                    } 
                }
            }
        }
        
        // Registers this puzzle with the bubble class.
        AbstractBubble.setPuzzle(this);
    }
            
    
    private void initBubblesRandomly() {
        
        int[] colorArray = new int[(BubbleGunGame.difficulty + 1) * 2 + 1];
        
        for(int i = 0; i < colorArray.length; i++) {
            colorArray[i] = AbstractBubble.getColor(i);
        }
        
        // The old array is always discarded here, so the null check below is always true.
        iBubbles = null;
        if(iBubbles == null) {
            iBubbles = new BillboardBubble[nRows][nColumns][MAX_LAYERS]; //[row][column][layer]
        }
        
        // Counts the starting bubbles, for example 4 x 5 x 3 = 60.
        nBubbles = nRows * nColumns * nLayers;
                
        for (int i = 0; i < nRows; i++) { 
            for (int j = 0; j < nColumns; j++) {
                for (int k = 0; k < MAX_LAYERS; k++) {
                    iBubbles[i][j][k] = null;
                }
            }
        }
        
        // Bubbles are created but not positioned here; the constructor positions them with
        // organizeBubbles once the corner is known.
        try {
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nColumns; j++) {
                    for (int k = 0; k < nLayers; k++) {
                        try {
                            _game.updateLoaderMesh();

                            int color = colorArray[Serv.Rand(colorArray.length)];
                            String id = "" + (i + 1) + "" + (j + 1) + "" + (k + 1);

                            iBubbles[i][j][k] = new BillboardBubble(color, id);
                            iBubbles[i][j][k].addToGroup(bubbleGroup);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            _game.setDebugMessage("e::" + ex.getMessage());
        }
        
        colorArray = null;
        
        AbstractBubble.setPuzzle(this);
        bubbleGroup.setRenderingEnable(true);
    }

    /**
     * Cell (0,0,0) lands at the corner plus one radius on each axis. Each step along an index adds
     * 2 * radius + INTER_BUBBLE_DISTANCE.
     */
    public static float[] voxelToCoordinates(int[] voxel) {
        float s = AbstractBubble.iRadius * 2f + INTER_BUBBLE_DISTANCE;
        return new float[] {
                bottomLeftX + AbstractBubble.iRadius + voxel[1] * s, // x
                bottomLeftY + AbstractBubble.iRadius + voxel[0] * s, // y
                bottomLeftZ + AbstractBubble.iRadius + voxel[2] * s  // z
        };
    }
    
    private void organizeBubbles() {
        

        // Every cell in the first nLayers layers must hold a bubble. A creation that failed
        // earlier leaves null, and setLocation on it would throw.
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nColumns; j++) {
                for (int k = 0; k < nLayers; k++) {
                    float[] voxel = voxelToCoordinates(new int[] {i, j, k});
                    iBubbles[i][j][k].setLocation(voxel[0], voxel[1], voxel[2]);
                    _game.updateLoaderMesh();
                }
            }
        }
    }

    /**
     * Overwrites the slot's reference without destroying any bubble already there, and adds one to
     * nBubbles.
     */
    public void addBubble(int row, int column, int layer, int color, float[] location) {
        
        try {
            iBubbles[row][column][layer] = new BillboardBubble(color, "" + (row + 1) + "" + (column + 1) + "" +  (layer + 1));

            iBubbles[row][column][layer].addToGroup(bubbleGroup);

            iBubbles[row][column][layer].setLocation(location[0], location[1], location[2]);

            AbstractBubble.setPuzzle(this);

            nBubbles++;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public boolean addLayer() {
        
        boolean gameOver = false;
        
        int k = 6;
        
        // Layers are walked from 6 down to 0, so deeper bubbles move before shallower ones take
        // their place. Any bubble found in layer 6 would enter layer 7, the last slot, and that
        // signals game over.
        for(k = 6; k >= 0; k--) {  // [row][column][layer]
            for(int i = 0; i < nRows; i++) {
                for(int j = 0; j < nColumns; j++) {
                    if(k == 6) {
                        if(iBubbles[i][j][k] != null) { gameOver = true; }
                    }
                    if(iBubbles[i][j][k] != null) {
                        iBubbles[i][j][k].shiftForward();
                        // After shiftForward, the bubble is positioned in slot k + 1, one layer
                        // deeper.
                        float[] voxel = voxelToCoordinates(new int[] {i, j, k + 1});
                        iBubbles[i][j][k + 1].setLocation(voxel[0], voxel[1], voxel[2]);
                    }     
                }
            }    
        }

        int layer = 0;
        
        // Refills layer 0 with random bubbles column by column; each call adds one to nBubbles.
        // gameOver is returned only after this refill.
        for(int j = 0; j < nColumns; j++) {
            for(int i = 0; i < nRows; i++) {
                addBubble(i, j, layer, AbstractBubble.getRandomColor(), voxelToCoordinates(new int[] {i, j, layer}));
            }
            
        }
        
        AbstractBubble.setPuzzle(this);
        
        return gameOver;
    }
    
    public AbstractBubble getBubble(String id) {
        // Parses each digit and subtracts one: id "342" gives row 2, column 3, layer 1.
        int r = Integer.parseInt(String.valueOf(id.charAt(0))) - 1;
        int c = Integer.parseInt(String.valueOf(id.charAt(1))) - 1;
        int l = Integer.parseInt(String.valueOf(id.charAt(2))) - 1;
        return Puzzle.iBubbles[r][c][l];
    }
    
    public int getRow(String id) {
        return Integer.parseInt(String.valueOf(id.charAt(0))) - 1 ;
    }
    
    public int getColumn(String id) {
        return Integer.parseInt(String.valueOf(id.charAt(1))) - 1 ;
    }
    
    public int getLayer(String id) {
        return Integer.parseInt(String.valueOf(id.charAt(2))) - 1 ;
    }
    
    public void addToGroup(Group group) {
        group.addChild(bubbleGroup);
        group.addChild(_containerGroup);
        parent = group;
    }
    
    /**
     * Needs an earlier addToGroup; otherwise parent is null.
     */
    public void removeFromGroup() {
        parent.removeChild(bubbleGroup);
        parent.removeChild(_containerGroup);
    }
    
    /**
     * Only layers below nLayers are destroyed here; deeper bubbles are left for
     * resetPuzzleForNewLevel. After the groups are nulled, this instance can no longer be used.
     * The static array survives, so the next Puzzle takes the reset path.
     */
    public void destroy() {
        
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nColumns; j++) {
                for (int k = 0; k < nLayers; k++) {
                    if(iBubbles[i][j][k] != null) {
                        iBubbles[i][j][k].destroy();
                        iBubbles[i][j][k] = null;
                    }
                }
            }
        }
    
        Serv.FreeGroup(bubbleGroup);
        Serv.FreeGroup(_containerGroup);
        
        for(int i = 0; i < walls.length; i++) { walls[i] = null; }
        removeFromGroup();
        
        bubbleGroup = null;
        _containerGroup = null;
    }
}
