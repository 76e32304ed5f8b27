/*
 * Models one bubble in a three-dimensional puzzle grid together with its scene-graph node, leaving
 * node creation and sizing to subclasses. Each bubble's idString holds its 1-based row, column and
 * layer as three single digits. Every grid method parses that string to index the array held by
 * the static puzzle, so setPuzzle must run before any neighbour, activation, fall or shift call.
 * Same-colour flood activation collects ids into a static vector and counter shared by all
 * bubbles. The fall methods compact a column or layer by rewriting both the grid and idString.
 */
package beltador;

import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;

public abstract class AbstractBubble {

	public static final int RED = 0xC10000;
	public static final int BLUE = 0x0000FF;
	public static final int GREEN = 0x00FF00;
	public static final int YELLOW = 0xECDC00;
	public static final int CYAN = 0x01D6CC;
	public static final int WHITE = 0xE1DDDD;

	public static final int BONUS = 0xFDFF95;
	public static final int PINK = 0xFF1493;
	
	/**
	 * Counts the seven indexed colours from RED to PINK; BONUS has no index in the colour switches
	 * below.
	 */
	public static final int NUM_COLORS = 7;

	/**
	 * Direction codes for getBubbleAt: LEFT and RIGHT change the column, UP and DOWN the row,
	 * FRONT and BACK the layer.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int UP = 2;
	public static final int DOWN = 3;
	public static final int FRONT = 4;
	public static final int BACK = 5;
	public static final String BUBBLE_2D_FILE_NAME = "/bubble_img.png";
	public String textureFilePath = null;
	public String idString = "";
	public int iColor = 0;
	/**
	 * Static, so the radius reported for every bubble is whatever the most recent subclass
	 * setRadius call left.
	 */
	protected static float iRadius = 0;
	protected Mesh bubbleMesh = null;
	protected Sprite3D bubbleSprite = null;
	public Node iNode = null;
	private Group _iGroup = null;
	
	public boolean shouldExplode = false;
	public boolean isActivated = false;
	/**
	 * Shared by all bubbles; activate only adds to this counter and to explodedBubbles, and
	 * nothing in this class resets either of them.
	 */
	public static int nActiveNeighbours = 0;
	private static Puzzle _puzzle = null;
	private boolean _isActivationRoot = false;
	
	public static Vector explodedBubbles = new Vector();
	
	/**
	 * makeBubble runs inside this constructor, before the subclass's own field initializers, so it
	 * can rely only on static state and on fields set here first. iNode then points at whichever
	 * of the mesh or the sprite the subclass built.
	 */
	public  AbstractBubble(int color, String id) throws Exception {
		iColor = color;
		makeBubble();
		iNode = bubbleMesh != null ? bubbleMesh : bubbleSprite;
		idString = id;
		setRadius();
		normalize();
	}
	
	public AbstractBubble(String texFilePath, String id) throws Exception {
		// Set before makeBubble, which reads it to choose the texture. iColor is fixed to RED so
		// that colour-to-index lookups still give 0.
		textureFilePath = texFilePath;
		iColor = RED;
		makeBubble();
		iNode = bubbleMesh != null ? bubbleMesh : bubbleSprite;
		idString = id;
		setRadius();
		normalize();		
	}
	
	protected abstract void makeBubble() throws Exception;
	protected abstract void setRadius();
	protected abstract void normalize();
	
	public static float getRadius() { return iRadius; }

	public void addToGroup(Group group) {
    	group.addChild(iNode);
    	_iGroup = group;
	}
	
	public int getColor() {
		return iColor;
	}
	
	public static void setPuzzle(Puzzle puzzle) {
		_puzzle = puzzle;
	}
	
	/**
	 * Detaches iNode from the group given to addToGroup and clears iNode in every case; the
	 * messages only report why nothing was removed. Afterwards setLocation, translate and scale
	 * fail, while getLocation and getId still work through the mesh or sprite.
	 */
	public void removeFromGroup(boolean isPuzzleBubble)
	{
		if (_iGroup != null) {
			_iGroup.removeChild(iNode);
		} else if (iNode == null) {
			System.out.println("iNode is null");
		} else if (_iGroup == null) {
			System.out.println("igroup is null");
		}
		iNode = null;
	}
	
	public void setId(String id) {
		idString = id;
	}
	
