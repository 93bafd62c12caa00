/*
 * Draws cells from one sprite-sheet image and steps through up to ten registered animations, each
 * a list of cell indices with its own tick counter. Each draw clips to one frame rectangle, shifts
 * the whole sheet so the wanted cell lands inside it, then restores the full-screen clip. The
 * shown frame is the tick count divided by ticks per frame, and ticks advance only while
 * GameCanvas.walking or GameCanvas.inBattle is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite implements GameConstants {
	public int clipMode = 0; // 1 narrows the clip to a fixed area
	private int drawX, drawY;
	private int frameWidth, frameHeight;
	private byte[][] frameData;
	private int[] frameTicks;
	private int frameCount = 0; // count of frame slots used
	private int currentAnim = 0; // current animation index
	private byte[] frameLengths; // ticks per frame for each animation
	private int offsetX = 0;
	private int offsetY = 0;
	private Image sheet;
	private int columns;
	GameCanvas owner;
	public AnimatedSprite(Image img, int w, int h) {
		this(w, h);
		setImage(img);
	}

	public AnimatedSprite(int w, int h) {
		frameWidth = w;
		frameHeight = h;
		frameData = new byte[10][];
		frameTicks = new int[10];
		frameLengths = new byte[10];
	}

	public void setImage(Image img) {
		if (sheet != null) {
			sheet = null;
		}
		sheet = img;
		// Cells are numbered row by row across this many columns; a 92-pixel sheet with 23-pixel
		// frames gives 4 columns, so cell 6 is column 2, row 1.
		columns = sheet.getWidth() / frameWidth;
	}

	public void drawFrame(Graphics g, int x, int y, int col, int row) {
		g.setClip(x, y, frameWidth, frameHeight);
		if (clipMode == 1) {
			g.clipRect(112, 95, 18, 33);
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; for column 2 with 23-pixel frames the sheet
		// is drawn 46 pixels left of x.
		g.drawImage(sheet, x - col * frameWidth, y - row * frameHeight, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public void drawCell(Graphics g, int x, int y, int cellIndex) {
		int col = cellIndex % columns;
		int row = cellIndex / columns;
		drawFrame(g, x - offsetX, y - offsetY, col, row);
	}

	public void paint(Graphics g) {
		byte cell = frameData[currentAnim][frameTicks[currentAnim]
				/ frameLengths[currentAnim]];
		drawFrame(g, drawX, drawY, cell % columns, cell / columns);
	}

	public void setFrames(byte[][] frameData, byte[] frameLengths) {
		this.frameLengths = frameLengths;
		this.frameData = frameData;
		frameCount = frameData.length;
	}

	// registers an animation in the next free slot
	public void nextFrame(byte[] frames, byte length) {
		frameLengths[frameCount] = length;
		frameData[frameCount] = frames;
		frameTicks[frameCount] = 0;
		frameCount++;
	}

	public void drawAnimation(Graphics g, int x, int y, int anim) {
		drawCell(g, x, y,
				frameData[anim][frameTicks[anim] / frameLengths[anim]]);
	}

	public void setOffset(int offX, int offY) {
		offsetX = offX;
		offsetY = offY;
	}

	public void setPosition(int x, int y) {
		// The offset is subtracted once here and paint uses drawX and drawY unchanged, whereas
		// drawCell subtracts it at draw time.
		drawX = x - offsetX;
		drawY = y - offsetY;
	}

	public void resetFrame(int index) {
		frameTicks[index] = 0;
	}

	public void advanceFrame(int index) {
		if (GameCanvas.walking || GameCanvas.inBattle) {
			// Ticks wrap at cells × ticks per frame: 4 cells at 3 ticks each run 0..11, and tick 7
			// shows entry 7 / 3 = 2.
			frameTicks[index] = (frameTicks[index] + 1)
					% (frameData[index].length * frameLengths[index]);
		}
	}

	public void setAnimation(int anim) {
		currentAnim = anim;
		advanceFrame(currentAnim);
	}

	public void setFrameIndex(int index) {
		frameTicks[currentAnim] = index;
	}
}
