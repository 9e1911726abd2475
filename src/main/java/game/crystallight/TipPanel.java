/*
 * Builds and paints a pop-up info panel of up to 24 stacked text labels and a few pictures, chosen
 * by a numeric tip type. showTip picks the row of text templates for that type and fills the
 * placeholders from a crystal, a monster, the level's wave table, the saved game values or the
 * passed number. A parallel style row then colours, sizes and stacks each label and places any
 * pictures. draw paints a translucent box that can grow out of an anchor point, and only after
 * that growth has finished the title, labels and pictures. setGame must be called before the build
 * tips that read save data, and setAnchor before showTip, since showTip reads the anchor to decide
 * whether to slide.
 */
package game.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.TextLabel;
import alrorio.crystallight.Game;

/**
 * One instance keeps its labels and sprites for its whole life; each showTip call rewrites their
 * text, colour, size and position instead of creating new ones.
 */
public class TipPanel {

    /**
     * Shared by all panels and read only by the build-tower and build-puddle tips, which take
     * their mana cost from its save data; it stays null until setGame runs.
     */
    private static DefGame game=null;
    public static void setGame(DefGame defGame)
    {
        game=defGame;
    }

    /**
     * Fixed pool of labels reused by every tip; no message row may hold more than 24 lines, and
     * the longest, the shield tip, holds 14.
     */
    private TextLabel labels[]=new TextLabel[24];
    
