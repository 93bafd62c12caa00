/*
 * Drives the bag screen, whose page selects equipment slots, status text, a skill list, an item
 * list or hint text, all sharing one cursor and a five-row scroll window over listIds. onEnter
 * must run after page changes, since it rebuilds listIds or the text for that page. Key handlers
 * move the cursor and equip, use, buy or sell items, changing itemCounts and GameCanvas.money.
 * Item ids are indexes 0–27 into itemCounts and GameData.itemStatBonuses, whose columns 0–4 hold
 * stat bonuses and column 5 the price.
 */
import javax.microedition.lcdui.Graphics;

public class ItemMenu implements GameConstants {
	private GameCanvas canvas;
	public int[] skills;
	public int[] equipped;
	private AnimatedSprite itemIcons;
	private AnimatedSprite goldIcon;

	/**
	 * Static, so every ItemMenu shares these banners, and constructing a new menu replaces them.
	 */
	public static AnimatedSprite titleBanner;
	public static AnimatedSprite titleBanner2;
	public int cursor;
	public int scrollTop;
	public int page;
	private int listLength;
	/**
	 * Static and shared; holds item ids or skill indexes depending on the page, or the
	 * categoryStartIndexes array itself after resetList.
	 */
	public static int[] listIds;
	public int[] itemCounts;
	public static int hintIndex = 0;
	public boolean dirty = false;
	public static String separator = " / ";
	private AnimatedSprite specialIcons;
	private int panelX = PANEL_LEFT;
	private int panelY = 0;
	/**
	 * 240 − 2 × 40 gives a centred panel 160 pixels wide; the height below is 320 − 150 = 170.
	 */
	private int panelWidth = SCREEN_WIDTH - panelX * 2;
	private int panelHeight = SCREEN_HEIGHT - 150;

	public ItemMenu(GameCanvas c) {
		equipped = new int[4];
		itemCounts = new int[28];
		cursor = 0;
		page = 0;
		scrollTop = 0;
		canvas = c;
		specialIcons = new AnimatedSprite(GameCanvas.loadImage("/images/aa.png"), 83, 13);
		itemIcons = new AnimatedSprite(GameCanvas.loadImage("/images/product.png"),23, 23);

		titleBanner = new AnimatedSprite(GameCanvas.loadImage("/images/bagtitle.png"), 25, 13);
		titleBanner2 = new AnimatedSprite(GameCanvas.loadImage("/images/bagtitle2.png"), 23, 23);
		goldIcon = new AnimatedSprite(GameCanvas.loadImage("/images/gold.png"), 15, 11);
	}

	public void useItem(int itemId) {
		// Only bonus columns 0 and 1 are applied; confirmSelection reaches this only when the
		// item's count is positive.
		if (GameData.itemStatBonuses[itemId][0] != 0) {
			GameCanvas.battleView.addStat(0, GameData.itemStatBonuses[itemId][0]);
		}
		if (GameData.itemStatBonuses[itemId][1] != 0) {
			GameCanvas.battleView.addStat(1, GameData.itemStatBonuses[itemId][1]);
		}
		itemCounts[itemId]--;
	}

	public void reset() {
		itemCounts = null;
		itemCounts = new int[28];
		// -1 marks an empty slot, which paintSlots shows as 无 and confirmSelection will not
		// unequip.
		equipped = new int[] { -1, -1, -1, -1 };
		// filterNonZero lists only positive entries, so the skill page starts with indexes 0, 1
		// and 2.
		skills = new int[] { 1, 1, 1, 0, 0, 0 };
	}

	private boolean equipItem(int itemId) {
		// Equipment ids 0–19 map five to a slot, e.g. id 12 goes to slot 2; a filled slot returns
		// its item to the bag before taking the new one, so counts stay balanced.
		int slot = itemId / 5;
		if (equipped[slot] == -1) {
			equipped[slot] = itemId;
			itemCounts[itemId]--;
		} else {
			itemCounts[equipped[slot]]++;
			equipped[slot] = itemId;
			itemCounts[itemId]--;
		}
		// Runs after every equipment change so battleView's totals reflect the new slot contents.
		GameCanvas.battleView.recalcStats();
		return true;
	}

