/*
 * Runs a turn-based battle between the hero and one enemy on an MIDP Graphics screen, through
 * three public entry points: handleKey for input, update for timing and damage, and paint for
 * drawing. A static state number moves through the command menu, hero attack, enemy attack, skill
 * bar, item list and result screen. stateTimer, animFrame, hitFrame and effectFrame pace each
 * step, and paint advances some of these counters itself, so animation speed depends on paint
 * running every frame. The hero's stats array lives in this object across battles. start loads a
 * random enemy from a pool, showResult applies rewards, and finishBattle releases the images and
 * hands control back through game.setState. One skill adds a third figure that takes the enemy's
 * hits and makes its own attack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen
  implements GameConstants
{
  /**
   * Tick counter for the current state, advanced by update. State 0 moves on at 50. State 2 ends
   * at 8. State 3 hits at 14 and ends at 29. State 7 hits at 44 and ends at 48. drawSkillFx also
   * writes 26 into it to cut the enemy turn short.
   */
  private int stateTimer;
  /**
   * 0 waits before the enemy turn, 1 is the command menu, 2 the hero attack, 3 the enemy attack, 4
   * the skill bar, 5 the item list, 6 the result screen and 7 the extra figure's attack. It is
   * static, so all instances share one battle state.
   */
  public static int state;
  /**
   * -1 for a plain attack, otherwise skillDamage[skill]. It picks the effect in drawSkillEffect,
   * and the value 5 makes update skip the damage step.
   */
  private int attackType;
  public int menuIndex;
  /**
   * Set by showResult: 1 win, 2 loss, 3 fled. paint and finishBattle branch on it.
   */
  public int outcome;
  public boolean fromMap = false;
  
  public static byte battleMode;
  private GameCanvas game;
  public AnimatedSprite heroSprite;
  public AnimatedSprite deathSprite;
  public Image background;
  static Image menuIcon;
  public Image winImage;
  public Image loseImage;
  private String[] messages;
  /**
   * Number of filled entries in messages once showResult has finished.
   */
  private int messageCount;
  public int cursor;
  private int scrollOffset;
  private int itemCount;
  /**
   * Indices of the skills (state 4) or items (state 5) being shown. itemCount is set to its length
   * each time the list is rebuilt.
   */
  private int[] itemList;
  private int skillIndex;
  public static byte stage = 1;
  private boolean showHero = false;
  public static int expGained;
  /**
   * Always holds expThresholds[stage - 1]. The starting 50 matches the first entry for stage 1.
   */
  private static int expNeeded = 50;
  /**
   * stats[0] is HP and stats[1] is MP, capped by stats[2] and stats[3]. stats[4] is the base of
   * the hero's damage, stats[5] is scaled by a skill's percentage bonus, and stats[6] is
   * subtracted from each enemy hit. Only init allocates this array, so it must run before any
   * battle.
   */
  public int[] stats;
  private int animFrame;
  /**
   * Pixels the hero is pushed right for one drawn frame after taking damage. Drawing code
   * decrements it.
   */
  public int heroShake;
  private int damage;
  public AnimatedSprite enemySprite;
  /**
   * True while the current enemy's HP is above zero. loadEnemy sets it and applyHeroDamage clears
   * it. When false, drawEnemySprite stops drawing the enemy and update ends the battle as a win.
   */
  private boolean heroAlive = false;
  public int enemyType;
  private int expReward;
  /**
   * enemyStats[0] is current HP and [2] is max HP. [3] to [4] is the range of its attack roll and
   * [5] to [6] the range subtracted from the hero's hits.
   */
  private int[] enemyStats;
  /**
   * Pixels the enemy is pushed left after being hit. Set to 1 by applyHeroDamage and decremented
   * in drawEnemySprite.
   */
  private int hurtTimer;
  /**
   * Frames left for the floating damage or heal number, at floatX, floatY with value floatValue.
   */
  private int floatTimer;
  private int floatValue;
  private int floatX;
  private int floatY;
  static AnimatedSprite bossSprite;
  /**
   * Shared frame counter for both end animations. applyDamage resets it when the hero falls and
   * applyHeroDamage resets it when the enemy falls.
   */
  private byte hitFrame = 0;
  public AnimatedSprite comboIcon;
  public AnimatedSprite[] effectSprites = null;
  public static AnimatedSprite skillIcons;
  /**
   * Ticks left before the MP warning in the skill bar is hidden.
   */
  private byte warningTimer = 0;
  private static boolean showWarning = false;
  private String warningText = "MP不够，不能使用此技能";
  /**
   * True while the extra figure summoned by skill 5 is on the field. It stands at positions[2],
   * soaks enemy hits into bonusHp, and adds state 7 to each round.
   */
  private boolean hasBonus;
  /**
   * HP of the extra figure. It starts at the hero's HP from before skill 5 took its 30 HP cost.
   */
  private int bonusHp = 0;
  /**
   * True while the extra figure plays its vanishing frames. effectFrame counts them down.
   */
  private boolean enemyDying = false;
  private int effectFrame = 0;
  public static AnimatedSprite hitIcon;
  public static AnimatedSprite menuIcons;
  public byte[][] enemyFrames = { { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 1, 1, 2, 3, 4, 3 }, { 0, 0, 1, 2, 3, 4, 5, 6 }, { 0, 0, 1, 1, 2, 3, 4, 3 } };
  
  /**
   * Per enemy type. [1] lifts the floating number above the enemy, and [2] and [3] are the sprite
   * cells of its defeat animation. Row 8 has only two values and uses bossSprite instead.
   */
  public int[][] enemyLayout = { { 44, 32, 4, 5 }, { 34, 32, 4, 5 }, { 44, 32, 4, 5 }, { 44, 32, 4, 5 }, { 44, 44, 3, 4 }, { 35, 38, 3, 4 }, { 31, 48, 3, 4 }, { 61, 50, 3, 4 }, { 66, 76 } };
  /**
   * Maps a skill index to the attackType used for its effect. Indices 0 to 5 map to themselves.
   */
  private int[] skillDamage = { 0, 1, 2, 3, 4, 5 };
  
  /**
   * Screen points: [0] the hero, [1] the enemy, [2] the extra figure.
   */
  private int[][] positions = { { 175, 235 }, { 45, 205 }, { 210, 225 } };
  /**
   * For stats[2] to stats[6] in order: a base value and a per-stage increase, combined in
   * applyLevel.
   */
  private byte[][] growthTable = { { 20, 20 }, { 20, 20 }, { 20, 3 }, { 5, 2 }, { 6, 2 } };
  /**
   * Minimum and maximum for stats[2] to stats[6], applied after equipment bonuses in recalcStats.
   */
  private final int[][] statLimits = { { 1, 999 }, { 0, 999 }, { 0, 999 }, { 0, 99 }, { 0, 99 } };

  /**
   * Experience needed to leave each stage, indexed by stage - 1. The last, very large entry keeps
   * lookups in range past stage 20.
   */
  public final int[] expThresholds = { 50, 80, 150, 200,
      300, 370, 430, 550,
      600, 800, 1000, 1200,
      1500, 1800, 2100, 2500,
      3000, 3500, 4000, 5000,
      999999};
  /**
   * Set once release has dropped the battle images.
   */
  static boolean disposed = false;
  
  /**
   * Resets the per-battle counters. The stats array is left to init.
   */
  public BattleScreen(GameCanvas game)
  {
    this.game = game;
    this.stateTimer = 0;
    state = 0;
    this.menuIndex = 0;
    this.outcome = 0;
    this.messageCount = 0;
    this.scrollOffset = 0;
    this.itemCount = 1;
    this.skillIndex = 0;
    this.showHero = true;
    expGained = 0;
    this.animFrame = 0;
    this.heroShake = 0;
    this.heroAlive = true;
    this.enemyStats = new int[7];
    this.hurtTimer = 0;
    this.effectSprites = new AnimatedSprite[5];
    battleMode = 0;
    this.game.messageTimer = 0;
  }
  

  /**
   * Prepares a fresh battle against one randomly chosen type from enemyPool. The fields are reset
   * before game.setState is called, so the first paint sees the menu state and clean flags.
   * fromMap enables the flee command and mode selects the reward and enemy animation branches.
   */
  public void start(byte[] enemyPool, boolean fromMap, byte mode)
  {
    GameCanvas.inBattle = true;
    this.fromMap = fromMap;
    loadEnemy(enemyPool[GameCanvas.randomInt(enemyPool.length)]);
    state = 1;
    this.stateTimer = 0;
    this.floatTimer = 0;
    battleMode = mode;
    GameCanvas.fightPending = true;
    this.enemyDying = false;
    this.hasBonus = false;
    showWarning = false;

    this.game.setState((byte)7);
  }
  
  public void paint(Graphics otherGraphics)
  {
    otherGraphics.drawImage(this.background, 0, 0, 0);
    this.game.drawHud(otherGraphics);
    
    // The HP bars are hidden on the result screen.
    if (state != 6)
    {
      drawHpBar(otherGraphics, this.positions[1][0] - 10, this.positions[1][1] - 70, 40, 9, this.enemyStats[0], this.enemyStats[2], true);
      if (this.hasBonus) {
        // The extra figure's bar uses the hero's max HP as its scale, since bonusHp starts from
        // the hero's HP.
        drawHpBar(otherGraphics, this.positions[2][0] - 20, this.positions[2][1] - 60, 40, 9, this.bonusHp, this.stats[2], false);
      }
    }
    switch (state)
    {
    case 0: 
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      break;
    case 1: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      this.animFrame = 0;
      /*这一个for单纯选择框*/
      for (int i = 0; i < 4; i++)
      {
        ItemMenu.titleBanner2.drawCell(otherGraphics, 74 + 23 * i, 295, 0);
        // The highlight cell is drawn only when playerState.dirty is true. Flipping dirty after
        // each paint makes the selected slot blink on alternate frames.
        if (this.menuIndex == i)
        {
          if (GameCanvas.playerState.dirty) {
            ItemMenu.titleBanner2.drawCell(otherGraphics, 74 + 23 * i, 295, 1);
          }
          // Slots 0 and 1 get a bubble with style 2 and slots 2 and 3 with style 3.
          GameCanvas.menuView.drawBubble(otherGraphics, 74 + 23 * i, 297, i < 2 ? 2 : 3, menuIcons, i, 0, true);
        }
      }
      
      GameCanvas.playerState.dirty = (!GameCanvas.playerState.dirty);
      // Anchor 20 is Graphics.TOP | LEFT.
      otherGraphics.drawImage(menuIcon, 74, 295, 20);
      break;
    case 2: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      // The hero's attack replaces the idle hero while animFrame counts paints, so effects line up
      // with drawPlayerAttack's frames.
      drawPlayerAttack(otherGraphics, this.positions[0][0], this.positions[0][1], this.animFrame);
      
      /*检查攻击效果*/
      if (this.attackType >= 0)
      {
        drawSkillEffect(otherGraphics, this.attackType, this.animFrame);
      }
      this.animFrame += 1;
      break;
    case 3: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      // Between stateTimer 10 and 28 the enemy's attack animation is drawn with frame stateTimer -
      // 10. Before and after that the enemy stands idle.
      if ((this.stateTimer < 10) || (this.stateTimer >= 29))
      {
        drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      }
      else {
        drawSkillFx(otherGraphics, this.positions[1][0], this.positions[1][1], this.stateTimer - 10);
      }
      break;
    case 4: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      // Centres the skill bar. With 3 skills the bar is 69 pixels wide and starts at (SCREEN_WIDTH
      // - 69) / 2.
      int startX = (SCREEN_WIDTH - this.itemCount * 23) / 2;
      for (int m = 0; m < this.itemCount; m++)
      {
        ItemMenu.titleBanner2.drawCell(otherGraphics, startX + 23 * m, 295, 0);
        if (this.cursor == m)
        {
          if (GameCanvas.playerState.dirty) {
            ItemMenu.titleBanner2.drawCell(otherGraphics, startX + 23 * m, 295, 1);
          }
          // The left half of the slots gets bubble style 2 and the right half style 3.
          GameCanvas.menuView.drawBubble(otherGraphics, startX + 23 * m, 297, m < this.itemCount / 2 ? 2 : 3, hitIcon, this.itemList[m], 0, true);
        }
        skillIcons.drawCell(otherGraphics, startX + 23 * m, 295, this.itemList[m]);
      }
      GameCanvas.playerState.dirty = (!GameCanvas.playerState.dirty);
      // showWarning is raised in handleKey when MP is too low, and update lowers it once
      // warningTimer reaches zero.
      if (showWarning) {
        GameCanvas.menuView.drawFadingText(otherGraphics, this.warningText, 120, 220, 255, 255, 255);
      }
      break;
    case 5: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      GameCanvas.playerState.paintList(otherGraphics, 0, this.cursor, this.scrollOffset, this.itemList);
      if (this.itemList.length > 0)
      {
        // The icon is drawn only if the selected index is inside the list and the item is still
        // held.
        if ((this.cursor < this.itemList.length) && (GameCanvas.playerState.itemCounts[this.itemList[this.cursor]] > 0)) {
          GameCanvas.playerState.paintItemIcon(otherGraphics, this.itemList[this.cursor], 0);
        }
        if (GameCanvas.playerState.itemCounts[this.itemList[this.cursor]] != 0) {
          this.game.drawSoftKeys(otherGraphics, 1, -1);
        }
      }
      ItemMenu.titleBanner.drawCell(otherGraphics, 107, 10, 4);
      this.game.drawSoftKeys(otherGraphics, -1, 2);
      break;
    case 6: 
      if (this.hasBonus) {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      // Tiles the result image 9 by 11 times in 16-pixel steps, covering 144 by 176 pixels from
      // (48, 20).
      for (int j = 0; j < 9; j += 1) {
        for (int k = 0; k < 11; k += 1) {
          if (this.outcome == 1) {
            otherGraphics.drawImage(this.winImage, 48 + j * 16, 20 + k * 16, 0);
          }
          else {
            otherGraphics.drawImage(this.loseImage, 48 + j * 16, 20 + k * 16, 0);
          }
        }
      }
      // 16777215 is 0xFFFFFF, white.
      otherGraphics.setColor(16777215);
      if (this.outcome == 1)
      {
        for (int m = 0; m < this.messageCount; m++) {
          otherGraphics.drawString(this.messages[m], 48, 20 + 20 * m, 20);
        }
      }
      else {
        // Anchor 17 is Graphics.TOP | HCENTER, so the single loss or flee line is centred on x =
        // 120.
        otherGraphics.drawString(this.messages[0], 120, 80, 17);
      }
      break;
    case 7: 
      drawHeroSprite(otherGraphics, this.positions[0][0], this.positions[0][1]);
      drawEnemySprite(otherGraphics, this.positions[1][0], this.positions[1][1]);
      // During state 7 the extra figure stands for the first 10 paints, then runs its attack
      // through drawSkillAnim with frames counted from 0.
      if ((this.hasBonus) && (this.animFrame >= 10)) {
        drawSkillAnim(otherGraphics, this.positions[2][0], this.positions[2][1], this.animFrame - 10);
      } else {
        drawHeroBody(otherGraphics, this.positions[2][0], this.positions[2][1]);
      }
      this.animFrame += 1;
    }
    
    // The floating number is drawn last so it is never covered by the sprites.
    drawFloatText(otherGraphics);
  }
  
  /**
   * Draws one frame of a hit effect for animFrame 2 to 6. Any other frame draws nothing. Types 0
   * to 4 and 6 draw over the enemy at positions[1]. Type 5 draws over positions[2], where the
   * extra figure appears.
   */
  private void drawSkillEffect(Graphics otherGraphics, int attackType, int animFrame)
  {
    if (attackType == 0) {
      switch (animFrame)
      {
      case 2: 
        this.effectSprites[1].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        break;
      case 3: 
        this.effectSprites[1].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
        break;
      case 4: 
        this.effectSprites[1].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 2);
        break;
      case 5: 
        this.effectSprites[1].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        break;
      case 6: 
        this.effectSprites[1].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
      }
    } else if (attackType == 1) {
      switch (animFrame)
      {
      case 2: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        break;
      case 3: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
        break;
      case 4: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 2);
        break;
      case 5: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 3);
        break;
      case 6: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 4);
      }
    } else if (attackType == 2) {
      // Type 2 draws three copies per frame, the outer two offset left and right and 10 pixels
      // higher, each with its own cell.
      switch (animFrame)
      {
      case 2: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] - 5, this.positions[1][1] - 10, 1);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] + 5, this.positions[1][1] - 10, 2);
        break;
      case 3: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] - 7, this.positions[1][1] - 10, 2);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] + 7, this.positions[1][1] - 10, 3);
        break;
      case 4: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 2);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] - 7, this.positions[1][1] - 10, 3);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] + 7, this.positions[1][1] - 10, 1);
        break;
      case 5: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 3);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] - 7, this.positions[1][1] - 10, 1);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] + 7, this.positions[1][1] - 10, 2);
        break;
      case 6: 
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 4);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] - 7, this.positions[1][1] - 10, 2);
        this.effectSprites[2].drawCell(otherGraphics, this.positions[1][0] + 7, this.positions[1][1] - 10, 3);
      }
    } else if ((attackType == 3) || (attackType == 4))
    {
      switch (animFrame)
      {
      case 2: 
        this.effectSprites[3].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        break;
      case 3: 
        this.effectSprites[3].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
        break;
      case 4: 
        this.effectSprites[3].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 2);
        break;
      case 5: 
        this.effectSprites[3].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 3);
        break;
      case 6: 
        this.effectSprites[3].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 4);
      }
    } else if (attackType == 5) {
      // Type 5 slides in from 20 pixels left of positions[2], and on frame 6 ends on the hero's
      // standing cell, which is how the extra figure is shown.
      switch (animFrame)
      {
      case 2: 
        this.effectSprites[4].drawCell(otherGraphics, this.positions[2][0] - 20, this.positions[2][1], 0);
        break;
      case 3: 
        this.effectSprites[4].drawCell(otherGraphics, this.positions[2][0] - 10, this.positions[2][1], 1);
        break;
      case 4: 
        this.effectSprites[4].drawCell(otherGraphics, this.positions[2][0] - 10, this.positions[2][1], 1);
        break;
      case 5: 
        this.effectSprites[4].drawCell(otherGraphics, this.positions[2][0], this.positions[2][1], 2);
        break;
      case 6: 
        this.heroSprite.drawCell(otherGraphics, this.positions[2][0], this.positions[2][1], 0);
      }
    } else if (attackType == 6) {
      // Type 6 is used only for plain attacks, from drawPlayerAttack and drawSkillAnim. It
      // approaches from 30 pixels right of the enemy.
      switch (animFrame)
      {
      case 2:
        this.effectSprites[0].drawCell(otherGraphics, this.positions[1][0] + 30, this.positions[1][1], 0);
        break;
      case 3:
        this.effectSprites[0].drawCell(otherGraphics, this.positions[1][0] + 10, this.positions[1][1], 1);
        break;
      case 4:
        this.effectSprites[0].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 0);
        break;
      case 5:
        this.effectSprites[0].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 1);
        break;
      case 6:
        this.effectSprites[0].drawCell(otherGraphics, this.positions[1][0], this.positions[1][1], 2);
      }
    }
  }
  
  /**
   * Moves the timed states forward one tick and applies damage at fixed ticks. States 1, 5 and 6
   * wait only for keys, and state 4 only counts down the warning.
   */
  public void update() {
    switch (state)
    {
    case 0: 
      this.stateTimer += 1;
      if (this.stateTimer >= 50)
      {
        this.stateTimer = 0;
        state = 3;
      }
      break;
    case 2: 
      // Damage lands on tick 4, partway through the attack animation. Type 5 only summons the
      // extra figure, so calcDamage does not run for it.
      if ((this.stateTimer == 4) && (this.attackType != 5)) {
        applyHeroDamage(calcDamage(this.skillIndex));
      }
      this.stateTimer += 1;
      if (this.stateTimer >= 8)
      {
        if (this.hasBonus)
        {
          state = 7;
          // Starting state 7 at 30 gives the extra figure 14 ticks before its hit on 44.
          this.stateTimer = 30;
          this.animFrame = 0;
          this.attackType = -1;
        }
        else
        {
          state = 0;
          // Setting 48 leaves state 0 only 2 ticks before the enemy turn. After the extra figure's
          // attack (state 7) the same value is used.
          this.stateTimer = 48;
        }
        
        // The enemy's death is checked only after the transition, so showResult's state 6 replaces
        // state 7 or 0.
        if (!this.heroAlive) {
          showResult(1);
        }
      }
      break;
    case 3: 
      this.stateTimer += 1;
      // Tick 14 matches animFrame 4 in drawSkillFx, the first frame where most modes draw a hit on
      // the target.
      if (this.stateTimer == 14) {
        applyDamage(this.enemyStats[3], this.enemyStats[4]);
      }
      if (this.stateTimer == 29)
      {
        state = 1;
        // A hero killed on tick 14 finishes the enemy animation first, then the loss screen
        // replaces the menu.
        if (!this.showHero) {
          showResult(2);
        }
      }
      break;
    case 4: 
      if (this.warningTimer > 0) {
        this.warningTimer = ((byte)(this.warningTimer - 1));
      } else {
        showWarning = false;
      }
      break;
    case 7: 
      if (this.stateTimer == 44) {
        applyHeroDamage(calcDamage(-1));
      }
      this.stateTimer += 1;
      if (this.stateTimer >= 48)
      {
        state = 0;
        this.stateTimer = 48;
        if (!this.heroAlive) {
          showResult(1);
        }
      }
      break;
    }
  }
  

  /**
   * 记录賞罰
   */
  private void showResult(int result)
  {
    // Switches to the result screen, loads only the image that outcome needs, and builds the text
    // lines. A win also grants experience, money, items and level-ups, so this must run only once
    // per battle.
    state = 6;
    this.outcome = result;
    if (this.outcome == 1) {
      this.winImage = GameCanvas.loadImage("/images/PNG24.png");
    } else {
      this.loseImage = GameCanvas.loadImage("/images/PNG24_0.png");
    }
    this.stateTimer = 0;
    // Room for ten lines. The most filled is five, in battleMode 1 or 3 with a level-up.
    this.messages = new String[10];
    this.messages[0] = (this.outcome == 1 ? "战斗胜利" : this.outcome == 2 ? "战斗失败" : "逃离成功");
    
    // While lines are added, messageCount is the index of the last line written. The final
    // increment turns it into a count. For example, experience, a level-up and money give indices
    // 1, 2 and 3, then count 4. Loss and flee stay at 1.
    this.messageCount = 1;
    if (this.outcome == 1)
    {
      this.messages[this.messageCount] = new StringBuffer().append("获得").append(this.expReward).append("经验").toString();
      if (addExp(this.expReward))
      {
        this.messageCount += 1;
        this.messages[this.messageCount] = "恭喜你升级啦";
      }
      int i;
      switch (battleMode)
      {
      case 0: 
      case 2: 
      case 4: 
        // hurtTimer is 0 or 1 here, so the bound is 10 or 20. A roll of 0 adds no money and no
        // line.
        i = GameCanvas.randomInt((this.hurtTimer + 1) * 10);
        if (i > 0)
        {
          addMoney(i);
          this.messageCount += 1;
          this.messages[this.messageCount] = new StringBuffer().append("获得").append(i).append("文钱").toString(); }
        // One random entry of this enemy's drop list. A negative entry means nothing, and
        // otherwise the item is given on a 50 percent chance, capped at 99.
        int j = GameData.enemyDrops[this.enemyType][GameCanvas.randomInt(GameData.enemyDrops[this.enemyType].length)];
        if ((j >= 0) && (GameCanvas.chance(50)))
        {
          GameCanvas.playerState.itemCounts[j] += 1;
          if (GameCanvas.playerState.itemCounts[j] > 99) {
            GameCanvas.playerState.itemCounts[j] = 99;
          }
          this.messageCount += 1;
          this.messages[this.messageCount] = new StringBuffer().append("获得").append(GameData.itemNames[j]).toString();
        } 
        break;
      // Modes 1, 3 and 5 give fixed rewards in place of the random money and drop. Each item count
      // is capped at 99.
      case 1: 

        addMoney(1000);
        this.messageCount += 1;
        this.messages[this.messageCount] = "获得 1000 文钱";
        
        GameCanvas.playerState.itemCounts[26] += 10;
        if (GameCanvas.playerState.itemCounts[26] > 99) {
          GameCanvas.playerState.itemCounts[26] = 99;
        }
        this.messageCount += 1;
        this.messages[this.messageCount] = new StringBuffer().append("获得").append(GameData.itemNames[26]).append("10个").toString();
        
        GameCanvas.playerState.itemCounts[4] += 1;
        if (GameCanvas.playerState.itemCounts[4] > 99) {
          GameCanvas.playerState.itemCounts[4] = 99;
        }
        this.messageCount += 1;
        this.messages[this.messageCount] = new StringBuffer().append("获得").append(GameData.itemNames[4]).toString();
        break;
      case 3: 

        addMoney(500);
        this.messageCount += 1;
        this.messages[this.messageCount] = "获得 500 文钱";
        
        GameCanvas.playerState.itemCounts[26] += 5;
        if (GameCanvas.playerState.itemCounts[26] > 99) {
          GameCanvas.playerState.itemCounts[26] = 99;
        }
        this.messageCount += 1;
        this.messages[this.messageCount] = new StringBuffer().append("获得").append(GameData.itemNames[26]).append("5个").toString();
        
        GameCanvas.playerState.itemCounts[3] += 1;
        if (GameCanvas.playerState.itemCounts[3] > 99) {
          GameCanvas.playerState.itemCounts[3] = 99;
        }
        this.messageCount += 1;
        this.messages[this.messageCount] = new StringBuffer().append("获得").append(GameData.itemNames[3]).toString();
        break;
      // Mode 5 adds 2000 money and records two lines.
      case 5: 
        addMoney(2000);
        this.messageCount += 1;
        this.messages[this.messageCount] = "获得 2000 文钱";
        
        this.messageCount += 1;
        this.messages[this.messageCount] = "获得 “伏龙鼎”";
        
        break;
      }
      this.messageCount += 1;
    }
  }
  
  /**
   * direction is -1 or 1 from the up/down keys and -2 or 2 from the left/right keys. Each state
   * reacts only to the axis it uses.
   */
  private void moveCursor(int direction)
  {
    if (state == 1) {
      // Integer division makes ±1 into 0, so only ±2 move the menu. For example, menuIndex 0 with
      // -2 gives (0 + 4 - 1) % 4 = 3. Adding 4 keeps the value non-negative before the modulo.
      this.menuIndex = ((this.menuIndex + 4 + direction / 2) % 4);
    }
    if (state == 5)
    {
      if ((direction == -1) && (this.cursor > 0))
      {
        this.cursor -= 1;
        // Keeps the cursor inside a four-row window starting at scrollOffset. For example, with
        // offset 0, moving from row 3 to 4 gives 4 - 0 >= 4, so the offset becomes 1.
        if (this.cursor - this.scrollOffset < 0) {
          this.scrollOffset -= 1;
        }
      }
      else if ((direction == 1) && (this.cursor < this.itemCount - 1))
      {
        this.cursor += 1;
        if (this.cursor - this.scrollOffset >= 4) {
          this.scrollOffset += 1;
        }
      }
      
    }

    if (state == 4) {
      if ((direction == -2) && (this.cursor > 0))
      {
        this.cursor -= 1;
      } else if ((direction == 2) && (this.cursor < this.itemCount - 1))
      {
        this.cursor += 1;
      }
    }
  }
  
  /**
   * Sets state back to the menu and showHero to true before release, so the next start begins from
   * a clean screen. A loss leads to game state 1 and any other outcome to state 5 with preloading
   * set.
   */
  private void finishBattle() {
    GameCanvas.sleepAndGc(50);
    state = 1;
    this.showHero = true;
    release();
    if (this.outcome == 2)
    {
      this.game.setState((byte)1);
    }
    else
    {
      GameCanvas.preloading = true;
      this.game.setState((byte)5);
    }
  }
  


  public void handleKey(int keyCode)
  {
    switch (keyCode)
    {
    // Back leaves the skill bar or item list for the command menu. Elsewhere it does nothing.
    case SOFT_KEY_BACK:
      if ((state == 4) || (state == 5)) {
        state = 1;
      }
      break;
    case SOFT_KEY_CONFIRM:
    case 8: 
      if (state == 1)
      {
        switch (this.menuIndex)
        {
        case 0: 
          // A plain attack uses -1 for both fields. calcDamage then returns stats[4] with no MP
          // cost, and drawPlayerAttack picks animation set 1.
          this.skillIndex = (this.attackType = -1);
          state = 2;
          this.stateTimer = 0;
          this.animFrame = 0;
          break;
        case 1: 
          state = 4;
          // The skill bar lists entries from skills 0 to 6. Each index is later used in skillCosts
          // and skillDamage.
          this.itemList = GameCanvas.playerState.filterNonZero(GameCanvas.playerState.skills, 0, 6);
          this.itemCount = this.itemList.length;
          this.cursor = 0;
          this.scrollOffset = 0;
          break;
        case 2: 
          state = 5;
          // The battle item list starts at item index 20.
          this.itemList = GameCanvas.playerState.filterNonZero(GameCanvas.playerState.itemCounts, 20, GameCanvas.playerState.itemCounts.length);
          this.itemCount = this.itemList.length;
          this.cursor = 0;
          this.scrollOffset = 0;
          break;
        case 3: 
          // Fleeing works only in battles started with fromMap. Otherwise confirming here does
          // nothing.
          if (this.fromMap) {
            showResult(3);
          }
          break;
        }
        
      } else if (state == 4)
      {
        // MP is only checked here. calcDamage deducts it on the damage tick.
        if (this.stats[1] >= GameData.skillCosts[this.itemList[this.cursor]])
        {
          // Skill 5 needs more than 30 HP and costs 30 of it. For example, HP 50 gives bonusHp 50
          // and leaves the hero at 20.
          if (this.itemList[this.cursor] == 5)
          {
            if (this.stats[0] > 30)
            {
              this.hasBonus = true;
              this.bonusHp = this.stats[0];
              this.stats[0] -= 30;
            } else {
              // With 30 HP or less the key is ignored, with no warning and no state change.
              return;
            }
          }
          this.skillIndex = this.itemList[this.cursor];
          this.attackType = this.skillDamage[this.skillIndex];
          this.stateTimer = 0;
          state = 2;
        }
        else
        {
          // Shows the MP warning for 20 update ticks.
          this.warningTimer = 20;
          showWarning = true;
        }
      } else if (state == 5)
      {
        // Item 27 cannot be used from this list.
        if ((this.cursor < this.itemList.length) && (this.itemList[this.cursor] != 27))
        {
          GameCanvas.playerState.useItem(this.itemList[this.cursor]);
          state = 3;
          // Using an item passes the turn. Starting at -10 delays the enemy's hit by 10 extra
          // ticks, to 24 ticks.
          this.stateTimer = -10;
        }
      } else if (state == 6)
      {
        finishBattle();
      }
      break;
    // The values 1, 2, 5 and 6, with 8 as confirm above, equal the MIDP Canvas game actions UP,
    // LEFT, RIGHT, DOWN and FIRE. Up and down become ±1 and left and right ±2.
    case 1: 
      moveCursor(-1);
      break;
    case 2: 
      moveCursor(-2);
      break;
    case 6: 
      moveCursor(1);
      break;
    case 5: 
      moveCursor(2);
    }
  }
  

  /**
   * Starts a new hero at stage 1 with no experience, computes the stats from stage and equipment,
   * then fills HP and MP. recalcStats must come first because the refills copy its caps.
   */
  public void init()
  {
    stage = 1;
    expGained = 0;
    this.stats = new int[7];
    this.showHero = true;
    recalcStats();
    resetHp();
    resetMp();
  }
  
  public void resetHp() {
    this.stats[0] = this.stats[2];
  }
  
  private void resetMp() {
    this.stats[1] = this.stats[3];
  }
  
  /**
   * Rebuilds stats[2] to stats[6] from growthTable and also resyncs expNeeded. For example, level
   * 1 gives stats[2] = 20 + 20 = 40, stats[4] = 20 + 3 = 23 and stats[6] = 6 + 2 = 8.
   */
  private void applyLevel(int level) {
    for (int i = 0; i < 5; i++) {
      this.stats[(i + 2)] = (this.growthTable[i][0] + level * this.growthTable[i][1]);
    }
    expNeeded = this.expThresholds[(stage-1)];
  }
  
  /**
   * Heals stat 0 (HP) or 1 (MP) by amount, capped at its maximum two slots later. It shows the
   * amount as a floating number above the hero.
   */
  public void addStat(int stat, int amount)
  {
    this.stats[(0 + stat)] += amount;
    if (this.stats[(0 + stat)] > this.stats[(2 + stat)]) {
      this.stats[(0 + stat)] = this.stats[(2 + stat)];
    }
    this.floatTimer = 6;
    this.floatValue = amount;
    this.floatX = this.positions[0][0];
    this.floatY = (this.positions[0][1] - 55);
  }
  
  /**
   * For example, 25 of 50 gives 50. expNeeded is never zero because every threshold is positive.
   */
  public int getExpPercent() {
    return expGained * 100 / expNeeded;
  }
  
  /**
   * Current value as a percentage of its cap two slots later. Negative HP is reported as 0.
   */
  public int getStatPercent(int stat)
  {
    int i = this.stats[stat] * 100 / this.stats[(2 + stat)];
    if (i < 0) {
      return 0;
    }
    return i;
  }
  
  /**
   * Order matters: the level values are written first, then the bonuses of the four equipment
   * slots with a non-negative item are added, then each result is clamped to statLimits. Current
   * HP and MP are not touched, so callers refill them if needed.
   */
  public void recalcStats() {
    applyLevel(stage);
    for (int i = 0; i < 4; i++) {
      if (GameCanvas.playerState.equipped[i] >= 0)
      {
        for (int j = 0; j < 5; j++) {
          this.stats[(j + 2)] += GameData.itemStatBonuses[GameCanvas.playerState.equipped[i]][j];
        }
      }
    }
    for (int i = 0; i < 5; i++) {
      if (this.stats[(i + 2)] > this.statLimits[i][1]) {
        this.stats[(i + 2)] = this.statLimits[i][1];
      }
      if (this.stats[(i + 2)] < this.statLimits[i][0]) {
        this.stats[(i + 2)] = this.statLimits[i][0];
      }
    }
  }
  
  /**
   * Carries the surplus into the next stage. For example, stage 1 with 70 of 50 becomes stage 2
   * with 20 of 80, with full HP and MP. It calls itself again while the surplus still reaches the
   * new threshold.
   */
  private void levelUp() {
    stage += 1;
    expGained -= expNeeded;
    expNeeded = this.expThresholds[(stage-1)];
    recalcStats();
    resetHp();
    resetMp();
    if (expGained >= expNeeded) {
      levelUp();
    }
  }
  
  /**
   * Plays the hero's attack for animFrame 0 to 7. Frame 0 rewinds both animation sets, frames 2 to
   * 6 are drawn, and every call advances the set. A plain attack uses set 1 plus the type 6
   * effect, and a skill uses set 0.
   */
  private void drawPlayerAttack(Graphics otherGraphics, int posX, int posY, int animFrame)
  {
    if (animFrame < 8)
    {
      int animSet = this.attackType < 0 ? 1 : 0;
      if (animFrame == 0) {
        this.heroSprite.resetFrame(0);
        this.heroSprite.resetFrame(1);
      }
      if ((animFrame >= 2) && (animFrame <= 6))
      {
        this.heroSprite.drawAnimation(otherGraphics, posX, posY, animSet);
        if (animSet == 1) {
          drawSkillEffect(otherGraphics, 6, animFrame);
        }
      }
      this.heroSprite.advanceFrame(animSet);
    }
  }
  
  /**
   * Same timing as the plain attack, but drawn at the extra figure's position. Used by state 7.
   */
  private void drawSkillAnim(Graphics otherGraphics, int posX, int posY, int animFrame)
  {
    if (animFrame < 8)
    {
      if (animFrame == 0) {
        this.heroSprite.resetFrame(1);
      }
      if ((animFrame >= 2) && (animFrame <= 6))
      {
        this.heroSprite.drawAnimation(otherGraphics, posX, posY, 1);
        drawSkillEffect(otherGraphics, 6, animFrame);
      }
      this.heroSprite.advanceFrame(1);
    }
  }
  
  /**
   * 画主角，战斗失败时再画倒地动画
   */
  private void drawHeroSprite(Graphics otherGraphics, int posX, int posY)
  {
    this.heroSprite.resetFrame(0);
    if (this.showHero) {//受击时抖动偏移
      this.heroSprite.drawAnimation(otherGraphics, posX + (this.heroShake <= 0 ? 0 : this.heroShake), posY, 0);
    }
    // The shake lasts one drawn frame per hit, since applyDamage sets it to 1.
    if (this.heroShake > 0) {
      this.heroShake -= 1;
    }
    // After a loss the fallen hero plays cell 0 for 20 frames and cell 1 for 10, then holds cell
    // 2.
    if ((state == 6) && (this.outcome == 2)) {
        if (this.hitFrame < 20) {
            this.hitFrame++;
            this.deathSprite.drawCell(otherGraphics, posX - 20, posY, 0);
        } else if (this.hitFrame < 30) {
            this.hitFrame++;
            this.deathSprite.drawCell(otherGraphics, posX - 20, posY, 1);
        } else {
            this.deathSprite.drawCell(otherGraphics, posX - 20, posY, 2);
        }
    }
  }
  
  /**
   * Draws the extra figure at positions[2]. After its HP runs out it plays vanishing cells for
   * effectFrame 5 down to 1, and at 0 clears its flags so it stops taking hits and turns.
   */
  private void drawHeroBody(Graphics otherGraphics, int posX, int posY)
  {
    if (!this.enemyDying) {
      this.heroSprite.drawCell(otherGraphics, posX + (this.heroShake <= 0 ? 0 : this.heroShake), posY, 0);
    } else {
      switch (this.effectFrame)
      {
      case 0: 
        this.enemyDying = false;
        this.hasBonus = false;
        break;
      case 1: 
        this.heroSprite.drawCell(otherGraphics, posX, posY, 0);
        break;
      case 2: 
        this.effectSprites[4].drawCell(otherGraphics, posX, posY, 1);
        break;
      case 3: 
        this.effectSprites[4].drawCell(otherGraphics, posX, posY, 2);
        break;
      case 4: 
        this.effectSprites[4].drawCell(otherGraphics, posX, posY, 0);
        break;
      case 5: 
        this.effectSprites[4].drawCell(otherGraphics, posX, posY, 2);
      }
    }
    // effectFrame falls by one per draw, so the vanish lasts five frames after applyDamage sets it
    // to 5.
    if (this.effectFrame > 0) {
      this.effectFrame -= 1;
    }
  }
  

  /**
   * Resolves the enemy's hit. A roll in [minAttack, maxAttack] minus stats[6], floored at 0, is
   * taken from the extra figure's HP if present, otherwise from the hero's.
   */
  private void applyDamage(int minAttack, int maxAttack)
  {
    int i = 0;
    
    i = GameCanvas.randomRange(minAttack, maxAttack);
    // For example, a roll of 15 against stats[6] = 8 deals 7. A roll of 5 deals 0 and shows the
    // dodge label.
    i -= this.stats[6];
    if (i < 0) {
      i = 0;
    }
    this.damage = i;
    if (this.hasBonus) {
      this.bonusHp -= this.damage;
    } else {
      this.stats[0] -= this.damage;
    }
    if (this.damage > 0)
    {
      this.heroShake = 1;
    }
    this.floatTimer = 6;
    this.floatValue = (-this.damage);
    if (this.hasBonus) {
      this.floatX = this.positions[2][0];
      this.floatY = (this.positions[2][1] - 50);
    }
    else {
      this.floatX = this.positions[0][0];
      this.floatY = (this.positions[0][1] - 50);
    }
    // Only a bonus body whose bonusHp has run out starts to vanish; drawHeroBody clears it again
    // at effectFrame 0.
    if (this.hasBonus && this.bonusHp <= 0) {
      this.bonusHp = 0;
      this.enemyDying = true;
      this.effectFrame = 5;
    }
    // Only the hero's HP triggers the defeat image. update turns it into a loss on tick 29 through
    // showHero.
    if (this.stats[0] <= 0)
    {
      this.deathSprite = new AnimatedSprite(GameCanvas.loadImage("/images/fight_over.png"), 42, 33);
      this.showHero = false;
      this.hitFrame = 0;
    }
  }
  
  /**
   * Beyond stage 19 no experience is added, but a pending level-up still runs. Returns true if at
   * least one level was gained.
   */
  private boolean addExp(int exp) {
    if (stage < 20) {
      expGained += exp;
    }
    if (expGained >= expNeeded)
    {
      levelUp();
      return true;
    }
    return false;
  }
  
  /**
   * Money is capped at 9999.
   */
  private void addMoney(int amount) {
    GameCanvas.money += amount;
    if (GameCanvas.money > 9999) {
      GameCanvas.money = 9999;
    }
  }
  
  /**
   * Returns the hero's damage before the enemy's defence. The MP is charged only when a skill is
   * given and affordable.
   */
  private int calcDamage(int skill) {
    int i = 0;
    int j = 0;
    if (skill >= 0)
    {
      i = GameData.skillCosts[skill];
      j = GameData.skillBonuses[skill];
    }
    if ((skill >= 0) && (this.stats[1] >= i))
    {
      this.stats[1] -= i;
      // The bonus is a percentage from skillBonuses. For example with stats 4 = 20, stats 5 = 10
      // and j = 50, the result is 20 + 10 * 150 / 100 = 35.
      return this.stats[4] + this.stats[5] * (j + 100) / 100;
    }
    // A plain attack, or a skill whose MP ran short since selection, deals stats[4] at no cost.
    return this.stats[4];
  }
  
  /**
   * Copies one row of enemyBaseStats into enemyStats. Its sixth value is the experience reward.
   */
  private void loadEnemy(int type) {
    this.enemyType = type;
    // Current and max HP both start at the base value, so the HP bar begins full.
    this.enemyStats[2] = (this.enemyStats[0] = GameData.enemyBaseStats[type][0]);
    this.enemyStats[3] = GameData.enemyBaseStats[type][1];
    this.enemyStats[4] = GameData.enemyBaseStats[type][2];
    this.enemyStats[5] = GameData.enemyBaseStats[type][3];
    this.enemyStats[6] = GameData.enemyBaseStats[type][4];
    this.expReward = GameData.enemyBaseStats[type][5];
    this.heroAlive = true;
  }
  
  /**
   * 画hp条
   */
  private void drawHpBar(Graphics otherGraphics, int posX, int posY, int width, int height, int hp, int maxHp, boolean backDraw)

  {

    // The enemy's bar (backDraw true) also draws the battle-mode icon, using cell battleMode - 1.
    if ((battleMode > 0) && (backDraw)) {
      this.comboIcon.drawCell(otherGraphics, 95, 5, battleMode - 1);
    }

    // setClip replaces any earlier clip, so the bar is not cut off by one set elsewhere.
    otherGraphics.setClip(0, 0, 240, 320);

    otherGraphics.setColor(11974305);
    otherGraphics.fillRect(posX, posY, width, height);

    otherGraphics.setColor(0);
    otherGraphics.drawRect(posX + 2, posY + 1, width - 4, height - 3);
    otherGraphics.setColor(16711680);
    // The fill width goes through a whole percentage first. For example, width 40 leaves 35
    // pixels, and HP 30 of 60 gives 50 * 35 / 100 = 17 pixels.
    otherGraphics.fillRect(posX + 3, posY + 2, hp * 100 / maxHp * (width - 5) / 100, height - 4);
    
    this.game.drawNumber(otherGraphics, hp, posX, posY - 10, 0, 0, true);
  }
  
  /**
   * 画敌人
   */
  private void drawEnemySprite(Graphics otherGraphics, int posX, int posY)

  {
    this.enemySprite.resetFrame(0);
    if (this.heroAlive) {
      // The enemy is hidden once its HP reaches zero, which leaves the defeat frames drawn alone
      // below.
      this.enemySprite.drawAnimation(otherGraphics, posX - (this.hurtTimer <= 0 ? 0 : this.hurtTimer), posY, 0);
    }
    if (this.hurtTimer > 0) {
      this.hurtTimer -= 1;
    }
    if ((state == 6) && (this.outcome == 1)) {
      drawEnemyFrame(otherGraphics, posX, posY);
    }
  }
  
  private void drawEnemyFrame(Graphics otherGraphics, int posX, int posY) {

    // Row 8 of enemyLayout has only two values, so indexes 2 and 3 exist only for the other types.
    // Both branches stop drawing after 15 frames.
    if (this.enemyType != 8) {
      // After a win, the defeat frames from enemyLayout each play in turn. Type 8 uses
      // bossSprite instead.
      if (this.hitFrame < 10) {
        this.hitFrame += 1;
        this.enemySprite.drawCell(otherGraphics, posX - 2, posY, this.enemyLayout[this.enemyType][2]);
      }
      else if (this.hitFrame < 15) {
        this.hitFrame += 1;
        this.enemySprite.drawCell(otherGraphics, posX - 2, posY, this.enemyLayout[this.enemyType][3]);
      }
    }
    /**
     * 敌人类型 8 的特殊绘制
     */
    else if (this.hitFrame < 10) {
      this.hitFrame += 1;
      this.bossSprite.drawCell(otherGraphics, posX - 2, posY, 0);
    }
    else if (this.hitFrame < 15) {
      this.hitFrame += 1;
      this.bossSprite.drawCell(otherGraphics, posX - 2, posY, 1);
    }
  }
  
  /**
   * 敌人攻击动画
   */
  private void drawSkillFx(Graphics otherGraphics, int posX, int posY, int animFrame) {
    // The attack lands on the extra figure (positions[2]) while it exists, otherwise on the hero.
    int i = this.hasBonus ? 2 : 0;
    if (animFrame == 0) {
      this.enemySprite.resetFrame(0);
    }

    // Frames 2 to 16 animate the attack, drawing the enemy and its hit cells at the target. The
    // last frame of each branch jumps stateTimer to 26, so update ends the turn a few ticks later.
    // Mode 0 stops at frame 6, modes 1 and 2 at 7, and higher modes at 12.
    if ((animFrame >= 2) && (animFrame <= 16)) {
      if (battleMode > 0)
      {
        if (battleMode < 3)
        {
          switch (animFrame)
          {
          case 2: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 1);
            break;
          case 3: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 2);
            break;
          case 4: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 5);
            break;
          case 5: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 6);
            break;
          case 6: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 7);
            break;
          case 7: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            this.stateTimer = 26;
          }
          
        }
        else if (battleMode < 5)
        {
          switch (animFrame)
          {
          case 2: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 1);
            break;
          case 3: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 2);
            break;
          case 4: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 5);
            break;
          case 5: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 6);
            break;
          case 6: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 7);
            break;
          case 7: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            break;
          case 8: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 7);
            break;
          case 9: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            break;
          case 10: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 7);
            break;
          case 11: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 6);
            break;
          case 12: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 5);
            this.stateTimer = 26;
          }
          
        }
        else
        {
          switch (animFrame)
          {
          case 2: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 1);
            break;
          case 3: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 2);
            break;
          case 4: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 3);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            break;
          case 5: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 4);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 9);
            break;
          case 6: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 5);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 10);
            break;
          case 7: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 6);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            break;
          case 8: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 3);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 9);
            break;
          case 9: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 4);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 10);
            break;
          case 10: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 5);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 8);
            break;
          case 11: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 6);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 9);
            break;
          case 12: 
            this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 7);
            this.enemySprite.drawCell(otherGraphics, this.positions[i][0], this.positions[i][1], 11);
            this.stateTimer = 26;
          }
          
        }
        
      }
      else
      {
        // Mode 0 draws the enemy's looping animation 15 pixels left of the target instead of
        // separate hit cells.
        this.enemySprite.drawAnimation(otherGraphics, this.positions[i][0] - 15, this.positions[i][1], 0);
        if (animFrame == 6) { this.stateTimer = 26;
        }
      }
    } else if (battleMode > 0)
    {
      // Before frame 2, modes above 0 hold still cell 0 while mode 0 keeps animating.
      this.enemySprite.drawCell(otherGraphics, posX, posY, 0);
    }
    else {
      this.enemySprite.drawAnimation(otherGraphics, posX, posY, 0);
    }
    this.enemySprite.advanceFrame(0);
  }
  
  /**
   * The number starts floatTimer pixels below floatY and rises one pixel per frame. For example,
   * floatY 180 is drawn at 186, then 185, down to 181. Zero shows the fixed dodge label in red,
   * and positive values are drawn in style 1, as for heals.
   */
  private void drawFloatText(Graphics otherGraphics) {
    if (this.floatTimer > 0)
    {
      if (this.floatValue == 0)
      {
        otherGraphics.setColor(16711680);
        otherGraphics.drawString("躲避", this.floatX, this.floatY + this.floatTimer, 0);
      }
      else if (this.floatValue > 0) {
        this.game.drawNumber(otherGraphics, this.floatValue, this.floatX + 5, this.floatY + this.floatTimer, 0, 1, true);
      }
      else {
        this.game.drawNumber(otherGraphics, this.floatValue, this.floatX + 5, this.floatY + this.floatTimer, 0, 0, true);
      }
      this.floatTimer -= 1;
    }
  }
  
  /**
   * Resolves the hero's hit. attack minus a roll in [enemyStats[5], enemyStats[6]], floored at 0,
   * comes off the enemy's HP. For example, 35 against a roll of 10 removes 25.
   */
  private void applyHeroDamage(int attack)
  {
    int i = 0;
    
    i = attack;
    i -= GameCanvas.randomRange(this.enemyStats[5], this.enemyStats[6]);
    if (i < 0) {
      i = 0;
    }
    this.enemyStats[0] -= i;
    this.floatTimer = 6;
    this.floatValue = (-i);
    this.floatX = (this.positions[1][0] - 15);
    // Places the number 15 pixels above the enemy's height from enemyLayout.
    this.floatY = (-15 + this.positions[1][1] - this.enemyLayout[this.enemyType][1]);
    if (i > 0) {
      this.hurtTimer = 1;
    }
    // HP is clamped at 0 so the bar never draws a negative width. hitFrame restarts for
    // drawEnemyFrame.
    if (this.enemyStats[0] <= 0)
    {
      this.enemyStats[0] = 0;
      this.heroAlive = false;
      this.hitFrame = 0;
    }
  }
  
  /**
   * Drops every battle image and sprite, including the static ones shared with other screens, then
   * asks for garbage collection. After this, paint must not run until new images are assigned.
   */
  void release() {
    GameCanvas.inBattle = false;
    this.background = null;
    this.enemySprite = null;
    this.comboIcon = null;
    menuIcon = null;
    this.effectSprites[0] = null;
    this.effectSprites[1] = null;
    this.effectSprites[2] = null;
    this.effectSprites[3] = null;
    this.effectSprites[4] = null;
    this.deathSprite = null;
    this.heroSprite = null;
    hitIcon = null;
    menuIcons = null;
    GameCanvas.menuView.spriteSheet = null;
    skillIcons = null;
    this.winImage = null;
    this.loseImage = null;
    this.enemyDying = false;
    this.hasBonus = false;
    showWarning = false;
    disposed = true;
    bossSprite = null;
    System.gc();
  }
  
}