    /**
     * Indexed by tip type; each inner array lists the panel's lines top to bottom, and a line with
     * format placeholders is filled by showTip before display. Empty strings still take a label
     * and a style entry, and so still add their jump to the panel height.
     */
    private static final String messages[][]={
        {"Crystal level %d", "Attack: %d-%d", "Firing speed: +%d of %d",
        "Range: +%d of %d", "Fire:", "%d%% chance for %d flame damage", "Acid:", "%d/sec damage for %.1f sec",
        "Frost:", "slows down by %d%% for %.1f sec"},
        {"%s", "Health: %d/%d", "Mana for kill: %d", "Defence points dec: %d", "Acid damage: %d/sec",
        "Frozen: %d%% slow down"},
        {"Build Tower", "Mana cost: %d", "Touch this button and then", "any green place", "on the map.",
        "Each new tower costs more"},
        {"Build Puddle", "Mana cost: %d", "Slows down monsters.",
        "Touch this button and then\nany green place\non the road.", "Each new puddle costs more"},
        {"Increase Range", "Mana cost: %d", "Each time you enchant a crystal,", "its attack radius",
        "increases by 1.", "Maximal number of these spells", "for Crystal level %d: +%d"},
        {"Increase Firing Speed", "Mana cost: %d", "Each time you enchant a crystal,", "its firing speed",
        "increases by 1.", "Maximal number of these spells", "for Crystal level %d: +%d"},
        {"Magic Shield", "protects the castle", "If Iron Monsters reach", "the castle gates, only",
        "the shield can save people!", "Each monster takes some", "defence points and then the",
        "shield throws it back to origin.", "You can increase defense", "by tapping on the shield.",
        "1 defense point costs 10 mana", "If you don\u2019t have enough defense", "points to beat off a monster,",
        "you will lose."},
        {"Crystal Mine", "massive burst",
        "Tap on this button and then\ntap on any place of the road\nto put the mine.\nSelected crystal\nwill turn into a mine\nIf any monster reaches\nthe mine, it explodes and\ndestroys the monsters around it.\nRange and damage\ndepend on the crystal's power\nand effects",
        "No mana is needed"},
        {"Vortex", "Mana cost: %d",
        "%d%% chance to baffle a monster:\nmonster in vortex changes direction\nto opposite for 3 seconds.\nIt collapses after %d monsters\nrun through it",
        "Tap on this button and then\ntap on any place of the road\nto put the vortex.", ""},
        {"Next Wave: %d of %d", "Monster type: %s", "Quantity: %d", "Health: %d"},
        {"Create Crystal", "Mana cost: %d",
        "Tap on a cell once:\nall available crystals are blinking.\nThen tap on the blinking shape\nto create a new crystal",
        ""},
        {"Welcome to\nCrystallight tutorial!",
        "The gates of the Human Castle\nare broken by the spies of\nMechanical Lord!",
        "Mage, you must destroy\nall Iron Monsters running from\nthe Underground Forge\nbefore they break through\nHuman Castle gates!",
        ""},
        {"There is one magical tower \nalready on the map. Plug a crystal\ninto it to be able to attack the enemy",
        ""},
        {"First of all create a crystal.\nLook at the Crystals Palette.\nIt has 6 cells for creating crystals\nand the Magic Cell in the center.\nTap on any cell (not the Magic Cell)\nonce and then choose\na crystal you want to create.\nIt costs 150 mana points",
        ""},
        {"Crystals may be of 4 types:", "Power", "Fire", "Acid", "Ice",
        "Red crystals have the\nmost powerful shots,\nwhile the others have additional\neffects that affect the enemy",
        ""},
        {"Attention!",
        "Press the (?) button\nand then tap on any object\n(Crystal, Monster, Magic Shield,\nWaves Indicator, Vortex, or\na button) to see\nits details.",
        "To learn about the shield,\nperform the action\nand tap on it.", "", ""},
        {"It's time to eliminate the first\nwave of Iron Monsters!\nEach destroyed monster\ngives you score points and mana.\nYou can freely move\ncrystals between\ntowers and palette.",
        "Place the crystal on the tower", "by tapping on the crystal\nand then the tower.", ""},
        {"Well done!\nNow take a look at the\nUnderground Forge.\nLook at the Waves Indicator.\nPress the (?) button\n(or press Menu-Info)\nand tap on the Waves Indicator,\nyou will see the parameters\nof the next wave.\n ",
        ""},
        {"Now you wait\nuntil the first wave reaches\nthe top of the Wave Indicator.",
        "You can force\nthe wave by tapping on\nthe Indicator, as well.",
        "If a wave is forced, you score\nincreases by value\nbased on the remained time.\nThat is a good way\nto increase your score!\nNow, force the wave\nand attack the Iron Monsters!",
        ""},
        {"Good!\nYou have overcome 'em all!\nEach killed monster increases\nthe score by\nits health points\nand gives some mana.",
        "Also, forcing waves is\na good way to be the first\namong the winners!", ""},
        {"It\u2019s time to learn how to\nbuild objects.\nYou see the\"Build Menu\"\non the map.\nPress the (?) button and\ntap on any button to learn\nabout the construction.",
        "Now try to build Tower, Vortex\nor Puddle.", ""},
        {"Pay attention: you can", "mix crystals!", "Power and effects of\nmixing crystals are combined.",
        "When crystals of the same color\nare mixed, they merge their\nattack power and effects\nwith better result.\nThough, when you mix crystals\nof different colors,\nyou create a crystal with\nmultiple effects",
        "Create a new crystal and\nplace it into the Magic Cell\nin the center of the palette.\nThen put another crystal there",
        ""},
        {"While 2 crystals of the\nsame level are mixed,\nthe level of the crystal\nis increased.\nThe level of the Crystal\nrestricts its\nenchanting abilities,\ne.g. range of a crystal\nof level 2 can be increased\nto +3, but for level 3\nthe value is +6.",
        "", ""},
        {"When a crystal is selected,\n\"Build menu\" changes\ninto \"Enchant menu\"",
        "Press the (?) button and\nthen press any button to learn\nmore about its purpose.",
        "Now, enchant your Crystal\nto increase range\nor firing speed\nat your choice.", ""},
        {"Any crystal can be turned\ninto a mine.\nIt\u2019s a powerful weapon of\nmass destruction within\nthe crystal range. It\u2019s damage\nbased on power, level,\nfiring speed and effects\nof the Crystal.",
        "Now create a Crystal Mine\nand place it anywhere\non the road.", "", ""},
        {"Excellent!\nNow you know the basics\nof this game.",
        "To practice, play this easy\ntutorial level with\n20 waves and save the\nHuman Castle from\nIron Monsters!",
        "Good luck!", ""},
        {"Mana Flow", "Each level of this\nskill increases the maximal and the\ninitial amount of mana",
        "Next level cost: %d\nskill points", ""},
        {"Defender",
        "Increases initial\ndefense points\n(+10 per skill level)\nAlso saves +5%, per level,\nof the defense points from\nlast battle in addition to\nthe initial amount",
        "Next level cost: %d\nskill points", ""},
        {"Requital Power", "Increases mana per kill\nby 5% per skill level", "Next level cost: %d\nskill points",
        ""},
        {"Skilful Builder", "Build towers and\npuddles for lower price\n(-10% per skill level)",
        "Next level cost: %d\nskill points", ""},
        {"Vortex Master", "Increases vortex life:\nvortex can resist\n+5 monsters per skill level",
        "Next level cost: %d\nskill points", ""},
        {"Connection Error", "Cannot connect to\nonline score system\nCheck your Internet\nconnection or try later",
        ""},
        {"Mech Lord", "", "",
        "What a madman going\nto disturb my plans?\nWell, my Drillers will \nteach you a lesson!\nHa-ha!", ""},
        {"Mech Lord", "", "",
        "What?!\nAre you still there?!\nTremble now!\nYou\u2019ll see the Bosses!\nThey are strong and resistant\nto Vortexes.\nThey'll be your last nightmare!",
        ""},
        {"Mech Lord", "", "", "Enough!\nGet ready for your\nlast battle, mage!\nYou don\u2019t have a chance!", ""},
        {"Skills",
        "Use skill points to\nupgrade your skills.\nEach next star costs more.\nPress the (?) button and tap\non any skill to see details",
        ""}, {"Vortex", "Charges left: %d", "%d%% chance to change\nmonster's direction\nfor 3 sec", ""},
        {"Not enough skill points\nto upgrade this skill",
        "Press the (?) button\nand touch a skill\nto see details", ""}, {"Create a crystal", ""},
        {"Place the crystal to the tower", ""}, {"Force the wave to get\nadditional score!", ""},
        {"Mix Crystals in the Magic Cell.\nCrystals of the same color",
        "merge their attack power and\neffects with better result.",
        "Though, when you mix crystals\nof different colors,\nyou create a crystal with\nmultiple effects", ""},
        {"Attention!",
        "Press the (?) button\nand then tap on any object\n(Crystal, Monster, Magic Shield,\nWaves Indicator, Vortex, or\na button) to see\nits details.",
        "", ""}, {"Reinforce the Magic\nShield to improve the\ncastle\u2019s protection", ""},
        {"Play Tutorial to learn more", ""}, {"Normal speed/High speed", ""}
    };
    