	private boolean unequipItem(int slot) {
		itemCounts[equipped[slot]]++;
		equipped[slot] = -1;
		GameCanvas.battleView.recalcStats();
		return true;
	}

	public void paintItems(Graphics g) {
		paintList(g, 2, cursor, scrollTop, listIds);
		if (cursor < listIds.length) {
			paintItemIcon(g, listIds[cursor], 1);
		}
		canvas.drawSoftKeys(g, 1, 2);
		titleBanner.drawCell(g, PANEL_LEFT + panelWidth / 2 - 13, 10, 9);
		paintGold(g, 90, 270);
	}

	public void paintEquipment(Graphics g) {
		paintList(g, 0, cursor, scrollTop, listIds);
		if (cursor < listIds.length) {
			paintItemIcon(g, listIds[cursor], 2);
		}
		canvas.drawSoftKeys(g, 1, 2);
		titleBanner.drawCell(g, PANEL_LEFT + panelWidth / 2 - 13, 10, 8);
		paintGold(g, 90, 270);
	}

	private void paintGold(Graphics g, int x, int y) {
		g.setColor(0xffffff);
		g.drawString("金钱:", x, y, 20);
		canvas.drawNumber(g, GameCanvas.money, x + 65, y + 5, 0, 1, true);
	}

	private boolean buyItem(int itemId, int count) {
		// addCount runs only when money covers the total, and money is taken only when addCount
		// succeeds, so a purchase that would pass 999 costs nothing.
		if (GameData.itemStatBonuses[itemId][5] * count <= GameCanvas.money && addCount(itemId, count)) {
			GameCanvas.money -= GameData.itemStatBonuses[itemId][5] * count;
			return true;
		}
		return false;
	}

	public boolean addCount(int itemId, int delta) {
		// Caps each count at 999; a negative delta is never refused.
		if (itemCounts[itemId] + delta > 999) {
			return false;
		}
		itemCounts[itemId] += delta;
		return true;
	}

	private void sellItem(int itemId, int count) {
		if (itemCounts[itemId] > 0) {
			// Sale price halves the column-5 price with integer division before multiplying, e.g.
			// price 15 sells for 7 each; only a positive current count is required.
			GameCanvas.money += GameData.itemStatBonuses[itemId][5] / 2 * count;
			itemCounts[itemId] -= count;
			return;
		}
		return;
	}

	private void paintSlots(Graphics g) {
		// Four rows are drawn 24 pixels apart, with the scroll bar off.
		paintPanel(g, false, cursor, cursor, 4);
		for (int i = 0; i < GameData.equipmentTypeNames.length; i++) {
			if (cursor == i) {
				g.drawImage(GameCanvas.menuView.cursorImage, PANEL_LEFT + 1,
						panelY + i * 24 + 34, 20);
				g.setColor(6829083);
			} else {
				g.setColor(24206);
			}
			g.drawString(GameData.equipmentTypeNames[i], PANEL_LEFT + 22, panelY + i * 24 + 32, 20);
			// Anchor 24 is TOP | RIGHT, so equipped names line up against the panel's right edge.
			g.drawString(
					equipped[i] < 0 ? "无" : GameData.itemNames[equipped[i]],
					PANEL_LEFT + panelWidth - 10, panelY + i * 24 + 32, 24);
			if (i == cursor && equipped[i] >= 0) {
				paintItemIcon(g, equipped[i], 0);
			}
		}
		// The left soft key gets 1 only when the highlighted slot holds something to unequip,
		// otherwise -1.
		if (equipped[cursor] >= 0) {
			canvas.drawSoftKeys(g, 1, 2);
		} else {
			canvas.drawSoftKeys(g, -1, 2);
		}
	}

