/*
 * Bundles what one BubbleGunCanvas game needs: text drawn with a system font or a bitmap font
 * sheet, sprites drawn whole, as strip frames or flipped, a clip save ring, a buffered resource
 * reader with a packed-file fallback, PNG palette swapping, frame pacing with a pausable clock,
 * integer trigonometry from a cosine table, RecordStore wrappers and static M3G helpers. Drawing
 * goes through the static LGra. The reader keeps its cursor in shared fields, so OpenFile must
 * come before ReadByte or LineInput and CloseFile must follow, and several loaders replace DataIN.
 * setFont picks the slot that Text and TextWidth use, and LoadStrip must fill the frame tables
 * before PutBob draws a frame.
 */
package beltador;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

class Serv {

    BubbleGunCanvas LCan;

    /**
     * Graphics target shared by every drawing method here; it is static, so all Serv instances
     * draw to the same context.
     */
    static Graphics LGra;

    static final int MAX_BOB_FRAMES = 256;

    /**
     * Depth of the clip save ring; the exClip arrays hold one more slot than this, six in all.
     */
    static final int MAX_CLIP_STACK = 5;

    /**
     * Channels filled by GetRGB; each ends in the range 0..255.
     */
    int cr;
    int cg;

    int cb;

    //bob flag related
    static final int LOADBOB_MODIFYPAL = 1;
    /**
     * Load flags combine by OR. With LOADBOB_NOTLOAD, LoadBobAndModifyPalette reuses the bytes
     * left in LoadBob_Buf by an earlier call instead of reading the file again.
     */
    static final int LOADBOB_NOTLOAD = 2;

    static final int LOADBOB_PAR_2 = 4;
    /**
     * With LOADBOB_PALONLY the PNG palette is copied out into the caller's array and no image is
     * built; LoadPalette uses it for files that are not .act.
     */
    private static final int LOADBOB_PALONLY = 8;

    /**
     * Flip and clip bits sit above the Graphics anchor bits, so they can be ORed into the same
     * flag word that PutBob reads its alignment from.
     */
    static final int PUTBOB_HFLIP = 0x100;
    static final int PUTBOB_VFLIP = 0x200;
    static final int PUTBOB_CLIPRECT = 1024;

    /**
     * Anchor combinations of Graphics constants: ALIGN_HLVT is 20 = TOP (16) | LEFT (4),
     * ALIGN_HCVC is 3 = VCENTER (2) | HCENTER (1), and ALIGN_HLVL is 68 = BASELINE (64) | LEFT.
     */
    static final int ALIGN_HLVT = 20;
    static final int ALIGN_HCVT = 17;
    static final int ALIGN_HRVT = 24;
    static final int ALIGN_HLVC = 6;
    static final int ALIGN_HCVC = 3;
    static final int ALIGN_HRVC = 10;
    static final int ALIGN_HLVL = 68;
    static final int ALIGN_HCVL = 65;
    static final int ALIGN_HRVL = 72;
    static final int ALIGN_HLVB = 36;
    static final int ALIGN_HCVB = 33;
    static final int ALIGN_HRVB = 40;


    /**
     * Number of font slots; LoadFontList reads at most this many lines into its FontList array.
     */
    static final int MAXFONT = 7;
    /**
     * A bitmap font sheet has 14 rows of 8 glyph cells, so 112 width entries; glyph index =
     * character code - 32, row = index >> 3, column = index & 7.
     */
    static final int MAXFONTCHAR = 112;

    /**
     * Cells past this base hold extra glyphs: GetAlterIndex returns ACCENTINDEX + 24..29 (cells
     * 96..101 after subtracting 32) and GetAccentIndex returns ACCENTINDEX + 32..38 (cells
     * 104..110).
     */
    static final int ACCENTINDEX = 104;

    private Font SlotFont[] = new Font[MAXFONT];
    private Image FontImage[] = new Image[MAXFONT];
    /**
     * Per-slot glyph widths in pixels, read from the .fnt file; the entry of the last cell (index
     * 111) also serves TextGX as the baseline offset.
     */
    short FontWidth[][] = new short[ MAXFONT ][];
    /**
     * Per-slot x position of each glyph inside its sheet row, the running sum of the widths to its
     * left in that row; every row starts at 0.
     */
    short FontStart[][] = new short[ MAXFONT ][];
    short FontHeight[] = new short[ MAXFONT ];
    short FontBaseLine[] = new short[ MAXFONT ];
    /**
     * Slot used by Text, TextGX and TextWidth; a slot holding a system Font goes through
     * drawString, any other uses the bitmap sheet.
     */
    int CurrFont = 0;
    int CurrTextHeight;
    int MidTextHeight;

    //clip stack
    int nClip = 0;
    /**
     * Saved clip rectangles, written by SaveClipArea and read back by LoadClipArea as a ring
     * indexed by nClip.
     */
    int exClipX[] = new int[ MAX_CLIP_STACK + 1 ];
    int exClipY[] = new int[ MAX_CLIP_STACK + 1 ];
    int exClipW[] = new int[ MAX_CLIP_STACK + 1 ];

    int exClipH[] = new int[ MAX_CLIP_STACK + 1 ];

    //File components
    byte[] DataIN = null;
    /**
     * Whole PNG file bytes kept between LoadBobAndModifyPalette calls, so LOADBOB_NOTLOAD can
     * patch a new palette into the same data.
     */
    byte[] LoadBob_Buf = null;

    /**
     * Size of the DataIN chunk that ReadByte refills and that FileSize uses to count bytes.
     */
    int BufferSize = 1024;
    int CurrentMode = 0;
    InputStream InStream;
    /**
     * Set by LineInput when ReadByte reports -1 or 0; cleared by OpenFile and CloseFile.
     */
    boolean EndOfFile = false;

    /**
     * Encoding name used by LineInput; only the value "UTF8" changes how lines are decoded.
     */
    String TextFileFormat;
    int nBytes = 0;
    int CurrByte = 0;
    /**
     * ReadByte cursor: TotBytesRead counts bytes handed out so far, BytesLoaded counts bytes read
     * from the stream, and BytesBase is the stream position just past the current chunk, moving in
     * BufferSize steps.
     */
    int TotBytesRead = 0;
    int TotalSize = 0;
    int BytesLoaded = 0;
    int BytesBase = 0;

    //properties
    int NumOfLang = 0;
    int CurrLang = 1;
    //in case to know what if the last read line of string
    int LastNLineRead;

    /**
     * Frame time budget for Sync: positive when frames ran faster than the target, negative when
     * they ran late.
     */
    long CompTime;

    long StartTime;
    /**
     * Whether the current frame should be rendered; Sync copies it into LCan.shouldRepaint.
     */
    boolean drawing;

    /**
     * Set by InitScreen when the canvas reports a height of 146.
     */
    static boolean UseT720 = false;

    /**
     * Lets the caller redirect all later drawing, for example to an offscreen image's Graphics.
     */
    public static void setGraphics(Graphics g) {
        LGra = g;
    }
    /**
     * Logical screen size; MaxXH and MaxYH are the halves used as centre coordinates.
     */
    int MaxX;
    int MaxY;
    int MaxXH;
    int MaxYH;

    /**
     * Loaded sprite images, addressed by slot number in PutBob, BobW and BobH.
     */
    Image Bob[] = new Image[ 512 ];

    /**
     * Order matters: InitScreen needs LCan for the size, and InitSinCos fills the table that Cos,
     * Sin and Arc read. CreateFont(0, 0, 0, 8) puts a system font in slot 0 with FACE_SYSTEM,
     * STYLE_PLAIN and SIZE_SMALL.
     */
    Serv(BubbleGunCanvas in_LCan) {
        System.out.println("Init Serv....");
        LCan = in_LCan;

        LGra = LCan.iGraphics2D;

        InitScreen();

        InitSync();
        InitSinCos(128);
        //load fonts
        CreateFont(0, 0, 0, 8);
    }

    void InitScreen() {
        MaxX = LCan.getWidth();
        MaxY = LCan.getHeight();

        // The reported height 146 is replaced by 160 for all layout math, and UseT720 records the
        // case.
        if (MaxY == 146) {
            UseT720 = true;
            MaxY = 160;
        }

        rand.setSeed(System.currentTimeMillis());

        // Halving by shift rounds down; an odd width such as 175 gives MaxXH 87.
        MaxXH = MaxX >> 1;

        MaxYH = MaxY >> 1;
    }

    /**
     * Only system-font slots change the Graphics font; bitmap slots just set the heights.
     * MidTextHeight feeds the VCENTER shift in Text.
     */
    void setFont(int nFont) {
        if (SlotFont[nFont] != null) {
            LGra.setFont(SlotFont[nFont]);
            System.out.println("Font set to: " + nFont);
        }
        CurrTextHeight = FontHeight[nFont];
        MidTextHeight = CurrTextHeight >> 1;
        CurrFont = nFont;
    }

    /**
     * Builds a bitmap font in slot nFont from a sheet image and a matching .fnt file of one width
     * byte per cell, 112 in all; SlotFont is cleared so Text and TextWidth take the bitmap path.
     */
    void CreateFont(int nFont, String path) {
        int MaxRows = 14;

        SlotFont[nFont] = null;

        FontImage[nFont] = LoadBob(path, 0);
        FontWidth[nFont] = new short[ MAXFONTCHAR ];
        FontStart[nFont] = new short[ MAXFONTCHAR ];

        // Glyph height is the sheet height divided by 15, one more than the 14 rows of widths; a
        // 150-pixel sheet gives 10-pixel glyphs.
        FontHeight[nFont] = (short) (FontImage[nFont].getHeight() / (MaxRows + 1));

        // Swaps the last three characters of the path, so "/font.png" reads "/font.fnt".
        String fntFile = path.substring(0, path.length() - 3) + "fnt";

        OpenFile(fntFile);

        int iChr = 0;
        int xPos = 0;

        for (int iRow = 0; iRow < MaxRows; iRow++) {
            xPos = 0;
            for (int iCol = 0; iCol < 8; iCol++) {
                FontWidth[nFont][iChr] = (short) ReadByte();
                // Widths 5, 6 and 4 at the start of a row give starts 0, 5 and 11.
                FontStart[nFont][iChr] = (short) xPos;

                xPos += FontWidth[nFont][iChr];

                iChr++;
            }
        }
        CloseFile();
    }

    /**
     * Reads a whole resource into a new array sized by FileSize; returns null when the resource is
     * missing or empty.
     */
    byte[] ReadFile(String filePath) {
        int BytesRead = -2;
        int offset = 0;
        if (!OpenFile(filePath)) {
            return null;
        }
        byte[] res = new byte[TotalSize];
        try {
            // The loop stops on -1 or on 0, which read returns once offset reaches TotalSize and
            // the requested length becomes 0.
            while (BytesRead != -1 & BytesRead != 0) {
                BytesRead = InStream.read(res, offset, TotalSize - offset);
                if (BytesRead != -1) {
                    offset += BytesRead;
                }
            }
        } catch (IOException ex) {
        }
        CloseFile();
        return res;
    }