    /**
     * Row n styles messages[n], three ints per line: line i reads its jump at 3*i, its colour or
     * picture code at 3*i+1 and its size at 3*i+2. The last line has no trailing jump, so a row
     * with k lines holds 3*k ints. Jumps are gaps from the previous text line, not absolute
     * positions.
     */
    private static final int styleTable[][]={
    //jump,color,size
    //a negative color shows picture -(color+1), the size being its x offset
           {0, 0xFFFFFF,22,44, 0xFF3000,19,25,  0xFFF000,19,25,  0x31FF1C,19,52, 
                      0xFF8000,19,25, 0xFF8000,19,25,  0xC8FF19,19,25,
                      0xC8FF19,19,25,  0x00B4FF,19,25,  0x00B4FF,19 },
           {0, 0xFFFFFF,22,44, 0xFF3C00,19,25, 0x00B4FF,19,25,  0xFC20FF,19,52, 
                      0xB2FF0C,19,25, 0xA0A0FF,19 },
           {0, 0xFFFFFF,22,36, 0x00A0FF,19,36, 0xFFFF80,19,25,  0xFFFF80,19,25,  0xFFFF80,19,25,
                                                                               0x40A0FF,19 },
           {0, 0xFFFFFF,22,36, 0x00A0FF,19,44, 0xFFFF80,19,25,  0xD0FF80,19,70,  0x40A0FF,19 },
           {0, 0xFFFFFF,22,32, 0x00A0FF,19,32, 0xFFFF80,19,25,  0xFFFF80,19,25,  0xFFFF80,19,25,
                      0xFF6000,19,25, 0xFF6000,19 },
            {0, 0xFFFFFF,22,32, 0x00A0FF,19,32, 0xFFFF80,19,25,  0xFFFF80,19,25,  0xFFFF80,19,25,
                      0xFF6000,19,25, 0xFF6000,19 },
           {0, 0xFFFFFF,22,24, 0xFF1000,19,24, 0xFFFF80,19,22,  0xFFFF80,19,22,  0xFFFF80,19,22,
                       0xFFFF80,19,22, 0xFFFF80,19,22, 0xFFFF80,19,25,  0x80FFFF,19,22,
                                         0x80FFFF,19,25, 0x0080FF,19,28 ,0xFF8080,19,22,
                                                    0xFF8080,19,22,  0xFF8080,19},
           {0, 0xFFFFFF,22,36, 0xFF8000,19,30, 0xB0B090,19,240,    0x00A0FF,19 },
           {0, 0xFFFFFF,22,36, 0x0080FF,19,30, 0xFF8000,19,120, 0xB0B090,19,60,  0x00A0FF,19 },
           {0, 0xFFFFFF,22,64, 0x3060FF,19,28,0x40E010,19,26,  0xFF4020,19 },
           {0, 0xFFFFFF,22,36, 0x3060FF,19,28, 0xD0D080,19,75, 0xD0D080,19},
           {0, 0xFFFFFF,19,50, 0xFFEE80,19,130,0x80FEFF,19,100, 0x80FEFF,19 },
           {0, 0xFFEE80,19,60, 0xFFEE80,19 },
           {0, 0xFFEE80,19,180, 0xFFEE80,19 },
           {0, 0xFFEE80,19,30,0xFF2010,19,22,  0xFFFF00,19,22, 0x00FF00,19,22,  0x1040FF,19,26, 
                       0xFFEE80,19,80, 0xFFEE80,19 },
           {0, 0xFFAA40,19,25, 0xFFEE80,19,180,0xFFDDFF,19,240, -3,-68,165, 0xFFEE80,19},
           {0, 0xFFEE80,19,170,0xFFEEFF,19,30,  0xFFEE80,19,45,  0xFFEE80,19 },
           {0, 0xFFEE80,19,180, 0xFFEE80,19 },
           {0, 0xFFEE80,19,64, 0xFFFFC0,19,64, 0xFFEE80,19,140, 0xFFEE80,19 },
           {0, 0xFFEE80,19,134,0xB0DDFF,19,75, 0xB0DDFF,19},
           {0, 0xFFEE80,19,175,0xB0DDFF,19,45, 0xB0DDFF,19},
           {0, 0xFFEE80,19,30, 0xFFFFFF,19,30, 0xC0EEFF,19,50, 0xFFEE80,19,175, 0xFFDDFF,19,85, 0xF0EEFF,19 },
           {0, 0xFFEE80,19,236,-4,-84,280, 0xFFEE80,19},
           {0, 0xFFEE80,19,70, 0xFFDD00,19,90, 0xFFDDFF,19,85,0xFFDDFF,19},
           {0, 0xFFEE80,19,175,0xB0DDFF,19,228,-5,-84,124, 0xFFEE80,19 },
           {0, 0xFFDDFF,19,70, 0xFFEE80,19,110,0xFFFF00,19,40, 0xFFFF00,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,80, 0x40A0FF,19,40, 0x40A0FF,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,160, 0x40A0FF,19,40, 0x40A0FF,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,80, 0x40A0FF,19,40, 0x40A0FF,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,80, 0x40A0FF,19,40, 0x40A0FF,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,80, 0x40A0FF,19,40, 0x40A0FF,19},
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,80, 0x40A0FF,19},
           {0, 0xFFFFFF,22,10, -1,-51, 45,-2,5,142, 0xFFD000,19,95, 0xFFD000,19 },
           {0, 0xFFFFFF,22,10, -1,-51, 45,-2,5,142, 0xFFD000,19,152, 0xFFD000,19 },
           {0, 0xFFFFFF,22,10, -1,-51, 45,-2,5,142, 0xFFD000,19,95, 0xFFD000,19 },
           {0, 0xFFFFFF,22,36, 0xFFD0A0,19,120, 0x40A0FF,19 },
           {0, 0xFFFFFF,22,36, 0x20A0FF,19,36, 0xFFD0A0,19,60, 0x40A0FF,19 },
           {0, 0xFFFFFF,19,60, 0x20FFFF,19,60, 0x20A0FF,19 },
           {0, 0xFFEE80,19,20, 0xFFEE80,19 },
           {0, 0xFFEE80,19,20, 0xFFEE80,19 },
           {0, 0xFFEE80,19,40, 0xFFEE80,19 },
           {0, 0xFFEE80,19,50, 0xDDFF80,19,50, 0xFFEEFF,19,80, 0xFFEE80,19 },
           {0, 0xFFDD40,19,30, 0xDDFF80,19,205, -3,-68,280, 0xFFEE80,19 },
           {0, 0xFFEE80,19,60, 0xFFEE80,19 },
           {0, 0xFFEE80,19,20, 0xFFEE80,19 },
           {0, 0xFFEE80,19,20, 0xFFEE80,19 }
    };
    /**
     * Number of pool labels the current tip uses; draw paints only these.
     */
    private int labelCount=0;
    /**
     * Sum of the jumps of the text lines in the current tip; it sets the y of each label and the
     * height of the panel box.
     */
    private int stackHeight=0;
    /**
     * Top of the panel in layout units; showTip resets it to 50 and lowers or raises it for the
     * shield, tutorial and skill-point tips.
     */
    private int topMargin=50;
    /**
     * Current tip type, -1 until the first showTip; draw uses it for the narrow panel and the
     * per-type extras.
     */
    public int tipType=-1;
    Paint paint=new Paint();
    
    private Sprite titleSprite=null;
    
    /**
     * Pictures that style rows can reference with a negative colour code; sprite k is built from
     * imagePaths[k], so both arrays must stay the same length.
     */
    private Sprite sprites[]=new Sprite[5];
    private static final String imagePaths[]={"img/map/mlord.jpg",
        "img/map/mlord_eye.jpg","img/cardinal/tut/s1.jpg","img/cardinal/tut/s2.jpg",
        "img/cardinal/tut/s3.jpg"};
    
    /**
     * For the wave tip this holds the monster type that draw passes to Monster.drawTip; every
     * other tip just stores its extra argument here.
     */
    private int highlightIndex=0;
    /**
     * Point the panel grows out of; (-1,-1) means no anchor and makes showTip skip the slide.
     */
    private float anchorX=-1,anchorY=-1;
    /**
     * Slide progress: 1.2 at the start of a slide, counted down by draw each frame. The box sits
     * at full size once it reaches 0, and the contents appear only once it drops below -0.08.
     */
    private float slideOffset=0;
    /**
     * Amount subtracted from slideOffset per frame, times 5; at 0 the offset never changes, so the
     * panel contents never appear.
     */
    public float slideSpeed=0;

    /**
     * Prepares every label and sprite once so showTip only has to change text and style.
     */
    public TipPanel()
    {
        int i;
        for (i=0;i<labels.length;i++)
        {
            labels[i]=new TextLabel("txtInfo","abc");
            labels[i].getPaint().setSubpixelText(true);
            labels[i].getPaint().setAntiAlias(true);
            labels[i].getPaint().setDither(true);
            labels[i].getPaint().setTextAlign(Paint.Align.CENTER);
            labels[i].setColor(1.0f,1.0f,1.0f,1.0f);
            labels[i].setSize(14);
            labels[i].setFont("fonts/TANGODI_.TTF");
            // Placeholder layout with 24-unit steps; showTip overwrites position, size and colour
            // before anything is drawn.
            labels[i].setPosition(160,i*24+30);
        }
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        titleSprite=new Sprite("titLight",
                "img/cardinal/title_light.jpg");
        // The title highlight sits at (76,34) here, but showTip moves it to (76, topMargin+10) and
        // hides or shows it per tip type.
        titleSprite.setFrame(15);
        titleSprite.setPosition(76,34);

        // All pictures start hidden; showTip shows only those the current style row references.
        for (i=0;i<sprites.length;i++)
        {
            sprites[i]=new Sprite("sp"+i,imagePaths[i]);
            sprites[i].setVisible(false);
        }
    }
        
    
    /**
     * Splits a 0xRRGGBB int into three 0..1 channels and passes them after a fixed first component
     * of 1.0. For example 0xFF3000 gives r=255, g=48, b=0, so the label gets 1.0, 1.0, 0.188, 0.0.
     */
    private void applyColor(int color, TextLabel label)
    {
        // The masks drop the bits above each channel before shifting, so any alpha byte in the int
        // is ignored.
        float r=(0x00ffffff & color)>>16;
        float g=(0x0000ffff & color)>>8;
        float b=(0x000000ff & color);
        label.setColor(1.0f,r/255.0f,g/255.0f,b/255.0f);

    }
    
    /**
     * Must be called before showTip, because showTip reads the anchor only at that moment to
     * choose between a slide and an instant panel.
     */
    public void setAnchor(float x, float y)
    {
        anchorX=x;
        anchorY=y;

    }
    

    /**
     * Fills and lays out the panel for one tip type; data carries the crystal, monster or game the
     * type needs, and extra carries a number such as a wave index, a cost or a charge count.
     */
    public void showTip(int type, Object data, int extra)
    {
        // Tips with no anchor and the tutorial pages 11 to 25 start at offset 0 and skip the
        // growing slide; all others start at 1.2 and grow out of the anchor.
        if ((anchorX==-1 && anchorY==-1) || (type>=11 && type<=25))
            slideOffset=0;
        else
            slideOffset=1.2f;
        
        // Reset first so a margin changed by an earlier shield, tutorial or skill tip does not
        // carry over.
        topMargin=50;
        tipType=type;
        titleSprite.setVisible(false);
        // Stored for every type; the wave tip overwrites it below with the monster type.
        highlightIndex=extra;
        
        int i;
        int maxLabels=0;
        switch(type)
        {
            // Crystal tip: four fixed lines, then up to three effect pairs packed after them with
            // no gaps.
            case 0:
                // crystal details
                Gem g=(Gem)data;
                labels[0].setText(String.format(messages[type][0],g.data.i[2]));
                applyColor(styleTable[type][1],labels[0]);
                labels[1].setText(String.format(messages[type][1],(int)g.data.f[0],
                        (int)(g.data.f[0]+g.data.f[1])));
                applyColor(styleTable[type][4],labels[1]);
                // The second number is the enchant limit, (level-1)*3: level 1 allows +0, level 2
                // allows +3 and level 3 allows +6. The firing-speed line reads f[17] and the range
                // line below reads f[16].
                labels[2].setText(String.format(messages[type][2],(int)(g.data.f[17]),
                        (g.data.i[2]-1)*3));
                applyColor(styleTable[type][7],labels[2]);
                labels[3].setText(String.format(messages[type][3],(int)(g.data.f[16]),
                        (g.data.i[2]-1)*3));
                applyColor(styleTable[type][10],labels[3]);
                // l is the next free label; each effect present takes two labels and moves it on
                // by 2.
                int l=4;
                // Fire shows only when f[6] truncates to at least 1, so a value such as 0.7 hides
                // the pair; f[10] fills the chance and f[6] the damage.
                if ((int)(g.data.f[6])>0)
                {
                    labels[4].setText(messages[type][4]);
                    labels[5].setText(String.format(messages[type][5],
                            (int)(g.data.f[10]),
                            (int)(g.data.f[6])));
                    // Colours come from the fire slots 4 and 5 of the style row, but jump and size
                    // follow the label index, so a pair moved up keeps its own colour and takes
                    // that slot's spacing.
                    applyColor(styleTable[type][13],labels[4]);
                    applyColor(styleTable[type][16],labels[5]);
                    l=6;
                }
                // If only acid is present it lands in labels 4 and 5; if fire is also present it
                // lands in 6 and 7.
                if ((int)(g.data.f[7])>0)
                {
                    labels[l].setText(messages[type][6]);
                    labels[l+1].setText(String.format(messages[type][7],
                            (int)(g.data.f[7]),
                            g.data.f[11]));
                    applyColor(styleTable[type][19],labels[l]);
                    applyColor(styleTable[type][22],labels[l+1]);
                    l+=2;
                }
                // Frost is checked last, so with all three effects present it fills labels 8 and
                // 9, making ten lines in all.
                if ((int)(g.data.f[8])>0)
                {
                    labels[l].setText(messages[type][8]);
                    labels[l+1].setText(String.format(messages[type][9],
                            (int)(g.data.f[8]),
                            g.data.f[12]));
                    applyColor(styleTable[type][25],labels[l]);
                    applyColor(styleTable[type][28],labels[l+1]);
                    l+=2;
                }
                titleSprite.setVisible(true);                
                maxLabels=l;
                break;
            case 1:
                // monster details
                Monster m=(Monster)data;
                // The monster's name comes from Monster.NAMES, indexed by data.i[1]; health prints
                // f[3] over f[4].
                labels[0].setText(String.format(messages[type][0],
                        Monster.NAMES[m.data.i[1]]));
                applyColor(styleTable[type][1],labels[0]);
                labels[1].setText(String.format(messages[type][1],
                        (int)(m.data.f[3]),
                        (int)(m.data.f[4])));
                applyColor(styleTable[type][4],labels[1]);
                labels[2].setText(String.format(messages[type][2],
                        (int)(m.data.f[5])));
                applyColor(styleTable[type][7],labels[2]);
                labels[3].setText(String.format(messages[type][3],
                        (int)(m.data.f[6])));
                applyColor(styleTable[type][10],labels[3]);

                // Labels 4 and 5 are optional here too: acid and frozen lines appear only when
                // their values truncate to at least 1, and l tracks the next free label.
                l=4;
                if ((int)m.data.f[10]>0)
                {
                    labels[4].setText(String.format(messages[type][4],
                        (int)(m.data.f[10])));
                    applyColor(styleTable[type][13],labels[4]);
                    l=5;
                }

                if ((int)m.data.f[12]>0)
                {
                    labels[l].setText(String.format(messages[type][5],
                        (int)(m.data.f[12])));
                    applyColor(styleTable[type][16],labels[l]);
                    l=l+1;
                }
                titleSprite.setVisible(true);

                maxLabels=l;
                break;
            // Button and object tips: every line is copied as written, and then a few are
            // rewritten below with costs or crystal values.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 36:
                // buttons and objects, some with a mana cost
                maxLabels=messages[type].length;
                // The shield tip has 14 lines, so its panel starts higher, at 20 instead of 50.
                if (type==6)
                    topMargin=20;
                for (i=0;i<maxLabels;i++)
                {
                    labels[i].setText(messages[type][i]);
                    applyColor(styleTable[type][1+3*i],labels[i]);
                }
                // -1 means no cost; label 1 is reformatted only when a positive cost is found, so
                // the shield and mine tips keep their plain second line.
                int mana=-1;
                switch (type)
                {
                    case 2:
                        // Tower and puddle costs come from save slots f[4] and f[5], which need
                        // the static game set through setGame.
                        mana=(int)(game.getSaveData().f[4]);break;
                    case 3:
                        mana=(int)(game.getSaveData().f[5]);break;
                    case 4:
                    {
                        // With no selected crystal, label 6 keeps its raw template and mana stays
                        // -1, so label 1 keeps its template too.
                        Gem sGem=(Gem)data;
                        if (sGem!=null)
                            labels[6].setText(String.format(messages[type][6],sGem.data.i[2],
                                    (sGem.data.i[2]-1)*3));
                        if (sGem!=null)
                            mana=(int)(sGem.data.f[16]*25.0f)+100;
                        break;
                    }
                    case 5:
                    {
                        Gem sGem=(Gem)data;
                        if (sGem!=null)
                            labels[6].setText(String.format(messages[type][6],sGem.data.i[2],
                                    (sGem.data.i[2]-1)*3));
                        if (sGem!=null)
                            mana=(int)(sGem.data.f[17]*25.0f)+100;
                        break;
                    }
                    case 8:
                        // Vortex values scale with DefGame.Tuning.spellPower. A scale of 1.0 gives a
                        // 25% chance and collapse after 10 monsters.
                        labels[2].setText(String.format(messages[type][2],
                                (int)(DefGame.Tuning.spellPower*100*0.25f),
                                (int)(DefGame.Tuning.spellPower*10)));
                        mana=100;
                        break;
                    case 10:
                        mana=150;
                        break;
                    case 36:
                        labels[2].setText(String.format(messages[type][2],
                                (int)(DefGame.Tuning.spellPower*100*0.25f)));
                        // For the placed-vortex tip, extra is the charges left and fills the
                        // second line; only a positive count replaces its template.
                        mana=extra;
                        break;
                }
                if (mana>0)
                    labels[1].setText(String.format(messages[type][1],mana));
                titleSprite.setVisible(true);
                break;
            // Next-wave tip: data is the running DefGame and extra is the zero-based wave index.
            case 9:
                // next wave
                maxLabels=messages[type].length;
                for (i=0;i<maxLabels;i++)
                    applyColor(styleTable[type][1+3*i],labels[i]);
                // Row 4 of the level data holds eight ints per wave: entry 0 is the monster type,
                // 1 the quantity and 2 the health.
                int[][] mapData=((DefGame)data).getLevelData();
                // The index is shown one-based, and the wave count is the row length over 8: a row
                // of 160 ints with extra=0 gives "Next Wave: 1 of 20".
                labels[0].setText(String.format(messages[type][0],extra+1,
                        mapData[4].length/8));
                labels[1].setText(String.format(messages[type][1],Monster.NAMES[mapData[4][8*extra+0]]));
                labels[2].setText(String.format(messages[type][2],mapData[4][8*extra+1]));
                labels[3].setText(String.format(messages[type][3],mapData[4][8*extra+2]));
                titleSprite.setVisible(true);

                // Replaces extra with the monster type so draw can paint that monster's picture
                // under the text.
                highlightIndex=mapData[4][8*extra+0];
                break;
            // Tutorial pages, boss taunts and short hints: the text is copied as written, with no
            // placeholders filled and no title highlight.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                maxLabels=messages[type].length;
                topMargin=10;
                // The short "not enough skill points" hint is pushed lower, to 60, instead of
                // sitting near the top at 10.
                if (type==37)
                    topMargin=60;
                for (i=0;i<maxLabels;i++)
                {
                    labels[i].setText(messages[type][i]);
                    applyColor(styleTable[type][1+3*i],labels[i]);
                }
                break;
            // Skill tips: the third line is a cost template filled with extra.
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                // skills, extra is the next level cost
                maxLabels=messages[type].length;
                for (i=0;i<maxLabels;i++)
                {
                    labels[i].setText(messages[type][i]);
                    applyColor(styleTable[type][1+3*i],labels[i]);
                }
                labels[2].setText(String.format(messages[type][2],extra));
                titleSprite.setVisible(true);
                break;
            // Connection error: plain text at the default margin of 50, with no title highlight.
            case 31:
                maxLabels=messages[type].length;
                for (i=0;i<maxLabels;i++)
                {
                    labels[i].setText(messages[type][i]);
                    applyColor(styleTable[type][1+3*i],labels[i]);
                }
                break;
            default:
                maxLabels=0;
                break;
        }        
        // Only these labels are laid out and drawn; any labels past this count keep their old text
        // but are skipped.
        labelCount=maxLabels;
        
        // Running y offset of the stack, rebuilt for every tip from the style row's jumps.
        stackHeight=0;
        for (i=0;i<labelCount;i++)
        {
            // Picture entries, which have a negative colour code, do not add their jump, so the
            // next text line is spaced from the previous text line. In the boss rows the jumps 10
            // and 45 belong to the two pictures, and the stack height is 142+95=237.
            if (styleTable[type][3*i+1]>=0)
                stackHeight+=styleTable[type][3*i+0];
            // Worked case for the build-tower tip: jumps 0,36,36,25,25,25 with margin 50 put the
            // labels at y 80,116,152,177,202,227, and stackHeight ends at 147.
            labels[i].setPosition(160,stackHeight+30+topMargin);
            labels[i].setSize(styleTable[type][3*i+2]);
        }
                  
        // Hide every picture first so pictures from the previous tip do not stay on screen.
        for (i=0;i<sprites.length;i++)
            sprites[i].setVisible(false);
        // Scans every line of the message row, not only labelCount, so pictures are placed even
        // where a tip uses fewer labels.
        for (i=0;i<messages[type].length;i++)
        {
            if (styleTable[type][1+3*i]<0)
            {
                // Code -1 selects sprite 0, -2 sprite 1, -3 sprite 2 and so on; codes beyond the
                // sprite pool are ignored by the check below.
                int spriteNumber=(-styleTable[type][1+3*i])-1;
                if (spriteNumber<sprites.length)
                {
                    sprites[spriteNumber].setVisible(true);
                    // Unlike text, a picture's jump is an absolute y: the code -3 with jump 240
                    // and x offset -68 on a tutorial page with margin 10 lands at (92, 280).
                    sprites[spriteNumber].setPosition(styleTable[type][3*i+2]+160,
                            styleTable[type][3*i+0]+30+topMargin);
                }
            }
        }
        // Keeps the title highlight 10 units below the panel top, whatever the margin is.
        titleSprite.setPosition(76,topMargin+30-20);
    }

    /**
     * Call once per frame: each call advances the slide, so the frame rate and slideSpeed together
     * set how fast the panel opens.
     */
    public void draw(Canvas canvas)
    {
        int panelWidth=130;
        // The "reinforce the shield" hint uses a box 180 units wide instead of 260.
        if (tipType==43)
            panelWidth=90;
        int scale=Game.scale;
        // Every layout value, the anchor included, is multiplied by Game.scale. Anchors are
        // therefore given in the same units as label positions.
        float panelLeft=(160-panelWidth)*scale, panelRight=(160+panelWidth)*scale;
        // The box ends 10 units below the y of the last text label: for the build-tower example,
        // 50+147+40 = 237.
        float panelTop=topMargin*scale, panelBottom=(topMargin+stackHeight+30+10)*scale;

        // The offset keeps falling after 0. With slideSpeed 0.02 it loses 0.1 per frame: from 1.2
        // the box is full after 12 frames, and the contents show on frame 13 at -0.1.
        slideOffset-=slideSpeed*5.0f;
        if (slideOffset>=0)
        {
            // The square root makes the box open quickly at first; 1.2 gives about 1.095, so the
            // cap holds it at the anchor point.
            float factor=(float)Math.pow(slideOffset,0.5);
            if (factor>1.0f)
                factor=1.0f;

            // Each edge moves between its full position and the anchor point. At factor 1 all four
            // edges meet at the anchor; at slideOffset 0.25 the factor is 0.5 and each edge lies
            // halfway.
            panelLeft=(1-factor)*panelLeft+factor*anchorX*scale;
            panelTop=(1-factor)*panelTop+factor*anchorY*scale;
            panelRight=(1-factor)*panelRight+factor*anchorX*scale;
            panelBottom=(1-factor)*panelBottom+factor*anchorY*scale;
        }
        
        // In Android the top byte of the colour is alpha, so 0xD0 paints a black fill about 82%
        // opaque.
        paint.setColor(0xD0000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(panelLeft, panelTop, panelRight, panelBottom, paint);

        // The outline uses the same alpha in a pale yellow and is drawn after the fill, so it sits
        // on top of the fill's edge.
        paint.setColor(0xD0FFFFD0);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(panelLeft, panelTop, panelRight, panelBottom, paint);

        // Contents are drawn only once the box has fully opened and the offset has passed -0.08,
        // so text never shows on a box that is still growing.
        if (slideOffset<-0.08f)
        {
        titleSprite.draw(canvas);
        for (int i=0;i<labelCount;i++)
            labels[i].draw(canvas);
        // Per-type extras are drawn after the labels and before the sprite pass.
        switch(tipType)
        {
            case 32:
            case 33:
            case 34:
                // flickering eye of the lord picture
                sprites[1].setColor((float)Math.random(),1,1,1);
                break;

            case 9:
                // Draws the picture of the wave's monster type, taken from highlightIndex, 56
                // units below the panel top.
                Monster.drawTip(canvas,highlightIndex,160,topMargin+56,0);
                break;
        }
        // All five sprites are drawn; the ones this tip does not use stay hidden because showTip
        // turned them off.
        for (int i=0;i<sprites.length;i++)
            sprites[i].draw(canvas);
        
        }

    }
}