	public void paintItemIcon(Graphics g, int itemId, int mode) {
		int col = 0;
		int row = 0;
		// icon row follows the item category
		if (itemId < 20) {
			// For example id 12 gives row 2; ids 20–22 use row 4, 23–25 row 5, 26 row 6 and 27 row
			// 7.
			row = itemId / 5;
		} else if (itemId < 23) {
			row = 4;
		} else if (itemId < 26) {
			row = 5;
		} else if (itemId == 26) {
			row = 6;
		} else {
			row = 7;
		}
		g.setColor(0xffffff);
		titleBanner2.drawCell(g, 21, SCREEN_HEIGHT - 25, 0);
		// col stays 0, so the drawn cell index equals the row.
		itemIcons.drawCell(g, 21, SCREEN_HEIGHT - 25, col + row);
		int statIndex = 0;
		if (itemId == 26) {
			specialIcons.drawCell(g, 45, SCREEN_HEIGHT - 25, 0);
		} else {
			if (itemId != 27) {
				// Each nonzero bonus among columns 0–4 gets an icon, whose cell is the stat
				// column, and a number; they pack left to right 50 pixels apart, skipping zero
				// bonuses.
				for (int stat = 0; stat < 5; stat++) {
					if (GameData.itemStatBonuses[itemId][stat] != 0) {
						goldIcon.drawCell(g, 50 + 50 * statIndex, 307, stat);
						canvas.drawNumber(g, GameData.itemStatBonuses[itemId][stat], 66 + 50 * statIndex, 308, 0, 3, true);
						statIndex++;
					}
				}
			} else {
				specialIcons.drawCell(g, 45, SCREEN_HEIGHT - 25, 1);
			}
		}
		// Mode 0 shows no price; mode 1 (paintItems) shows the full column-5 price and mode 2
		// (paintEquipment) half of it, matching buy and sell prices.
		if (mode > 0) {
			goldIcon.drawCell(g, 180, 307, 5);
			canvas.drawNumber(g,
					mode == 1 ? GameData.itemStatBonuses[itemId][5]
							: GameData.itemStatBonuses[itemId][5] / 2, 192,
					308, 0, 2, true);
			return;
		}
		return;
	}

	private void paintCountList(Graphics g) {
		paintList(g, 0, cursor, scrollTop, listIds);
		// The icon appears only while the highlighted item is still held.
		if (cursor < listIds.length && itemCounts[listIds[cursor]] > 0) {
			paintItemIcon(g, listIds[cursor], 0);
		}
		if (cursor >= listIds.length || listIds.length <= 0
				|| itemCounts.length <= 0) {
			canvas.drawSoftKeys(g, -1, 2);
		} else if (itemCounts[listIds[cursor]] == 0) {
			canvas.drawSoftKeys(g, -1, 2);
		} else {
			canvas.drawSoftKeys(g, 1, 2);
		}
	}

