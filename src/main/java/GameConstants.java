/*
 * Shared screen size, layout measurements, key codes, fonts and direction codes, available to
 * every class implementing this interface. The anchor values equal the MIDP Graphics constants
 * (TOP 16, BOTTOM 32, LEFT 4, RIGHT 8, HCENTER 1, VCENTER 2), so the combined anchors can be
 * passed straight to drawImage and drawString.
 */
import javax.microedition.lcdui.Font;

public interface GameConstants {
	int SCREEN_WIDTH = 240;
	int SCREEN_HEIGHT = 320;
	int ANCHOR_TOP = 16;
	int ANCHOR_BOTTOM = 32;
	int LEFT = 4;
	int RIGHT = 8;
	int ANCHOR_HCENTER = 1;
	int ANCHOR_VCENTER = 2;
	int ANCHOR_LEFT_TOP = LEFT | ANCHOR_TOP;
	int ANCHOR_HCENTER_TOP = ANCHOR_HCENTER | ANCHOR_TOP;
	int ANCHOR_RIGHT_TOP = RIGHT | ANCHOR_TOP;
	int SPACING = 3;
	int FONT_OFFSET = 33;
	int CELL_HEIGHT = 36;
	int PANEL_LEFT = 40;
	int MARGIN = 6;
	int MARGIN_LARGE = 10;
	int KEY_UP = 1;
	int KEY_FIRE = 2;
	int KEY_DOWN = 6;
	int KEY_SELECT = 5;
	int KEY_RIGHT = 8;
	int SOFT_KEY_CONFIRM = -6;
	int SOFT_KEY_BACK = -7;
	int SOFT_KEY_MENU = -8;
	int ROW_STEP = 42;
	int KEY_POUND = 35;
	int DIGIT_0 = 48;
	int DIGIT_1 = 49;
	int DIGIT_2 = 50;
	int DIGIT_3 = 51;
	int DIGIT_4 = 52;
	int DIGIT_5 = 53;
	int DIGIT_6 = 54;
	int DIGIT_7 = 55;
	int DIGIT_8 = 56;
	int DIGIT_9 = 57;
	/**
	 * Face 0 and style 0 are Font.FACE_SYSTEM and Font.STYLE_PLAIN.
	 */
	Font FONT_DEFAULT = Font.getFont(0, 0,
			Font.SIZE_MEDIUM);
	Font FONT_SMALL = Font.getFont(0, 0,
			Font.SIZE_SMALL);
	byte DIR_NONE = 0;
	byte DIR_UP = 1;
	byte DIR_RIGHT = 2;
	byte DIR_DOWN = 3;
	byte DIR_LEFT = 4;
	byte DIR_FAR_UP = 5;
	byte DIR_FAR_DOWN = 6;
	byte DIR_FAR_LEFT = 7;
}
