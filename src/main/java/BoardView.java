/*
 * Renders a staggered tile map into two off-screen images and shows one of them each frame,
 * scrolled by offsetX and offsetY. computeCellIndices turns the player's map position into
 * cellIndex, a 38 by 9 grid of flat map indices laid out in diagonal strips. renderAll then paints
 * the base, item and effect layers from the static layer arrays through the sprite sheets in
 * sprites. moveStep paints the hidden image and flips activeBuffer; drawFrame blits the active
 * image and first rebuilds both when needsRedraw is set. drawCounters repaints a fixed band of
 * cells straight onto the screen with sprite clipMode 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardView implements GameConstants
{
	/**
	 * Screen position of the buffer image. Each half-cell scroll moves it by 16 and 8 pixels, and
	 * resetBuffers puts it back to -6, 0.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Pixel size of one tile. columnX and rowY use half of each to stagger the strips.
	 */
	int cellStepX;
	int cellStepY;
	Image frontImage;
	Image backImage;
	Graphics frontGraphics;
	Graphics backGraphics;
	/**
	 * cellIndex has rowCount strips of colCount cells, and renderAll and computeCellIndices take
	 * their bounds from it.
	 */
	int rowCount = 38;
	int colCount = 9;
	/**
	 * Each entry is mapColumn * mapHeight + mapRow for a map cell, or -1 when the cell falls
	 * outside the map.
	 */
	int[][] cellIndex;
	/**
	 * 0 while frontImage is shown and 1 while backImage is shown; moveStep draws into the other
	 * one.
	 */
	int activeBuffer;
	int bufferWidth;
	int bufferHeight;
	int originX;
	int originY;
	/**
	 * Set by QuestManager after it edits itemLayer; drawFrame clears it after rebuilding both
	 * buffers.
	 */
	static boolean needsRedraw = false;
	static AnimatedSprite[] sprites;
	GameCanvas host;
	/**
	 * Map layers indexed [mapColumn][mapRow]. A value of 0 draws nothing, and larger values pick a
	 * sprite frame.
	 */
	static byte[][] baseLayer, effectLayer, itemLayer, topLayer;
	/**
	 * A strip and cell position in cellIndex. It anchors computeCellIndices on the player and is
	 * also where the band repainted by drawCounters starts.
	 */
	static int markerColumn = 16, markerRow = 4;
	int itemFrameSum;
	byte flagByte;
	int effectFrameSum;
	static boolean unusedFlag = false;
	static int counterA = 0;
	static int counterB = 0;
		
	public BoardView(GameCanvas host)
	{
		this.itemFrameSum = 0;
		this.flagByte = 0;
		this.effectFrameSum = 0;
		this.host = host;
		offsetX = -6;
		offsetY = 0;
		cellStepX = 32;
		cellStepY = 16;
		activeBuffer = 0;
		bufferWidth = 300;
		bufferHeight = 320;
		cellIndex = new int[rowCount][colCount];
		if (frontImage == null)
		{
			frontImage = Image.createImage(bufferWidth, bufferHeight);
		}
		if (backImage == null)
		{
			backImage = Image.createImage(bufferWidth, bufferHeight);
		}
		frontGraphics = frontImage.getGraphics();
		backGraphics = backImage.getGraphics();
		// The origin is minus half a cell step on each axis, so columnX and rowY start half a tile
		// up and to the left.
		setOrigin(-16, -8);
		// As the draw methods read them, slots 0 and 1 are base tile sheets, slots 2 to 5 are item
		// sheets, and slots 6 and 7 are effect sheets.
		sprites = new AnimatedSprite[8];
	}
	
	public void computeCellIndices()
	{
		int anchorColumn;
		// With markerRow 4 and markerColumn 16 the even branch runs. For a player at (20, 10),
		// anchorColumn is 20 - 4 - 8 = 8 and anchorRow is 10 + 4 - 8 = 6.
		if (markerRow % 2 == 0)
		{
			anchorColumn = GameCanvas.playerX - markerRow - markerColumn / 2;
		}
		else
		{
			anchorColumn = GameCanvas.playerX - markerRow - (markerColumn + 1) / 2;
		}
		int anchorRow = GameCanvas.playerY + markerRow - markerColumn / 2;
		// Each pass fills two strips from the same map row, the second one map column further
		// right. The strips therefore interleave, and each pass moves one column and one row on.
		for (int i = 0; i < rowCount / 2; ++i)
		{
			fillCellColumn(anchorColumn + i, anchorRow + i, 2 * i, cellIndex);
			fillCellColumn(anchorColumn + i + 1, anchorRow + i, 2 * i + 1, cellIndex);
		}
	}
	
	private void fillCellColumn(int column, int row, int i, int[][] cellIndex)
	{
		// Each step goes one map column right and one map row up, so a strip is a diagonal. For
		// column 8, row 6 and mapHeight 50, j = 0 gives 406 and j = 1 gives 455.
		for (int j = 0; j < colCount; ++j)
		{
			if (column + j < 0 || row - j < 0 || column + j >= GameCanvas.mapWidth || row - j >= GameCanvas.mapHeight)
			{
				cellIndex[i][j] = -1;
			}
			else
			{
				cellIndex[i][j] = (column + j) * GameCanvas.mapHeight + row - j;
			}
		}
	}
	
	/**
	 * Clears both images to black and paints the whole view into frontImage, then makes that image
	 * the shown one; drawFrame calls this when needsRedraw is set.
	 */
	public void resetBuffers()
	{
		offsetX = -6;
		offsetY = 0;
		frontGraphics.setClip(0, 0, frontImage.getWidth(), frontImage.getHeight());
		backGraphics.setClip(0, 0, backImage.getWidth(), backImage.getHeight());
		frontGraphics.setColor(0, 0, 0);
		frontGraphics.fillRect(0, 0, frontImage.getWidth(), frontImage.getHeight());
		backGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());
		renderAll(frontGraphics);
		activeBuffer = 0;
	}
	
	/**
	 * Paints the hidden image and shifts the offset by half a cell, then swaps which image
	 * drawFrame shows, so the new picture appears in one step. The paint reads cellIndex as it
	 * currently stands.
	 */
	public void moveStep(int dx, int dy)
	{
		if (activeBuffer == 0)
		{
			scrollView(backGraphics, dx, dy);
		}
		else if (activeBuffer == 1)
		{
			scrollView(frontGraphics, dx, dy);
		}
		activeBuffer = 1 - activeBuffer;
	}
	
	private void scrollView(Graphics graphics, int dx, int dy)
	{
		renderAll(graphics);
		// dx -1 moves the image 16 left and 8 up, and every direction moves half a tile on both
		// axes. Any other pair, such as a diagonal, repaints without moving.
		if (dx == -1 && dy == 0)
		{
			offsetX -= 16;
			offsetY -= 8;
		}
		else if (dx == 1 && dy == 0)
		{
			offsetX += 16;
			offsetY += 8;
		}
		else if (dy == -1 && dx == 0)
		{
			offsetX += 16;
			offsetY -= 8;
		}
		else if (dy == 1 && dx == 0)
		{
			offsetX -= 16;
			offsetY += 8;
		}
	}
	
	public void shift(int dx, int dy)
	{
		offsetX += dx;
		offsetY += dy;
	}
	
	/**
	 * Decodes the flat index built in fillCellColumn: for mapHeight 50, index 406 reads
	 * baseLayer[8][6]. Outside the map, including -1, it returns 0.
	 */
	public static byte baseAt(int state)
	{
		if (inBounds(state))
			return baseLayer[state / GameCanvas.mapHeight][state % GameCanvas.mapHeight];
		return 0;
	}
	
	public static byte itemAt(int state)
	{
		if (inBounds(state))
			return itemLayer[state / GameCanvas.mapHeight][state % GameCanvas.mapHeight];
		return 0;
	}
	
	private static byte effectAt(int state)
	{
		if (inBounds(state))
			return effectLayer[state / GameCanvas.mapHeight][state % GameCanvas.mapHeight];
		return 0;
	}
	
	public static byte topAt(int state)
	{
		if (inBounds(state))
			return topLayer[state / GameCanvas.mapHeight][state % GameCanvas.mapHeight];
		return 0;
	}
	
	private static boolean inBounds(int state)
	{
		return !(state < 0 | state >= GameCanvas.mapWidth * GameCanvas.mapHeight);
	}
	
	public void drawFrame(Graphics graphics)
	{
		if (needsRedraw)
		{
			resetBuffers();
			needsRedraw = false;
		}
		graphics.setClip(-10, -10, 280, 360);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		// The chosen image is drawn with a fixed -2, -4 nudge on top of the scroll offset.
		if (activeBuffer == 0)
		{
			graphics.drawImage(frontImage, offsetX - 2, offsetY - 4, 0);
		}
		else
		{
			graphics.drawImage(backImage, offsetX - 2, offsetY - 4, 0);
		}
	}
	
	/**
	 * Adds the scroll offset and a fixed 14 pixel nudge to columnX. drawCounterAt uses it to place
	 * sprites on screen rather than inside a buffer.
	 */
	public int screenX(int x, int y)
	{
		return offsetX + columnX(x, y) + 16 - 2;
	}
	
	/**
	 * Takes a strip index: rowY(3) is -8 + 24 = 16, so with offsetY 0 this returns 20.
	 */
	public int screenY(int y)
	{
		return offsetY + rowY(y) + 8 - 2 - 2;
	}
	
	private int columnX(int x, int y)
	{
		// odd rows are shifted by half a cell
		if (x % 2 != 0)
		{
			// For x 3 and y 2 this gives -16 + 64 + 16 = 64.
			return originX + y * cellStepX + cellStepX / 2;
		}
		return originX + y * cellStepX;
	}
	
	private int rowY(int y)
	{
		// Each strip sits half a tile below the one before, so strip 3 is at -8 + 24 = 16.
		return originY + y * cellStepY / 2;
	}
	
	private void setOrigin(int originX, int originY)
	{
		this.originX = originX;
		this.originY = originY;
	}
	
	private void renderAll(Graphics graphics)
	{
		graphics.setColor(0, 0, 0);
		graphics.setClip(0, 0, bufferWidth, bufferHeight);
		graphics.fillRect(0, 0, bufferWidth, bufferHeight);
		// Layers are painted in full passes, base under items under effects, so a later strip's
		// tile never covers an earlier strip's item.
		for (int i = 0; i < cellIndex.length; ++i)
		{
			drawBaseLayer(graphics, i, 0, cellIndex[i].length);
		}
		for (int i = 0; i < cellIndex.length; ++i)
		{
			drawItemLayer(graphics, i, 0, cellIndex[i].length);
		}
		// The effect layer is painted only below stage 2.
		if (GameCanvas.stage < 2)
		{
			for (int i = 0; i < cellIndex.length; ++i)
			{
				drawEffectLayer(graphics, i, 0, cellIndex[i].length);
			}
			return;
		}
	}
	
	/**
	 * Repaints items and effects for strips 16 to 26 around marker cell 4. Cell 3 is drawn on
	 * every strip, cell 4 on all but the first, and cell 2 on odd steps only. Sprites 2 to 7 use
	 * clipMode 1 meanwhile and are set back to 0 afterwards.
	 */
	public void drawCounters(Graphics graphics)
	{
		setSpriteState(1);
		for (int i = 0; i < 11; i++)
		{
			if (i != 0)
				drawCounterAt(graphics, markerColumn + i, markerRow);
			drawCounterAt(graphics, markerColumn + i, markerRow - 1);
			if(i % 2 != 0)
				drawCounterAt(graphics, markerColumn + i, markerRow - 2);
		}
		setSpriteState(0);
	}
	
	private void setSpriteState(int state)
	{
		for (int i = 2; i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].clipMode = state;
			}
		}
	}
	
	private void drawCounterAt(Graphics graphics, int x, int y)
	{
		// x is a cellIndex strip and y a cell within it. The sprite's screen y depends on the
		// strip alone.
		int screenX = screenX(x, y);
		
		if (cellIndex[x][y] != -1 && itemAt(cellIndex[x][y]) > 0)
		{
			for (int i = 0; i < 4; ++i)
			{
				if (sprites[2 + i] != null)
				{
					// Item values form ranges that follow one another across sprites 2 to 5, with
					// limits at itemFrameTotal(0), itemFrameTotal(1) and so on. A value draws from the
					// sheet whose range holds it.
					if (itemAt(cellIndex[x][y]) <= itemFrameTotal(i) && (i == 0 || itemAt(cellIndex[x][y]) > itemFrameTotal(i - 1)))
					{
						// With sheets of 5, 3, 4 and 2 frames the limits are 5, 8, 12 and 14. Item
						// 7 is above the first limit, so it draws from sprite 3 with frame 7 - 1 -
						// 5 = 1.
						if (i == 0)
						{
							sprites[2 + i].drawCell(graphics, screenX, screenY(x), itemAt(cellIndex[x][y]) - 1);
						}
						else
						{
							sprites[2 + i].drawCell(graphics, screenX, screenY(x), itemAt(cellIndex[x][y]) - 1 - itemFrameTotal(i - 1));
						}
					}
				}
			}
			// Effects here are drawn only on cells that also hold an item.
			if (effectAt(cellIndex[x][y]) > 0 && GameCanvas.stage < 2)
			{
				// Values up to the first total use sprite 6 with frame value - 1. Values above the
				// second total draw nothing.
				if (sprites[6] != null && effectAt(cellIndex[x][y]) <= effectFrameTotal(0))
				{
					sprites[6].drawCell(graphics, screenX, screenY(x), effectAt(cellIndex[x][y]) - 1);
				}
				else if (sprites[7] != null && effectAt(cellIndex[x][y]) <= effectFrameTotal(1))
				{
					sprites[7].drawCell(graphics, screenX, screenY(x), effectAt(cellIndex[x][y]) - 1 - effectFrameTotal(0));
				}
			}
		}
	}
	
	/**
	 * Skips the last two strips. Base tiles draw without the +16, +8 shift that items and effects
	 * use.
	 */
	private void drawBaseLayer(Graphics graphics, int column, int startRow, int endRow)
	{
		if (column < cellIndex.length - 2)
		{
			for (int i = startRow; i < endRow; ++i)
			{
				if (cellIndex[column][i] != -1 && baseAt(cellIndex[column][i]) > 0)
				{
					if (sprites[1] != null)
					{
						// When sprite 1 is loaded, values up to 5 (4 on stage 7) use sprite 0, and
						// higher values use sprite 1 raised 6 pixels. Value 9 off stage 7 gives
						// frame 9 - 1 - 6 = 2.
						if (baseAt(cellIndex[column][i]) <= (GameCanvas.stage == 7 ? 4 : 5))
						{
							sprites[0].drawCell(graphics, columnX(column, i), rowY(column), baseAt(cellIndex[column][i]) - 1);
						}
						else
						{
							sprites[1].drawCell(graphics, columnX(column, i), rowY(column) - 6, baseAt(cellIndex[column][i]) - 1 - (GameCanvas.stage == 7 ? 5 : 6));
						}
					}
					else
					{
						sprites[0].drawCell(graphics, columnX(column, i), rowY(column), baseAt(cellIndex[column][i]) - 1);
					}
					// On stages flagged in edgeTileStages, a tile beside an off-map cell (in the
					// next strip or next to it in its own strip) gets an extra edge piece 8 pixels
					// lower. The bounds tests keep these neighbour lookups inside cellIndex.
					if (GameCanvas.edgeTileStages[GameCanvas.stage] == 1 && (column < rowCount - 1 && cellIndex[column + 1][i] == -1 || (i < colCount - 1 && cellIndex[column][i + 1] == -1) || (i > 0 && cellIndex[column][i - 1] == -1)))
					{
						// The stage's first resource byte picks the edge frame; values other than
						// 0 to 3 draw no edge.
						switch (GameCanvas.stageResources[GameCanvas.stage][0][0])
						{
							case 0:
								sprites[0].drawCell(graphics, columnX(column, i), rowY(column) + 8, 5);
								break;
							case 1:
							case 2:
								sprites[0].drawCell(graphics, columnX(column, i), rowY(column) + 8, 2);
								break;
							case 3:
								sprites[0].drawCell(graphics, columnX(column, i), rowY(column) + 8, 4);
								break;
						}
					}
				}
			}
			return;
		}
	}
	
	/**
	 * Items sit half a tile right and down from their base tile, and the sheet is picked as in
	 * drawCounterAt.
	 */
	private void drawItemLayer(Graphics graphics, int column, int startRow, int endRow)
	{
		for (int i = startRow; i < endRow; ++i)
		{
			if (cellIndex[column][i] != -1 && itemAt(cellIndex[column][i]) > 0)
			{
				for (int j = 0; j < 4; ++j)
				{
					if (sprites[j + 2] != null)
					{
						if (itemAt(cellIndex[column][i]) <= itemFrameTotal(j) && (j == 0 || itemAt(cellIndex[column][i]) > itemFrameTotal(j - 1)))
						{
							if (j == 0)
							{
								sprites[j + 2].drawCell(graphics, columnX(column, i) + 16, rowY(column) + 8, itemAt(cellIndex[column][i]) - 1);
							}
							else
							{
								sprites[j + 2].drawCell(graphics, columnX(column, i) + 16, rowY(column) + 8, itemAt(cellIndex[column][i]) - 1 - itemFrameTotal(j - 1));
							}
						}
					}
				}
			}
		}
	}
	
	private void drawEffectLayer(Graphics graphics, int column, int startRow, int endRow)
	{
		for (int i = startRow; i < endRow; ++i)
		{
			// No -1 check is needed here, because effectAt returns 0 for -1 as it fails inBounds.
			if (effectAt(cellIndex[column][i]) > 0)
			{
				if (sprites[6] != null && effectAt(cellIndex[column][i]) <= effectFrameTotal(0))
				{
					sprites[6].drawCell(graphics, columnX(column, i) + 16, rowY(column) + 8, effectAt(cellIndex[column][i]) - 1);
				}
				else if (sprites[7] != null && effectAt(cellIndex[column][i]) <= effectFrameTotal(1))
				{
					sprites[7].drawCell(graphics, columnX(column, i) + 16, rowY(column) + 8, effectAt(cellIndex[column][i]) - 1 - effectFrameTotal(0));
				}
			}
		}
	}
	
	/**
	 * Sums the frame counts (column 4 of sceneLayout) of the stage's item sheets 0 to n, which
	 * gives the highest item value that sheet n covers. It is recomputed on every call and
	 * overwrites itemFrameSum.
	 */
	int itemFrameTotal(int n)
	{
		itemFrameSum = 0;
		for (int i = 0; i <= n; ++i)
		{
			itemFrameSum += GameCanvas.sceneLayout[GameCanvas.stageResources[GameCanvas.stage][1][i]][4];
		}
		return itemFrameSum;
	}
	
	/**
	 * Same as itemFrameTotal, but for the two effect sheets.
	 */
	int effectFrameTotal(int n)
	{
		effectFrameSum = 0;
		for (int i = 0; i <= n; ++i)
		{
			// Frame counts come from the npcLayout rows named by stageResources[stage][2].
			effectFrameSum += GameCanvas.npcLayout[GameCanvas.stageResources[GameCanvas.stage][2][i]][4];
		}
		return effectFrameSum;
	}
	
	/**
	 * Because sprites is static, this drops the sheets for every BoardView. A base tile paint
	 * needs sprites[0] filled again.
	 */
	void releaseSprites()
	{
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = null;
		}
		System.gc();
	}
}