	private void paintPanel(Graphics g, boolean showScroll, int count, int scrollPos, int max) {
		GameCanvas.menuView.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
		// The clip limits both talk-frame draws to a 3-pixel strip under the panel title, using
		// two copies 80 pixels apart.
		g.setClip(panelX + 4, panelY + 24, panelWidth - 8, 3);
		g.drawImage(GameCanvas.talkFrameImage, panelX, panelY - 40, 20);
		g.drawImage(GameCanvas.talkFrameImage, panelX + 80, panelY - 40, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (showScroll) {
			g.setColor(0xd7ef);
			g.fillRect(panelX + panelWidth - 20, panelY + 26, 2, panelHeight - 30);
			g.setColor(0x323212);
			g.fillRect(panelX + panelWidth - 20 + 3, panelY + 32, 6, panelHeight - 40);
			// The thumb appears only for more than three entries; its top sits scrollPos/max along
			// the 130-pixel track, e.g. max 10 and scrollPos 4 gives offset 52 and height 13.
			if (max > 3) {
				g.setColor(0x8f8f63);
				g.fillRect(panelX + panelWidth - 20 + 3, panelY + 32 + (panelHeight - 40) * scrollPos / max, 6, (panelHeight - 40) / max);
				return;
			}
			return;
		}
	}

	public void paintList(Graphics g, int mode, int cursor, int scrollTop, int[] list) {
		// Passes cursor as the scroll position, so the thumb follows the highlighted entry rather
		// than scrollTop.
		paintPanel(g, true, cursor - scrollTop, cursor, list.length);
		g.setColor(0);
		// At most five rows are drawn from scrollTop, e.g. 7 entries with scrollTop 2 draws 2–6;
		// with fewer than five left it stops at list.length.
		for (int i = scrollTop; i < (list.length - scrollTop >= 5 ?
				5 + scrollTop : list.length); i++) {
			if (cursor == i) {
				g.drawImage(GameCanvas.menuView.cursorImage, PANEL_LEFT + 2, panelY + (cursor - scrollTop) * 24 + 34, 20);
				g.setColor(6829083);
			} else {
				g.setColor(24206);
			}
			// Mode 0 leaves rows with a zero count blank but still spaced; mode 2 prints every row
			// with its count.
			if (mode == 0 && itemCounts[list[i]] > 0) {
				g.drawString(GameData.itemNames[list[i]], PANEL_LEFT + 22,
						panelY + (i - scrollTop) * 24 + 32, 20);
				g.drawString(String.valueOf(itemCounts[list[i]]), PANEL_LEFT
						+ panelWidth - 22, panelY + (i - scrollTop) * 24 + 32,
						24);
			}
			if (mode == 1) {
				// Skills whose GameData.skillCosts entry exceeds battleView.stats[1] get a
				// different colour; anchor 17 is TOP | HCENTER.
				if (GameCanvas.battleView.stats[1] < GameData.skillCosts[list[i]]) {
					g.setColor(2704714);
				}
				g.drawString(GameData.skillNames[list[i]], PANEL_LEFT
						+
						(panelWidth - 20) / 2,
						panelY + (i - scrollTop) * 24 + 32, 17);
			}
			if (mode == 2) {
				g.drawString(GameData.itemNames[list[i]], PANEL_LEFT + 22,
						panelY + (i - scrollTop) * 24 + 32, 20);
				g.drawString(String.valueOf(itemCounts[list[i]]), PANEL_LEFT + panelWidth - 22, panelY + (i - scrollTop) * 24 + 32, 24);
			}
		}
	}

	private void moveCursor(int direction) {
		// Other directions are ignored; movement stops at both ends without wrapping, and
		// scrollTop shifts by one when the cursor leaves the five-row window, e.g. cursor 4,
		// scrollTop 0, down gives cursor 5, scrollTop 1.
		if (direction == -1 || direction == 1) {
			listLength = listIds.length;
			if (direction == -1 && cursor > 0) {
				cursor--;
				if (cursor - scrollTop < 0) {
					scrollTop--;
				}
			} else if (direction == 1 && cursor < listLength - 1) {
				cursor++;
				if (cursor - scrollTop >= 5) {
					scrollTop++;
				}
			}
		}
	}

	public void paint(Graphics g) {
		canvas.drawHud(g);
		// Pages: 0 equipment slots, 1 status text, 2 skill list, 3 item list, 4 hint text; the
		// title banner cell drawn afterwards is page + 1.
		switch (page) {
		case 0:
			paintSlots(g);
			break;
		case 1:
			paintPanel(g, false, 0, 0, 0);
			g.setColor(0);
			canvas.drawLines(g, PANEL_LEFT + 5, panelY + 28);
			canvas.drawSoftKeys(g, -1, 2);
			break;
		case 2:
			paintStatsDetail(g);
			break;
		case 3:
			paintCountList(g);
			break;
		case 4:
			paintPanel(g, false, 0, 0, 0);
			g.setColor(0);
			canvas.drawLines(g, PANEL_LEFT + 5, panelY + 28);
			canvas.drawSoftKeys(g, -1, 2);
			break;
		}
		titleBanner.drawCell(g, PANEL_LEFT + panelWidth / 2 - 13, 10, page + 1);
	}

	private void paintStatsDetail(Graphics g) {
		paintList(g, 1, cursor, scrollTop, listIds);
		titleBanner2.drawCell(g, 21, SCREEN_HEIGHT - 25, 0);
		// The icon cell is the skill index from listIds, so onEnter for page 2 must have loaded
		// skillIcons first.
		BattleScreen.skillIcons.drawCell(g, 21, SCREEN_HEIGHT - 25, listIds[cursor]);
		g.setColor(0xffffff);
		// Skill 5 shows two fixed icon cells instead of the bonus and cost figures.
		if (listIds[cursor] == 5) {
			specialIcons.drawCell(g, 50, SCREEN_HEIGHT - 30, 2);
			specialIcons.drawCell(g, 50, SCREEN_HEIGHT - 18, 3);
		} else {
			goldIcon.drawCell(g, 45, SCREEN_HEIGHT - 20, 2);
			canvas.drawNumber(g, GameData.skillBonuses[cursor], 62, SCREEN_HEIGHT - 20, 0, 3, true);
			goldIcon.drawCell(g, 100, SCREEN_HEIGHT - 20, 1);
			canvas.drawNumber(g, GameData.skillCosts[cursor], 116, SCREEN_HEIGHT - 20, 0, 3, true);
		}
		canvas.drawSoftKeys(g, -1, 2);
	}

	private void confirmSelection() {
		switch (page) {
		case 0:
			// Confirm on an equipment slot only unequips; an empty slot does nothing.
			if (equipped[cursor] >= 0) {
				unequipItem(cursor);
				return;
			}
			return;
		case 3:
			if (listIds.length > 0) {
				if (itemCounts[listIds[cursor]] > 0) {
					// Ids below 20 are equipped, id 27 is left alone, and the rest are consumed
					// through useItem; refreshList then drops any id whose count reached zero.
					if (listIds[cursor] < 20) {
						equipItem(listIds[cursor]);
					} else if (listIds[cursor] != 27) {
						useItem(listIds[cursor]);
					}
					if (page == 3) {
						refreshList();
						return;
					}
					return;
				}
				return;
			}
			return;
		default:
			return;
		}
	}

	public void onEnter() {
		listLength = 1;
		if (page == 3) {
			listIds = filterNonZero(itemCounts, 0, itemCounts.length);
		} else if (page == 2) {
			// Skill icons load on entering the skill page and are released when back leaves
			// through handleCommand.
			BattleScreen.skillIcons = new AnimatedSprite(GameCanvas.loadImage("/images/skill.png"), 23, 23);
			listIds = filterNonZero(skills, 0, skills.length);
		}
		cursor = 0;
		scrollTop = 0;
		if (page == 1) {
			buildStatusText();
		}
		if (page == 4) {
			// Visible line count is the panel height less 60, i.e. 110, divided by
			// canvas.promptHeight.
			canvas.showText(GameData.questHints[hintIndex], panelWidth - 20, (panelHeight - 60) / canvas.promptHeight);
		}
	}

	private void buildStatusText() {
		String statText = "";
		String[] lines = new String[6];
		// The two-character marker "/n", not a newline, follows every line including the last, and
		// the joined string goes to showText.
		String lineBreak = "/n";
		lines[0] = new StringBuffer().append("生命：").append(GameCanvas.battleView.stats[0])
				.append(separator).append(GameCanvas.battleView.stats[2])
				.toString();
		lines[1] = new StringBuffer().append("魔法：").append(GameCanvas.battleView.stats[1])
				.append(separator).append(GameCanvas.battleView.stats[3])
				.toString();
		lines[2] = new StringBuffer().append("物攻：").append(GameCanvas.battleView.stats[4])
				.toString();
		lines[3] = new StringBuffer().append("魔攻：").append(GameCanvas.battleView.stats[5])
				.toString();
		lines[4] = new StringBuffer().append("防御：").append(GameCanvas.battleView.stats[6])
				.toString();
		lines[5] = new StringBuffer().append("金币：").append(GameCanvas.money)
				.toString();
		for (int i = 0; i < lines.length; i++) {
			statText = new StringBuffer().append(statText).append(lines[i])
					.append(lineBreak).toString();
		}
		canvas.showText(statText, panelWidth - 10, (panelHeight - 60) / canvas.promptHeight);
	}

	private void scroll(int direction) {
		listLength = 1;
		switch (page) {
		case 0:
			listLength = GameData.equipmentTypeNames.length;
			// Slot selection wraps: with four slots, up from 0 gives (0 − 1 + 4) % 4 = 3.
			cursor = (cursor + direction + listLength) % listLength;
			return;
		case 1:
		case 4:
			// Text pages scroll the canvas text instead of moving a cursor.
			canvas.scrollText(direction);
			return;
		case 2:
		case 3:
			moveCursor(direction);
			return;
		default:
			return;
		}
	}

	public int[] filterNonZero(int[] src, int start, int end) {
		int count = 0;
		// Two passes: the first counts positive entries to size the array, the second stores their
		// indexes, e.g. {0, 3, 0, 1} gives {1, 3}; with none positive the result is empty.
		for (int i = start; i < end; i++) {
			if (src[i] > 0) {
				count++;
			}
		}
		int[] result = null;
		result = new int[count];
		int idx = 0;
		for (int i = start; i < end; i++) {
			if (src[i] > 0) {
				result[idx] = i;
				idx++;
			}
		}
		return result;
	}

	public void handleKey(int key) {
		switch (key) {
		case SOFT_KEY_BACK:
			// Back resets the list position before leaving through setState(0).
			cursor = 0;
			scrollTop = 0;
			canvas.setState((byte) 0);
			return;
		case SOFT_KEY_CONFIRM:
			// In game state 4 confirm buys one of the highlighted item; otherwise, with a
			// non-empty list, it sells one and rebuilds the list.
			if (GameCanvas.gameState == 4) {
				buyItem(listIds[cursor], 1);
				return;
			} else if (listIds.length > 0) {
				sellItem(listIds[cursor], 1);
				refreshList();
				return;
			} else {
				return;
			}
		case KEY_UP:
			moveCursor(-1);
			return;
		case KEY_DOWN:
			moveCursor(1);
			return;
		default:
			return;
		}
	}

	public void resetList() {
		// Assigns the shared array itself, so listIds and GameData.categoryStartIndexes are the
		// same object afterwards.
		listIds = GameData.categoryStartIndexes;
	}

	/**
	 * Lists the items still held; the cursor moves up when its entry was the last one and has left.
	 */
	public void refreshList() {
		listIds = filterNonZero(itemCounts, 0, itemCounts.length);
		if (cursor >= listIds.length) {
			moveCursor(-1);
		}
	}

	public void handleCommand(int key) {
		switch (key) {
		case SOFT_KEY_BACK:
			// Back clears prompt and talk text first; from page 4 it returns to title state 0,
			// restarts music if sound is on and drops two images, otherwise it drops the skill
			// icons and sets title state 9 and game state 1.
			canvas.prompt.removeAllElements();
			GameCanvas.inTalk = false;
			canvas.clearText();
			if (page == 4) {
				TitleScreen.screenState = 0;
				TitleScreen.cursor = 0;
				if (TitleScreen.soundOn) {
					GameCanvas.playMusic();
				}
				TitleScreen.slotImage=null;
				GameCanvas.menuView.spriteSheet = null;
				GameCanvas.gameState = 0;
				return;
			}
			BattleScreen.skillIcons = null;
			TitleScreen.screenState = 9;
			GameCanvas.gameState = 1;
			return;
		case SOFT_KEY_CONFIRM:
			confirmSelection();
			return;
		case KEY_UP:
			scroll(-1);
			return;
		case KEY_DOWN:
			scroll(1);
			return;
		default:
			return;
		}
	}
}