	/**
	 * Moves the bubble's node to the given location.
	 * 
	 * @param floats x, y, z.
	 */
	public void setLocation(float x, float y, float z) {
		// The move is done as a relative translate from the current position; e.g. a bubble at (1,
		// 2, 0) moved to (3, 2, 0) is translated by (2, 0, 0).
		float[] currentLocation = new float[3];
		iNode.getTranslation(currentLocation);

		translate(x - currentLocation[0], y - currentLocation[1], z - currentLocation[2]);		
	}
	
	
	/**
	 * Translates the bubble's node by dx, dy, dz.
	 */
	public void translate(float dx, float dy, float dz) {
		iNode.translate(dx, dy, dz);
	}

	public void scale(float x, float y, float z) {
		iNode.scale(x, y, z);
	}
	
	public float[] getLocation() {
		float[] currentLocation = new float[3];
		if (bubbleMesh != null) {
			bubbleMesh.getTranslation(currentLocation);
		} else {
			bubbleSprite.getTranslation(currentLocation);
		}
		return currentLocation;
	}
	
	public int getId() {
		if (bubbleMesh != null) {	
			return bubbleMesh.getUserID();
		} else {
			return bubbleSprite.getUserID();
		}
	}
	
	public void setScale(float x, float y, float z) {
		if (bubbleMesh != null) {
			bubbleMesh.setScale(x, y, z);
		} else {
			bubbleSprite.setScale(x, y, z);
		}		
	}
	
	/**
	 * Activates this bubble and, recursively, all neighbours of the same color.
	 * 
	 * @param explosionColor passed on to the activated neighbours
	 * @param isActivationRoot tells whether this activation method was
	 * called by user or by another bubble
	 */
	
	protected void activate(int explosionColor, boolean isActivationRoot) {
		// Recursive flood fill. Each visited bubble records its id, bumps the shared counter and
		// marks itself before visiting neighbours, so isActivated prevents revisits and endless
		// cycles. A neighbour is entered only when look finds it non-null and of the same iColor.
		// For example, a red bubble at "111" with a red bubble at "121" to its right activates it,
		// and that bubble then checks its own neighbours.
		int curRow = Integer.parseInt(String.valueOf(idString.charAt(0))) - 1;
		int curCol = Integer.parseInt(String.valueOf(idString.charAt(1))) - 1;
		int curLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;
				
		explodedBubbles.addElement(this.idString);
		nActiveNeighbours++;
		
		isActivated = true;
		
				
		if (look(curRow, curCol, curLayer, LEFT)) {
			if (!getBubbleAt(LEFT).isActivated) {
				getBubbleAt(LEFT).activate(explosionColor, false);
			}
		}
		if (look(curRow, curCol, curLayer, RIGHT)) {
			if (!getBubbleAt(RIGHT).isActivated) {
				getBubbleAt(RIGHT).activate(explosionColor, false);
			}
		}
		if (look(curRow, curCol, curLayer, UP)) {
			if (!getBubbleAt(UP).isActivated) {
				getBubbleAt(UP).activate(explosionColor, false);
			}
		}
		if (look(curRow, curCol, curLayer, DOWN)) {
			if (!getBubbleAt(DOWN).isActivated) {
				getBubbleAt(DOWN).activate(explosionColor, false);
			}
		}
		if (look(curRow, curCol, curLayer, BACK)) {
			if (!getBubbleAt(BACK).isActivated) {
				getBubbleAt(BACK).activate(explosionColor, false);
			}
		}
		if (look(curRow, curCol, curLayer, FRONT)) {
			if (!getBubbleAt(FRONT).isActivated) {
				getBubbleAt(FRONT).activate(explosionColor, false);
			}
		}		

	}

	/**
	 * Activates this bubble and, recursively, all its neighbours.
	 * 
	 * @param isActivationRoot tells whether this activation method was
	 * called by user or by another bubble
	 * @return false if a connected bubble lies in the first layer
	 */
	public boolean activateConnected(boolean isActivationRoot) {
		// Depth-first search over occupied neighbours of any colour. It returns false as soon as a
		// reached bubble sits in layer index 0 (id digit 1). Every bubble visited before an early
		// false keeps isActivated set, and only deactivate clears the flag.
		int curLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;	
		this._isActivationRoot = isActivationRoot;
		isActivated = true;
		if (curLayer == 0) {
			return false;
		}			
		AbstractBubble bubble = getBubbleAt(LEFT);
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		bubble = getBubbleAt(RIGHT);
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		bubble = getBubbleAt(UP);	
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		bubble = getBubbleAt(DOWN);	
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		bubble = getBubbleAt(FRONT);	
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		bubble = getBubbleAt(BACK);	
		if (bubble != null && bubble.isActivated == false) {	
			if (!bubble.activateConnected(false)) {
				return false;	
			} 
		}
		if (_isActivationRoot) {
			isActivationRoot = false;
			return true;
		}
		return true;
	}
	
