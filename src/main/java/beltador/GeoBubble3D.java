/*
 * Builds one shot bubble as an M3G group. It is either a single billboard bubble of random color
 * or a bonus shape made of a bubble and four pyramids, and unless it is a preview it also carries
 * a projector line of 16 small bubbles. The constructor builds the geometry, attaches the
 * projector group and adds the whole group to the parent. Movement, orientation and visibility act
 * on the group as a whole. The projector shows its first nProjectorBubbles bubbles and hides the
 * rest by clearing their sprite appearance; addProjectorBubbles and removeProjectorBubbles move
 * that boundary.
 */
package beltador;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

public class GeoBubble3D
{
	public static final int GEOM_NONE = 0;
	public static final int GEOM_BONUS = 1; 
	static final int BASE_ID = 811;
	

	public AbstractBubble bubble3D = null;
	public int bubbleCount= 0;
	/**
	 * createGeometry replaces this group, so anything added to this first instance is lost.
	 */
	private Group _geoGroup=new Group();

	/**
	 * createPrjector replaces this group for non-preview bubbles; previews keep this empty,
	 * unattached group.
	 */
	public Group projectorGroup = new Group();
	
	public int myGeometry = GEOM_NONE;
	public boolean isBonus = false;
	
	public float[] directionVec 			= new float[3];
	public float[]	velocityVec 			= new float[3];
	public float[]	accelVec				= new float[3];
	public Transform projectorTr			= new Transform();
	/**
	 * Number of visible projector bubbles, from 0 to 16.
	 */
	public int nProjectorBubbles			= 10;
	public Appearance projectorBubbleApp	= null;
	
	private Mesh pyramid 					= null;
	private Mesh pyr2 						= null;
	private Mesh pyr3 						= null;
	private Mesh pyr4 						= null;
		
	public GeoBubble3D(int geometry, Group parent, int color, boolean isPreview, boolean isBonusBubble )
	{
		myGeometry = geometry;
		createGeometry( geometry, isPreview,  color );
		
		// This runs after createGeometry, so the projector group created there is the one
		// attached.
		if( !isPreview )
			_geoGroup.addChild( projectorGroup );
		
		addToGroup(parent);
	}

	public Appearance geoBubbleApp = null;
	
	private void createGeometry(int geometry, boolean isPreview, int color )
	{
		switch(geometry)
		{
			case GEOM_NONE:
				
				bubbleCount = 1;

				try
				{
					_geoGroup = new Group();
					bubble3D = null;
					// The color argument is not used here; AbstractBubble.getRandomColor picks the
					// color.
					bubble3D = new BillboardBubble( AbstractBubble.getRandomColor(), Integer.toString(BASE_ID) ) ;
					bubble3D.setUserId(BASE_ID);
					bubble3D.addToGroup(_geoGroup);	
					if(!isPreview)
						createPrjector( _geoGroup, bubble3D.iColor, 0, 0 );	
				}
				catch( Exception e )
				{}
			break;
			case GEOM_BONUS:
				isBonus=true;
				bubbleCount = 1;
			try
			{
				
				
				bubble3D = null;
				_geoGroup = new Group();
				bubble3D = new Bubble3D( color, Integer.toString(BASE_ID) );
				
				// four pyramids rotated around the z axis form the bonus shape
				pyramid=MeshFactory.createpyramid(PolygonMode.CULL_BACK);
				// Each pyramid is scaled and flipped 180 degrees about x before it is duplicated,
				// so the copies start from that pose and then turn about z by 90, -90 and -180
				// degrees.
				pyramid.scale(0.24f, 0.48f, 
						0.24f);
				pyramid.postRotate(180,1.0f,0.0f,0);
				
				// The appearance uses the bubble's color and is set before duplication, so every
				// copy starts with it.
				pyramid.setAppearance(0,Serv.makeAppearance(null, Material.DIFFUSE, bubble3D.iColor,false,-1));
				
				pyr2=(Mesh)pyramid.duplicate();
				pyr2.postRotate(90,0.0f,0.0f,1.0f);
				
				pyr3=(Mesh)pyramid.duplicate();
				pyr3.postRotate(-90,0.0f,0.0f,1.0f);
				
				pyr4=(Mesh)pyramid.duplicate();
				pyr4.postRotate(-180,0.0f,0.0f,1.0f);
				
				_geoGroup.addChild(pyramid);
				_geoGroup.addChild(pyr2);
				_geoGroup.addChild(pyr3);
				_geoGroup.addChild(pyr4);
						
				bubble3D.setUserId(BASE_ID);
				
				if(!isPreview)
					createPrjector( _geoGroup, bubble3D.iColor, 0, 0 );
			}
			catch( Exception e )
			{}
			break;
			default:
				// An unknown geometry builds a plain bubble, while myGeometry keeps the value
				// given.
				createGeometry(GEOM_NONE,isPreview,color);
			break;
		}
	}
	
	public void translate(float x, float y, float z)
	{
		if(_geoGroup != null)
			_geoGroup.translate(x, y, z);
	}
	
	public void setLocation(float x, float y, float z)
	{
		if(_geoGroup != null)
			Serv.setObjectLocation(_geoGroup, x, y, z);
	}
	

	
	public void setRenderingEnabled( boolean isEnabled )
	{	
		projectorGroup.setRenderingEnable( isEnabled );
		_geoGroup.setRenderingEnable( isEnabled );
	}
	
