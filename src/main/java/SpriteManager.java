/*
 * Loads PNG graphics on demand, either from separate resources or from one packed /gfx.png with an
 * offset table, and builds recoloured variants by splicing palettes from /pal.png into a copy of
 * the PNG bytes. It also draws cut-out regions, bitmap-font text and numbers onto a shared
 * Graphics. Callers mark the graphic indexes a screen needs (resetSprites or markSprites, plus
 * setPalettes for colour variants), then refreshGraphics frees what is no longer marked and loads
 * the rest, largest first. Drawing goes through drawSprite, which uses a SPRITES entry to pick the
 * image, the cut rectangle and the anchor; the text and number routines clip to one glyph cell at
 * a time and draw the whole font sheet under that clip. initSprites must run before any of this,
 * and setGraphics must supply the drawing target.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// renderizado / assets / UI
public final class SpriteManager {

	/**
	 * Each entry is indexed by sprite number and read by drawSprite according to its length; the
	 * first value indexes imagePaths and loadedGraphics. For a 7-value entry the last two are the
	 * anchor inside the cut: entry 0 drawn at (100, 50) clips to (87, 29), 24 by 40, because its
	 * anchor (13, 21) is placed on the requested point. Offsets may be negative, as in entry 77,
	 * where -20 puts the cut 20 pixels right of x. drawSprite reads sprite[0] before any check, so
	 * null slots must never be drawn.
	 */
	static final short[][] SPRITES = {
			// Sprites
			// { indice gfx } : imagen completa
			// { indice gfx, pos x, pos y, ancho, alto } : recorte dibujado en x, y
			// { indice gfx, pos x, pos y, ancho, alto, offset x, offset y } : recorte con punto de anclaje
			{ 0, 0, 0, 24, 40, 13, 21 }, // 0
			{ 0, 38, 76, 17, 29, 9, 15 },
			{ 0, 112, 103, 13, 22, 7, 12 },
			{ 0, 0, 78, 38, 23, 20, 12 },
			{ 0, 84, 100, 28, 17, 15, 9 },
			{ 0, 34, 134, 21, 13, 11, 9 }, // 5
			{ 0, 24, 0, 40, 38, 21, 20 },
			{ 0, 55, 76, 29, 28, 15, 15 },
			{ 0, 125, 104, 21, 21, 11, 11 },
			{ 0, 145, 0, 23, 38, 12, 20 },
			{ 0, 152, 38, 17, 29, 9, 15 }, // 10
			{ 0, 21, 134, 13, 21, 7, 11 },
			{ 0, 38, 38, 38, 38, 20, 20 },
			{ 0, 0, 101, 28, 28, 15, 15 },
			{ 0, 126, 125, 20, 20, 11, 11 },
			{ 0, 76, 37, 37, 39, 19, 20 }, // 15
			{ 0, 28, 105, 27, 29, 14, 15 },
			{ 0, 146, 121, 20, 22, 11, 12 },
			{ 0, 113, 37, 39, 38, 20, 20 },
			{ 0, 55, 104, 29, 28, 15, 15 },
			{ 0, 0, 129, 21, 21, 11, 11 }, // 20
			{ 0, 64, 0, 38, 33, 20, 17 },
			{ 0, 84, 76, 28, 24, 15, 13 },
			{ 0, 146, 104, 21, 17, 11, 9 },
			{ 0, 102, 0, 38, 37, 20, 19 },
			{ 0, 112, 75, 28, 28, 15, 15 }, // 25
			{ 0, 84, 118, 21, 20, 11, 11 },
			{ 0, 0, 40, 38, 38, 20, 19 },
			{ 0, 140, 75, 29, 29, 15, 15 },
			{ 0, 105, 125, 21, 21, 11, 11 },
			{ 1 }, // 30
			{ 13 },
			{ 14 },
			{ 30 },
			{ 31 },
			{ 29, 0, 0, 47, 39, 23, 19 }, // 35
			{ 27 },
			{ 22, 0, 0, 52, 16 },
			{ 2, 0, 0, 60, 28, 30, 21 },
			{ 2, 0, 0, 59, 31, 28, 24 },
			{ 2, 59, 0, 52, 31, 24, 23 }, // 40
			{ 2, 111, 0, 50, 31, 26, 23 },
			null,
			{ 3, 0, 0, 59, 33, 28, 24 },
			{ 3, 59, 0, 53, 33, 27, 23 },
			null, // 45
			{ 3, 0, 77, 53, 29, 25, 21 },
			{ 3, 53, 77, 47, 29, 24, 20 },
			null,
			{ 3, 0, 33, 46, 25, 22, 18 },
			{ 3, 46, 33, 41, 25, 21, 18 }, // 50
			{ 3, 0, 58, 35, 19, 17, 14 },
			{ 3, 36, 58, 31, 19, 16, 14 },
			{ 3, 67, 58, 27, 15, 14, 11 },
			{ 3, 95, 58, 23, 15, 12, 11 },
			{ 3, 87, 45, 17, 11, 9, 8 }, // 55
			{ 3, 104, 45, 13, 9, 7, 7 },
			// Fondos de circuito
			{ 6, 0, 0, 176, 25, 0, 24 },
			{ 6, 0, 25, 176, 50, 0, 63 },
			{ 7, 0, 0, 176, 32, 0, 31 },
			{ 7, 0, 32, 176, 45, 0, 44 }, // 60
			{ 8, 0, 0, 176, 44, 0, 43 },
			{ 8, 0, 44, 176, 35, 0, 47 },
			{ 9, 0, 0, 176, 46, 0, 45 },
			{ 9, 0, 46, 176, 35, 0, 44 },
			{ 10, 0, 0, 176, 27, 0, 26 }, // 65
			{ 10, 0, 28, 176, 50, 0, 54 },
			{ 11, 0, 0, 176, 72, 0, 71 },
			{ 11, 0, 73, 176, 49, 0, 67 },
			null, null, null, null, null, null, // 69 - 74
			{ 2, 0, 31, 6, 11, 26, 20 }, // 75
			{ 2, 6, 31, 10, 16, 20, 9 },
			{ 2, 16, 31, 10, 16, -20, 11 },
			{ 2, 26, 31, 6, 11, 26, 20 },
			{ 2, 32, 31, 10, 16, 20, 9 },
			{ 2, 42, 31, 10, 16, -20, 11 }, // 80
			{ 2, 52, 31, 6, 11, 23, 19 },
			{ 2, 58, 31, 11, 17, 24, 9 },
			{ 2, 69, 32, 10, 17, -18, 10 },
			{ 2, 79, 31, 6, 11, 23, 19 },
			{ 2, 85, 31, 11, 17, 24, 9 }, // 85
			{ 2, 96, 31, 10, 17, -18, 10 },
			{ 2, 106, 31, 6, 8, 21, 19 },
			{ 2, 112, 31, 11, 16, 26, 9 },
			{ 2, 123, 31, 10, 16, -14, 9 },
			{ 2, 133, 31, 6, 8, -14, 19 }, // 90
			{ 2, 139, 31, 6, 8, 21, 19 },
			{ 2, 145, 31, 11, 16, 26, 9 },
			{ 2, 156, 31, 10, 16, -14, 9 },
			{ 2, 139, 39, 6, 8, -14, 19 },
			{ 12, 88, 0, 18, 28, 10, 26 }, // 95
			{ 12, 88, 28, 14, 22, 8, 21 },
			{ 12, 88, 50, 10, 18, 6, 17 },
			{ 12, 88, 68, 8, 14, 5, 13 },
			{ 12, 88, 82, 6, 10, 4, 10 },
			{ 12, 102, 28, 4, 8, 3, 8 }, // 100
			{ 12, 102, 37, 4, 6, 3, 6 },
			{ 12, 0, 0, 32, 94, 17, 93 },
			{ 12, 32, 0, 24, 74, 13, 73 },
			{ 12, 56, 0, 18, 58, 10, 57 },
			{ 12, 74, 0, 14, 46, 8, 46 }, // 105
			{ 12, 56, 58, 10, 36, 6, 36 },
			{ 12, 66, 58, 8, 28, 5, 28 },
			{ 12, 74, 46, 6, 22, 4, 22 },
			{ 26, 0, 0, 38, 18, 35, 21 },
			{ 15, 0, 140, 25, 20, 7, 10 }, // 110
			{ 15, 0, 120, 50, 20, 27, 10 },
			{ 15, 0, 100, 43, 20, 21, 10 },
			{ 15, 0, 80, 47, 20, 24, 10 },
			{ 15, 0, 60, 48, 20, 25, 10 },
			{ 15, 0, 40, 56, 20, 32, 10 }, // 115
			{ 15, 0, 20, 45, 20, 23, 10 },
			{ 15, 0, 0, 36, 20, 23, 10 },
			null, null, null, null, null, null, null, null, // 118 - 125
			{ 15, 66, 0, 32, 20, 8, 10 },
			{ 15, 30, 140, 53, 20, 27, 10 },
			{ 15, 50, 120, 44, 20, 19, 10 },
			{ 15, 43, 100, 34, 20, 17, 10 },
			{ 15, 47, 80, 48, 20, 24, 10 }, // 130
			{ 15, 48, 60, 45, 20, 21, 10 },
			{ 15, 56, 40, 44, 20, 18, 10 },
			{ 15, 51, 20, 45, 20, 19, 10 },
			{ 15, 36, 0, 30, 20, 19, 10 },
			null, null, null, null, null, null, null, // 135 - 141
			{ 17, 0, 0, 13, 8, 11, 3 },
			{ 17, 0, 8, 13, 8, 1, 3 },
			{ 16, 0, 0, 40, 40, 0, 39 },
			{ 18 }, // 145
			{ 19, 0, 0, 176, 27, 0, 0 },
			{ 19, 0, 27, 176, 16, 0, 0 },
			{ 20, 0, 0, 160, 30, 0, 0 },
			{ 20, 0, 30, 160, 30, 0, 0 },
			{ 20, 0, 60, 160, 30, 0, 0 }, // 150
			{ 21, 47, 107, 25, 18 },
			{ 21, 0, 88, 72, 19 },
			{ 21, 0, 18, 71, 70 },
			{ 21, 0, 0, 84, 18 },
			{ 21, 0, 107, 47, 18 }, // 155
			{ 22, 0, 8, 52, 8 },
			{ 22, 0, 16, 41, 8 },
			{ 22, 0, 24, 66, 44 },
			{ 23 },
			{ 4 }, // 160
			{ 5 },
			{ 28, 0, 0, 38, 33, 20, 17 },
			{ 28, 38, 33, 27, 24, 14, 13 },
			{ 28, 65, 57, 20, 17, 11, 9 },
			{ 28, 38, 0, 38, 33, 20, 17 }, // 165
			{ 28, 65, 33, 28, 24, 15, 13 },
			{ 28, 85, 57, 20, 17, 11, 9 },
			{ 28, 114, 0, 38, 33, 20, 17 },
			{ 28, 121, 33, 29, 24, 15, 13 },
			{ 28, 126, 57, 21, 17, 11, 9 }, // 170
			{ 28, 76, 0, 38, 33, 20, 17 },
			{ 28, 93, 33, 28, 24, 15, 13 },
			{ 28, 105, 57, 21, 17, 11, 9 },
			{ 28, 0, 33, 38, 33, 20, 17 },
			{ 28, 38, 57, 27, 24, 14, 13 }, // 175
			{ 28, 18, 66, 20, 18, 11, 10 },
			{ 17, 13, 0, 15, 14, 0, 13 },
			{ 17, 28, 0, 19, 17, 19, 16 },
			{ 17, 0, 16, 12, 8, 11, 7 },
			{ 21, 0, 125, 84, 21 }, // 180
			{ 21, 0, 146, 84, 21, 83, 0 },
			{ 34 },
			{ 35 },
			{ 36 },
			{ 37 }, // 185
			{ 24, 0, 0, 8, 4, 4, 3 },
			{ 24, 8, 0, 6, 3, 3, 3 },
			{ 24, 14, 0, 4, 2, 2, 2 },
			{ 24, 14, 2, 2, 1, 1, 1 },
			null, // 190
			null,
			null,
			{ 32, 0, 0, 12, 7, 7, 6 },
			{ 32, 12, 0, 8, 6, 5, 6 },
			{ 32, 20, 0, 6, 4, 4, 4 }, // 195
			{ 32, 20, 4, 4, 2, 3, 2 },
			null,
			null,
			null,
			{ 33, 0, 0, 59, 63, 30, 62 }, // 200
			{ 33, 59, 0, 47, 49, 24, 48 },
			{ 33, 106, 0, 37, 39, 19, 38 },
			{ 33, 143, 0, 29, 31, 15, 30 },
			{ 33, 149, 31, 23, 25, 12, 24 },
			{ 33, 132, 39, 17, 19, 8, 19 }, // 205
			{ 33, 119, 39, 13, 15, 6, 15 },
			{ 25, 0, 0, 28, 21, 15, 18 },
			{ 25, 28, 0, 22, 17, 12, 15 },
			{ 25, 50, 0, 18, 13, 10, 11 },
			{ 25, 68, 0, 14, 11, 8, 9 }, // 210
			{ 25, 72, 11, 10, 9, 6, 8 },
			{ 25, 64, 13, 8, 7, 5, 6 },
			{ 25, 58, 13, 6, 5, 4, 4 },
			{ 38, 0, 0, 28, 21, 15, 18 },
			{ 38, 28, 0, 22, 17, 12, 15 }, // 215
			{ 38, 50, 0, 18, 13, 10, 11 },
			{ 38, 68, 0, 14, 11, 8, 9 },
			{ 38, 72, 11, 10, 9, 6, 8 },
			{ 38, 64, 13, 8, 7, 5, 6 },
			{ 38, 58, 13, 6, 5, 4, 4 }, // 220
			{ 39, 0, 0, 57, 53, 17, 3 },
			{ 40, 0, 0, 45, 60, 22, 55 },
			{ 41, 0, 0, 62, 57, 58, 20 },
			{ 42, 0, 0, 61, 59, 40, 18 },
			{ 43, 0, 0, 54, 51, 12, 10 }, // 225
			{ 44, 0, 0, 60, 64, 22, 25 },
			{ 28, 0, 84, 34, 34, 18, 18 },
			{ 28, 68, 74, 24, 24, 13, 13 },
			{ 28, 68, 100, 17, 17, 9, 9 },
			{ 28, 34, 84, 34, 35, 18, 19 }, // 230
			{ 28, 92, 74, 24, 25, 13, 14 },
			{ 28, 85, 99, 17, 19, 9, 11 },
			{ 17, 13, 14, 15, 12, 0, 11 },
			{ 3, 103, 74, 12, 12, 6, 11 },
			{ 3, 103, 87, 12, 12, 6, 11 }, // 235
			{ 45, 0, 0, 41, 35, 20, 0 },
			{ 45, 0, 35, 41, 35, 20, 0 },
			{ 45, 0, 70, 41, 35, 20, 0 },
			{ 46 },
			{ 47 }, // 240
	};
		
	// FUENTES
	public final static byte[] FONT_SPRITES = { 30, 31 };
	/**
	 * One array per font, in FONT_SPRITES order, with one pair per sheet row: the first value is
	 * the row's pixel height, used to step down the sheet and as the clip height, and the second
	 * is the glyph height used to bottom-align rows. For font 0 the static initializer derives
	 * fontLineHeight 21 and fontMaxHeight 18 from these.
	 */
	final static byte[][][] fontSizes = {
		{ { 13, 12 }, { 13, 12 }, { 16, 12 }, { 16, 12 }, { 21, 16 }, { 19, 18 } },
		{ { 9, 8 }, { 11, 8 }, { 13, 10 }, { 14, 11 } } 
	};
	/**
	 * Indexed by font and then by the kerningIndex that charToGlyph sets for an accented
	 * character; each pair is the x and y shift applied to the accent glyph, relative to its base
	 * letter, before drawText draws it.
	 */
	final static short[][][] fontOffsets = {
		{ { 2, 0 }, { 1, 0 }, { -3, 0 }, { 2, 0 }, 
		  { 1, 0 }, { 0, 3 }, { 0, 3 }, { -3, 3 }, 
		  { 0, 3 }, { 0, 3 }, { 2, 0 }, { 0, 3 }, 
		  { 1, 0 }, { 0, 3 }, { 0,  0 }, { -1, 3 }, 
		  { 2, 0 }, { 0, 3 }, { 1, 0 }, { 0, 3 },
		  { 1, 0 }, { -1, 3 } 
		},
		{ { 3, -2 }, { 2, -2 }, { -1, -2 }, 
		  { 2, -2 }, { 1, -2 }, { 1, 0 }, 
		  { 1, 0 }, { -1, 0 }, { 1, 0 }, 
		  { 1, 0 }, { 2, -2 }, { 1, 0 }, 
		  { 1, -2 }, { 0, 0 }, { 1, -2 }, 
		  { 0, 0 }, { 1, -2 }, { 0, 0 }, 
		  { 1, -2 }, { 0, 0 }, { 1, -2 }, 
		  { 0, 0 } 
		}
	};
	/**
	 * For each font, one array per sheet row lists the x boundaries of its glyphs, so a row with n
	 * values holds n-1 glyphs and glyph k spans from value k to value k+1. initSprites counts
	 * glyphs row by row to place an index: in font 0 the first row holds glyphs 0 to 13, so glyph
	 * 15 falls in the second row at position 1, with x 14, width 13 and row y 13.
	 */
	final static short[][][] fontGlyphOffsets = {
		{
		  { 0, 15, 28, 40, 54, 66, 78, 92, 104, 
		    109, 119, 131, 141, 156, 169 },
		  { 0, 14, 27, 41, 54, 68, 81, 94, 109, 
		    129, 141, 154, 166 },
		  { 0, 11, 22, 32, 43, 53, 61, 73, 83, 88, 
		    95, 106, 111, 126, 136, 147, 159, 171 },
		  { 0, 9, 19, 28, 39, 50, 67, 77, 88, 99, 
		    113, 118, 130, 142, 156, 169 },
		  { 0, 13, 26, 39, 52, 65, 76, 88, 98, 110, 
		    115, 121, 128, 135, 139, 143, 152, 156, 161 },
		  { 0, 12, 22, 27, 40, 50, 55, 66, 77, 88, 
		    99, 110, 121, 127, 138, 149, 157 } 
		},
		{
		  { 0, 10, 19, 27, 36, 44, 52, 61, 70, 74, 81, 89, 96, 
		    107, 116, 126, 135, 145, 154, 163, 171 },
		  { 0, 8, 18, 31, 39, 48, 56, 64, 72, 79, 86, 93, 
		    99, 107, 114, 118, 123, 131, 135, 145, 
		    152, 159, 167 },
		  { 0, 8, 14, 21, 28, 35, 44, 56, 64, 72, 79, 88, 92, 
		    101, 109, 119, 127, 136, 144, 153, 161, 170 },
		  { 0, 7, 15, 22, 31, 36, 41, 46, 51, 54, 57, 64, 
		    67, 70, 79, 86, 90, 99, 106, 110, 118, 
		    124, 130, 136, 142, 148, 151, 157, 163, 169 }
		}
	};
	
	/**
	 * Indexed by graphic index. Bit 0 set means the graphic is wrapped in a Sprite so that
	 * drawSprite can apply transforms; otherwise it is kept as a plain Image. drawSprite casts the
	 * stored object according to this flag, so every loader must create the matching type.
	 */
	static final byte[] transformableFlags = {
		// Index correspondiente al array de carga imagenes
		0, 0, 1, 1,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0
	};
	
	// Array de paths a los graficos
	static final String[] imagePaths = {
		"/JButton_iconosS60.png", // 0
		"/BigFnt.png", // 1
		"/JButton_coche_protaS60.png", 
		"/JButton_coche_rivalS60.png", 
		"/JButton_cielonuboso.png",  // 4
		"/JButton_cielolluvia.png",
		"/JButton_fondo_EEUU.png", 
		"/JButton_fondo_Francia.png",
		"/JButton_fondo_Italia.png",
		"/JButton_fondo_Alemania.png", // 9
		"/JButton_fondo_Spain.png", 
		"/JButton_fondo_GB.png", 
		"/JButton_elementosS60.png", 
		"/SmallFnt.png",  // 13
		"/JButton_fondomenus.png",
		"/JButton_logo45.png",
		"/RoadSlice.png",
		"/GUI_Elems.png", 
		"/JButton_titulo.png",  // 18
		"/JButton_logofondo.png",
		"/JB_class.png",
		"/JButton_casillas.png",
		"/JB_decor_race.png",
		"/JButton_title_Screen03.png", // 23
		"/JButton_pedrolo_prueba.png", 
		"/JButton_arbusto_marron.png",
		"/MiniCar.png",
		"/JButton_cielo_claro.png", // 27
		"/JButton_iconos_banderas.png",
		"/JButton_candado.png",
		"/PlayerOne.png",
		"/LogoTyphon.png",  // 31
		"/JButton_arbustopeq.png",
		"/JButton_arbolmed1.png",
		"/JButton_winClass3_S60.png",
		"/JButton_winClass2_S60.png",
		"/JButton_winClass1_S60.png", // 36
		"/JButton_semaforo.png",
		"/JButton_arbusto_verde.png",
		"/JButton_circ_France.png",
		"/JButton_circ_Italy.png", // 40
		"/JButton_circ_Spain.png",
		"/JButton_circ_Germany.png",
		"/JButton_circ_USA.png",
		"/JButton_circ_Britain.png", // 44
		"/JButton_flechascurvas.png" // 45
	};
	
	// Array tamaños de cada png (SE HA DE MODIFICAR A MANO!!!)
	final static int packedSizes[] = {7951,2240,2218,3958,5486,4264,2711,2631,3678,2737,3178,2882,2614,1352,1447,2269,457,356,3688,1656,4146,1260,819,14916,151,556,388,1395,4400,668,1510,1420,197,2765,9168,9289,9684,309,708,349,351,375,402,337,412,406,10240,10240};
	
	/**
	 * When true, every graphic is read from the single /gfx.png resource using the offset table
	 * built by initSprites. When false, each graphic is opened by its imagePaths entry and its
	 * byte length comes from packedSizes, which must then equal the file size because
	 * buildPaletteImage reads exactly that many bytes.
	 */
	static boolean PACKED_MODE = false;
	/**
	 * loadedGraphics[g][v] holds variant v of graphic g, as an Image or a Sprite depending on
	 * transformableFlags; a null row means graphic g is not loaded, and drawSprite skips it. v is
	 * the position in the palette list last given to setPalettes, or 0 for a graphic loaded
	 * without palettes.
	 */
	public static Object loadedGraphics[][];
	/**
	 * Full pixel width of each loaded graphic, stored by loadImage; drawSprite needs it to mirror
	 * a cut around the requested point.
	 */
	static short[][] spriteWidths;
	
	
	/**
	 * Target of drawSprite and flushDrawQueue, set by setGraphics; drawText and drawNumber swap in
	 * their own Graphics and restore this one afterwards.
	 */
	static Graphics currentGraphics;
	/**
	 * Same value as Sprite.TRANS_MIRROR, so the transform argument can go straight to
	 * Sprite.setTransform while drawSprite also tests this bit for its mirror maths.
	 */
	public static final int FLIP_X = 2;
	/**
	 * Flags for drawText and drawNumber; bits 8 and up carry the palette variant index, so CENTER
	 * | (2 << 8) centres text drawn with variant 2. OUTLINE lifts each glyph by the font's maximum
	 * glyph height.
	 */
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	public static final int OUTLINE = 8;

	/**
	 * Per font and glyph index, filled by initSprites: x and width in the sheet, y of the sheet
	 * row, row height, and the vertical offset that bottom-aligns the row's glyphs.
	 */
	static short[][][] glyphMetrics;
	/**
	 * The same five metrics as glyphMetrics, but indexed by digit value 0 to 9 so that drawNumber
	 * needs no charToGlyph call.
	 */
	static int[][][] glyphMetricsDigits;
	/**
	 * Holds the bytes of the base PNG while its palette variants are built. loadPalettes clears it
	 * before and after each graphic, so buildPaletteImage reads the file once per graphic and
	 * reuses the bytes for every variant.
	 */
	static byte[] paletteBuffer = null;
	/**
	 * Length of the PLTE chunk in paletteBuffer. A palette from /pal.png is spliced in only when
	 * its entry is exactly 8 bytes longer, which covers the tag and the CRC around the palette
	 * bytes.
	 */
	static int paletteSize;
	/**
	 * Position of the PLTE tag inside paletteBuffer; each palette entry is written from here,
	 * replacing the tag, the palette data and the CRC.
	 */
	static int paletteOffset;
	/**
	 * Byte length of each graphic: differences of graphicOffsets in packed mode, values from
	 * packedSizes otherwise.
	 */
	static int[] graphicLengths;
	/**
	 * Ring buffer of the last six bytes scanned by findChunk. After a match, its two oldest bytes
	 * are the low half of the big-endian chunk length that precedes the tag.
	 */
	static byte[] chunkWindow = new byte[6];
	/**
	 * Next slot to write in chunkWindow, which is also the slot of the oldest byte held.
	 */
	static int chunkWindowPos;
	static final byte[] pngPlteTag = { 80, 76, 84, 69 }; // "PLTE"
	static final byte[] pngIhdrTag = { 73, 72, 68, 82 }; // "IHDR"
	/**
	 * Number of graphics, read from the first byte of /gfx.png in packed mode or taken from
	 * imagePaths otherwise; it sizes spriteWidths, loadedGraphics and paletteLists.
	 */
	static byte graphicCount;
	/**
	 * Start offset of each graphic in /gfx.png, plus one extra entry marking the end of the last,
	 * so each length is the difference of two neighbours.
	 */
	static int[] graphicOffsets;
	/**
	 * Pixel count (width times height from the IHDR chunk) of each graphic; refreshGraphics uses
	 * it only to load from largest to smallest.
	 */
	static int[] graphicSizes;
	/**
	 * Number of fonts, taken from fontSizes in the static initializer.
	 */
	static final byte fontCount;

	/**
	 * Number of draw layers; flushDrawQueue draws all of layer 0 before layer 1.
	 */
	static byte queueLayers;
	/**
	 * drawQueues[layer][slot] holds sprite index, x, y, palette variant and transform, kept sorted
	 * by y within each layer by addDrawCommand.
	 */
	static short[][][] drawQueues;
	/**
	 * Number of used slots per layer. clearDrawQueue resets it, and flushDrawQueue leaves the
	 * queues filled, so the queues must be cleared between frames.
	 */
	static short[] drawQueueSizes;
	/**
	 * Set as a side effect of charToGlyph for accented characters; drawText reads it right after
	 * that call to find the accent shift in fontOffsets.
	 */
	static int kerningIndex;
	/**
	 * paletteLists[g][0] is the palette list g is currently loaded with, and paletteLists[g][1] is
	 * the list requested by setPalettes for the next refreshGraphics. A value of -1 in a list
	 * stands for the image with its own colours.
	 */
	static byte[][][] paletteLists;
	/**
	 * Array of variants being assembled by loadPalettes. buildPaletteImage writes its result into
	 * the slot it is given, and the whole array then replaces loadedGraphics[g].
	 */
	static Object[] tempGraphics;
	/**
	 * Lines produced by wrapText, filled from index 0 and ended by the first null.
	 */
	static String[] textLines;
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 220;
	/**
	 * Byte length of each palette entry in /pal.png, computed as the difference of neighbouring
	 * offsets.
	 */
	static int[] paletteLengths;
	static byte paletteCount;
	/**
	 * Start of each palette entry in /pal.png, counted from the start of the resource, plus one
	 * extra entry closing the last.
	 */
	static int[] paletteOffsets;
	/**
	 * Largest glyph height per font, from the second values in fontSizes. Glyph offsets are
	 * measured down from it, so glyphs from every sheet row share a bottom line.
	 */
	static byte fontMaxHeight[] ;
	/**
	 * Largest sheet row height per font, computed in the static initializer.
	 */
	static byte fontLineHeight[];
	/**
	 * Palette variant for each line in textLines, taken from the palette given for the string the
	 * line came from.
	 */
	static byte linePalettes[] ;

	/**
	 * Slots per draw layer; once a layer holds this many, addDrawCommand drops further commands
	 * without notice.
	 */
	static byte drawQueueCapacity;
	
	/**
	 * Bit g (word g >> 5, bit g & 31) is set when graphic g is loaded, so four words cover graphic
	 * indexes 0 to 127.
	 */
	static int[] loadedMask = new int[4];
	/**
	 * Graphics marked for the next refreshGraphics, in the same bit layout as loadedMask;
	 * refreshGraphics copies it into loadedMask and then clears it.
	 */
	static int[] requiredMask = new int[4];
	/**
	 * Progress of refreshGraphics, set before each forced repaint when progressEnabled is true so
	 * that a paint routine can show how far loading has got.
	 */
	static int loadProgress;
	static int loadTotal;
	static boolean progressEnabled = false;
	/**
	 * Number of graphics refreshGraphics will load. It sizes that method's work arrays, so it must
	 * equal the number of bits set in requiredMask.
	 */
	static int uniqueSpriteCount;

	/**
	 * Sets the bit for each index and counts the indexes whose bit was not already set, whether by
	 * an earlier call or by a repeat within this array. For example, marking {3, 37, 3} on an
	 * empty mask sets bit 3 of word 0 and bit 5 of word 1 and leaves uniqueSpriteCount at 2. The
	 * count replaces the previous value rather than adding to it.
	 */
	public final static void markSprites(short[] graphicIds) {
		uniqueSpriteCount = graphicIds.length;
		for (int i = 0; i < graphicIds.length; i++) {
			if ((requiredMask[graphicIds[i] >> 5] & 1 << (graphicIds[i] & 0x1F)) != 0)
				--uniqueSpriteCount;
			requiredMask[graphicIds[i] >> 5] |= 1 << (graphicIds[i] & 0x1F);
		}
	}