    /**
     * Maps a Latin-1 code to the base letter drawn under an accent, or to a special glyph code;
     * any other code comes back unchanged. For example 233 maps to 'e'.
     */
    int GetAlterIndex(int CC) {
        char nc = (char) CC;
        if (CC >= 192 & CC <= 197) {
            nc = 'A';
        } else if (CC >= 199 & CC <= 199) {
            nc = 'C';
        } else if (CC >= 200 & CC <= 203) {
            nc = 'E';
        } else if (CC >= 204 & CC <= 207) {
            nc = 'I';
        } else if (CC >= 209 & CC <= 209) {
            nc = 'N';
        } else if (CC >= 210 & CC <= 214) {
            nc = 'O';
        } else if (CC >= 217 & CC <= 220) {
            nc = 'U';
        } else if (CC >= 221 & CC <= 221) {
            nc = 'Y';
        } else if (CC >= 224 & CC <= 229) {
            nc = 'a';
        } else if (CC >= 231 & CC <= 231) {
            nc = 'c';
        } else if (CC >= 232 & CC <= 235) {
            nc = 'e';
        } else if (CC >= 236 & CC <= 239) {
            nc = 'i';
        } else if (CC >= 241 & CC <= 241) {
            nc = 'n';
        } else if (CC >= 242 & CC <= 246) {
            nc = 'o';
        } else if (CC >= 249 & CC <= 252) {
            nc = 'u';
        } else if (CC >= 253 & CC <= 255) {
            nc = 'y';
        } else if (CC == 161) {
            // The cast binds to ACCENTINDEX only, so this is 104 + 24 = 128, which TextGX turns
            // into glyph cell 96.
            nc = (char) ACCENTINDEX + 24;
        } else if (CC == 181) {
            nc = (char) ACCENTINDEX + 25;
        } else if (CC == 198) {
            nc = (char) ACCENTINDEX + 26;
        } else if (CC == 230) {
            nc = (char) ACCENTINDEX + 27;
        } else if (CC == 191) {
            nc = (char) ACCENTINDEX + 28;
        } else if (CC == 223) {
            nc = (char) ACCENTINDEX + 29;
        }

        return nc;
    }

    /**
     * Returns the accent glyph code for a Latin-1 letter, ACCENTINDEX + 32..38 grouped by mark, or
     * 0 when none applies; 233 gives 137, so TextGX draws cell 105 (row 13, column 1) above the
     * base letter.
     */
    int GetAccentIndex(int CC) {
        char nc = 0;
        if (CC == 192 | CC == 200 | CC == 204 | CC == 210 | CC == 217 | CC == 224 | CC == 232 | CC == 236 | CC == 242 | CC == 249) {
            nc = (char) (ACCENTINDEX + 32);
        } else if (CC == 193 | CC == 201 | CC == 205 | CC == 211 | CC == 218 | CC == 221 | CC == 225 | CC == 233 | CC == 237 | CC == 243 | CC == 250 | CC == 253) {
            nc = (char) (ACCENTINDEX + 33);
        } else if (CC == 194 | CC == 202 | CC == 206 | CC == 212 | CC == 219 | CC == 226 | CC == 234 | CC == 238 | CC == 244 | CC == 251) {
            nc = (char) (ACCENTINDEX + 34);
        } else if (CC == 199 | CC == 231) {
            nc = (char) (ACCENTINDEX + 35);
        } else if (CC == 196 | CC == 203 | CC == 207 | CC == 214 | CC == 220 | CC == 228 | CC == 235 | CC == 239 | CC == 246 | CC == 252 | CC == 255) {
            nc = (char) (ACCENTINDEX + 36);
        } else if (CC == 197 | CC == 229) {
            nc = (char) (ACCENTINDEX + 37);
        } else if (CC == 195 | CC == 209 | CC == 213 | CC == 227 | CC == 241 | CC == 245 | CC == 234 | CC == 238 | CC == 244 | CC == 251) {
            nc = (char) (ACCENTINDEX + 38);
        }

        return nc;
    }