	public void translateGeoBubble(int bubbleId, float x, float y, float z)
	{
		_geoGroup.translate( x, y, z );
		
	}
	
	public float[] getBubbleLocation(int bubbleId) 
	{
		Node n = null;
		
		// With bubbleCount 1 this is a single find; a missing id leaves n null and the next line
		// throws NullPointerException.
		for (int i = 0; i < bubbleCount && n == null; i++) 
			n = (Node) (_geoGroup.find(bubbleId));

		Transform t = new Transform();
		// The transform goes into the grandparent's space, and the translation sits in entries 3,
		// 7 and 11 of the row-major 4x4 matrix.
		n.getTransformTo(n.getParent().getParent(), t);
		float[] transformMatrix = new float[16];
		t.get(transformMatrix);
		return new float[]{ transformMatrix[3], transformMatrix[7], transformMatrix[11] };
	}

	public void scale( float x, float y, float z )
	{
		if( bubble3D != null )
			bubble3D.scale(x, y, z);
	}

	public float orientation = 0.0f;
		
	public void setOrientation( int bubbleId, float angle, int x, int y, int z )
	{
		if(_geoGroup != null)
			_geoGroup.setOrientation(angle, x, y, z);
	}
	
	public float getOrientation()
	{
		float[] orientation = new float[4];
		// M3G fills the angle first and then the axis, so entry 0 is the angle in degrees.
		_geoGroup.getOrientation(orientation);
		return orientation[0];
	}
	
		
	/**
	 * Makes bubbles with user ids 1..16, scaled to 0.2 and spaced one unit apart along -z. Bubbles
	 * with i >= nProjectorBubbles start hidden, so with the default of 10 the ids 11 to 16 are
	 * hidden.
	 */
	private void createPrjector( Group group, int color, float xTranslation, float zTranslation )
	{		
		projectorGroup = new Group();
		try 
		{
			for (int i = 0; i < 16; i++) 
			{	
				AbstractBubble bubble = new BillboardBubble( color, "111" );

				// The appearance is captured before the hiding step below, so it comes from the
				// first bubble even when nProjectorBubbles is 0.
				if( projectorBubbleApp == null )
					projectorBubbleApp = bubble.bubbleSprite.getAppearance();
				
				if( i >= nProjectorBubbles )
					bubble.bubbleSprite.setAppearance(null);
				
				bubble.setUserId(i + 1);
				
				bubble.scale(.2f, .2f, .2f );
				
				bubble.translate(xTranslation, 0, zTranslation - i);
				
				bubble.addToGroup(projectorGroup);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Restores the shared appearance on ids nProjectorBubbles + 1 to nProjectorBubbles + n. An id
	 * above 16 makes find return null, which then throws.
	 */
	public void addProjectorBubbles( int nBubblesToAdd, int color )
	{
		for( int i = 0; i < nBubblesToAdd  ; i ++ )
			((Sprite3D)projectorGroup.find( nProjectorBubbles + i + 1 ) ).setAppearance(projectorBubbleApp);
		
		nProjectorBubbles+= nBubblesToAdd ;
	}
	
	
	/**
	 * Hides ids counting down from nProjectorBubbles. For example, from 10 with 3 removed, ids
	 * 10, 9 and 8 are hidden and the count becomes 7.
	 */
	public void removeProjectorBubbles( int nBubblesToRemove )
	{
		for( int i = nProjectorBubbles; i > nProjectorBubbles - nBubblesToRemove; i -- )
			((Sprite3D)projectorGroup.find( i ) ).setAppearance( null );
		
		nProjectorBubbles-= nBubblesToRemove;
	}
	
	
	public void addProjector()
	{
		// M3G rejects a child that already has a parent, so removeProjetors must run first if the
		// group is still attached.
		_geoGroup.addChild(projectorGroup);
	}
	
	public void removeProjetors()
	{
		try
		{
			// The group is detached from whatever parent it has, and any failure is ignored.
			Group parent = (Group)projectorGroup.getParent();
			if( parent != null )
				parent.removeChild(  projectorGroup );
		}
		catch( Exception e )
		{
			
		}
		
	}
	
	public void scaleProjectorGroup( float x, float y, float z )
	{
		if( projectorGroup != null )
			projectorGroup.scale( x, y,z );
	}


	
	public void addToGroup( Group group )
	{
		// bubbleCount is 1 in both geometries, so the group is added once.
		for( int i = 0; i < bubbleCount; i ++ )
			group.addChild(_geoGroup);	
	}
	
	public void removeFromGroup()
	{
		for( int i = 0; i < bubbleCount; i ++ )
			((Group)_geoGroup.getParent()).removeChild(_geoGroup);	
	}
	
	
	public void destroy()
	{
				
		// Only the bonus shape frees its group through Serv.FreeGroup before the shared teardown
		// below.
		if( myGeometry==GEOM_BONUS )
		{
			try
			{
				
				Serv.FreeGroup(_geoGroup);
			}
			catch( Exception e )
			{
				
			}
			
		}
				

		try
		{
			if( bubble3D != null )
			{
				bubble3D.destroy();
				bubble3D = null;
			}
			
			// This throws if the group has no parent, and the catch absorbs it.
			removeFromGroup();
			
		}
		catch( Exception e )
		{}
		
	}

}