	public void deactivate() {
		isActivated = false;
	}
	
	/**
	 * 
	 * @param id
	 */
	public void setUserId(int id) {
		if (bubbleMesh != null) {
			bubbleMesh.setUserID(id);
		} else {
			bubbleSprite.setUserID(id);
		}
	}
	
	public int fall() {
		// Counts every empty cell below in the same column and layer, not only adjacent ones, and
		// drops the bubble by that many rows. E.g. at row index 3 with rows 0 and 2 empty, the
		// count is 2 and the bubble moves to row index 1 (id digit 2). Only the grid and idString
		// change, not the node position. Returns -1 on the bottom row.
		int curRow = Integer.parseInt(String.valueOf(idString.charAt(0))) - 1;
		if (curRow == 0) {
			//bubble on the bottom
			return -1;
		}
		int curCol = Integer.parseInt(String.valueOf(idString.charAt(1))) - 1;
		int curLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;

		//find a place on the bottom (in case, the falling bubble is in the full column)
		int emptyCellCount = 0;
		for (int row = curRow - 1; row >= 0; row--) {		
			if (_puzzle.iBubbles[row][curCol][curLayer] == null) {
				emptyCellCount++;
			}
		}
		
		if (emptyCellCount > 0) {
			int newRow = curRow - emptyCellCount;
			idString = "" + (newRow + 1) + "" + (curCol + 1) + "" + (curLayer + 1);
			_puzzle.iBubbles[newRow][curCol][curLayer] = this;
			_puzzle.iBubbles[curRow][curCol][curLayer] = null;
		}
		return emptyCellCount;
	}
	
	/**
	 * 
	 * @return distance in number of cells that should fall. (e.g. 0 - doesn't
	 * have to fall, 2 - should fall 2 cells down) Return -1 if the bubble is 
	 * on the bottom already.
	 */
	public int fallAlongLayers() {
		// Same compaction as fall, but toward layer 0; e.g. at layer index 2 with layers 0 and 1
		// empty, the count is 2 and the new layer is 0.
		int curRow = Integer.parseInt(String.valueOf(idString.charAt(0))) - 1;
		int curCol = Integer.parseInt(String.valueOf(idString.charAt(1))) - 1;
		int curLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;
		if (curLayer == 0) {
			// bubble on the bottom
			return -1;
		}
		// find a place on the bottom (in case, the falling bubble is in the
		// full column)
		int emptyCellCount = 0;
		for (int layer = curLayer - 1; layer >= 0; layer--) {
			if (_puzzle.iBubbles[curRow][curCol][layer] == null) {
				emptyCellCount++;
			}
		}
		if (emptyCellCount > 0) {
			int newLayer = curLayer - emptyCellCount;
			idString = "" + (curRow + 1) + "" + (curCol + 1) + ""
					+ (newLayer + 1);
			_puzzle.iBubbles[curRow][curCol][newLayer] = this;
			_puzzle.iBubbles[curRow][curCol][curLayer] = null;
		}

		return emptyCellCount;
	}
	
	public void shiftForward() {
		int curRow = Integer.parseInt(String.valueOf(idString.charAt(0))) - 1;
		int curCol = Integer.parseInt(String.valueOf(idString.charAt(1))) - 1;
		int curLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;
		
		// Moves one layer toward the higher index, replacing whatever the target cell held. The
		// target layer must exist; on the last layer the array access throws
		// ArrayIndexOutOfBoundsException.
		_puzzle.iBubbles[curRow][curCol][curLayer + 1] = this;		
		_puzzle.iBubbles[curRow][curCol][curLayer] = null;
		idString = "" + (curRow + 1) + "" + (curCol + 1) + ""
		+ (curLayer + 2);		
	}
	
	public String toString() {
		return "Bubble " + idString;
	}
	
	public void setBubbleId(String bubbleId) {
		idString = bubbleId;
	}
	
