/*
 * Builds a 3D menu: a ring of coloured bubbles, a text-label sprite beside each bubble, and a
 * small ring of selection markers. It also tracks which option is chosen. The constructor places
 * everything into three public groups. addToGroup attaches them to a parent, setRenderingEnabled
 * shows or hides them, and destroy frees them. next and previous move a wrap-around index that
 * getChosenMenuIndex reports; nothing here rotates the rings to match that index. The marker
 * sprite and the label appearance are static, so every Menu instance shares them until destroy
 * clears them.
 */
package beltador;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public class Menu {
    
    public Group menuPlanetsGroup = new Group(), menuLabelsGroup = new Group(), selectionGroup = new Group();
    
    /**
     * Loaded from /sol.png only by the first menu that asks for it, then reused by later menus
     * until destroy sets it back to null.
     */
    private static Sprite3D _sol = null;

    private Sprite3D _selectionSprite = null;
    private Image _img = null;
    private Image2D _img2d = null;
    private AbstractBubble _selectionBubble = null;
    private AbstractBubble[] _menuBubbles = null;
    private Sprite3D _menuPlane = null;
    /**
     * Created lazily by the first constructor and shared by every label sprite of every menu.
     */
    private static Appearance _menuPlaneApp = null;
    
    private Serv _service;
    private int _currentMenuOption = 0;
    private int _maxOptions = 0;
    public int nMenuBubbles = 0;
    public BubbleGunGame _game;
    
    public Menu(String[] menuLabels, Serv service, boolean useSolKey, BubbleGunGame game) {
        
        _game = game;
        
        _service = service;

        _menuBubbles = new AbstractBubble[menuLabels.length];
        nMenuBubbles = menuLabels.length;
        
        // Index of the last option; next and previous wrap around at this value and at 0.
        _maxOptions = menuLabels.length - 1;
        _currentMenuOption = 0;
        
        final float menuCircleRadius = 4.35f;

        // Spacing between neighbouring bubbles on the ring: 4 labels give 90 degrees, so bubble i
        // sits at i * 90 degrees on a circle of radius 4.35.
        float angleStep = (360.0f / _menuBubbles.length);
        
        if(_menuPlaneApp == null) { _menuPlaneApp = Serv.makeAppearance(null, -1, -1, true, CompositingMode.ALPHA); }
        
        for (int i = 0; i < menuLabels.length; i++) {

            service.TextWidth(menuLabels[i]);
            
            // Any exception in this block is swallowed, so a label can end up without its bubble
            // or sprite, and its _menuBubbles slot may stay null.
            try {
                _menuBubbles[i] = new BillboardBubble(AbstractBubble.getColor(i), "111");
                
                float[] location = Serv.getXyOnCirlcle(i * angleStep, menuCircleRadius);

                // The two circle values are used as x and z, so the ring lies flat. Bubbles sit at
                // y -2 and labels at y -1, which puts each label one unit above its bubble.
                _menuBubbles[i].setLocation(location[0], -2.0f, location[1]);

                _menuBubbles[i].addToGroup(menuPlanetsGroup);
                
                _img = null;
                
                // Screens wider than 200 pixels pass 2 instead of 1 to textImage.
                if(_service.LCan.screenWidth > 200) { _img = service.textImage(menuLabels[i], 2);  }
                else { _img = service.textImage(menuLabels[i], 1);  }
                
                _img2d = null;
                // The label's ARGB pixels are reordered to RGBA to match the Image2D.RGBA format.
                _img2d = new Image2D(Image2D.RGBA, _img.getWidth(), _img.getHeight(), Serv.ArgbToRgba(Serv.getArgbData(_img), _img.getWidth(), _img.getHeight()));

                _img = null;
 
                
                // An unscaled Sprite3D keeps its pixel size on screen regardless of distance, so
                // labels stay readable at any depth.
                _menuPlane = new Sprite3D(false, _img2d, _menuPlaneApp);
               
                
                _game.setDebugMessage("MENU 7 i:" + i + " 15");
                
                Serv.setObjectLocation(_menuPlane, location[0], -1.0f, location[1]);
                
                menuLabelsGroup.addChild(_menuPlane);
                
                _game.setDebugMessage("MENU 7 i:" + i + " 17");
                
            } catch (Exception ex) {
            }
        } 
        
        
        float[] center = new float[2];
        
        // The selection group goes on the same 4.35 circle at -270 degrees.
        center = Serv.getXyOnCirlcle(-270.0f, menuCircleRadius); 
        Serv.setObjectLocation(selectionGroup, center[0], -1.0f, center[1]);
        center = null;
 
        /* Turn the bubble ring and the label ring to the same starting orientation */
        menuPlanetsGroup.postRotate(-(_menuBubbles.length * angleStep - 270), 0, 1, 0);
        // Because length * angleStep is 360 whenever there is at least one label, both rings turn
        // by -(360 - 270) = -90 degrees.
        menuLabelsGroup.postRotate(-(_menuBubbles.length * angleStep - 270), 0, 1, 0);
        
        // Shifts the label ring one unit along -z relative to the bubble ring.
        menuLabelsGroup.translate(0.0f, 0.0f, -1.0f);
        
        // Ten successive 0.8 scalings compound to 0.8^10, about 0.107 of the original size,
        // applied equally to both rings.
        for (int i = 0; i < 10; i++) {
            menuPlanetsGroup.scale(0.8f, 0.8f, 0.8f);
            menuLabelsGroup.scale(0.8f, 0.8f, 0.8f); 
        }
          
        /* Selection icon group */

        int nSelectionBubbles = 7;
        
        if(useSolKey) {
            // With the marker-sprite option, the marker ring has 5 entries instead of 7.
            nSelectionBubbles -= 2;
            
            try {
                // If loading fails, the IOException leaves _sol null, and the loop below then adds
                // no markers at all.
                if (_sol == null) {
                    _sol = new Sprite3D(true, new Image2D(Image2D.RGBA, Image.createImage("/sol.png")), Serv.makeAppearance(null, -1, -1, true, CompositingMode.ALPHA));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        // Seven markers are 360 / 7 degrees apart, five are 72.
        float selAngleStep = (360f / nSelectionBubbles);
        for (int i = 0; i < nSelectionBubbles; i++) {
            try {
                if(useSolKey) {
                    if (_sol != null) {
                        // Each marker is a separate duplicate, because a scene-graph node can
                        // belong to only one parent group.
                        _selectionSprite = (Sprite3D) _sol.duplicate();
                        float[] location = Serv.getXyOnCirlcle(i * selAngleStep, 1.2f);
                        Serv.setObjectLocation(_selectionSprite, location[0], -1.0f, location[1]);
                        selectionGroup.addChild(_selectionSprite);
                    }
                } else {
                    // Without the sprite option, the markers are red bubbles scaled to 0.3 on a
                    // circle of radius 1.2 around the selection group's origin.
                    _selectionBubble = new BillboardBubble(AbstractBubble.RED, "111");
                    _selectionBubble.scale(0.3f, 0.3f, 0.3f);
                    float[] location = Serv.getXyOnCirlcle(i * selAngleStep, 1.2f);
                    _selectionBubble.setLocation(location[0], -1.0f, location[1]);
                    _selectionBubble.addToGroup(selectionGroup);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
    
    /**
     * All three groups become children of the given group, so the menu must have been built and
     * not yet destroyed.
     */
    public void addToGroup(Group group) {
        group.addChild(menuPlanetsGroup);
        group.addChild(menuLabelsGroup);
        group.addChild(selectionGroup);
    }
    
    /**
     * Each removal has its own try, so a failure in one group does not skip the rest. The groups
     * are removed from _game.iWorld, whichever group addToGroup used. Afterwards the group fields
     * are null, so addToGroup and setRenderingEnabled would throw. Clearing the static _sol and
     * _menuPlaneApp makes the next Menu load them again.
     */
    public void destroy() {
        try {
            Serv.FreeGroup(menuPlanetsGroup);
            _game.iWorld.removeChild(menuPlanetsGroup);
        } catch(Exception ex) { }

        try {
            Serv.FreeGroup(menuLabelsGroup);
            _game.iWorld.removeChild(menuLabelsGroup);
        } catch(Exception ex) { }

        try {
            Serv.FreeGroup(selectionGroup);
            _game.iWorld.removeChild(selectionGroup);
        } catch(Exception ex) { }
        
        try {
            _sol = null;
            _selectionSprite = null;
            _selectionBubble = null;
            _img = null;
            _img2d = null;
            
            for(int i = 0; i < _menuBubbles.length; i++) { _menuBubbles[i] = null; }
            
            _menuPlane = null;
            _menuPlaneApp = null;

        } catch(Exception ex) { }
        
        try {
            menuPlanetsGroup = null;
            menuLabelsGroup = null;
            selectionGroup = null;
        } catch(Exception ex) { }
        System.gc();
    }
    
    public void setRenderingEnabled(boolean enabled) {
        selectionGroup.setRenderingEnable(enabled);
        menuLabelsGroup.setRenderingEnable(enabled);
        menuPlanetsGroup.setRenderingEnable(enabled);
    }

    /**
     * Wraps from the last option to the first: with 4 labels, 3 becomes 0.
     */
    public void next() {
        if (_currentMenuOption == _maxOptions) {
            _currentMenuOption = 0;
        } else {
            _currentMenuOption++;
        }
    }

    /**
     * Wraps from the first option to the last: with 4 labels, 0 becomes 3.
     */
    public void previous() {
        if (_currentMenuOption == 0) {
            _currentMenuOption = _maxOptions;
        } else {
            _currentMenuOption--;
        }
    }  
    
    public int getChosenMenuIndex() {
        return _currentMenuOption;
    }
  
}