    /**
     * Draws a string from the bitmap sheet by clipping the Graphics to one glyph cell at a time
     * and drawing the whole sheet offset so that cell lands at the pen position; the caller's clip
     * is saved before and restored after.
     */
    void TextGX(String sText, int MainX, int MainY, int flag) {

        int Height = FontHeight[CurrFont];
        int TextWidth = 0;
        int LenText = sText.length();
        int iChar;
        int CurrIndex;
        int AccentIndex;

        //AlignV
        if ((flag & Graphics.BASELINE) != 0) {
            // BASELINE shifts up by the width entry of the last cell, which stands in as the
            // baseline distance; BOTTOM shifts up by the whole glyph height.
            MainY -= FontWidth[CurrFont][MAXFONTCHAR - 1];
        } else if ((flag & Graphics.BOTTOM) != 0) {
            MainY -= Height;
        }
        //AlignH
        if ((flag & Graphics.HCENTER) != 0) {
            // Centring measures the full string and then draws left to right from half its width
            // to the left.
            TextWidth = TextWidth(sText);
            MainX -= (TextWidth >> 1);

        }

        SaveClipArea();
        // RIGHT treats MainX as the right edge and walks the string backwards, moving the pen left
        // by each glyph width before drawing it.
        if ((flag & Graphics.RIGHT) != 0) {
            for (iChar = LenText - 1; iChar >= 0; iChar--) {
                CurrIndex = sText.charAt(iChar);
                // Codes above 128 split into a base glyph and an optional accent glyph;
                // GetAccentIndex returns 0 for no accent, which becomes -32 and fails the test
                // below.
                if (CurrIndex > 128) {

                    AccentIndex = GetAccentIndex(CurrIndex) - 32;
                    CurrIndex = GetAlterIndex(CurrIndex) - 32;

                    MainX -= FontWidth[CurrFont][CurrIndex];
                    if (AccentIndex > 0) {

                        // The accent clip starts half a glyph above the text line and is two
                        // glyphs tall, so the mark can sit above the letter; the sheet is raised
                        // by the same half height.
                        LGra.setClip(MainX, MainY - (((Height) >> 1)), FontWidth[CurrFont][AccentIndex], Height << 1);
                        LGra.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][AccentIndex], MainY - (AccentIndex >> 3) * Height - (((Height) >> 1)), ALIGN_HLVT);

                    }
                } else {
                    CurrIndex -= 32;
                    MainX -= FontWidth[CurrFont][CurrIndex];
                }


                LGra.setClip(MainX, MainY, FontWidth[CurrFont][CurrIndex], Height);
                // With Height 10, 'A' (65) is cell 33 in row 4, so the sheet is drawn 40 pixels up
                // and FontStart[33] pixels left, and only that cell shows through the clip.
                LGra.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][CurrIndex], MainY - (CurrIndex >> 3) * Height, ALIGN_HLVT);
            }

        } else {

            for (iChar = 0; iChar < LenText; iChar++) {
                CurrIndex = sText.charAt(iChar);
                if (CurrIndex > 128) {
                    AccentIndex = GetAccentIndex(CurrIndex) - 32;
                    // Unlike the right-aligned branch, 32 is not subtracted here; the shared
                    // subtraction below covers both ASCII and mapped codes.
                    CurrIndex = GetAlterIndex(CurrIndex);

                    if (AccentIndex > 0) {

                        LGra.setClip(MainX, MainY - (((Height) >> 1)), FontWidth[CurrFont][AccentIndex], Height << 1);
                        LGra.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][AccentIndex], MainY - (AccentIndex >> 3) * Height - (((Height) >> 1)), ALIGN_HLVT);

                    }
                }
                CurrIndex -= 32;

                LGra.setClip(MainX, MainY, FontWidth[CurrFont][CurrIndex], Height);
                LGra.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][CurrIndex], MainY - (CurrIndex >> 3) * Height, ALIGN_HLVT);

                // The pen advances by the base glyph width only; accents add no width, matching
                // TextWidth.
                MainX += FontWidth[CurrFont][CurrIndex];
            }
        }
        // Restores the clip that SaveClipArea pushed before the glyph clips replaced it.
        LoadClipArea();


    }

    /**
     * Same glyph logic as the other TextGX, drawing through g instead of LGra for textImage and
     * textImageForMesh; SaveClipArea and LoadClipArea still act on LGra, so g keeps the clip of
     * the last glyph drawn.
     */
    void TextGX(String sText, int MainX, int MainY, int flag, Graphics g) {
        int Height = FontHeight[CurrFont];
        int TextWidth = 0;
        int LenText = sText.length();
        int iChar;
        int CurrIndex;
        int AccentIndex;

        //AlignV
        if ((flag & Graphics.BASELINE) != 0) {
            MainY -= FontWidth[CurrFont][MAXFONTCHAR - 1];
        } else if ((flag & Graphics.BOTTOM) != 0) {
            MainY -= Height;
        }
        //AlignH
        if ((flag & Graphics.HCENTER) != 0) {
            TextWidth = TextWidth(sText);
            MainX -= (TextWidth >> 1);

        }

        SaveClipArea();
        if ((flag & Graphics.RIGHT) != 0) {
            for (iChar = LenText - 1; iChar >= 0; iChar--) {
                CurrIndex = sText.charAt(iChar);
                if (CurrIndex > 128) {

                    AccentIndex = GetAccentIndex(CurrIndex) - 32;
                    CurrIndex = GetAlterIndex(CurrIndex) - 32;

                    MainX -= FontWidth[CurrFont][CurrIndex];
                    if (AccentIndex > 0) {

                        g.setClip(MainX, MainY - (((Height) >> 1)), FontWidth[CurrFont][AccentIndex], Height << 1);
                        g.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][AccentIndex], MainY - (AccentIndex >> 3) * Height - (((Height) >> 1)), ALIGN_HLVT);

                    }
                } else {
                    CurrIndex -= 32;
                    MainX -= FontWidth[CurrFont][CurrIndex];
                }


                g.setClip(MainX, MainY, FontWidth[CurrFont][CurrIndex], Height);
                g.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][CurrIndex], MainY - (CurrIndex >> 3) * Height, ALIGN_HLVT);
            }

        } else {

            for (iChar = 0; iChar < LenText; iChar++) {
                CurrIndex = sText.charAt(iChar);
                if (CurrIndex > 128) {
                    AccentIndex = GetAccentIndex(CurrIndex) - 32;
                    CurrIndex = GetAlterIndex(CurrIndex);

                    if (AccentIndex > 0) {

                        g.setClip(MainX, MainY - (((Height) >> 1)), FontWidth[CurrFont][AccentIndex], Height << 1);
                        g.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][AccentIndex], MainY - (AccentIndex >> 3) * Height - (((Height) >> 1)), ALIGN_HLVT);

                    }
                }
                CurrIndex -= 32;

                g.setClip(MainX, MainY, FontWidth[CurrFont][CurrIndex], Height);
                g.drawImage(FontImage[CurrFont], MainX - FontStart[CurrFont][CurrIndex], MainY - (CurrIndex >> 3) * Height, ALIGN_HLVT);

                MainX += FontWidth[CurrFont][CurrIndex];
            }
        }
        LoadClipArea();


    }

    /**
     * Picks the MIDP size constant whose font height is nearest to size without exceeding maxsize,
     * trying 0, 8 and 16 (SIZE_MEDIUM, SIZE_SMALL, SIZE_LARGE). With heights 15, 12 and 18, size
     * 14 and maxsize 16, medium wins with a gap of 1 and large is rejected; if none fits, 0 is
     * returned.
     */
    int GetMatchSizeFont(int par_1, int par_2, int size, int maxsize) {
        int BestSize = 0;
        int cSize = 0, sSize = 0;
        int Diff = 1000;
        int FontSize = 0;
        System.out.println("--------------------------------------------");
        System.out.println("Requested size:" + size + "/" + maxsize);
        for (int iFont = 0; iFont < 3; iFont++) {
            cSize = Font.getFont(par_1, par_2, FontSize).getHeight();
            System.out.println("Testing size:" + cSize);
            // Strict < keeps the earlier candidate on a tie.
            if (Abs(cSize - size) < Diff) {
                if (cSize <= maxsize) {
                    sSize = cSize;
                    Diff = Abs(cSize - size);
                    BestSize = FontSize;
                }
            }

            FontSize += 8;
        }
        System.out.println("Selected size:" + sSize);
        return BestSize;
    }

    /**
     * Reads /fontlist and fills one slot per line: lines starting "GFX" name a sheet for
     * CreateFont(int, String), lines starting "SYS" give size, maxsize and letter options for a
     * system font.
     */
    void LoadFontList() {
        String TextLine = "";
        String type = "";
        String pars = "";
        String cPar = "";
        int cFont = 0;
        int nPar = 0;
        int size = 0, maxsize = 0;
        String[] FontList = new String[MAXFONT];

        OpenFile("/fontlist");

        while (!EndOfFile) {
            FontList[cFont] = LineInput();
            // A last line that hits end of file sets EndOfFile while still returning text, so it
            // is kept when non-empty and an empty final read is dropped. At most MAXFONT lines fit
            // in FontList.
            if (!EndOfFile || FontList[cFont].length() > 0) {
                cFont++;
            }
        }
        CloseFile();

        for (int iFont = 0; iFont < cFont; iFont++) {
            TextLine = FontList[iFont];
            type = TextLine.substring(0, 3);
            pars = TextLine.substring(4, TextLine.length());

            if (type.equals("GFX")) {
                // The sheet path runs from the sixth character up to but not including the last
                // one.
                CreateFont(iFont, TextLine.substring(5, TextLine.length() - 1));
            } else {
                if (type.equals("SYS")) {
                    pars = TextLine.substring(4, TextLine.length());

                    size = ToInt(GetPar(pars, 1, ','));

                    maxsize = ToInt(GetPar(pars, 2, ','));

                    cPar = "X";
                    nPar = 3;

                    int par1 = Font.FACE_SYSTEM;
                    int par2 = 0;

                    // The loop ends when GetPar runs out of fields; the reference comparison with
                    // "" works because GetPar returns the same interned "" literal in that case.
                    while (cPar != "") {
                        cPar = GetPar(pars, nPar, ',');
                        if (cPar.equals("S")) {
                            par1 = Font.FACE_SYSTEM;
                        }
                        if (cPar.equals("M")) {
                            par1 = Font.FACE_MONOSPACE;
                        }
                        if (cPar.equals("P")) {
                            par1 = Font.FACE_PROPORTIONAL;
                        }

                        if (cPar.equals("B")) {
                            par2 |= Font.STYLE_BOLD;
                        }
                        if (cPar.equals("U")) {
                            par2 |= Font.STYLE_UNDERLINED;
                        }
                        if (cPar.equals("I")) {
                            par2 |= Font.STYLE_ITALIC;
                        }
                        nPar++;

                    }
                    if (par2 == 0) {
                        par2 = Font.STYLE_PLAIN;
                    }
                    CreateFont(iFont, par1, par2, GetMatchSizeFont(par1, par2, size, maxsize));

                }



            }

        }
        System.out.println("LoadFont list sucesffull");

    }

    /**
     * Stores a system Font in the slot; a non-null SlotFont makes Text use drawString and
     * TextWidth use stringWidth for that slot.
     */
    void CreateFont(int nFont, int par01, int par02, int par03) {
        SlotFont[nFont] = Font.getFont(par01, par02, par03);
        FontHeight[nFont] = (short) SlotFont[nFont].getHeight();
    }

    /**
     * drawString does not accept VCENTER as an anchor, so it is swapped for TOP with y raised by
     * half the current text height; TextGX receives the same converted flag.
     */
    void Text(String sText, int MainX, int MainY, int flag) {
        if ((flag & Graphics.VCENTER) != 0) {
            flag ^= Graphics.VCENTER;
            flag |= Graphics.TOP;
            MainY -= MidTextHeight;

        }
        if (SlotFont[CurrFont] == null) {
            TextGX(sText, MainX, MainY, flag);
        } else {
            LGra.drawString(sText, MainX, MainY, flag);
        }


    }

    /**
     * Same as Text but draws into g; the VCENTER shift still uses MidTextHeight from the last
     * setFont.
     */
    void Text(String sText, int MainX, int MainY, int flag, Graphics g) {
        if ((flag & Graphics.VCENTER) != 0) {
            flag ^= Graphics.VCENTER;
            flag |= Graphics.TOP;
            MainY -= MidTextHeight;

        }
        if (SlotFont[CurrFont] == null) {
            TextGX(sText, MainX, MainY, flag, g);
        } else {
            g.drawString(sText, MainX, MainY, flag);
        }


    }

    /**
     * Palettes are packed RGB triples, so colour nCol occupies pal[3*nCol] to pal[3*nCol+2];
     * colour 5 is bytes 15..17.
     */
    void ModifyColorPalette(int nCol, int r, int g, int b, byte[] pal) {
        int n = 3 * nCol;
        pal[n] = (byte) r;
        pal[n + 1] = (byte) g;
        pal[n + 2] = (byte) b;
    }

    /**
     * Fills pal with RGB triples: 256 of them read raw from a .act file, otherwise the PLTE chunk
     * of an image through LoadBob with LOADBOB_PALONLY. pal needs 768 bytes for the .act path.
     */
    void LoadPalette(String path, byte[] pal) {
        String Ext = path.substring(path.length() - 3, path.length()).toLowerCase();
        // The extension test is case-insensitive through toLowerCase.
        if (Ext.compareTo("act") != 0) {
            LoadBob(path, pal, LOADBOB_MODIFYPAL | LOADBOB_PALONLY);
        } else {
            OpenFile(path);
            int r, g, b;
            try {
                for (int iCol = 0; iCol < 256; iCol++) {
                    r = ReadByte();
                    g = ReadByte();
                    b = ReadByte();
                    pal[iCol * 3 + 0] = (byte) r;
                    pal[iCol * 3 + 1] = (byte) g;
                    pal[iCol * 3 + 2] = (byte) b;
                }
            } catch (java.lang.NumberFormatException nf) {
            }
            CloseFile();
        }
    }

    /**
     * Clears the slot and asks for collection before loading, so the old image is unreferenced
     * while the new one is decoded.
     */
    void LoadBob(int nBob, String path) {
        Bob[nBob] = null;
        System.gc();

        Bob[nBob] = LoadBob(path, 0);

    }

    void LoadBob(int nBob, String path, int flag) {

        Bob[nBob] = null;
        System.gc();

        Bob[nBob] = LoadBob(path, flag);

    }

    /**
     * Same slot replacement, passing pal and flag through so LOADBOB_MODIFYPAL can swap the image
     * palette.
     */
    void LoadBob(int nBob, String path, byte[] pal, int flag) {
        Bob[nBob] = null;
        System.gc();

        Bob[nBob] = LoadBob(path, pal, flag);

    }

    /**
     * Strips LOADBOB_MODIFYPAL so the image is decoded as stored; pal is null on this path.
     */
    Image LoadBob(String path, int flag) {
        flag &= ~LOADBOB_MODIFYPAL;
        return LoadBob(path, null, flag);
    }

    /**
     * Loads an image, lowercasing the path for the classpath lookup; on IOException it falls back
     * to the packed resource file set by SetResourceFile. Returns null when both sources fail.
     */
    Image LoadBob(String path, byte[] pal, int flag) {
        Image AuxBob = null;
        byte[] b;
        try {
            if ((flag & LOADBOB_MODIFYPAL) != 0) {
                AuxBob = LoadBobAndModifyPalette(path.toLowerCase(), pal, flag);
            } else {
                AuxBob = Image.createImage(path.toLowerCase());
            }
            System.out.println("LoadBob Successful: " + path);

        } catch (IOException e) {
            // ReadResource matches only the part after the last '/', with the case as given.
            if ((b = ReadResource(path)) != null) {
                try {
                    AuxBob = Image.createImage(b, 0, b.length);
                    System.out.println("LoadBob Successful From Res: " + path);
                } catch (Exception ex) {

                    System.out.println("LoadBob Failed From Res: " + path);
                }
            } else {
                System.out.println("LoadBob Failed: " + path);
            }



        }
        return AuxBob;
    }

    /**
     * An empty slot raises NullPointerException here, as in BobW.
     */
    int BobH(int nBob) {

        return this.Bob[ nBob].getHeight();

    }

    int BobW(int nBob) {
        return this.Bob[ nBob].getWidth();
    }

    /**
     * Strip frame tables filled by LoadStrip: source x, y, width and height of each frame, with
     * the frames of all strips sharing the 256 entries.
     */
    short BSX[] = new short[256];

    short BSY[] = new short[256];
    short BSW[] = new short[256];
    short BSH[] = new short[256];
    /**
     * First frame-table entry of each sprite slot's strip, so frame 0 of slot n reads entry
     * BSB[n]; only slots below 64 can have strips.
     */
    short BSB[] = new short[64];

    /**
     * Classpath name of the packed resource file; ReadResource reopens it on every lookup.
     */
    String resource_file;

    /**
     * Reads a strip file of 8-byte records into the frame tables starting at entry base and links
     * sprite slot nBob to them; a missing or empty file leaves the tables unchanged.
     */
    void LoadStrip(int nBob, String FileName, int base) {
        int AuxInt = 0;
        InStream = null;
        int byteCounter = FileSize(FileName.toLowerCase());
        if (byteCounter == 0) {
            return;
        }

        DataIN = null;
        System.gc();

        DataIN = new byte[byteCounter];
        // Each record is 8 bytes, so a 40-byte file holds 5 frames; trailing bytes that do not
        // fill a record are ignored.
        int nTotBob = byteCounter >> 3;

        InStream = this.getClass().getResourceAsStream(FileName.toLowerCase());
        try {
            byteCounter = InStream.read(DataIN);
            InStream.close();
            int cx, cy, cw, ch;

            // each entry: x, y, w, h as big-endian 16-bit values
            for (int iBob = 0; iBob < nTotBob; iBob++) {

                cx = cy = cw = ch = 0;
                // Bytes are signed in Java; adding 256 to negatives gives 0..255, so bytes 0x01
                // 0x2C combine to 256 + 44 = 300.
                AuxInt = DataIN[(iBob << 3) + 0];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cx += (AuxInt << 8);
                AuxInt = DataIN[(iBob << 3) + 1];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cx += AuxInt;

                AuxInt = DataIN[(iBob << 3) + 2];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cy += (AuxInt << 8);
                AuxInt = DataIN[(iBob << 3) + 3];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cy += AuxInt;

                AuxInt = DataIN[(iBob << 3) + 4];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cw += (AuxInt << 8);
                AuxInt = DataIN[(iBob << 3) + 5];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                cw += AuxInt;
                AuxInt = DataIN[(iBob << 3) + 6];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                ch += (AuxInt << 8);
                AuxInt = DataIN[(iBob << 3) + 7];
                if (AuxInt < 0) {
                    AuxInt += 256;
                }
                ch += AuxInt;

                // Values are stored as short, so coordinates must stay below 32768, and base plus
                // the frame count must stay within 256.
                BSX[iBob + base] = (short) cx;
                BSY[iBob + base] = (short) cy;
                BSW[iBob + base] = (short) cw;
                BSH[iBob + base] = (short) ch;
            }
            BSB[nBob] = (short) base;
        } catch (IOException ex) {
            InStream = null;
        }
    }

    /**
     * Without flips the whole image goes straight to drawImage with flag as the anchor; with a
     * flip bit it goes through the frame path, where index -1 means the whole image.
     */
    void PutBob(int nBob, int x, int y, int flag) {
        if ((flag & (PUTBOB_HFLIP | PUTBOB_VFLIP)) == 0) {
            LGra.drawImage(this.Bob[ nBob], x, y, flag);
        } else {
            PutBob(nBob, -1, x, y, flag);
        }
    }

    /**
     * Draws frame index of sprite nBob, or the whole image for -1, aligned by the frame's own
     * size, using a clip to cut the frame out of the strip image and one-pixel clips for flips.
     */
    void PutBob(int nBob, int index, int x, int y, int flag) {
        int rMinX, rMaxX;
        int rMinY, rMaxY;
        int rW, rH;
        int dx, dy;
        int xB, yB;
        int dxB = 0, dyB = 0;
        Image AuxImg;
        int LocBSX, LocBSY;
        int LocBSW, LocBSH;

        if (index == -1) {
            LocBSX = 0;
            LocBSY = 0;
            LocBSW = BobW(nBob);
            LocBSH = BobH(nBob);
        } else {
            // index is relative to the sprite's strip, so LoadStrip must have run for nBob.
            index += BSB[nBob];
            LocBSX = BSX[index];
            LocBSY = BSY[index];
            LocBSW = BSW[index];
            LocBSH = BSH[index];
        }

        //AlignH
        if ((flag & Graphics.HCENTER) != 0) {
            // Alignment uses the frame size, not the image size; a 20 by 10 frame drawn at (100,
            // 50) with HCENTER and VCENTER gets its top-left at (90, 45).
            x -= (LocBSW >> 1);
        } else if ((flag & Graphics.RIGHT) != 0) {
            x -= LocBSW;
        }
        //AlignV
        if ((flag & Graphics.VCENTER) != 0) {
            y -= (LocBSH >> 1);
        } else if ((flag & Graphics.BOTTOM) != 0) {
            y -= LocBSH;
        }



        // Frames and flips need a clip: with PUTBOB_CLIPRECT it is intersected with the current
        // clip, otherwise it replaces it. Without a flip the clip stays set to the frame
        // afterwards.
        if (((flag & (PUTBOB_HFLIP | PUTBOB_VFLIP)) != 0) | (index != -1)) {

            if (((flag & PUTBOB_CLIPRECT) != 0)) //clip test
            {
                // dxB and dyB record how far the caller's clip starts inside the frame, so the
                // flipped drawing can begin at the first visible column or row.
                dxB = LGra.getClipX() - x;
                dyB = LGra.getClipY() - y;
                if (dxB < 0) {
                    dxB = 0;
                }

                if (dyB < 0) {
                    dyB = 0;
                }
                LGra.clipRect(x, y, LocBSW, LocBSH);
            } else {
                LGra.setClip(x, y, LocBSW, LocBSH);
            }
        }
        if (((flag & (PUTBOB_HFLIP | PUTBOB_VFLIP)) == 0)) {
            // Drawing the whole image shifted back by the frame's source position puts that frame
            // at (x, y); the clip hides the rest.
            LGra.drawImage(this.Bob[ nBob], x - LocBSX, y - LocBSY, ALIGN_HLVT);
        } else {
            //COPY IMAGE CLIP RECT
            rMinX = LGra.getClipX();
            rMinY = LGra.getClipY();
            rW = LGra.getClipWidth();
            rH = LGra.getClipHeight();

            AuxImg = this.Bob[ nBob];
            if ((flag & PUTBOB_HFLIP) != 0) {
                // draw one column at a time, mirrored around the clip rect
                dx = rMinX;
                rMaxX = rMinX + rW;
                // Each screen column gets a one-pixel clip, and the image origin 2*dx - x - LocBSX
                // - LocBSW + 1 places the mirrored source column there, hence the step of 2. For x
                // = 10, LocBSX = 0 and width 4, column 10 gets origin 7 and shows source column 3;
                // column 11 gets origin 9 and shows column 2.
                xB = x - LocBSX - LocBSW + 1 + (dxB << 1);

                yB = y - LocBSY;

                while (dx < rMaxX) {
                    LGra.setClip(dx, rMinY, 1, rH);
                    LGra.drawImage(AuxImg, xB, yB, ALIGN_HLVT);
                    xB += 2;
                    dx++;
                }
            } else if ((flag & PUTBOB_VFLIP) != 0) {
                // draw one row at a time, mirrored around the clip rect
                dy = rMinY;
                rMaxY = rMinY + rH;
                xB = x - LocBSX;
                // Rows use the same mirroring as columns, with y in place of x.
                yB = y - LocBSY - LocBSH + 1 + (dyB << 1);
                while (dy < rMaxY) {
                    LGra.setClip(rMinX, dy, rW, 1);
                    LGra.drawImage(AuxImg, xB, yB, ALIGN_HLVT);
                    yB += 2;
                    dy++;
                }
            }
            // Restores the frame clip read before the flip loop, not the caller's original clip.
            LGra.setClip(rMinX, rMinY, rW, rH);

        }
    }

    /**
     * Indexes a packed resource file whose table holds 40-byte entries, each a 32-byte
     * space-padded name followed by big-endian start and length ints, ahead of the data;
     * ReadResource uses the arrays built here. A 400-byte table gives n = 10.
     */
    void SetResourceFile(String _filename) {
        resource_file = _filename;
        // open the file
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resource_file));

        if (dis == null) {
            // File does not exist

            return;
        }
        try {
            // skip first 32 bytes
            dis.skip(32);

            // read the start offset of the first entry, i.e. the header size
            int treasureBytes = dis.readInt();
            // calculate number of entries in file
            int n = treasureBytes / 40;
            // close file

            dis.close();

            resource_file_names = new String[n];

            resource_file_start = new int[n];

            resource_file_len = new int[n];

            dis = new DataInputStream(this.getClass().getResourceAsStream(resource_file));

            // temp buffer
            byte[] text = new byte[32];
            int bytes_to_read;
            int start;
            int l, size;
            for (int i = 0; i
                    < n; i++) {
                // read next 32 bytes = file name
                bytes_to_read = 32;
                start = 0;
                // read may return fewer bytes than asked, so the loop keeps filling the rest of
                // the buffer until all 32 name bytes are in.
                while ((size = dis.read(text, start, bytes_to_read)) != bytes_to_read) {
                    bytes_to_read -= size;
                    start += size;
                }
                //remove trailing spaces at the end of file name

                l = 32;

                // Scans back from the end while bytes are spaces, so l ends at the first trailing
                // space: "a.png" padded to 32 bytes gives l = 5, and a name with no trailing
                // spaces keeps l = 32.
                for (int j = text.length - 1; j >= 0; j--) {
                    if (text[j] == 32) {
                        l = j;
                    } else {
                        j = -1;
                    }
                }
                // save the name
                resource_file_names[i] = new String(text, 0, l);


                // read file start position
                resource_file_start[i] = dis.readInt();
                // read file size
                resource_file_len[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            // close file on error

            try {
                dis.close();

            } catch (Exception ex) {
            }
        }

    }
    //Treasure files variables
    String[] resource_file_names = null;

    int[] resource_file_len;
    int[] resource_file_start;

    /**
     * Returns the bytes of the packed entry whose name equals the part of resource_name after its
     * last '/'; null when SetResourceFile has built no table, the name is absent, or reading
     * fails. The result is a new array that is also stored in DataIN.
     */
    byte[] ReadResource(String resource_name) {
        if (resource_file_names == null) {
            // resources are not used
            return null;

        }
        int i;
        int offset = 0;
        for (i = 0; i
                < resource_name.length(); i++) {
            if (resource_name.charAt(i) == '/') {
                offset = i + 1;
            }
        }
        resource_name = resource_name.substring(offset);
        int idx = -1;



        for (i = 0; i
                < resource_file_names.length; i++) {
            // There is no break, so with duplicate names the last entry wins.
            if (resource_file_names[i].equals(resource_name)) {
                idx = i;
            }
        }
        if (idx < 0) {
            // Name not found
            return null;

        }
        DataIN = new byte[resource_file_len[idx]];



        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resource_file));

        int start = 0;
        int size, bytes_to_read = DataIN.length;
        // read treasure file data
        try {
            // skip to file we need
            dis.skipBytes(resource_file_start[idx]);

            // read file content
            while ((size = dis.read(DataIN, start, bytes_to_read)) != bytes_to_read) {
                bytes_to_read -= size;
                start += size;
            }
            // close treasure file
            dis.close();

        } catch (Exception e) {
            try {
                dis.close();

            } catch (Exception ex) {
            }
            return null;
        }
        return DataIN;

    }

    /**
     * Pause clock state: CurrentTimeOffset sums all time spent paused, so CurrentTime advances
     * only while not paused.
     */
    boolean Pause = false;
    long PauseStartTime;
    long CurrentTimeOffset = 0;

    /**
     * Game time in milliseconds: wall time minus the total paused time.
     */
    public long CurrentTime() {
        return System.currentTimeMillis() - CurrentTimeOffset;
    }

    /**
     * Repeated calls keep the first start time.
     */
    public void ActivatePause() {
        if (!Pause) {
            Pause = true;
            PauseStartTime = CurrentTime();
        }
    }

    public void DeActivatePause() {
        if (Pause) {
            Pause = false;
            // Paused at game time 5000 and resumed when CurrentTime reads 5800, the offset grows
            // by 800 and game time continues from 5000.
            CurrentTimeOffset += CurrentTime() - PauseStartTime;
        }
    }

    /**
     * Scale of the Cos table; Cos[0] equals the value passed to InitSinCos, 128 from the
     * constructor, so cosines run from -128 to 128.
     */
    int CostCos = 128;
    int Cos[] = new int[91];        // Cos table

    // MIN  *****************************************
    // Returns the smallest value of the arguments
    // *************************************************
    public int min(int a, int b) {
        return a < b ? a : b;
    }

    // MAX  *****************************************
    // Returns the largest value of the arguments
    // *************************************************
    public int max(int a, int b) {
        return a > b ? a : b;
    }

    // Cos---------------------------------
    // Returns the cos of an angle, using
    //
    // the cos table
    //---------------------------------------
    int Cos(int angle) {
        // Fix the angle

        if (angle < 0 | angle > 360) {
            // Mod brings the angle into 0..359, so -90 becomes 270 and 450 becomes 90; 360 itself
            // passes through and reads Cos[0].
            angle = Mod(angle, 360);
        }
        // Check the angle

        if (angle > 270) {
            // The table covers 0..90 only; the other quadrants reflect into it, for example
            // Cos(200) = -Cos[20].
            return Cos[360 - angle];
        }
        if (angle > 180) {
            return -Cos[angle - 180];
        }
        if (angle > 90) {
            return -Cos[180 - angle];
        }

        return Cos[angle];
    }

    // Sin-----------------------------------
    // Returns the sin of an angle, using
    //
    // the cos table
    //---------------------------------------
    int Sin(int angle) {
        // Sin(0) calls Cos(-90), which Mod turns into 270, giving -Cos[90] = 0.
        angle -= 90;  // Sin(x)=Cos(x-90)

        return Cos(angle);
    }



    // Arc-----------------------------------
    // Used to get the angle of a
    //
    //vector
    //---------------------------------------
    int Arc(int cos, int sin) {
        int i;
        int dcos;

        // Scans angles 0 to 180 for the first one where cos - Cos(i) changes sign from its sign at
        // 0, then uses the sign of sin to choose i or 360 - i; inputs use the same 128 scale as
        // the table.
        dcos = Sgn(cos - Cos(0));

        for (i = 0; i <= 180; i++) {
            if (Sgn(cos - Cos(i)) != dcos) {
                // With cos 0 and sin 128 the starting sign is -1; at i = 90 Cos is 0, the sign
                // becomes 0, and since Sin(90) is 128 the result is 90, while a negative sin would
                // give 270. A cos below -128 never changes sign and yields -1.
                return Sgn(sin) == Sgn(Sin(i)) ? i : Mod(-i, 360);
            }
        }
        // Something went wrong

        return -1;
    }

    /**
     * Integer square root by Newton iteration on i - 1: 16 gives 4 and 10 gives 3. Negative input
     * gives 0, and inputs below 3, including 0, give 1.
     */
    int sqrt(long i) {

        if (i < 0) {
            return 0;
        }
        if (i < 3) {
            return 1;
        }

        i -= 1;
        long k = 0, j = i;

        while (j != k) {
            k = j;
            // Each step takes the average of j and i / j, rounded up by the + 1, until two steps
            // agree.
            j = j + 1 + i / j;
            j >>= 1;
        }

        return (int) j;

    }

    //---------------------------------------
    // Inits the table of Cos/Sin
    //---------------------------------------
    void InitSinCos(int CostCos) {
        // Only five anchor values are set from percentages, and GenerateSinCos fills the angles
        // between them by straight lines; with 128 the anchors are 128, 117, 89, 47 and 0.
        Cos[0] = CostCos * 100 / 100;
        Cos[22] = CostCos * 92 / 100;
        Cos[45] = CostCos * 70 / 100;
        Cos[68] = CostCos * 37 / 100;
        Cos[90] = CostCos * 0 / 100;

        GenerateSinCos(0, 22);
        GenerateSinCos(22, 45);
        GenerateSinCos(45, 68);
        GenerateSinCos(68, 90);

    }

    //---------------------------------------
    // Generates the part of Cos/Sin tables
    //
    // linear between
    //
    // two angles
    //---------------------------------------
    void GenerateSinCos(int MinAngle, int MaxAngle) {
        int MinCos = Cos[MinAngle],
                MaxCos = Cos[MaxAngle];

        int DAngle = MaxAngle - MinAngle;

        for (int iAngle = MinAngle + 1; iAngle < MaxAngle; iAngle++) {
            // Linear interpolation with integer division: between angle 0 (128) and angle 22
            // (117), angle 11 gets 128 + (-11 * 11) / 22 = 128 - 5 = 123.
            Cos[iAngle] = MinCos + (MaxCos - MinCos) * (iAngle - MinAngle) / DAngle;
        }

    }

    /**
     * Returns -1 for text that is not a number, the same value as for "-1".
     */
    int ToInt(String SText) {
        int Ret = -1;
        try {
            Ret = Integer.parseInt(SText);
        } catch (java.lang.NumberFormatException nf) {
        }
        return Ret;
    }

    /**
     * Holds the last Mod result; Mod writes it on every call.
     */
    int AuxMod = 0;

    long DStartTime;
    long timeTaken;
    long DTime;

    /**
     * Keeps the result non-negative for positive y, unlike %: Mod(-30, 360) gives 330.
     */
    int Mod(int x, int y) {
        AuxMod = x - ((x / y) * y);
        if (AuxMod < 0) {
            AuxMod += y;
        }
        return AuxMod;
    }

    int Sgn(int num) {
        if (num > 0) {
            return 1;
        }
        if (num < 0) {
            return -1;
        }
        return 0;
    }

    int Abs(int myx) {
        if (myx > 0) {
            return myx;
        } else {
            return -myx;
        }
    }

    static float abs(float myx) {
        if (myx > 0) {
            return myx;

        } else {
            return -myx;
        }
    }

    /**
     * Starts the Sync clock in drawing mode; call once before the first Sync.
     */
    void InitSync() {
        StartTime = System.currentTimeMillis();
        CompTime = 0;
        drawing = true;
        LCan.shouldRepaint = drawing;
    }

    int fps = 0;
    int fpstime = 0;
    int realfps = 0;

    /**
     * Paces frames to a target of mill milliseconds. CompTime adds target minus actual time each
     * frame; a drawn frame that is early busy-waits with yield until the target, and a late one
     * turns drawing off so following frames skip rendering until the budget is positive again or
     * falls more than one frame behind.
     */
    public void Sync(int mill) {

        long timeTaken = System.currentTimeMillis() - StartTime;

        CompTime += mill - timeTaken;
        if (drawing) {
            fps++;
            if (CompTime > 0) {
                // The wait is measured from StartTime, so a frame that took 30 ms with mill 50
                // yields for about 20 ms.
                while ((System.currentTimeMillis() - StartTime) < mill) {
                    Thread.yield();
                }
                CompTime = 0;
            } else if (CompTime < 0) {
                // With mill 50, a drawn frame taking 70 ms leaves CompTime at -20, so the next
                // frame is not drawn; if that one takes 10 ms, CompTime becomes 20 and drawing
                // resumes.
                LCan.shouldRepaint = drawing = false;
            }
        } else {
            if (CompTime > 0) {
                LCan.shouldRepaint = drawing = true;
                CompTime = 0;
            } else if (CompTime < -mill) {
                LCan.shouldRepaint = drawing = true;
                CompTime = 0;
            }
        }

        // fps counts drawn frames and fpstime the elapsed time; each time fpstime passes 1000 ms,
        // realfps takes the count for that second.
        fpstime += (System.currentTimeMillis() - StartTime);

        if (fpstime > 1000) {
            fpstime -= 1000;
            realfps = fps;
            fps = 0;
        }
        StartTime = System.currentTimeMillis();
    }



    /**
     * Variant of Sync that keeps a surplus: a drawn frame waits only until CompTime is down to one
     * frame, subtracting the time waited, and late frames skip rendering until the deficit passes
     * eight frames (mill << 3), for example 320 ms when mill is 40.
     */
    void Sync(int mill, int fake) {
        DStartTime = System.currentTimeMillis();
        timeTaken = DStartTime - StartTime;
        CompTime += mill - timeTaken;
        System.out.println("comptime: " + CompTime);
        fpstime += timeTaken;
        if (drawing) {
            fps++;
        }
        if (fpstime > 1000) {
            fpstime -= 1000;
            realfps = fps;
            fps = 0;
        }

        if (CompTime > 0) {
            DTime = 0;
            if (drawing) {
                // DTime is measured from DStartTime, the start of this call.
                while (CompTime - DTime > mill) {

                    DTime = System.currentTimeMillis() - DStartTime;
                    Thread.currentThread().yield();
                }
                CompTime -= DTime;
            }
            LCan.shouldRepaint = drawing = true;
        } else {

            LCan.shouldRepaint = drawing = false;
            if (CompTime < -(mill << 3)) {
                LCan.shouldRepaint = drawing = true;
                CompTime = 0;
            }
        }
        StartTime = System.currentTimeMillis();
    }

    /**
     * Resets the clip to the whole logical screen before filling it black.
     */
    void ClearIMC() {
        LGra.setClip(0, 0, MaxX, MaxY);
        LGra.setColor(0, 0, 0);
        LGra.fillRect(0, 0, MaxX, MaxY);
    }

    /**
     * Resource streams report no length, so the size is found by reading the stream to the end in
     * BufferSize chunks; returns 0 for a missing or empty resource. The local TotalSize hides the
     * field of the same name.
     */
    int FileSize(String filePath) {
        int BytesRead = -2;
        int TotalSize = 0;
        DataIN = null;
        InStream = null;
        System.gc();
        DataIN = new byte[BufferSize];
        InStream = this.getClass().getResourceAsStream(filePath.toLowerCase());
        if (InStream == null) {
            return 0;
        }
        try {
            while (BytesRead != -1 & BytesRead != 0) {
                BytesRead = InStream.read(DataIN);
                if (BytesRead != -1) {
                    TotalSize += BytesRead;
                }
            }
            InStream.close();
            return TotalSize;
        } catch (IOException ex) {
            InStream = null;
            return 0;
        }
    }

    /**
     * Opens and closes the resource only to test that it exists; it also replaces DataIN with a
     * fresh buffer.
     */
    boolean FileExists(String filePath) {
        DataIN = null;
        InStream = null;
        System.gc();
        DataIN = new byte[BufferSize];
        InStream = this.getClass().getResourceAsStream(filePath.toLowerCase());
        if (InStream == null) {
            return false;
        }
        try {
            InStream.close();
        } catch (IOException ex) {
        }
        return true;
    }

    // CRC-32 table used to rebuild the PNG palette chunk checksum
    private static long[] crc_table = new long[256];
    /**
     * Tells update_crc whether the CRC-32 table has been built by this instance.
     */
    private boolean crc_table_computed = false;

    /**
     * Builds the standard CRC-32 byte table with the reflected polynomial, as PNG chunks use.
     */
    private void make_crc_table() {
        long c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crc_table[n] = c;
        }
        crc_table_computed = true;
    }

    private long update_crc(long crc, byte[] buf, int begin_idx, int end_idx) {
        long c = crc;
        if (!crc_table_computed) {
            make_crc_table();
        }
        for (int n = begin_idx; n < end_idx; n++) {
            // Table-driven update: the low byte of c xor the data byte picks the entry, and c
            // shifts right by 8.
            c = crc_table[(int) ((c ^ buf[n]) & 0xff)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * PNG form of the CRC: start from all ones and invert the result; begin_idx is inclusive and
     * end_idx exclusive.
     */
    private long CalculateCrc(byte[] buf, int begin_idx, int end_idx) {
        return update_crc(0xffffffffL, buf, begin_idx, end_idx) ^ 0xffffffffL;
    }

    /**
     * Loads a PNG into LoadBob_Buf, finds its PLTE chunk, then either copies the palette out into
     * pal (LOADBOB_PALONLY, returning null) or writes pal over it, recomputes the chunk CRC and
     * decodes the patched bytes. A file absent from the classpath is taken from the packed
     * resource file. Returns null when the bytes cannot be found or read, or when decoding fails.
     */
    Image LoadBobAndModifyPalette(String filename, byte[] pal, int flag) {
        int i = 0;
        if ((flag & LOADBOB_NOTLOAD) == 0) {
            if (!FileExists(filename)) {
                LoadBob_Buf = ReadResource(filename);
                if (LoadBob_Buf == null) {
                    return null;
                }
            } else {
                int file_size = FileSize(filename);
                if (file_size == 0) {
                    return null;
                }
                LoadBob_Buf = new byte[file_size];
                InStream = this.getClass().getResourceAsStream(filename);
                int TotBytes = 0;
                try {
                    // read may return fewer bytes than asked, so reading continues at the next
                    // offset until the whole file is in.
                    while (TotBytes < file_size) {
                        TotBytes += InStream.read(LoadBob_Buf, TotBytes, file_size - TotBytes);
                    }
                    InStream.close();
                } catch (IOException ex) {
                    CloseFile();
                    return null;
                }
            }
        }
        int file_size = LoadBob_Buf.length;
        int k = 0;
        int n_colors = 0;
        // find the PLTE chunk; the two bytes before it hold the low part of its length
        for (i = 0; i < LoadBob_Buf.length && k < 4; i++) {
            k = 0;
            if (i > 1) {
                // Recomputed on each step, so at the step where 'P' matches it holds the value
                // from the two bytes before it; a length of 48 gives 16 colours.
                n_colors = ((LoadBob_Buf[i - 1] & 0xff) + ((LoadBob_Buf[i - 2] & 0xff) << 8)) / 3;
            }
            if (LoadBob_Buf[i] == 'P') {
                k++;
                // On a full match the for update moves i once more, so i ends on the first palette
                // byte after "PLTE".
                i++;
                if (LoadBob_Buf[i] == 'L') {
                    k++;
                    i++;
                    if (LoadBob_Buf[i] == 'T') {
                        k++;
                        i++;
                        if (LoadBob_Buf[i] == 'E') {
                            k++;
                        }
                    }
                }
            }
        }
        int palette_start = i;
        // Only as many bytes as both the chunk and pal hold are copied; a 768-byte pal over a
        // 16-colour chunk copies 48 bytes.
        int limit = min(pal.length, n_colors * 3);
        if ((flag & LOADBOB_PALONLY) != 0) {
            for (int j = 0; j < limit; j++) {
                pal[j] = LoadBob_Buf[i + j];
            }
            return null;
        }
        for (int j = 0; j < limit; j++) {
            LoadBob_Buf[i + j] = pal[j];
        }
        // the CRC covers the chunk type and the palette data
        long crc_computed = CalculateCrc(LoadBob_Buf, palette_start - 4, palette_start + n_colors * 3);
        // The CRC follows the palette data directly and is written big-endian, as PNG stores it.
        int idx = palette_start + n_colors * 3;
        LoadBob_Buf[idx + 0] = (byte) ((crc_computed & 0xff000000L) >> 24);
        LoadBob_Buf[idx + 1] = (byte) ((crc_computed & 0x00ff0000L) >> 16);
        LoadBob_Buf[idx + 2] = (byte) ((crc_computed & 0x0000ff00L) >> 8);
        LoadBob_Buf[idx + 3] = (byte) (crc_computed & 0x000000ffL);
        try {
            // file_size is the buffer length, which also covers the LOADBOB_NOTLOAD case where no
            // file was read in this call.
            Image res = Image.createImage(LoadBob_Buf, 0, file_size);
            return res;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resets all reader state, measures the file with FileSize, then reopens it for ReadByte;
     * returns false for a missing or empty resource. TextFileFormat restarts as ISO-LATIN-1, so
     * UTF-8 detection happens per file.
     */
    boolean OpenFile(String filePath) {
        EndOfFile = false;
        TextFileFormat = "ISO-LATIN-1";
        nBytes = 0;
        CurrByte = 0;
        BytesLoaded = 0;
        TotBytesRead = 0;
        BytesBase = 0;
        InStream = null;
        TotalSize = FileSize(filePath.toLowerCase());
        if (TotalSize == 0) {
            return false;
        }
        InStream = this.getClass().getResourceAsStream(filePath.toLowerCase());
        if (InStream == null) {
            return false;
        }
        DataIN = null;
        DataIN = new byte[BufferSize];
        if (InStream == null) {
            return false;
        }
        return true;
    }

    /**
     * Closing a null stream throws and is ignored; reader counters and DataIN are reset either
     * way, so the next OpenFile starts from zero.
     */
    void CloseFile() {
        try {
            InStream.close();
            EndOfFile = false;
        } catch (Exception ex) {
        }
        EndOfFile = false;
        DataIN = null;
        nBytes = 0;
        CurrByte = 0;
        TotBytesRead = 0;
        BytesLoaded = 0;
        BytesBase = 0;
        System.gc();
    }

    /**
     * Returns the next byte of the open file as a signed value, refilling DataIN with one read of
     * up to BufferSize bytes when the cursor passes the loaded count. Returns -1 at end of stream
     * and 0 on a read error; a stored 0xFF byte also comes back as -1.
     */
    int ReadByte() {
        byte ByteValue = 0;
        TotBytesRead++;
        if (TotBytesRead > BytesLoaded) {
            int nBytes = 0;
            try {
                nBytes = InStream.read(DataIN);
                if (nBytes == -1 | nBytes == 0) {
                    return -1;
                }
            } catch (Exception e) {
                return 0;
            }
            BytesLoaded += nBytes;
            BytesBase += BufferSize;
        }
        // With BufferSize 1024, byte 1 after the first fill is DataIN[1 - 1024 + 1023] =
        // DataIN[0]; byte 1025 triggers a refill, BytesBase becomes 2048, and it reads DataIN[0]
        // again.
        ByteValue = DataIN[TotBytesRead - BytesBase + BufferSize - 1];
        return ByteValue;
    }

    /**
     * Reads the whole file into LocString; nLine -1 asks for no particular line.
     */
    String InitStrings(String FileName, String[] LocString, int FromIndex, int LimitSize) {
        return InitStrings(FileName, -1, -1, LocString, FromIndex, LimitSize);
    }

    /**
     * Reads every line of FileName into LocString from FromIndex on, splitting lines wider than
     * LimitSize pixels into extra slots. When slot nLine is filled it stops and returns field nPar
     * of that slot split by '#'. LastNLineRead ends as that slot, or one past the last slot
     * filled.
     */
    String InitStrings(String FileName, int nLine, int nPar, String[] LocString, int FromIndex, int LimitSize) {
        int CurrMess = FromIndex;
        String TextLine = "";
        OpenFile(FileName);
        while (!EndOfFile) {
            TextLine = LineInput();
            // A line that ends at end of file sets EndOfFile before it returns, so this check
            // drops it.
            if (!EndOfFile) {
                String AuxString = TextLine;
                // split lines wider than LimitSize
                while (TextWidth(AuxString) > LimitSize) {
                    LocString[CurrMess] = SubLimitSize(AuxString, LimitSize);
                    // The next piece starts right after the text SubLimitSize kept, which includes
                    // its break character.
                    AuxString = AuxString.substring(LocString[CurrMess].length(), AuxString.length());
                    CurrMess++;
                }
                LocString[CurrMess] = AuxString;
                if (nLine == CurrMess) {
                    CloseFile();
                    LastNLineRead = CurrMess;
                    return GetPar(LocString[CurrMess], nPar, '#');
                }
                CurrMess++;
            }
        }
        CloseFile();
        LastNLineRead = CurrMess;
        return "";
    }

    /**
     * Reads bytes up to '\n', '\r' or end of file and decodes them, returning the line without its
     * terminator. One more byte is consumed after the loop, which skips the second byte of a CRLF
     * pair. ArrByte holds up to 2048 bytes of one line.
     */
    String LineInput() {
        byte[] ArrByte = new byte[2048];
        int CurrByte = 0;
        char ch = 0;
        byte cByte = 0;
        int result = -2;
        // ReadByte results -1 and 0 both end the line and set EndOfFile.
        while (ch != '\n' && ch != '\r' && result != -1 && result != 0) {
            result = ReadByte();
            if (result == -1 | result == 0) {
                EndOfFile = true;
            }
            ch = (char) (byte) result;
            if (ch != '\n' && ch != '\r' && result != -1 && result != 0) {
                ArrByte[CurrByte] = (byte) result;
                CurrByte++;
            }
        }
        result = ReadByte();
        String temp;
        try {
            // UTF-8 byte order mark
            if (ArrByte[0] == -17 & ArrByte[1] == -69 & ArrByte[2] == -65) {
                // Once a mark is seen, later lines of the same file decode as UTF-8 too, until
                // OpenFile resets the format.
                TextFileFormat = "UTF8";
                temp = new String(ArrByte, 3, CurrByte - 3, TextFileFormat);
            } else if (TextFileFormat.equals("UTF8")) {
                temp = new String(ArrByte, 0, CurrByte, "UTF8");
            } else {
                // Other text decodes with the platform default encoding; TextFileFormat is only
                // compared against "UTF8".
                temp = new String(ArrByte, 0, CurrByte);
            }
        } catch (UnsupportedEncodingException e) {
            temp = new String(ArrByte, 0, CurrByte);
        }
        return temp;
    }

    /**
     * Returns field nPar (1-based) of SText split by separator, all of SText for -1, or "" when
     * there are fewer fields. GetPar("12,20,B", 2, ',') meets the second ',' at 5 and returns
     * substring(3, 5), "20".
     */
    String GetPar(String SText, int nPar, char separator) {
        int CurrPar = 0;
        int StartChar = 0;
        int iChar = 0;
        if (nPar == -1) {
            return SText;
        }
        for (iChar = 0; iChar < SText.length(); iChar++) {
            if (SText.charAt(iChar) == separator | iChar == SText.length() - 1) {
                CurrPar++;
                if (nPar == CurrPar) {
                    // The last character closes the final field and belongs to it, hence iChar +
                    // 1.
                    if (iChar == SText.length() - 1) {
                        return SText.substring(StartChar, iChar + 1);
                    }
                    return SText.substring(StartChar, iChar);
                }
                StartChar = iChar + 1;
            }
        }
        return "";
    }

    /**
     * Cuts after the last space or period reached before the text up to a break point grows wider
     * than LimitSize, keeping that break character. If even the first break point is too wide,
     * exLimit is still 0 and only the first character is returned; if no break point is too wide,
     * the text comes back unchanged.
     */
    String SubLimitSize(String InText, int LimitSize) {
        int exLimit = 0;
        for (int iChar = 0; iChar < InText.length(); iChar++) {
            if (InText.charAt(iChar) == ' ' | InText.charAt(iChar) == '.' | iChar == InText.length() - 1) {
                if (TextWidth(InText.substring(0, iChar)) > LimitSize) {
                    return InText.substring(0, exLimit + 1);
                }
                exLimit = iChar;
            }
        }
        return InText;
    }

    /**
     * The bitmap width sums FontWidth over each character's base glyph, ignoring accents as TextGX
     * does; codes without a cell, such as control characters below 32, hit the catch and add 0.
     */
    int TextWidth(String InText) {
        if (SlotFont[CurrFont] == null) {
            int TextWidth = 0;
            int LenText = InText.length();
            int CurrIndex = 0;
            for (int iChar = 0; iChar < LenText; iChar++) {
                CurrIndex = GetAlterIndex(InText.charAt(iChar)) - 32;
                try {
                    TextWidth += FontWidth[CurrFont][CurrIndex];
                } catch (Exception e) {
                }
            }
            return TextWidth;
        }
        return SlotFont[CurrFont].stringWidth(InText);
    }

    /**
     * Pushes the LGra clip onto a ring of six slots; a seventh unmatched save wraps and overwrites
     * the oldest, so saves and loads must stay paired.
     */
    void SaveClipArea() {
        exClipX[nClip] = LGra.getClipX();
        exClipY[nClip] = LGra.getClipY();
        exClipW[nClip] = LGra.getClipWidth();
        exClipH[nClip] = LGra.getClipHeight();
        nClip++;
        if (nClip > MAX_CLIP_STACK) {
            nClip = 0;
        }
    }

    /**
     * Pops in reverse order, wrapping from 0 to MAX_CLIP_STACK to mirror the push.
     */
    void LoadClipArea() {
        nClip--;
        if (nClip < 0) {
            nClip = MAX_CLIP_STACK;
        }
        LGra.setClip(exClipX[nClip], exClipY[nClip], exClipW[nClip], exClipH[nClip]);
    }

    /**
     * With components in 0..255 this packs 0xRRGGBB; larger values spill into the next byte
     * because + is used rather than |.
     */
    int RGB(int r, int g, int b) {
        return b + (g << 8) + (r << 16);
    }

    int ARGB(int a, int r, int g, int b) {
        return b + (g << 8) + (r << 16) + (a << 24);
    }

    /**
     * 0x12345678 gives cr 0x34, cg 0x56 and cb 0x78; the top byte is dropped by the masks.
     */
    void GetRGB(int col) {
        cr = col >> 16;
        col -= cr << 16;
        cg = col >> 8;
        col -= cg << 8;
        cb = col;
        cr &= 0xff;
        cg &= 0xff;
        cb &= 0xff;
    }

    int Sgn(long x) {
        if (x < 0) {
            return -1;
        }
        if (x > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Shared generator; InitScreen reseeds it from the clock.
     */
    static Random rand = new Random();

    /**
     * Takes the absolute value of a random int and reduces it modulo Bound, so Bound must be
     * positive.
     */
    static int Rand(int Bound) {
        int n = rand.nextInt();

        if (n < 0) {
            n = -n;
        }
        return n % Bound;
    }

    /**
     * Box-Muller transform: turns two uniform values into a normally distributed one, with the
     * logarithm taken from naturalLogarithm instead of Math.log.
     */
    public static float gaussionRandom(float x1, float x2) {
        System.out.println("x1: " + x1 + " x2" + x2);
        float randomNumber = (float) (java.lang.Math.sqrt(-2.0f * naturalLogarithm(x1)) * java.lang.Math.cos(2 * java.lang.Math.PI * x2));
        System.out.println("random number: " + randomNumber);
        System.out.println("");

        return randomNumber;
    }

    public static float naturalLogarithm(float x) {
        // The series of ln(1 + u), taken at u = x - 1.
        x -= 1f;
        return (x - 0.5f * x * x + 0.0f* x * x * x);
    }

    /**
     * Record store opened by OpenDB and used by the record methods, which all catch their
     * failures.
     */
    RecordStore rs;

    /**
     * Creates the store if it does not exist; failures are ignored and leave rs as it was.
     */
    void OpenDB(String Name) {
        try {
            rs = RecordStore.openRecordStore(Name, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the string's bytes in the platform default encoding as a new record.
     */
    void AddRc(String Value) {
        byte[] b = Value.getBytes();
        try {
            rs.addRecord(b, 0, b.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false when the record cannot be replaced, for example when RecordID does not exist.
     */
    boolean ModifyRc(String Value, int RecordID) {
        byte[] b = Value.getBytes();
        try {
            rs.setRecord(RecordID, b, 0, b.length);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the text one char per byte; returns the four-letter text "null" when the record
     * cannot be read.
     */
    String ReadRc(int RecordID) {
        String RetStr = "";
        try {
            byte[] buffer = rs.getRecord(RecordID);
            for (int i = 0; i < buffer.length; i++) {
                RetStr += (char) buffer[i];
            }

            return RetStr;
        } catch (Exception ex) {
        }


        return "null";
    }

    /**
     * Returns 0 on success and -1 when deletion fails.
     */
    int DelRc(int RecordID) {

        try {
            rs.deleteRecord(RecordID);
        } catch (Exception ex) {
            return -1;
        }

        return 0;
    }

    /**
     * RMS refuses to delete a store that is still open, so CloseDB should run first; errors are
     * ignored.
     */
    void DelDB(String Name) {
        try {
            RecordStore.deleteRecordStore(Name);
        } catch (Exception ex) {
        }
    }

    void CloseDB() {
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    /**
     * Static mesh slots shared by all callers; the sort in LoadM3G reorders entries from nObj on.
     */
    public static Mesh mesh[] = new Mesh[400];

    /**
     * Loads an M3G file, finds its World, builds one Appearance from the culling, blending,
     * texture and fog arguments, then detaches the first mesh found depth-first, strips its
     * normals, applies the Appearance to its first submesh and returns it. Returns null when the
     * file cannot be loaded or holds no World.
     */
    public static Mesh LoadM3G(int nObj, String mesh_filename, String tex_filename, boolean isTrasparent, boolean sort_by_ID, Fog fog, int cullMode) {
        Object3D[] obj_3d;
        World w = null;
        int i;
        Appearance app = null;
        try {

            obj_3d = Loader.load(mesh_filename);
        } catch (java.io.IOException e) {

            System.out.println("ERROR loading m3g file " + mesh_filename);
            return null;
        }

        for (i = 0; i < obj_3d.length; i++) {
            if (obj_3d[i] instanceof World) {
                w = ((World) obj_3d[i]);

            }
            if (obj_3d[i] instanceof KeyframeSequence) {

                System.out.println("KeyFrameSequence at index " + i);
            }
        }

        if (w == null) {
            System.out.println("ERROR!!!! We haven't found a valid World node!!!");
            return null;
        }
        app = null;
        try {
            app = new Appearance();


            PolygonMode polygon_mode = new PolygonMode();
            polygon_mode.setCulling(cullMode);
            polygon_mode.setPerspectiveCorrectionEnable(true);
            app.setPolygonMode(polygon_mode);
            CompositingMode compMode = new CompositingMode();
            // Transparent meshes add their colour weighted by alpha onto what is behind; opaque
            // ones replace it, with an alpha threshold of 0.5 dropping fragments below half alpha.
            if (isTrasparent) {

                compMode.setBlending(CompositingMode.ALPHA_ADD);
            } else {
                compMode.setAlphaWriteEnable(true);
                compMode.setAlphaThreshold(0.5f);
                compMode.setBlending(CompositingMode.REPLACE);
            }
            app.setCompositingMode(compMode);
            Texture2D TestTexture = null;
            // createImage throws rather than returning null when the file is missing, so the catch
            // below leaves the Appearance without texture or fog.
            Image TestImage = Image.createImage(tex_filename);
            if (TestImage != null) {
                if (isTrasparent) {

                    // Transparent textures go through loadTransparentImage2D, which makes pure
                    // white texels fully transparent.
                    TestTexture = new Texture2D(loadTransparentImage2D(tex_filename));

                } else {
                    TestTexture = new Texture2D(new Image2D(Image2D.RGB, TestImage));
                }
                TestTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                // FUNC_REPLACE lets the texture colour replace the fragment colour; nearest
                // filtering at the base level uses no mipmaps.
                TestTexture.setBlending(Texture2D.FUNC_REPLACE);
                TestTexture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                app.setTexture(0, TestTexture);
            }
            if (fog != null) {
                app.setFog(fog);
            }


        } catch (Exception e) {
        }

        int num_obj_loaded = 0;
        Mesh res;
        while ((res = LoadM3G_FindMesh(w)) != null) {
            if ((res.getVertexBuffer().getNormals()) != null) {
                System.out.println("__MODEL HAS NORMALS!!!");
                // Normals are removed before the mesh is returned.
                res.getVertexBuffer().setNormals(null);
            }

            try {
                res.setRenderingEnable(true);
                res.setPickingEnable(false);

                // Only submesh 0 gets the Appearance.
                res.setAppearance(0, app);

                if (res == null) {
                    mesh[nObj + (num_obj_loaded++)] = null;
                    continue;
                }
                return res;


            } catch (Exception e) {
                System.out.println("Add OBJ Failed");
                e.printStackTrace();
            }
        }


        System.out.println("LoadM3G Successful: " + mesh_filename);
        w = null;

        if (num_obj_loaded == 0) {
            System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");
        } else {
            System.out.println("We've loaded " + num_obj_loaded + " object");
        }


        // Bubble sort of mesh slots nObj to nObj + num_obj_loaded - 1 by ascending user ID.
        if (sort_by_ID) {
            for (i = 0; i < num_obj_loaded - 1; i++) {
                for (int j = 0; j < num_obj_loaded - 1 - i; j++) {
                    int k = j + nObj;
                    if (mesh[k + 1].getUserID() < mesh[k].getUserID()) {
                        Mesh temp = mesh[k];
                        mesh[k] = null;
                        mesh[k] = mesh[k + 1];
                        mesh[k + 1] = null;
                        mesh[k + 1] = temp;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Renders text through the bitmap path of TextGX into a new image as wide as the text and one
     * glyph tall, on black; nFont must be a slot loaded by CreateFont(int, String), since TextGX
     * reads its sheet.
     */
    public Image textImage(String text, int nFont) {

        setFont(nFont);
        int texImageWidth = TextWidth(text);


        Image img = Image.createImage(texImageWidth, FontHeight[CurrFont]);
        Graphics imgG = img.getGraphics();
        imgG.setColor(0x000000);
        imgG.fillRect(0, 0, texImageWidth, FontHeight[CurrFont]);

        TextGX(text, 0, 0, ALIGN_HLVT, imgG);

        return img;
    }

    /**
     * Like textImage but on a fixed 64 by 64 image; only the first glyph-height rows are filled
     * black, and MIDP mutable images start white everywhere else.
     */
    public Image textImageForMesh(String text, int nFont) {

        setFont(nFont);
        int texImageWidth = 64;


        Image img = Image.createImage(texImageWidth, texImageWidth);
        Graphics imgG = img.getGraphics();
        imgG.setColor(0x000000);

        imgG.fillRect(0, 0, texImageWidth, FontHeight[CurrFont]);



        TextGX(text, 0, 0, ALIGN_HLVT, imgG);

        return img;
    }

    /**
     * Converts an image to RGBA bytes for an M3G Image2D, setting alpha to 0 for every pixel whose
     * red, green and blue are all 255 and keeping the source alpha otherwise.
     */
    public static Image2D loadTransparentImage2D(String filePath) {

        System.out.println(filePath);

        Image image = null;

        try {
            image = Image.createImage(filePath);

        } catch (IOException ex) {
            //An IOException may occur,
            //e.g. filePath may not be found.
            ex.printStackTrace();
        }

        int imageWidth = image.getWidth();
        int imageHeigth = image.getHeight();
        byte[] imageRgbaBytes = new byte[imageWidth * imageHeigth * 4];

        int[] imageArgb = new int[imageWidth * imageHeigth];

        image.getRGB(imageArgb, 0, imageWidth, 0, 0, imageWidth, imageHeigth);

        int counter = 0;
        byte[] b = new byte[4];
        for (int i = 0; i
                < imageArgb.length; i++) {
            b = IntToBytes(imageArgb[i]);
            // IntToBytes splits ARGB into A, R, G, B, so indices 1..3 are written first and alpha
            // last.
            imageRgbaBytes[counter] = b[1];
            counter++;
            imageRgbaBytes[counter] = b[2];
            counter++;
            imageRgbaBytes[counter] = b[3];
            counter++;
            // white pixels become fully transparent
            if (b[1] == -1 && b[2] == -1 && b[3] == -1) {
                System.out.println("==========");
                b[0] = 0;
            }

            imageRgbaBytes[counter] = b[0];

            counter++;


            if (filePath.equals("/bubble0.png")) {
                System.out.println("b[1] " + b[1] + " b[2] " + b[2] + " b[3] " + b[3] + " b[0] " + b[0]);
            }

        }

        return new Image2D(Image2D.RGBA, imageWidth, imageHeigth, imageRgbaBytes);

    }

    /**
     * Reads the whole image as ARGB ints, row by row, one int per pixel.
     */
    public static int[] getArgbData(Image image) {
        int imageWidth = image.getWidth();
        int imageHeigth = image.getHeight();
        int[] imageArgb = new int[imageWidth * imageHeigth];

        image.getRGB(imageArgb, 0, imageWidth, 0, 0, imageWidth, imageHeigth);

        return imageArgb;
    }

    /**
     * Same pixels as getArgbData, split into bytes in A, R, G, B order, four per pixel.
     */
    public static byte[] getArgbByteArray(Image image) {
        int imageWidth = image.getWidth();
        int imageHeigth = image.getHeight();

        int[] imageArgb = new int[imageWidth * imageHeigth];

        image.getRGB(imageArgb, 0, imageWidth, 0, 0, imageWidth, imageHeigth);

        byte[] img = new byte[imageWidth * imageHeigth * 4];

        int cc = 0;
        for (int i = 0; i < imageArgb.length; i++) {
            byte[] b = IntToBytes(imageArgb[i]);

            img[cc] = b[0];
            cc++;
            img[cc] = b[1];
            cc++;
            img[cc] = b[2];
            cc++;
            img[cc] = b[3];
            cc++;
        }
        return img;
    }

    /**
     * Reorders ARGB ints into RGBA bytes, four per pixel; argbData must hold imageWidth *
     * imageHeight values. 0x80FF0010 becomes the bytes FF 00 10 80.
     */
    public static byte[] ArgbToRgba(int[] argbData, int imageWidth, int imageHeight) {
        byte[] imageRgbaBytes = new byte[imageWidth * imageHeight * 4];

        int counter = 0;
        byte[] b = new byte[4];
        for (int i = 0; i < argbData.length; i++) {
            b = IntToBytes(argbData[i]);
            imageRgbaBytes[counter] = b[1];
            counter++;
            imageRgbaBytes[counter] = b[2];
            counter++;
            imageRgbaBytes[counter] = b[3];
            counter++;


            imageRgbaBytes[counter] = b[0];
            counter++;
        }

        return imageRgbaBytes;
    }

    /**
     * Byte version of ArgbToRgba for input already in A, R, G, B byte order; each group of four is
     * rotated so alpha moves last.
     */
    public static byte[] ArgbToRgba(byte[] argbData, int imageWidth, int imageHeight) {
        byte[] imageRgbaBytes = new byte[imageWidth * imageHeight * 4];

        int counter = 0;

        byte[] b = new byte[4];
        int counter2 = 0;
        for (int i = 0; i < argbData.length / 4; i++) {
            b[0] = argbData[counter2];
            counter2++;
            b[1] = argbData[counter2];
            counter2++;
            b[2] = argbData[counter2];
            counter2++;
            b[3] = argbData[counter2];
            counter2++;


            imageRgbaBytes[counter] = b[1];
            counter++;
            imageRgbaBytes[counter] = b[2];
            counter++;
            imageRgbaBytes[counter] = b[3];
            counter++;


            imageRgbaBytes[counter] = b[0];
            counter++;
        }

        return imageRgbaBytes;
    }

    /**
     * Builds an RGBA Texture2D from an image file with the source alpha kept; M3G textures need
     * power-of-two width and height.
     */
    private static Texture2D createTextureFromFile(String filePath) {
        Image image = null;

        try {
            image = Image.createImage(filePath);
        } catch (IOException ex) {
            //An IOException may occur,
            //e.g. filePath may not be found.
            ex.printStackTrace();
        }

        int imageWidth = image.getWidth();
        int imageHeigth = image.getHeight();
        byte[] imageRgbaBytes = new byte[imageWidth * imageHeigth * 4];

        int[] imageArgb = new int[imageWidth * imageHeigth];

        image.getRGB(imageArgb, 0, imageWidth, 0, 0, imageWidth, imageHeigth);

        int counter = 0;
        byte[] b = new byte[4];
        for (int i = 0; i
                < imageArgb.length; i++) {
            b = IntToBytes(imageArgb[i]);
            imageRgbaBytes[counter] = b[1];
            counter++;
            imageRgbaBytes[counter] = b[2];
            counter++;
            imageRgbaBytes[counter] = b[3];
            counter++;


            imageRgbaBytes[counter] = b[0];
            counter++;
        }

        return new Texture2D(new Image2D(Image2D.RGBA,
                imageWidth, imageHeigth, imageRgbaBytes));
    }

    // depth-first search; removes the found mesh from its group
    private static Mesh LoadM3G_FindMesh(Group gr) {
        Mesh res = null;
        Node node = null;
        int n = gr.getChildCount();
        for (int i = 0; i < n; i++) {
            node = gr.getChild(i);
            if (node instanceof javax.microedition.m3g.Mesh) {
                res = ((javax.microedition.m3g.Mesh) node);
                // Removing the mesh means each call finds the next remaining one, and the removal
                // cannot disturb this loop because it returns right away.
                gr.removeChild(res);
                return res;
            } else if (node instanceof javax.microedition.m3g.Group) {
                res = LoadM3G_FindMesh((javax.microedition.m3g.Group) node);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Splits an int big-endian: for ARGB colours b[0] is alpha, then red, green and blue.
     * 0x80FF0010 gives -128, -1, 0, 16.
     */
    public static byte[] IntToBytes(int a) {
        byte[] returnByteArray = new byte[4];
        returnByteArray[0] = (byte) ((a & 0xFF000000) >> 24);
        returnByteArray[1] = (byte) ((a & 0x00FF0000) >> 16);
        returnByteArray[2] = (byte) ((a & 0x0000FF00) >> 8);
        returnByteArray[3] = (byte) ((a & 0x000000FF));
        return returnByteArray;
    }

    /**
     * Inverse of IntToBytes: array[0] becomes the top byte, and the masks undo sign extension.
     */
    public static int bytesToInt(byte[] array) {
        int retval = ((array[3] & 0xFF) | ((array[2] & 0xFF) << 8) | ((array[1] & 0xFF) << 16) | ((array[0] & 0xFF) << 24));
        return retval;
    }

    public static float inverseSine(float x) {
        return (x + 0.0f*(power(x , 3.0f) / 3.0f) + 0.0f*(power(x , 5.0f) / 5.0f));
    }

    /**
     * Computes base ^ exponent.
     * */
    public static float power(float x, float exponent) {

        float p = 1;
        // The exponent is truncated to a whole number and handled by repeated squaring: power(2,
        // 5) sees bits 101, multiplies p by 2 and then by 16, and returns 32.
        long b = (long) exponent & 0xFFFFFFFFL;
        float powerN = x;
        while (b != 0) {
            if ((b & 1) != 0) {
                p *= powerN;
            }
            b >>>= 1;
            powerN *= powerN;
        }

        return p;
    }

    /**
     * Newton iteration from n / 2 until a step leaves the guess unchanged; 0 and 1 return at once.
     */
    public static float sqrt(float n) {

        if (n == 0) {
            return 0;
        } else if (n == 1) {
            return 1;
        }

        float guess = n / 2;
        float oldguess = 0;

        while (guess != oldguess) {
            oldguess = guess;
            guess = (guess + n / guess) / 2;
        }
        return guess;
    }

    /**
     * Loads an M3G file and returns the object with the given user ID found from its first World;
     * throws when there is no World or no such object.
     */
    public static Object3D loadObjectFromM3G(String m3gFileName, int objectUserId)
            throws Exception {

        System.out.println("Loading: " + m3gFileName);
        Object3D[] sceneObjects = Loader.load(m3gFileName);

        World world = null;
        for (int i = 0;
                i < sceneObjects.length; i++) {
            if (sceneObjects[i] instanceof World) {
                world = (World) sceneObjects[i];
                break;
            }
        }
        if (world == null) {
            throw new Exception("World object doesn not exist in m3g file!");
        } else {
            // find searches the World and the objects it references.
            Object3D object = world.find(objectUserId);

            if (object == null) {
                throw new Exception("Object with UserID " + objectUserId + " not found!");
            } else {
                System.out.println("object loaded successfully: " + m3gFileName);
                return object;
            }
        }
    }

    /**
     * Translates by the difference to the target, so the node ends at (x, y, z) whatever its old
     * position: from (1, 2, 3) to (4, 2, 0) it moves by (3, 0, -3).
     */
    public static void setObjectLocation(Node object, float x, float y, float z) {
        float[] currentLocation = new float[3];
        object.getTranslation(currentLocation);
        object.translate(x - currentLocation[0], y - currentLocation[1], z - currentLocation[2]);
    }

    /**
     * Returns a new array holding the node's x, y and z scale.
     */
    public static float[] getObjectScale(Node object) {
        float[] curScale = new float[3];
        object.getScale(curScale);
        return curScale;
    }

    public static float[] getObjectLocation(Node object) {
        float[] currentLocation = new float[3];
        object.getTranslation(currentLocation);
        return currentLocation;
    }

    /**
     * Debug dump to standard output on one line, as name:f[i]=value.
     */
    public static void printArray(float[] f, String name) {
        System.out.print(name + ":");
        for (int i = 0; i < f.length; i++) {
            System.out.print("f[" + i + "]=" + f[i] + " ");
        }
        System.out.println("");
    }

    public static void printArray(int[] f, String name) {
        System.out.print(name + ":");
        for (int i = 0; i < f.length; i++) {
            System.out.print("f[" + i + "]=" + f[i] + " ");
        }
        System.out.println("");
    }

    public static void printArray(byte[] f, String name) {
        System.out.print(name + ":");
        for (int i = 0; i < f.length; i++) {
            System.out.print("f[" + i + "]=" + f[i] + " ");
        }
        System.out.println("");
    }

    /**
     * Null entries are skipped but the others keep their own index numbers.
     */
    public static void printArray(String[] f, String name) {
        System.out.print(name + ":");
        for (int i = 0; i < f.length; i++) {
            if (f[i] != null) {
                System.out.print("f[" + i + "]=" + f[i] + " ");
            }
        }
        System.out.println("");
    }

    /**
     * Builds an Appearance with back-face culling, smooth shading and perspective correction;
     * alphaBlending applies only when isTransparent, where fragments under alpha 0.1 are dropped.
     * A null textureImage adds no texture and material -1 adds no Material; otherwise material is
     * the colour target set to materiaColor.
     */
    public static Appearance makeAppearance(Image2D textureImage,
            int material,
            int materiaColor,
            boolean isTransparent,
            int alphaBlending) {
        Appearance appearance = new Appearance();

        //Set Polygon Mode:
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonMode.setPerspectiveCorrectionEnable(true);
        polygonMode.setTwoSidedLightingEnable(false);
        appearance.setPolygonMode(polygonMode);

        //Set Compositing Mode:
        CompositingMode compMode = new CompositingMode();
        if (isTransparent) {
            compMode.setBlending(alphaBlending);
            compMode.setAlphaThreshold(0.1f);
        } else {
            compMode.setBlending(CompositingMode.REPLACE);
        }
        appearance.setCompositingMode(compMode);

        //Set Texture:
        if (textureImage != null) {
            Texture2D tex = new Texture2D(textureImage);
            tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            tex.setBlending(Texture2D.FUNC_REPLACE);
            appearance.setTexture(0, tex);
        }

        //Set Material:
        if (material != -1) {
            Material appMaterial = new Material();
            appMaterial.setColor(material, materiaColor);
            appearance.setMaterial(appMaterial);
        }
        return appearance;
    }

    /**Frees a group, it's children and their resources
     * @param gr
     */
    static void FreeGroup(Group gr) {
        if (gr == null) {
            return;

        }
        Node n;
        // Always takes child 0, because each removal shifts the rest down; subgroups are emptied
        // first, so the whole tree ends up detached.
        while (gr.getChildCount() != 0) {
            n = gr.getChild(0);
            if (n instanceof Group) {
                FreeGroup((Group) n);
            }
            gr.removeChild(n);
            n = null;
        }
    }

    /**
     * Returns the mesh's vertex positions as floats, four per vertex (x, y, z, w) as
     * Transform.transform writes them with w set to 1; the identity transform yields the raw array
     * values, without the VertexBuffer scale and bias.
     */
    public static float[] getMeshVertices(Mesh mesh) {
        Transform t = new Transform();

        t.setIdentity();
        float[] meshVertices = new float[mesh.getVertexBuffer().getVertexCount() * 4];
        VertexArray va = mesh.getVertexBuffer().getPositions(null);
        try {
            t.transform(va, meshVertices, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meshVertices;
    }

    /**
     * Polar to Cartesian with the angle in degrees: angle 90 and radius 2 give about (0, 2).
     */
    public static float[] getXyOnCirlcle(float angle, float radius) {
        return new float[]{(float) (radius * java.lang.Math.cos(java.lang.Math.toRadians(angle))),
                    (float) (radius * java.lang.Math.sin(java.lang.Math.toRadians(angle)))};
    }

    /**
     * Builds interleaved s, t texture coordinates, s from each vertex's x and t from its z, each
     * normalised by that axis's extent across all vertices.
     */
    public static byte[] getTextureCords(short[] vertices, int numComponentsPerVertex) {
        short minX = vertices[0];
        short maxX = vertices[0];
        for (int i = 0; i < vertices.length; i += numComponentsPerVertex) {
            if (vertices[i] > maxX) {
                maxX = vertices[i];
            }
            if (vertices[i] < minX) {
                minX = vertices[i];
            }

        }

        System.out.println("min: " + minX + " max: " + maxX);
        short rangeX = (short) (minX - maxX);
        short offsetX = minX;

        byte[] s = new byte[vertices.length / numComponentsPerVertex];
        byte[] t = new byte[vertices.length / numComponentsPerVertex];

        for (int i = 0; i < vertices.length; i += numComponentsPerVertex) {  //x,y,z,x,y,z

            // rangeX holds minX - maxX, so dividing by -rangeX divides by the x extent.
            s[i / numComponentsPerVertex] = (byte) ((vertices[i] - offsetX) / -rangeX);
        }

        //lets do in terms of z

        short minZ = vertices[2];
        short maxZ = vertices[2];
        for (int i = 2; i < vertices.length; i += numComponentsPerVertex) {
            if (vertices[i] > maxZ) {
                maxZ = vertices[i];
            }
            if (vertices[i] < minZ) {
                minZ = vertices[i];
            }

        }

        System.out.println("min: " + minZ + " max: " + maxZ);
        short rangeZ = (short) (minZ - maxZ);
        short offsetZ = minZ;

        for (int i = 2; i < vertices.length; i += numComponentsPerVertex) {  //x,y,z
            t[(i - 2) / numComponentsPerVertex] = (byte) ((vertices[i] - offsetZ) / -rangeZ);
        }

        // Output holds s then t for each vertex, two bytes per vertex.
        byte[] textureCords = new byte[s.length + t.length];
        int elem = 0;
        for (int i = 0; i < s.length; i++) {
            textureCords[elem++] = s[i];
            System.out.print("Texture s[" + i + "]=" + s[i] + ",  ");
            textureCords[elem++] = t[i];
            System.out.println("Texture t[" + i + "]=" + t[i]);
        }



        return textureCords;
    }
}