	/**
	 * True only for an existing neighbour whose iColor equals that of the bubble stored at the
	 * given cell, which activate passes as its own position.
	 */
	private boolean look(int row, int col, int layer, int direction) {
		AbstractBubble neighbour = getBubbleAt(direction);
		if (neighbour != null) {
			
			if (_puzzle.iBubbles[row][col][layer].iColor == neighbour.iColor) {			
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	
	/**
	 * The index order RED, BLUE, YELLOW, GREEN, WHITE, CYAN, PINK matches getIndexFromColor and
	 * the numbered texture files; unknown indices give WHITE.
	 */
	public static int getColor(int index) {
		switch (index) {
		case 0:
			return RED;
		case 1:
			return BLUE;
		case 2:
			return YELLOW;
		case 3:
			return GREEN;
		case 4:
			return WHITE;
		case 5:
			return CYAN;
		case 6:
			return PINK;
		default:
			return WHITE;
		}
	}
	public static int getRandomColor() {
		// Passes NUM_COLORS - 4, i.e. 3, to Serv.Rand; any result outside 0 to 6 falls back to
		// RED.
		switch (Serv.Rand(NUM_COLORS - 4)) {
		case 0:
			return RED;
		case 1:
			return BLUE;
		case 2:
			return YELLOW;
		case 3:
			return GREEN;
		case 4:
			return WHITE;
		case 5:
			return CYAN;
		case 6:
			return PINK;
		default:
			return RED;
		}		
	}
	
	public static int getIndexFromColor(int color) {
		// Inverse of getColor(int) for the seven indexed colours; BONUS or any other value gives
		// -1.
		switch (color) {
		case RED:
			return 0;
		case BLUE: 
			return 1; 
		case YELLOW:
			return 2;		
		case GREEN:
			return 3;
		case WHITE:
			return 4;
		case CYAN:
			return 5;
		case PINK:
			return 6;
		default:
			return -1;
		}		
	}
	
	private int getOppositeDirection(int direction) {
		switch (direction) {
		case LEFT:
			return RIGHT;
		case RIGHT:
			return LEFT;
		case UP:
			return DOWN;
		case DOWN:
			return UP;
		case FRONT:
			return BACK;
		case BACK:
			return FRONT;
		default:
			return LEFT;
		}
	}
	
	public AbstractBubble getBubbleAt(int direction) {
		// Parses its own position, then returns the adjacent cell. It returns null when that cell
		// is empty or when the bubble lies on the grid edge in that direction. The bounds come
		// from iBubbles laid out as [rows][columns][layers].
		int myRow = Integer.parseInt(String.valueOf(idString.charAt(0))) - 1;
		int myCol = Integer.parseInt(String.valueOf(idString.charAt(1))) - 1;
		int myLayer = Integer.parseInt(String.valueOf(idString.charAt(2))) - 1;
		
		
		switch (direction) {
		case LEFT:
			if (myCol != 0) {
				return _puzzle.iBubbles[myRow][myCol - 1][myLayer];
				
			} 
			break;
		case RIGHT:
			if (myCol != _puzzle.iBubbles[0].length - 1) {
				return _puzzle.iBubbles[myRow][myCol + 1][myLayer];				
			} 
			break;
			
		case UP:
			if (myRow != _puzzle.iBubbles.length - 1) {				
				return _puzzle.iBubbles[myRow + 1][myCol][myLayer];
			} 
			break;
			
		case DOWN:
			if (myRow != 0) {
				return _puzzle.iBubbles[myRow - 1][myCol][myLayer];
			}
			break;
			
		case FRONT:
			if (myLayer != _puzzle.iBubbles[0][0].length - 1) {
				return _puzzle.iBubbles[myRow][myCol][myLayer + 1];
				
			} 
			break;

		case BACK:
			if (myLayer != 0) {
				return _puzzle.iBubbles[myRow][myCol][myLayer - 1];				
			} 
			break;

		default:
		}
		
		return null;
	}
	
	/**
	 * Detaches the node, then drops every scene reference, so later getLocation, getId or setScale
	 * calls throw NullPointerException.
	 */
	public void destroy() {
		removeFromGroup(false);//puzzleBubble
		try {
			bubbleMesh = null;
			bubbleSprite = null;
			iNode = null;
			_iGroup = null;
		} catch (Exception e) {};
	}
}