// CARGA PALETAS
	final static void buildPaletteImage(int spriteIndex, int paletteIndex,
			int originalIndex) {
		// Builds variant originalIndex of graphic spriteIndex by overwriting the PLTE chunk of the
		// graphic's PNG bytes with palette paletteIndex from /pal.png. A read failure, a missing
		// PLTE chunk or a palette of a different size returns early and leaves
		// tempGraphics[originalIndex] null.
		InputStream stream = null;
		// Only the first variant of a graphic reads the file. Later calls reuse the buffer and the
		// offsets found for it, because each palette entry of the right size overwrites the same
		// bytes.
		if (paletteBuffer == null) {
			try {
				if (!PACKED_MODE) {
					paletteBuffer = new byte[graphicLengths[spriteIndex]];
					stream = SoundCanvas.instance.getClass().getResourceAsStream(
							imagePaths[spriteIndex]);
				} else {
					paletteBuffer = new byte[graphicLengths[spriteIndex]];
					stream = SoundCanvas.instance.getClass().getResourceAsStream(
							"/gfx.png");
					// In packed mode the graphic's bytes start graphicOffsets[spriteIndex] bytes
					// into /gfx.png.
					stream.skip(graphicOffsets[spriteIndex]);
				}
				// read may return fewer bytes than requested, so the loop keeps reading until the
				// full length is in the buffer.
				for (int bytesread = 0; bytesread < graphicLengths[spriteIndex];) {
					bytesread += stream.read(paletteBuffer, bytesread,
							(graphicLengths[spriteIndex] - bytesread));
				}
				stream.close();
				// findChunk returns the position just after the tag and leaves the two bytes
				// before the tag in chunkWindow, which the length calculation below reads.
				paletteOffset = findChunk(paletteBuffer, pngPlteTag, 0,
						graphicLengths[spriteIndex]);
				if (paletteOffset == -1) {
					return;
				}
				// Steps back to the start of the tag, where the palette entry is written.
				paletteOffset -= 4;
				// Longitud del chunk PLTE: los dos bytes previos a la etiqueta
				paletteSize = ((chunkWindow[chunkWindowPos] & 0xFF) << 8)
				+ (chunkWindow[(chunkWindowPos + 1) % 6] & 0xFF);
			} catch (Exception e) {
				return;
			}
		}
		// Palette entries carry the tag and the CRC, 8 bytes more than the PLTE data. A palette
		// with a different colour count would change the chunk length, so it is refused.
		if ((paletteLengths[paletteIndex] - 8) != paletteSize) {
			return;
		}
		try {
			stream = SoundCanvas.instance.getClass().getResourceAsStream(
					"/pal.png");
			stream.skip(paletteOffsets[paletteIndex]);
			// The entry overwrites the tag, the palette and the CRC in place, leaving a complete
			// PNG with the new colours in the buffer.
			stream.read(paletteBuffer, paletteOffset, paletteLengths[paletteIndex]);
			stream.close();
			int tileFlags = 8;
			// Es transformable?
			if ((transformableFlags[spriteIndex] & 1) != 0) {
				tempGraphics[originalIndex] = new Sprite(Image.createImage(paletteBuffer, 0,
						paletteBuffer.length));
			} else {
				try {
					tempGraphics[originalIndex] = Image.createImage(paletteBuffer, 0, paletteBuffer.length);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception e2) {
			}
		}
	}

// DIBUJADO SPRITE
	final static void drawSprite(int spriteIndex, int x, int y, int image,
			int transform) {
		// Draws SPRITES[spriteIndex] using variant image of its graphic. Length 1 draws the whole
		// image with its top-left at (x, y) and leaves the clip as it is; length 5 clips to a cut
		// whose top-left lands at (x, y); length 7 clips to a cut whose anchor lands at (x, y).
		// Any other length draws nothing.
		final short[] sprite = SPRITES[spriteIndex];
		// A graphic that refreshGraphics has not loaded is skipped without drawing.
		if (loadedGraphics[sprite[0]] == null) {
			return;
		}
		int setClipX = 0;
		int setClipY = 0;
		// Posicion pedida, base del volteo horizontal
		final int originX = x;
		try {
			switch (sprite.length) {
			// Example: entry 156, { 22, 0, 8, 52, 8 }, drawn at (10, 20) clips to (10, 20), 52 by
			// 8, and draws the whole image at (10, 12), so sheet row 8 lands on y 20.
			case 5:
				setClipX = x;
				setClipY = y;
				x -= sprite[1];
				y -= sprite[2];
				// Mirroring moves the image so the cut's left edge stays at x: the cut's distance
				// from the image's right edge (image width minus cut x minus cut width) is
				// subtracted from x.
				if ((transform & FLIP_X) != 0)
					x = originX - (spriteWidths[sprite[0]][0] - sprite[1] - sprite[3]);
				break;
			case 7:
				setClipX = x - sprite[5];
				setClipY = y - sprite[6];
				x = x - sprite[1] - sprite[5];
				y = y - sprite[2] - sprite[6];
				// When mirrored, the anchor is measured from the cut's right edge. The clip
				// therefore starts at x minus (cut width minus anchor x), and the image shifts by
				// that amount plus the cut's distance from the image's right edge.
				if ((transform & FLIP_X) != 0) {
					setClipX = originX - (sprite[3] - sprite[5]);
					x = originX
					- (spriteWidths[sprite[0]][0] - sprite[1] - sprite[3])
					- (sprite[3] - sprite[5]);
				}
				break;
			// Whole-image entries keep whatever clip is set; drawText and drawNumber rely on this
			// to show a single glyph of a font sheet.
			case 1:
				setClipX = 0;
				setClipY = 0;
				break;
			default:
				setClipX = 0;
				setClipY = 0;

				return;
			}
			if (sprite.length != 1)
				currentGraphics.setClip(setClipX, setClipY, sprite[3],
						sprite[4]);
			// Transformable graphics are drawn through their Sprite so the transform takes effect;
			// plain images ignore it apart from the mirror maths above.
			if ((transformableFlags[sprite[0]] & 1) != 0) {
				// Transformable
				final Sprite spr = (Sprite) loadedGraphics[sprite[0]][image];
				spr.setTransform(transform);
				spr.setPosition(x, y);
				spr.paint(currentGraphics);
			} else {
				currentGraphics.drawImage(
						(Image) loadedGraphics[sprite[0]][image], x, y, Graphics.TOP
						| Graphics.LEFT);
			}
			// Restores the full-screen clip so the cut does not limit later drawing.
			currentGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} catch (final Exception e) {
			// A variant index outside the loaded array, or a null variant, ends the call without
			// drawing.
			if (e instanceof ArrayIndexOutOfBoundsException) {
				return;
			}
			if (e instanceof NullPointerException) {
				return;
			}
		}
	}

// DIBUJADO TEXTO
	final static void drawText(final Graphics g, final int font,
			final String text, int x, int y, final int space,
			final int flags) {

		// Draws one glyph at a time: each glyph gets a clip on its cell at (x, y plus the glyph's
		// vertical offset), and the whole font sheet is drawn shifted so that the cell sits under
		// the clip. An accented character takes two passes of the loop: first the base letter,
		// then the accent from the high byte, shifted by fontOffsets for the kerningIndex set by
		// charToGlyph. x then moves on by the base letter's width plus space.
		int i = 0, x1 = 0, y1 = 0;
		final int textLen = text.length();
		boolean extra = false;
		int letterIndex = 0;
		int glyph = 0;
		char ch;
		// Palette variant of the font sheet, from bits 8 and up of flags.
		int palette = flags >> 8;
		final Graphics prevGraphics = currentGraphics;
		currentGraphics = g;
		// CENTER centres the text on x (half the width), and RIGHT right-aligns it at x; with
		// neither flag set, x is the left edge.
		if ((flags & CENTER) != 0) {
			// Example with CENTER: text that textWidth measures as 60 pixels, drawn at x 88,
			// starts at x 58.
			x -= (textWidth(font, text, space) / 2);
		} else if ((flags & RIGHT) != 0) {
			x -= textWidth(font, text, space);
		}
		final boolean outline = (flags & OUTLINE) != 0;
		while (i < textLen) {
			if (!extra) {
				ch = text.charAt(i);
				letterIndex = charToGlyph(ch);
			}
			// Desplazamiento del acento sobre la letra base
			if (extra) {
				// The accent is shifted from the base letter's position, because x has not yet
				// moved past the letter.
				x += fontOffsets[font][kerningIndex][0];
				y += fontOffsets[font][kerningIndex][1];
			}
			// Glyphs that start at or beyond the right edge of the screen are not drawn, but x
			// still advances.
			if (x < SCREEN_WIDTH) {
				glyph = letterIndex & 0xFF;
				int chHeight;
				// With OUTLINE the offset loses fontMaxHeight, lifting the glyph by that amount:
				// for font 0, 'A' has offset 6 normally and -12 with OUTLINE.
				if (outline) {
					chHeight = glyphMetrics[font][glyph][4] - fontMaxHeight[font];
				} else {
					chHeight = glyphMetrics[font][glyph][4];
				}
				currentGraphics.setClip(x, y + chHeight
						,							 
						glyphMetrics[font][glyph][1], glyphMetrics[font][glyph][3]);
				drawSprite(FONT_SPRITES[font], x - glyphMetrics[font][glyph][0],
						y - glyphMetrics[font][glyph][2] + chHeight, palette, 0);
			}
			// Example: 'É' gives (84 << 8) + 4, so 'E' (glyph 4) is drawn first. Then glyph 84,
			// the same glyph charToGlyph returns for '´', is drawn after the shift in
			// fontOffsets[font][1].
			if (letterIndex > 0xFF) {
				extra = true;
				// The advance past the base letter is saved here, because the accent pass moves x
				// and y.
				x1 = x + glyphMetrics[font][glyph][1] + space;
				y1 = y;
				letterIndex >>= 8;
				continue;
			}
			if (extra) {
				extra = false;
				x = x1;
				y = y1;
			} else {
				x = x + glyphMetrics[font][glyph][1] + space;
			}
			i++;
		}
		// Resets the clip that the last glyph left behind.
		currentGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		currentGraphics = prevGraphics;
	}

	// Ancho en pixeles de un texto con la fuente y el espaciado dados
	final static int textWidth(final int font, final String text,
			final int space) {

		// Adds each character's glyph width plus space, including the space after the last
		// character, so the result is space pixels wider than the visible text. Accented
		// characters count only their base letter, and each call changes kerningIndex as a side
		// effect.
		int width = 0;
		final int textLen = text.length();
		for (int i = 0; i < textLen; i++) {
			final char ch = text.charAt(i);
			final int letterIndex = charToGlyph(ch) & 0xFF;
			width = width + glyphMetrics[font][letterIndex][1] + space;
		}
		return width;
	}

	final static void drawTextLines(final Graphics g, final int[] stringIds,
			byte[] palettes, int x, int y, final int maxWidth, final int font,
			final int space, final int lineHeight, final int flags) {
		// Wraps the strings with wrapText and draws line n at y + n * lineHeight, with that line's
		// palette placed in bits 8 and up of flags. Drawing stops at the first empty slot of
		// textLines.
		int yAux = y;
		wrapText(stringIds, palettes, maxWidth, font, space);
		if (textLines == null) {
			return;
		}
		for (int ln = 0; ln < textLines.length; ln++) {
			if (textLines[ln] == null) {
				break;
			}
			drawText(g, font, textLines[ln], x, yAux, space, flags
					| (linePalettes[ln] << 8));
			yAux += lineHeight;
		}
	}

	final static void drawNumber(final Graphics g, final int font, int number,
			final int fixed, int x, int y, final int space, final int flags) {
		// Measures the number from its last digit, then draws the digits from the right end
		// leftwards, padding with zeros up to fixed digits. Example: 7 with fixed 3 measures the
		// widths of 7, 0 and 0 plus two spaces and draws "007". A number of 0 with fixed 0
		// measures nothing and draws nothing.
		int stringLength = 0;
		int numAux = number;
		int digits = 0;
		int palette = flags >> 8;
		while (numAux > 0) {
			stringLength += space + glyphMetricsDigits[font][numAux % 10][1];
			numAux /= 10;
			digits++;
		}
		// Ceros a la izquierda hasta completar el numero de cifras fijo
		if (digits < fixed) {
			stringLength += (fixed - digits) * (space + glyphMetricsDigits[font][0][1]);
		}
		if (stringLength > 0) {
			stringLength -= space;
		}
		final Graphics prevGraphics = currentGraphics;
		currentGraphics = g;
		// Digits are drawn from right to left, so x first moves to the right end. RIGHT means x is
		// already the right edge; CENTER centres; anything else treats x as the left edge.
		if ((flags & RIGHT) == 0) {
			if ((flags & CENTER) != 0) {
				x = x + stringLength / 2;
			} else {
				x = x + stringLength;
			}
		} else {
			// With RIGHT, x + 1 becomes the right end; because each step also subtracts space, the
			// last digit's right edge lands at x + 1 - space.
			x = x + 1;
		}
		int digitCount = 0;
		while (number > 0 || digitCount < fixed) {
			final int digit = number % 10;
			int fontHeight = 0;
			if ((flags & OUTLINE) != 0) {
				fontHeight = glyphMetricsDigits[font][digit][4] - fontMaxHeight[font];
			} else {
				fontHeight = glyphMetricsDigits[font][digit][4];
			}
			// Each step moves left by the digit's width plus space, so the gap falls to the right
			// of every digit.
			x = x - (glyphMetricsDigits[font][digit][1] + space);
			currentGraphics.setClip(x, y + fontHeight, glyphMetricsDigits[font][digit][1],
					glyphMetricsDigits[font][digit][3]);
			drawSprite(FONT_SPRITES[font], x - glyphMetricsDigits[font][digit][0],
					y - glyphMetricsDigits[font][digit][2] + fontHeight , palette, 0);
			number /= 10;
			digitCount++;
		}
		currentGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		currentGraphics = prevGraphics;
	}

	// Devuelve el indice de glifo; para letras acentuadas el byte alto es el acento
	static final int charToGlyph(int ch) {
		// Maps A-Z to 0-25, a-z to 26-51 and digits to 52-61, so '5' maps to 57. Accented letters
		// return the base letter in the low byte and an accent glyph in the high byte, and set
		// kerningIndex to choose the accent's shift. A few letters, such as 'Ñ' (glyph 62), have
		// their own glyph, and any character not listed maps to glyph 91.
		if (ch >= 'A' && ch <= 'Z') {
			ch -= 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			ch = ch - 'a' + 'Z' - 'A' + 1;
		} else if (ch >= '0' && ch <= '9') {
			ch = ch - '0' + 'Z' - 'A' + 1 + 'z' - 'a' + 1;
		} else if (ch >= 192 && ch <= 196) {
			// Codes 192 to 196 take accent glyphs 83 to 87 in order over base letter 'A'; for
			// example, 'À' gives (83 << 8) + 0, and 83 is also the glyph returned for '`'.
			ch = (ch - 192) + 125 - 42;
			ch <<= 8;
			kerningIndex = 0;
		} else if (ch >= 200 && ch <= 202) {
			ch = (ch - 200) + 125 - 42;
			ch <<= 8;
			ch += 4;
			kerningIndex = 1;
		} else if (ch == 203) {
			// Letters with a diaeresis reuse glyph 87 as the accent, the same glyph returned for
			// '¨'.
			ch = (87 << 8) + 4;
			kerningIndex = 1;
		} else if (ch >= 204 && ch <= 206) {
			ch = (ch - 204) + 125 - 42;
			ch <<= 8;
			ch += 8;
			kerningIndex = 2;
		} else if (ch == 207) {
			ch = (87 << 8) + 8;
			kerningIndex = 2;
		} else if (ch >= 210 && ch <= 214) {
			ch = (ch - 210) + 125 - 42;
			ch <<= 8;
			ch += 14;
			kerningIndex = 3;
		} else if (ch >= 217 && ch <= 219) {
			ch = (ch - 217) + 125 - 42;
			ch <<= 8;
			ch += 20;
			kerningIndex = 4;
		} else if (ch == 220) {
			ch = (87 << 8) + 20;
			kerningIndex = 4;
		} else if (ch >= 224 && ch <= 228) {
			ch = (ch - 224) + 125 - 42;
			ch <<= 8;
			ch += 26;
			kerningIndex = 5;
		}
		else if (ch >= 232 && ch <= 234) {
			ch = (ch - 232) + 125 - 42;
			ch <<= 8;
			ch += 30;
			kerningIndex = 6;
		} else if (ch == 235) {
			ch = (87 << 8) + 30;
			kerningIndex = 6;
		} else if (ch >= 236 && ch <= 238) {
			ch = (ch - 236) + 125 - 42;
			ch <<= 8;
			ch += 81;
			kerningIndex = 7;
		} else if (ch == 239) {
			ch = (87 << 8) + 81;
			kerningIndex = 7;
		}
		else if (ch >= 242 && ch <= 246) {
			ch = (ch - 242) + 125 - 42;
			ch <<= 8;
			ch += 40;
			kerningIndex = 8;
		} else if (ch >= 249 && ch <= 251) {
			ch = (ch - 249) + 125 - 42;
			ch <<= 8;
			ch += 46;
			kerningIndex = 9;
		} else if (ch == 252) {
			ch = (87 << 8) + 46;
			kerningIndex = 9;

		} else if (ch == 221) { // Y acentuada
			ch = (84 << 8) + 24;
			kerningIndex = 10;
		} else if (ch == 253) { // y acentuada
			ch = (84 << 8) + 50;
			kerningIndex = 11;
		} else if (ch == 254) { // þ
			ch = (89 << 8) + 2;
			kerningIndex = 12;
		}

		else if (ch == 248) {
			ch = (89 << 8) + 28;
			kerningIndex = 13;
		} else if (ch == 247) {
			ch = (89 << 8) + 17;
			kerningIndex = 14;
		} else if (ch == 240) {
			ch = (89 << 8) + 43;
			kerningIndex = 15;
		} else if (ch == 230) {
			ch = (89 << 8) + 18;
			kerningIndex = 16;
		} else if (ch == 222) {
			ch = (89 << 8) + 44;
			kerningIndex = 17;
		} else if (ch == 215) {
			ch = (89 << 8) + 25;
			kerningIndex = 18;
		} else if (ch == 208) {
			ch = (89 << 8) + 51;
			kerningIndex = 19;
		} else if (ch == 198) {
			ch = (89 << 8) + 13;
			kerningIndex = 20;
		} else if (ch == 190) {
			ch = (89 << 8) + 39;
			kerningIndex = 21;
		} else if (ch == 189) {
			ch = (90 << 8) + 20;
			kerningIndex = 4;
		} else if (ch == 188) {
			ch = (90 << 8) + 46;
			kerningIndex = 9;
		} else if (ch == 187) {
			ch = (89 << 8) + 4;
			kerningIndex = 1;
		} else if (ch == 184) {
			ch = (89 << 8) + 30;
			kerningIndex = 6;

		} else if (ch == 209) {
			// Letters with their own glyph return a value below 256, so drawText draws them in a
			// single pass.
			ch = 125 - 63;
		} else if (ch == 241) {
			ch = 125 - 62;
		} else if (ch == 199) {
			ch = 125 - 61;
		} else if (ch == 231) {
			ch = 125 - 60;
		} else if (ch == 223) {
			ch = 125 - 59;

		} else if (ch == '!') {
			ch = 125 - 58;
		} else if (ch == '\"') {
			ch = 125 - 57;
		} else if (ch == '(') {
			ch = 125 - 56;
		} else if (ch == ')') {
			ch = 125 - 55;
		} else if (ch == '.') {
			ch = 125 - 54;
		} else if (ch == ',') {
			ch = 125 - 53;
		} else if (ch == '/') {
			ch = 125 - 52;
		} else if (ch == ':') {
			ch = 125 - 51;
		} else if (ch == ';') {
			ch = 125 - 50;
		} else if (ch == '?') {
			ch = 76;
		} else if (ch == '_') {
			ch = 49 + 28;
		} else if (ch == '¡') {
			ch = 46 + 32;
		} else if (ch == '¿') {
			ch = 46 + 33;

		} else if (ch == '-') {
			ch = 45 + 35;
		} else if (ch == '+') {
			ch = 43 + 39;
		} else if (ch == '\'') {
			ch = 83 + 5;
		} else if (ch == '`') { 
			ch = 38 + 45;
		} else if (ch == '´') {
			ch = 84;
		} else if (ch == '^') {
			ch = 85;
		} else if (ch == '~') {
			ch = 86;
		} else if (ch == '¨') {
			ch = 87;
		} else if (ch == '¹') {
			ch = 89;
		} else if (ch == '°') {
			ch = 90;
		} else {
			// Glyph 91 is also what the space character gets, so its width sets the gap that
			// wrapText and textWidth measure for spaces.
			ch = 95 - 4;
		}
		return ch;
	}

	static final void initSprites() {
		// Fills the glyph metrics, then reads the pixel size of every graphic, then reads the
		// palette offset table. All three are needed before refreshGraphics or any drawing.
		final byte[] header = new byte[100];
		try {

			glyphMetricsDigits = new int[fontSizes.length][10][5];
			// Each font gets 255 glyph slots. Every character code from 0 to 254 is passed through
			// charToGlyph and the low byte picks the slot, so several codes can fill the same slot
			// with the same values.
			glyphMetrics = new short[fontSizes.length][255][5];
			for (int f = 0; f < fontCount; f++) {
				int charIdx = 0;
				// An exception while filling a font ends the remaining character codes for that
				// font only.
				try {
					for (charIdx = 0; charIdx < 255; charIdx++) {
						final int ch = charToGlyph(charIdx) & 0xFF;
						int row = 0, yPos = 0, firstChar = 0;
						// Finds the sheet row holding glyph ch by adding each row's glyph count
						// into firstChar and its height into yPos.
						for (row = 0; row < fontGlyphOffsets[f].length; row++) {
							if (ch < firstChar + fontGlyphOffsets[f][row].length - 1) {
								break;
							}
							firstChar += fontGlyphOffsets[f][row].length - 1;
							yPos += fontSizes[f][row][0];
						}
						glyphMetrics[f][ch][0] = fontGlyphOffsets[f][row][(ch & 0xFF)
						                                                  - firstChar];
						glyphMetrics[f][ch][1] = (short) (fontGlyphOffsets[f][row][(ch & 0xFF)
						                                                           - firstChar + 1] - fontGlyphOffsets[f][row][(ch & 0xFF)
						                                                                                                 - firstChar]);
						glyphMetrics[f][ch][2] = (short) yPos;
						glyphMetrics[f][ch][3] = (short) fontSizes[f][row][0];
						// Bottom alignment: in font 0, row 0 has glyph height 12 and the font
						// maximum is 18, so those glyphs are drawn 6 pixels below y.
						glyphMetrics[f][ch][4] = (short) (fontMaxHeight[f] - fontSizes[f][row][1]);
					}
				} catch (Exception e) {
				}
				for (int x = 0; x < 10; x++) {
					final int ch = charToGlyph(x + '0') & 0xFF;
					int row = 0, yPos = 0, firstChar = 0;
					for (row = 0; row < fontGlyphOffsets[f].length; row++) {
						if (ch < firstChar + fontGlyphOffsets[f][row].length - 1) {
							break;
						}

						firstChar += fontGlyphOffsets[f][row].length - 1;
						yPos += fontSizes[f][row][0];
					}
					glyphMetricsDigits[f][x][0] = fontGlyphOffsets[f][row][(ch & 0xFF)
					                                                       - firstChar];
					glyphMetricsDigits[f][x][1] = fontGlyphOffsets[f][row][(ch & 0xFF)
					                                                       - firstChar + 1]
					                                                              - glyphMetricsDigits[f][x][0];
					glyphMetricsDigits[f][x][2] = yPos;
					glyphMetricsDigits[f][x][3] = fontSizes[f][row][0];
					glyphMetricsDigits[f][x][4] = fontMaxHeight[f]
					                                            - fontSizes[f][row][1];
				}
			}
		} catch (Exception e) {
		}
		int i = 0;
		// /gfx.png starts with a count byte followed by count + 1 big-endian 32-bit offsets. Each
		// graphic's first 100 bytes are then scanned for IHDR while reading on through the same
		// stream.
		if (PACKED_MODE) {
			try {
				i = 0;
				InputStream inputstream = SoundCanvas.instance.getClass().getResourceAsStream(
				"/gfx.png");
				graphicCount = (byte) inputstream.read();
				graphicOffsets = new int[graphicCount + 1];
				graphicLengths = new int[graphicCount];
				for (; i < graphicCount + 1; i++) {
					// read() returns each byte as 0 to 255, so shifting and adding four reads
					// rebuilds the big-endian offset.
					graphicOffsets[i] = (inputstream.read() << 24)
					+ (inputstream.read() << 16)
					+ (inputstream.read() << 8) + inputstream.read();
					if (i > 0) {
						graphicLengths[i - 1] = graphicOffsets[i] - graphicOffsets[i - 1];
					}
				}
				graphicSizes = new int[graphicCount];
				int imageStart = 0;
				for (i = 0; i < graphicCount; i++) {
					// Entries of one byte or less hold no image and get size 0.
					if (graphicLengths[i] > 1) {
						inputstream.read(header, 0, header.length);
						imageStart = findChunk(header, pngIhdrTag, 0, 100);
						// In PNG the IHDR tag is followed by the width and then the height as
						// 4-byte big-endian numbers, so findChunk's result points at the width.
						int imgW = ((header[imageStart] & 0xFF) << 24)
						+ ((header[imageStart + 1] & 0xFF) << 16)
						+ ((header[imageStart + 2] & 0xFF) << 8)
						+ (header[imageStart + 3] & 0xFF);
						int imgH = ((header[imageStart + 4] & 0xFF) << 24)
						+ ((header[imageStart + 5] & 0xFF) << 16)
						+ ((header[imageStart + 6] & 0xFF) << 8)
						+ (header[imageStart + 7] & 0xFF);
						graphicSizes[i] = imgW * imgH;
						// Skips the rest of this graphic so the next read starts at the next one.
						inputstream.skip(graphicLengths[i] - header.length);
					} else {
						graphicSizes[i] = 0;
						imageStart = 0;
						inputstream.skip(graphicLengths[i]);
					}
					if (imageStart == -1) {
						return;
					}
				}
				inputstream.close();
			} catch (Exception e) {
			}

		} else {
			try {
				// Each file is opened only to read its first 100 bytes for width and height; byte
				// lengths come from packedSizes.
				graphicCount = (byte) imagePaths.length;
				graphicSizes = new int[graphicCount];
				graphicLengths = new int[graphicCount];
				for (i = 0; i < graphicCount; i++) {
					if (imagePaths[i] != null) {
						InputStream inputstream = SoundCanvas.instance.getClass().getResourceAsStream(
								imagePaths[i]);
						graphicLengths[i] = packedSizes[i];
						inputstream.read(header, 0, header.length);
						inputstream.close();
						int startOfHeader = findChunk(header, pngIhdrTag,
								0, 100);
						int imgW = ((header[startOfHeader] & 0xFF) << 24)
						+ ((header[startOfHeader + 1] & 0xFF) << 16)
						+ ((header[startOfHeader + 2] & 0xFF) << 8)
						+ (header[startOfHeader + 3] & 0xFF);
						int imgH = ((header[startOfHeader + 4] & 0xFF) << 24)
						+ ((header[startOfHeader + 5] & 0xFF) << 16)
						+ ((header[startOfHeader + 6] & 0xFF) << 8)
						+ (header[startOfHeader + 7] & 0xFF);
						graphicSizes[i] = imgW * imgH;
					}
				}
			} catch (Exception e) {
			}
		}
		// These arrays are sized by graphicCount, so initSprites must run before refreshGraphics,
		// drawSprite or setPalettes.
		spriteWidths = new short[graphicCount][1];
		loadedGraphics = new Object[graphicCount][];
		paletteLists = new byte[graphicCount][2][];
		try {
			i = 0;
			// /pal.png uses the same layout as the /gfx.png header: a count byte, then count + 1
			// big-endian offsets, one per palette plus the end.
			InputStream inputstream = SoundCanvas.instance.getClass().getResourceAsStream(
			"/pal.png");
			paletteCount = (byte) inputstream.read();
			paletteOffsets = new int[paletteCount+1];
			paletteLengths = new int[paletteCount];
			for (; i < paletteCount + 1; i++) {
				paletteOffsets[i] = (inputstream.read() << 24)
				+ (inputstream.read() << 16)
				+ (inputstream.read() << 8)
				+ inputstream.read();
				if (i > 0)
					paletteLengths[i - 1] = paletteOffsets[i]
					                                       - paletteOffsets[i - 1];
			}
			inputstream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sentencia para borrar las imagenes que no vamos a utilizar y volver a
	 * cargar las que realmente se usarán.
	 * 
	 */
	public final static void refreshGraphics() {
		// Limpia recursos que no están siendo utilizados
		for (int gfxIndex = 0, idxA = 0, idxB = 0; gfxIndex < graphicCount; gfxIndex++) {
			// The first pass frees memory. Graphics no longer marked lose all their variants, and
			// marked graphics that are already loaded drop the variants the new palette list will
			// not reuse. idxA and idxB walk the mask word by word and bit by bit alongside
			// gfxIndex.
			final int mask = 1 << idxB;
			if ((requiredMask[idxA] & mask) == 0) {
				if ((loadedMask[idxA] & mask) != 0) {
					if (paletteLists[gfxIndex][0] != null) {
						for (int palIndex = 0; palIndex < loadedGraphics[gfxIndex].length; palIndex++) {
							loadedGraphics[gfxIndex][palIndex] = null;
						}
					}
					loadedGraphics[gfxIndex] = null;
				}
			} else {
				if ((loadedMask[idxA] & mask) != 0) { // Quitar paletas y
					// mantener imagen si no
					// hay otra solución
					if (paletteLists[gfxIndex][0] != null) {
						// With no new palette list, only the first variant holding -1 (the image
						// with its own colours) survives, so loadPalettes can move it to slot 0
						// instead of reading the file again.
						if (paletteLists[gfxIndex][1] == null) {
							boolean hasLoadedImage = false;
							for (int palIndex = 0; palIndex < paletteLists[gfxIndex][0].length; palIndex++) {
								if (paletteLists[gfxIndex][0][palIndex] == -1
								&& !hasLoadedImage) {
									hasLoadedImage = true;
								} else {

									loadedGraphics[gfxIndex][palIndex] = null;
								}
							}
						} else {
							// A variant is kept only if its palette number appears somewhere in
							// the new list.
							for (int palIndex = 0; palIndex < paletteLists[gfxIndex][0].length; palIndex++) {
								int match = 0;
								while (match < paletteLists[gfxIndex][1].length
										&& paletteLists[gfxIndex][0][palIndex] != paletteLists[gfxIndex][1][match]) {
									match++;
								}
								if (match >= paletteLists[gfxIndex][1].length) {
									loadedGraphics[gfxIndex][palIndex] = null;
								}
							}
						}
					}
				}
			}
			// The bit index wraps after 31 and moves on to the next mask word.
			if ((idxB = ++idxB % 32) == 0) {
				idxA++;
			}
		}
		// Requests collection after the first pass so that freed images can be reclaimed before
		// new ones are created.
		System.gc();
		// Carga recursos necesarios y descarta el resto
		int[] loadedGraphic = new int[uniqueSpriteCount];
		int[] loadedGraphicSize = new int[uniqueSpriteCount];
		int size = 0;
		int bitIndex = 0, arrayIndex = 0;
		// Collects each marked graphic with its pixel count. The arrays hold uniqueSpriteCount
		// entries, so every set bit must have been counted by markSprites.
		for (int gfxIndex = 0; gfxIndex < graphicCount; gfxIndex++) {
			if ((requiredMask[arrayIndex] & (1 << bitIndex)) != 0) {
				loadedGraphic[size] = gfxIndex;
				loadedGraphicSize[size] = graphicSizes[gfxIndex];
				size++;
			}
			bitIndex = bitIndex + 1;
			if (bitIndex == 32) {
				bitIndex = 0;
				arrayIndex++;
			}
		}
		// Ordena de mayor a menor tamaño
		if (uniqueSpriteCount > 1) {
			// Bubble sort, largest pixel count first, moving each graphic index along with its
			// size; sizes 10, 40, 20 end as 40, 20, 10.
			for (int i = 0; i < uniqueSpriteCount - 1; i++) {
				for (int j = uniqueSpriteCount - 2; j >= i; j--) {
					if (loadedGraphicSize[j] < loadedGraphicSize[j + 1]) {
						final int auxValue = loadedGraphicSize[j];
						loadedGraphicSize[j] = loadedGraphicSize[j + 1];
						loadedGraphicSize[j + 1] = auxValue;
						final int auxIndex = loadedGraphic[j];
						loadedGraphic[j] = loadedGraphic[j + 1];
						loadedGraphic[j + 1] = auxIndex;
					}
				}
			}
		}
		for (int i = 0; i < uniqueSpriteCount; i++) {
			final int mask = (1 << (loadedGraphic[i] % 32));
			final byte reqArrayIdx = (byte) (loadedGraphic[i] / 32);
			if ((requiredMask[reqArrayIdx] & mask) != 0) {
				// An already-loaded graphic needs work only if it has palette variants, old or
				// new; otherwise its image is kept as it is.
				if ((loadedMask[reqArrayIdx] & mask) != 0) {
					if (paletteLists[loadedGraphic[i]][0] != null
							|| paletteLists[loadedGraphic[i]][1] != null) {
						loadPalettes(loadedGraphic[i]);
					}
				} else {
					// An unloaded graphic without a palette list gets a one-slot array of the type
					// drawSprite casts to.
					if (paletteLists[loadedGraphic[i]][1] == null) {
						if ((transformableFlags[loadedGraphic[i]] & 1) != 0) {
							loadedGraphics[loadedGraphic[i]] = new Sprite[1];
						} else {
							loadedGraphics[loadedGraphic[i]] = new Image[1];
						}
						loadedGraphics[loadedGraphic[i]][0] = loadImage(loadedGraphic[i]);
					} else {
						loadPalettes(loadedGraphic[i]);
					}
				}
			}
			// serviceRepaints makes the canvas paint immediately, so progress appears after each
			// graphic while this method blocks.
			if (progressEnabled) {
				loadProgress = i;
				loadTotal = uniqueSpriteCount;
				SoundCanvas.instance.repaint();
				SoundCanvas.instance.serviceRepaints();
			}
		}
		// The marks become the loaded set and are cleared, and the requested palette lists become
		// the current ones. markSprites and setPalettes must therefore be called again before the
		// next refresh.
		for (int reqArrayIdx = 0; reqArrayIdx < loadedMask.length; reqArrayIdx++) {
			loadedMask[reqArrayIdx] = requiredMask[reqArrayIdx];
			requiredMask[reqArrayIdx] = 0;
		}
		for (int i = 0; i < graphicCount; i++) {
			paletteLists[i][0] = paletteLists[i][1];
			paletteLists[i][1] = null;
		}
	}

	static final void loadPalettes(final int idx) {
		// Rebuilds loadedGraphics[idx] with one slot per entry of the requested palette list, or a
		// single slot when none is requested, reusing images that are already loaded wherever
		// possible.
		final byte[] loadedPals = paletteLists[idx][0];
		final byte[] palsToLoad = paletteLists[idx][1];
		// Crea el array auxiliar de graficos
		if (palsToLoad != null) {
			if ((transformableFlags[idx] & 1) != 0) {
				tempGraphics = new Sprite[palsToLoad.length];
			} else {
				tempGraphics = new Image[palsToLoad.length];
			}
		} else {
			if ((transformableFlags[idx] & 1) != 0) {
				tempGraphics = new Sprite[1];
			} else {
				tempGraphics = new Image[1];
			}
		}
		paletteBuffer = null;
		// With no new list, the first loaded variant holding -1 becomes the only slot; if there is
		// none, the file is read again.
		if (loadedPals != null && palsToLoad == null) {
			int i = 0;
			while (i < loadedPals.length && loadedPals[i] != -1) {
				i++;
			}
			if (i < loadedPals.length) {
				tempGraphics[0] = loadedGraphics[idx][i];
				loadedGraphics[idx] = tempGraphics;
			} else {
				tempGraphics[0] = loadImage(idx);
				loadedGraphics[idx] = tempGraphics;
			}
			return;
		}
		// One by one
		for (int palIndex = 0; palIndex < palsToLoad.length; palIndex++) {
			boolean needToGenerate = false;
			// With nothing loaded before, -1 reuses or loads the base image in slot 0, and every
			// other palette is generated.
			if (loadedPals == null) {
				if (palsToLoad[palIndex] == -1) {
					if (loadedGraphics[idx] == null) {
						loadedGraphics[idx] = new Object[1];
					}
					if (loadedGraphics[idx][0] == null) {
						loadedGraphics[idx][0] = loadImage(idx);
					}
					tempGraphics[palIndex] = loadedGraphics[idx][0];
				} else {
					needToGenerate = true;
				}
			} else {
				// Otherwise a palette already loaded is reused from its old slot, a palette
				// repeated earlier in the new list shares that earlier slot, and only a new
				// palette is generated. Example: old {-1, 3} and new {3, 5, 5} reuse old slot 1,
				// generate 5 once and then share it.
				int i = 0;
				while (i < loadedPals.length
						&& palsToLoad[palIndex] != loadedPals[i]) {
					i++;
				}
				if (i < loadedPals.length) {
					tempGraphics[palIndex] = loadedGraphics[idx][i];
				} else {
					i = 0;
					while (i < palIndex && palsToLoad[i] != palsToLoad[palIndex]) {
						i++;
					}
					if (i < palIndex) {
						tempGraphics[palIndex] = tempGraphics[i];
					} else {
						needToGenerate = true;
					}
				}
			}
			if (needToGenerate) {
				if (palsToLoad[palIndex] == -1) {
					tempGraphics[palIndex] = loadImage(idx);
				} else {
					// A generated slot stays null if buildPaletteImage refuses the palette.
					buildPaletteImage(idx, palsToLoad[palIndex], palIndex);
				}
			}
		}
		// Reemplaza en cargadas
		loadedGraphics[idx] = tempGraphics;
		// Cleared so that the next graphic's first buildPaletteImage call reads that graphic's own
		// bytes.
		paletteBuffer = null;
	}

	final static Object loadImage(final int idx) {
		// Creates the graphic as a Sprite or an Image according to transformableFlags, retrying
		// after garbage collection each time creation runs out of memory, and records the full
		// width in spriteWidths for drawSprite's mirroring. Other exceptions leave the method,
		// which then returns whatever it holds at that point.
		Object loadedImage = null;
		InputStream is = null;
		byte[] data = null;
		boolean loaded = false;
		try {
			if (PACKED_MODE) {
				is = SoundCanvas.instance.getClass().getResourceAsStream(
				"/gfx.png");
				// The graphic's bytes start graphicOffsets[idx] bytes into /gfx.png.
				is.skip(graphicOffsets[idx]);
				data = new byte[graphicLengths[idx]];
				// Reads until the whole graphic is in memory, since one read may return fewer
				// bytes.
				for (int bytesRead = 0; bytesRead < graphicLengths[idx];) {
					bytesRead += is.read(data, bytesRead, graphicLengths[idx] - bytesRead);
				}
				loadedImage = Image.createImage(data, 0, data.length);
			} else {
				is = SoundCanvas.instance.getClass().getResourceAsStream(
						imagePaths[idx]);
			}
			if ((transformableFlags[idx] & 1) != 0) {
				// Reintenta liberando memoria hasta conseguir crear la imagen
				while (!loaded) {
					try {
						loadedImage = PACKED_MODE ? new Sprite(Image
								.createImage(data, 0, data.length)) : new Sprite(
										Image.createImage(imagePaths[idx]));
					} catch (OutOfMemoryError e) {
					}
					if (loadedImage == null) {
						System.gc();
						Runtime.getRuntime().gc();

					} else {
						loaded = true;
					}
				}
				spriteWidths[idx][0] = (short) ((Sprite) loadedImage)
				.getWidth();
			} else {
				while (!loaded) {
					try {
						loadedImage = PACKED_MODE ? Image.createImage(
								data, 0, data.length) : Image
								.createImage(imagePaths[idx]);
					} catch (OutOfMemoryError e) {
					}
					if (loadedImage == null) {
						System.gc();
						Runtime.getRuntime().gc();

					} else {
						loaded = true;
					}
				}
				spriteWidths[idx][0] = (short) ((Image) loadedImage)
				.getWidth();
			}
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception e2) {
			}
		}
		return loadedImage;
	}

	final static void setGraphics(final Graphics g) {
		// Must be called before drawSprite or flushDrawQueue draws anything.
		currentGraphics = g;
	}

	// Inserta en la capa indicada manteniendo el orden por coordenada y
	final static void addDrawCommand(final int index, final int layer,
			final int x, final int y, final int image, final int flags) {
		// Walks past entries whose y is less than or equal to the new y, shifts the rest up one
		// slot and writes the command there, so entries with equal y keep the order they were
		// added. Example: with stored y values 10 and 30, a new y of 30 goes into slot 2. All
		// values are stored as shorts.
		int i = 0;
		final short[][] sorter = drawQueues[layer];
		// A full layer drops the command, which also keeps the shift below inside the array.
		if (drawQueueSizes[layer] == drawQueueCapacity) {
			return;
		}
		while (i < drawQueueSizes[layer] && y >= sorter[i][2]) {
			i++;
		}
		for (int j = drawQueueSizes[layer] - 1; j >= i; j--) {
			for (int k = 0; k < 5; k++) {
				sorter[j + 1][k] = sorter[j][k];
			}
		}
		sorter[i][0] = (short) index;
		sorter[i][1] = (short) x;
		sorter[i][2] = (short) y;
		sorter[i][3] = (short) image;
		sorter[i][4] = (short) flags;
		drawQueueSizes[layer]++;
	}

	public static final void setPalettes(final int gfxIndex, final byte[] newPaletteList) {
		// Requests a palette list for gfxIndex at the next refreshGraphics. Each value is a
		// palette number in /pal.png, or -1 for the image's own colours, and its position becomes
		// the variant index passed to drawSprite.
		paletteLists[gfxIndex][1] = newPaletteList;
	}

	final static void clearDrawQueue() {
		// Empties every layer by its count only; the stored entries are overwritten by later
		// commands.
		for (int i = 0; i < queueLayers; i++) {
			drawQueueSizes[i] = 0;
		}
	}

	final static void flushDrawQueue() {
		// Draws layer 0 and then layer 1, each in ascending y, so later entries cover earlier
		// ones; the queues are left filled.
		for (int layer = 0; layer < queueLayers; layer++) {
			for (int i = 0; i < drawQueueSizes[layer]; i++) {
				final short[][] q = drawQueues[layer];
				final short[] qe = q[i];
				drawSprite(qe[0], qe[1], qe[2], qe[3], qe[4]);
			}
		}
	}

	final static void wrapText(final int[] stringIds, final byte[] palettes,
			final int maxWidth, final int font, final int space) {
		// Splits each string of Main.strings named by stringIds into lines, cutting just after the
		// last space reached while the line still fitted in maxWidth. Each line records the
		// palette given for its string.
		int newLineIdx = 0;
		int stringIdx = 0;
		int begIdx = 0;
		int spaceIdx = 0;
		int idx = 0;
		int width = 0;
		// Clears the previous lines so that drawTextLines finds the end at the first null.
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = null;
		}
		while (stringIdx < stringIds.length) {
			String text = Main.strings[stringIds[stringIdx]];
			while (idx < text.length()) {

				// spaceIdx is the latest break point, just after a space, reached while the width
				// so far was under maxWidth.
				if (text.charAt(idx) == ' ' || idx + 1 == text.length()) {
					if (width < maxWidth) {
						spaceIdx = idx + 1;
					}
				}
				// Example with every glyph plus space costing 5 and maxWidth 12, "ab cd": at 'd'
				// the width is 20, so "ab " up to the break at 3 is emitted, the width restarts at
				// 5 for the carried 'c', and the end of the string then emits "cd".
				if (text.charAt(idx) == ' ' && width >= maxWidth
						|| idx + 1 == text.length()) {
					// More than 16 lines overflows textLines and linePalettes.
					textLines[newLineIdx] = text.substring(begIdx, spaceIdx);
					linePalettes[newLineIdx] = palettes[stringIdx];
					width = 0;
					// Recomputes the width of the characters carried to the new line, from the
					// break point up to the current character, which is added just below.
					for (int i = spaceIdx; i < idx; i++) {
						final char ch = text.charAt(i);
						final int glyph = charToGlyph(ch) & 0xFF;
						width += glyphMetrics[font][glyph][1] + space;
					}
					newLineIdx++;
					begIdx = spaceIdx;
					spaceIdx = idx + 1;
				}
				if (idx < text.length()) {
					final char ch = text.charAt(idx);
					final int glyph = charToGlyph(ch) & 0xFF;
					width += glyphMetrics[font][glyph][1] + space;
				}
				idx++;
				// Each string in stringIds always starts a new line, and its leftover text becomes
				// one more line.
				if (idx >= text.length()) {
					if (begIdx < idx) {
						textLines[newLineIdx] = text.substring(begIdx, idx);
						linePalettes[newLineIdx] = palettes[stringIdx];
						newLineIdx++;
					}
				}
			}
			stringIdx++;
			idx = 0;
			begIdx = 0;
			spaceIdx = 0;
			width = 0;
		}
	}

	// Busca la etiqueta de chunk y devuelve la posicion siguiente, o -1
	static final int findChunk(final byte[] data, final byte[] chunk,
			int index, final int length) {

		// Scans data from index for the four-byte tag, using the six-byte ring chunkWindow, and
		// returns the position just after its first occurrence, or -1 if it is not within length
		// bytes. Example: with "IHDR" at positions 12 to 15 it returns 16, and the two oldest
		// bytes in chunkWindow are positions 10 and 11.
		int tagEnd = -1;
		for (int i = 0; i < 6; i++) {
			// Cleared so that bytes from an earlier scan cannot complete a match.
			chunkWindow[i] = 0;
		}
		chunkWindowPos = 0;
		for (int j = index; tagEnd == -1 && j < index + length; j++) {
			int chunkIndex = 0;

			chunkWindow[chunkWindowPos] = data[j];
			chunkWindowPos = (byte) ((chunkWindowPos + 1) % 6);
			while (chunkIndex < 4
					&& chunkWindow[(chunkWindowPos + 2 + chunkIndex) % 6] == chunk[chunkIndex]) {
				chunkIndex++;
			}
			if (chunkIndex == 4) {
				tagEnd = j + 1;
			}
		}
		return tagEnd;
	}

	/**
	 * Reinicia la lista de graficos necesarios y marca los indicados.
	 * 
	 * @param toMark
	 *            Índices de graficos que se van a utilizar
	 */
	public final static void resetSprites(short[] toMark) {
		// Clears all marks before calling markSprites, so the next refreshGraphics loads only
		// toMark and uniqueSpriteCount matches the set bits.
		for (int i = 0; i < requiredMask.length; i++) {
			requiredMask[i] = 0;
		}
		markSprites(toMark);
	}
	static {
		// Computes each font's largest row height and largest glyph height from fontSizes; for
		// font 1 these are 14 and 11.
		int curFont;
		fontCount = (byte) fontSizes.length;
		fontLineHeight = new byte[fontCount];
		fontMaxHeight = new byte[fontCount];
		for (curFont = 0; curFont < fontCount; curFont++) {
			fontLineHeight[curFont] = 0;
			fontMaxHeight[curFont] = 0;
			for (int j = 0; j < fontSizes[curFont].length; j++) {
				if (fontSizes[curFont][j][0] > fontLineHeight[curFont]) {
					fontLineHeight[curFont] = (byte) fontSizes[curFont][j][0];
				}
				if (fontSizes[curFont][j][1] > fontMaxHeight[curFont]) {
					fontMaxHeight[curFont] = (byte) fontSizes[curFont][j][1];
				}
			}
		}
	}

	static {
		currentGraphics = null;
	}

	static {
		// Shared by wrapText and drawTextLines; each wrap overwrites the lines from the previous
		// one.
		textLines = new String[16];
		linePalettes = new byte[16];
	}

	static {
		// Two layers of 40 commands each, with five shorts per command.
		drawQueueCapacity = 40;
		queueLayers = 2;
		drawQueues = new short[queueLayers][drawQueueCapacity][5]; // indice, x, y, imagen, flags
		drawQueueSizes = new short[queueLayers];
	}

}
